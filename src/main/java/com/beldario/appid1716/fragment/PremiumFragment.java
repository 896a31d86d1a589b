/*
 * Displays one feature page of the premium pager: an icon and a text chosen by the "position"
 * argument, which ProFragment's adapter sets from 0 to 3. The two state callbacks only call
 * through to the superclass and log.
 */
package com.beldario.appid1716.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid1716.R;
import com.beldario.appid1716.helper.LogUtils;

/**
 * A simple {@link Fragment} subclass.
 */
public class PremiumFragment extends Fragment {
    private ImageView icon;
    private TextView text;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.premium_fragment, container, false);

        icon = v.findViewById(R.id.premium_fragment_iv);
        text = v.findViewById(R.id.premium_fragment_tv);

        Bundle args = getArguments();
        // The arguments must be set before the view is created; a missing key gives 0, which
        // selects the first page.
        int position = args.getInt("position");

        // Positions 0 to 3 each pick one icon and string; any other value leaves the layout's
        // default icon and text.
        if (position == 0) {
            icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_account_balance_black_24dp));
            text.setText(getString(R.string.many_articles_about_landmarks_with_photos));
        } else if (position == 1) {
            icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_directions_black_24dp));
            text.setText(getString(R.string.offline_routing));
        } else if (position == 2) {
            icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_search_black_24dp));
            text.setText(getString(R.string.offline_address_search));
        } else if (position == 3) {
            icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_mood_black_24dp));
            text.setText(getString(R.string.no_ads));
        }

        return v;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        LogUtils.debug("PremiumFragment", "onSaveInstanceState");
    }

    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        LogUtils.debug("PremiumFragment", "onViewStateRestored");
    }
}
