/*
 * Presents the upgrade screen: a title, a four-page pager of PremiumFragment feature pages, a buy
 * button labelled with the stored price, and a cancel button. The host activity must implement
 * MapEventListener. Buy passes the "position" argument to onIndexSelected, and cancel calls
 * onAvoidToll. onCreateView builds the pager and onResume moves it to the page named by the same
 * argument, so both the first page shown and the reported purchase position come from newInstance.
 */
package com.beldario.appid1716.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.beldario.appid1716.R;
import com.beldario.appid1716.callbacks.MapEventListener;
import com.beldario.appid1716.helper.LogUtils;
import com.beldario.appid1716.helper.Prefs;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ProFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ProFragment extends Fragment implements View.OnClickListener {
    private MapEventListener listener;
    /**
     * Created in the constructor and disposed in onDestroy, so it lives as long as the fragment
     * instance.
     */
    private io.reactivex.disposables.CompositeDisposable disposables;
    private ViewPager viewPager;

    public ProFragment() {
        disposables = new io.reactivex.disposables.CompositeDisposable();
    }

    public static ProFragment newInstance(int position) {
        ProFragment fragment = new ProFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        LogUtils.debug("ProFragment", "onAttach");
        super.onAttach(context);
        try {
            // Attaching fails with a ClassCastException when the host does not implement
            // MapEventListener.
            listener = (MapEventListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnInfoWindow");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        LogUtils.debug("ProFragment", "onCreateView");
        View v = inflater.inflate(R.layout.premium, container, false);

        TextView title = v.findViewById(R.id.premium_title);
        title.setText(String.format("%s PRO", getString(R.string.app_name)));

        // Phones in landscape hide the title; tablets keep it in either orientation.
        if (!getResources().getBoolean(R.bool.isTablet) && !isPortrait()) {
            title.setVisibility(View.GONE);
        }

        viewPager = v.findViewById(R.id.premium_view_pager);

        // The pages are nested fragments: they belong to this fragment's child fragment manager.
        ProPagerAdapter pagerAdapter = new ProPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();

        Button buy = v.findViewById(R.id.premium_buy);
        // The label combines the buy string with the price as Prefs stores it, in the form "Buy
        // (price)".
        buy.setText(String.format("%s (%s)", getString(R.string.buy), Prefs.getPrice()));

        buy.setOnClickListener(this);

        Button cancel = v.findViewById(R.id.premium_cancel);
        cancel.setOnClickListener(this);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle args = getArguments();
        int position = args.getInt("position");
        LogUtils.debug("ProFragment", "position: " + position);
        // Runs on each resume, so returning to the screen jumps the pager back to the argument
        // page rather than the last page viewed. It needs viewPager, which onCreateView sets
        // first.
        viewPager.setCurrentItem(position);
    }

    public boolean isPortrait() {
        return this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onClick(final View v) {
        int id = v.getId();
        if (id == R.id.premium_buy) {
            if (listener != null) {
                Bundle args = getArguments();
                // The purchase reports the starting position from the arguments, not the page
                // currently showing in the pager.
                int position = args.getInt("position");

                LogUtils.debug("ProFragment", "buy position: " + position);
                listener.onIndexSelected(position);
            }
        } else if (id == R.id.premium_cancel) {
            if (listener != null) {
                listener.onAvoidToll();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        disposables.dispose();
    }

    /**
     * saveState and restoreState keep the pager state, so restored pages are reused rather than
     * rebuilt through getItem.
     */
    private class ProPagerAdapter extends FragmentStatePagerAdapter {

        public ProPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page is a new PremiumFragment whose "position" argument selects its icon and
            // text.
            final PremiumFragment f = new PremiumFragment();
            final Bundle arguments = new Bundle();
            arguments.putInt("position", position);
            f.setArguments(arguments);
            return f;
        }

        @Override
        public void restoreState(final Parcelable state, final ClassLoader loader) {
            super.restoreState(state, loader);
        }

        @Override
        public Parcelable saveState() {
            return super.saveState();
        }

        @Override
        public int getCount() {
            // Four pages, matching the positions 0 to 3 that PremiumFragment handles.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            // Every page has an empty title.
            return "";
        }
    }

}
