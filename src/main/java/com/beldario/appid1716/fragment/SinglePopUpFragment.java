/*
 * Shows one promotional pop-up picked at random from the provider's app entries plus a built-in
 * premium offer, and reports the outcome to the hosting activity. onAttach must run first: it
 * binds the host as ProgressListener, creates the preferences manager and fills the entry list,
 * and onCreateView and its click handlers depend on all three. The view takes the chosen entry's
 * colour, text and large icon. The entry's numeric type decides what the main button does, and
 * each press of that button logs a Flurry event keyed by the entry id.
 */
package com.beldario.appid1716.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid1716.R;
import com.beldario.appid1716.activities.Constants;
import com.beldario.appid1716.ads.AppListProvider;
import com.beldario.appid1716.callbacks.ProgressListener;
import com.beldario.appid1716.helper.AllInOne;
import com.beldario.appid1716.helper.FlurryUtil;
import com.beldario.appid1716.helper.IntentChooser;
import com.beldario.appid1716.helper.MyPreferencesManager;
import com.beldario.appid1716.start.AppEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SinglePopUpFragment extends Fragment {

    private MyPreferencesManager preferences;
    private ProgressListener popUpListener;
    private ArrayList<AppEntry> popups = new ArrayList<>();
    private AppListProvider appListProvider;

    /**
     * Stores the title colour in the arguments bundle under "titleColor", so it is still there
     * when the framework recreates the fragment with its default constructor.
     */
    public static SinglePopUpFragment newInstance(int titleColor) {
        SinglePopUpFragment fragment = new SinglePopUpFragment();
        Bundle args = new Bundle();
        args.putInt("titleColor", titleColor);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        Log.d("SinglePopUpFragment", "onAttach");
        super.onAttach(context);
        // The host activity must implement ProgressListener; if it doesn't, attaching fails with a
        // ClassCastException that names the context.
        try {
            popUpListener = (ProgressListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ProgressListener");
        }
        preferences = new MyPreferencesManager(context);

        appListProvider = new AppListProvider();
        // Replaces the initially empty list with the provider's entries and then appends the
        // premium entry, so whenever getApps returns a list, the list has at least one item.
        popups = appListProvider.getApps(context);

        String premiumText = context.getString(R.string.buy_premium_q) + " " + context.getString(R.string.you_get_no_ads_offline_search_offline_routing);
        // Type 4 marks the premium offer; onCreateView relabels its button and sends its click to
        // the progress callback.
        AppEntry premium = new AppEntry("Premium", premiumText, "premium", 4, R.drawable.icon, R.drawable.maps_no_bg, Color.parseColor("#1a6856"));
        popups.add(premium);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_pop_up, container, false);

        // Shuffling in place and then taking index 0 picks a random entry each time the view is
        // created, so a recreated view may show a different pop-up.
        Collections.shuffle(popups);
        final AppEntry entry = popups.get(0);

        FrameLayout bg = view.findViewById(R.id.new_popup_bg);
        bg.setBackgroundColor(entry.color);

        TextView text = view.findViewById(R.id.new_popup_text);
        text.setText(entry.text);

        ImageView icon = view.findViewById(R.id.new_popup_big_icon);
        icon.setImageResource(entry.bigIconRes);

        CheckBox checkBox = view.findViewById(R.id.new_popup_chk);
        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Writes the checkbox state under DONT_SHOW_POPUP on every toggle, so unchecking
                // stores false.
                preferences.saveBooleanPreferences(Constants.DONT_SHOW_POPUP, b);
            }
        });

        ImageView closeBtn = view.findViewById(R.id.new_popup_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popUpListener.onPopUpClosed(true);
            }
        });

        Button installBtn = view.findViewById(R.id.new_popup_button);
        // Only the premium entry (type 4) gets the buy label; every other entry keeps the layout's
        // button text.
        if(entry.type == 4) {
            installBtn.setText(getString(R.string.buy));
        }
        installBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host hears that the pop-up closed before the action runs, whatever the type;
                // types other than 0, 1, 2, 4 and 5 only close and log.
                popUpListener.onPopUpClosed(true);

                Map<String, String> params = new HashMap<>();
                params.put("click", entry.id);
                FlurryUtil.logEvent("pop up new", params);
                if(entry.type == 0) {
                    appListProvider.openMarket(getContext(), entry.id);
                } else if(entry.type == 5) {
                    AllInOne.openInAppStore("pop_up");
                } else if(entry.type == 1) {
                    new IntentChooser(getContext(), entry.id, null, null);
                } else if(entry.type == 2) {
                    appListProvider.openLink(getContext(), entry.id);
                } else if(entry.type == 4) {
                    // For premium, onPopUpClosed is sent a second time after the progress step.
                    popUpListener.onProgress(3);
                    popUpListener.onPopUpClosed(true);
                }
            }
        });
        return view;
    }
}
