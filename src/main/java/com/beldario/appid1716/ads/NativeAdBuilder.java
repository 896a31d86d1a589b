/*
 * Produces one view for a native ad slot: either a remote AdMob native express ad or a promo card
 * for one of the bundled apps. createView picks between the two from a stored preference and a
 * coin flip. The promo path shuffles the shared app list and shows its first entry, wiring the
 * button to a store page, the in-app store, a map chooser or a web link by entry type. The app
 * list is loaded once in the constructor and reordered in place on every promo view, so successive
 * cards can show different apps.
 */
package com.beldario.appid1716.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.beldario.appid1716.R;
import com.beldario.appid1716.helper.AdmobUtil;
import com.beldario.appid1716.helper.AllInOne;
import com.beldario.appid1716.helper.FlurryUtil;
import com.beldario.appid1716.helper.IntentChooser;
import com.beldario.appid1716.helper.MyPreferencesManager;
import com.beldario.appid1716.start.AppEntry;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class NativeAdBuilder {

    AppListProvider appListProvider;
    /**
     * Filled once from AppListProvider in the constructor; createAppPromoView shuffles it in place
     * each time.
     */
    ArrayList<AppEntry> apps;
    View view = null;
    Context context;

    MyPreferencesManager preferences;

    private final String adType = "Native";

    private final String adUnitIdNativeHome = "YOUR_NATIVE_HOME_AD_UNIT_ID";

    private final String adUnitIdNativeList = "YOUR_NATIVE_LIST_AD_UNIT_ID";
    private final String adUnitIdNativeGrid = "YOUR_NATIVE_GRID_AD_UNIT_ID";
    private final String adUnitIdNativeSmall = "YOUR_NATIVE_SMALL_AD_UNIT_ID";
    private final String adUnitIdNativeLarge = "YOUR_NATIVE_LARGE_AD_UNIT_ID";

    public NativeAdBuilder(Context context) {
        this.context = context;
        this.preferences =  new MyPreferencesManager(context);
        appListProvider = new AppListProvider();
        apps = appListProvider.getApps(context);
    }

    /**
     * Inflates the list ad layout and adds a white NativeExpressAdView, sized from the
     * native_width and native_height_small dimensions, to its container. The spinner is hidden on
     * both load and failure, so it never stays up after the request ends. getDimension returns a
     * float that is truncated to int here.
     */
    private View createAdMobView(LayoutInflater inflater, ViewGroup container) {

        View adView = inflater.inflate(R.layout.ads_native_list, container, false);

        final FrameLayout adContainer = adView.findViewById(R.id.ads_native_list_container);

        NativeExpressAdView mAdView = new NativeExpressAdView(context);

        int width = (int) context.getResources().getDimension(R.dimen.native_width);
        int height = (int) context.getResources().getDimension(R.dimen.native_height_small);

        mAdView.setAdSize(new AdSize(width, height));
        mAdView.setAdUnitId(adUnitIdNativeList);
        mAdView.setBackgroundColor(Color.WHITE);
        adContainer.addView(mAdView);

        final ProgressBar progressBar = adView.findViewById(R.id.ads_native_pb);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);

                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                progressBar.setVisibility(View.GONE);
            }
        });

        // Raises the spinner in its parent's drawing order so it stays visible while the ad loads.
        progressBar.bringToFront();
        mAdView.loadAd(createAdRequest());

        return adView;
    }

    /**
     * Shuffling and then taking index 0 picks a random entry; with the three entries from getApps,
     * each has a one-in-three chance. If the list is empty, the bare inflated layout is returned
     * with no content or click handler.
     */
    private View createAppPromoView(LayoutInflater inflater, ViewGroup container) {

        final View myAdView = inflater.inflate(R.layout.ads_my_native_list, container, false);

        Collections.shuffle(apps);

        if (apps.size() > 0) {
            final AppEntry app = apps.get(0);
            final ImageView icon = myAdView.findViewById(R.id.ads_my_native_icon);

            // An image value of 0 means no drawable, so the icon view keeps whatever the layout
            // gives it.
            if (app.image != 0)
                Picasso.with(context).load(app.image).into(icon);

            TextView title = myAdView.findViewById(R.id.ads_my_native_title);
            title.setText(app.name);

            TextView description = myAdView.findViewById(R.id.ads_my_native_subtitle);
            description.setText(app.text);

            final Button button = myAdView.findViewById(R.id.ads_my_native_button);

            // Only type 3 changes the button label; every other type keeps the layout's default
            // text.
            if (app.type == 3)
                button.setText(context.getString(R.string.show));

            // entry types: 0 - Play Store app, 5 - in-app store, 1 - map chooser, 2 - web link
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (app.type == 0) {
                        appListProvider.openMarket(context, app.id);
                    }
                    else if (app.type == 5) {
                        AllInOne.openInAppStore("banner_list");
                    }
                    else if (app.type == 1) {

                        // For types 1 and 2 the entry id is logged to Flurry under "my ads" before
                        // acting on it, because here the id is a list name or a URL rather than a
                        // package.
                        Map<String, String> logParams = new HashMap<>();
                        logParams.put("list", app.id);
                        FlurryUtil.logEvent("my ads", logParams);

                        new IntentChooser(context, app.id, null, null);
                    }
                    else if (app.type == 2) {

                        Map<String, String> logParams = new HashMap<>();
                        logParams.put("list", app.id);
                        FlurryUtil.logEvent("my ads", logParams);

                        appListProvider.openLink(context, app.id);
                    }
                }
            });
        }

        return myAdView;
    }

    /**
     * Only whether the stored value is empty matters; its content is never read. For example, an
     * empty value always gives a promo card, while any non-empty value gives AdMob or promo with
     * equal odds through Random.nextBoolean.
     */
    public View createView(LayoutInflater inflater, ViewGroup container) {

        String customNum = preferences.loadStringPreferences("admob_number_native_offline");

        if (!customNum.isEmpty()) {

            boolean isAdmob = new Random().nextBoolean();

            if (isAdmob)
                return createAdMobView(inflater, container);
            else
                return createAppPromoView(inflater, container);
        }
        else {
            return createAppPromoView(inflater, container);
        }
    }

    /**
     * Every AdMob view gets its request from AdmobUtil, so request settings live in one place.
     */
    private AdRequest createAdRequest() {

        return AdmobUtil.getRequest();
    }
}
