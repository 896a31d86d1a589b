/*
 * Hosts the offline map screen. onCreate builds the helpers and gathers the layout's views into
 * one holder, which it passes to a view controller and then to a presenter. It then reads the app
 * id, makes a one-time UUID, and reads any coordinates passed in the launching Intent. Offline-map
 * use is gated by a counter kept in preferences: canShowMap lets the map open for free while the
 * counter is below 5, showTriesLeft raises it, and after that a purchase is offered. Whether the
 * map counts as downloaded depends on a .map file existing at a path built from the stored map
 * name. Purchase results arrive through onActivityResult, and onDestroy releases the billing
 * helper and the presenter.
 */
package com.beldario.appid1716.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.beldario.appid1716.R;
import com.beldario.appid1716.binder_module.RegionBindHelper;
import com.beldario.appid1716.d.BillingHelper;
import com.beldario.appid1716.d.OfflineMapAccess;
import com.beldario.appid1716.utils.StartHelper;
import com.beldario.appid1716.callbacks.CloseListener;
import com.beldario.appid1716.helper.FirebaseUtil;
import com.beldario.appid1716.helper.FlurryUtil;
import com.beldario.appid1716.helper.Helper;
import com.beldario.appid1716.helper.LangHelper;
import com.beldario.appid1716.helper.MyPreferencesManager;
import com.beldario.appid1716.helper.Prefs;
import com.beldario.appid1716.helper.Settings;
import com.beldario.appid1716.presenter.MapPresenter;
import com.beldario.appid1716.theme.BackgroundColorProvider;
import com.beldario.appid1716.layout.MapLayoutViews;
import com.beldario.appid1716.objects.Marker;
import com.beldario.appid1716.views.BigCircleView;
import com.beldario.appid1716.views.MapViewController;
import com.beldario.appid1716.views.SmallCircleView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public abstract class MapBaseActivity extends AppCompatActivity implements CloseListener {
    public static boolean debugMode = false;
    protected String hint = "";
    /**
     * Static, so the premium dialog in canShowMap appears at most once per process, shared by
     * every instance of this activity and its subclasses.
     */
    private static boolean debugShown = false;
    protected MapPresenter mapPresenter;
    protected MapViewController mapController;
    protected RegionBindHelper binderModule;
    protected MyPreferencesManager preferences;
    protected MapLayoutViews mapLayoutViews;
    private OfflineMapAccess offlineMapAccess;
    protected LangHelper langHelper;
    protected TextView statusText;
    /**
     * Pixel sizes computed in onCreate from 4, 16, 50, 72, 84 and 100 dp; they are 0 until
     * onCreate has run.
     */
    protected int marginTiny, marginSmall, marginMedium, marginLarge, marginXLarge, marginHuge;
    protected Helper helper;
    protected StartHelper mapFileChecker;
    // идентификатор приложения
    protected String appId = "";
    protected FirebaseUtil firebaseUtil;
    protected BillingHelper mapDownloader;
    /**
     * While this stays null, createMarkerAtLocation returns null instead of a marker.
     */
    protected Location currentLocation = null;
    protected int mapStyle;
    protected FragmentManager fragmentManager;
    /**
     * latitude, longitude, zoom and label are filled by readIntentExtras; 0 (or "") means no value
     * was passed, as hasCoordinates assumes.
     */
    protected double latitude = 0;
    protected double longitude = 0;
    protected int zoom = 0;
    protected String label = "";

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer_n_activity);
        firebaseUtil = new FirebaseUtil();
        fragmentManager = getSupportFragmentManager();
        offlineMapAccess = new OfflineMapAccess();
        mapDownloader = new BillingHelper(this, false);
        mapDownloader.restorePurchasesDelayed();
        helper = new Helper(this);
        langHelper = new LangHelper(this.preferences);
        binderModule = new RegionBindHelper(this.preferences);
        final FrameLayout mapContainer = findViewById(R.id.open_gl_map_container);
        final BigCircleView plusButton = findViewById(R.id.open_gl_plus);
        final BigCircleView minusButton = findViewById(R.id.open_gl_minus);
        final BigCircleView circleButton = findViewById(R.id.open_gl_circle);
        final BigCircleView myPositionButton = findViewById(R.id.open_gl_my_position);
        final SmallCircleView compassButton = findViewById(R.id.open_gl_compass);
        final SmallCircleView threeDButton = findViewById(R.id.open_gl_3d);
        final CardView relationsCard = findViewById(R.id.open_gl_relations_card);
        final Button relationsBackButton = findViewById(R.id.open_gl_relations_btn_back);
        final LinearLayout bigCirclesLayout = findViewById(R.id.open_gl_big_circles);
        final TextView licenseText = findViewById(R.id.license_text);
        final FrameLayout compassContainer = findViewById(R.id.open_gl_compass_container);
        final FrameLayout threeDContainer = findViewById(R.id.open_gl_3d_container);
        final Toolbar toolbar = findViewById(R.id.open_gl_toolbar);
        final CoordinatorLayout main = findViewById(R.id.map_main);
        final FrameLayout mapFrameContainer = findViewById(R.id.map_frame_container);
        final ListView searchResults = findViewById(R.id.open_gl_results_container);
        final TextView noResultText = findViewById(R.id.open_gl_no_search_result);
        final FrameLayout adContainer = findViewById(R.id.open_gl_ads_container);
        // The views are passed in this fixed order, so it must match the parameter order of the
        // MapLayoutViews constructor.
        mapLayoutViews = new MapLayoutViews(
            plusButton, minusButton, circleButton, myPositionButton,
            compassButton, threeDButton, relationsCard, relationsBackButton,
            bigCirclesLayout, licenseText, mapContainer, compassContainer,
            threeDContainer, toolbar, main, mapFrameContainer,
            searchResults, noResultText, adContainer
        );
        mapStyle = new BackgroundColorProvider(this).getBackgroundColor();
        // The controller is built from the finished view holder and the background colour, and it
        // must be initialised before its views are set up. The presenter below is created only
        // after the controller exists, because it is given that controller.
        mapController =  new MapViewController(this, mapLayoutViews, mapStyle);
        mapController.init();
        mapLayoutViews.mapContainer.setBackgroundColor(Color.BLACK);
        mapController.setupViews();
        mapPresenter = new MapPresenter(this, mapController);
        // initAppId must come before ensureUuid, which throws on an empty appId and registers the
        // id with the presenter created just above.
        initAppId();
        ensureUuid();
        // updateZipStatus may be called off the UI thread, so the status text is set through
        // runOnUiThread; a null statusText is skipped.
        mapFileChecker = new StartHelper(this, appId, this.preferences) {
            @Override
            public void updateZipStatus(final String status) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (statusText != null) {
                            statusText.setText(status);
                        }
                    }
                });
            }
        };
        // For example, on a screen with density 2.0, marginSmall becomes 32 px, assuming
        // dipToPixel multiplies by the screen density.
        marginTiny = (int) helper.dipToPixel(4);
        marginSmall = (int) helper.dipToPixel(16);
        marginMedium = (int) helper.dipToPixel(50);
        marginLarge = (int) helper.dipToPixel(72);
        marginXLarge = (int) helper.dipToPixel(84);
        marginHuge = (int) helper.dipToPixel(100);
        // Runs last, so the coordinate fields hold the Intent's values once onCreate returns.
        readIntentExtras();
    }

    public void startMapDownload(int purchaseId) {
        mapDownloader.purchase(false, purchaseId);
    }

    public void sendAppEvent() {
        mapPresenter.sendAppEvent(appId);
    }

    /**
     * Does work only when no UUID is stored yet. The appId check comes before registration, so an
     * empty id throws before anything is sent or saved. The UUID is saved only after registerAppId
     * returns, so if registration throws, the next launch tries again.
     */
    private void ensureUuid() {
        if (Prefs.getUUID().isEmpty()) {
            String uuid = UUID.randomUUID().toString();
            if(appId.isEmpty()) {
                throw new RuntimeException("Can't create UUID. AppId is empty.");
            }
            mapPresenter.registerAppId(appId);
            Prefs.setUUID(uuid);
        }
    }

    /**
     * Logs an "appId" event with no parameters, then reads the id from Settings; appId stays ""
     * until this runs.
     */
    protected void initAppId() {
        Bundle params = new Bundle();
        firebaseUtil.logEvent("appId", params);
        appId = new Settings().getAppId(this);
    }

    /**
     * Names the marker with the current local time in the dd.MM.yyyy HH:mm:ss pattern and gives it
     * a random id.
     */
    protected Marker createMarkerAtLocation() {
        if (currentLocation != null) {
            Marker marker = new Marker();
            marker.setLatitude(currentLocation.getLatitude());
            marker.setLongitude(currentLocation.getLongitude());
            marker.generateRandomId();
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
            String dt = sdf.format(new Date());
            marker.setName(dt);
            return marker;
        }
        return null;
    }

    /**
     * Each extra is removed right after it is read, so a later call on the same Intent gets the
     * defaults (0, or null for label). getStringExtra returns null when "label" is absent, so
     * label can end up null rather than "".
     */
    protected void readIntentExtras() {
        final Intent intent = getIntent();
        if (intent != null) {
            latitude = intent.getDoubleExtra("latitude", 0);
            Log.d("ControlGlActivity", "sentLatitude = " + latitude);
            intent.removeExtra("latitude");
            longitude = intent.getDoubleExtra("longitude", 0);
            Log.d("ControlGlActivity", "sentLongitude = " + longitude);
            intent.removeExtra("longitude");
            zoom = intent.getIntExtra("zoom", 0);
            intent.removeExtra("zoom");
            label = intent.getStringExtra("label");
            intent.removeExtra("label");
        }
    }

    /**
     * Resets only the fields; the Intent extras were already removed by readIntentExtras.
     */
    protected void clearIntentExtras() {
        latitude = 0;
        longitude = 0;
        zoom = 0;
        label = "";
    }

    /**
     * Treats (0, 0) as "nothing passed": a point exactly at 0,0 counts as absent, while (0, 30)
     * counts as present.
     */
    protected boolean hasCoordinates() {
        return (latitude != 0 || longitude != 0);
    }

    /**
     * Returns true without any gating when the language is not eligible. Otherwise it reads the
     * counter without changing it. For example, a count of 3 with no alert flag returns true and,
     * the first time in the process, shows the dialog with "(2)". A count of 5, or a set alert
     * flag, shows the purchase option, schedules the purchase, and returns false.
     */
    protected boolean canShowMap(String dialogText, int purchaseId) {
        if (offlineMapAccess.isLanguageEligible(langHelper)) {
            final int calculateCount = preferences.loadIntPreferences("offline_map_show_calculate_counter");
            boolean adsDisabled = offlineMapAccess.hasAlertFlag(this);
            if (calculateCount < 5 && !adsDisabled) {
                if (!debugShown) {
                    debugShown = true;
                    showPremiumDialog(calculateCount, true, dialogText, purchaseId);
                }
                return true;
            } else {
                mapController.showPurchaseOption(purchaseId);
                // The store is asked once the billing service bound in onCreate is connected, as
                // restorePurchasesDelayed waits for it.
                new Handler().postDelayed(() -> mapPresenter.purchase(purchaseId, appId), 1000);
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Unlike canShowMap, starts the purchase right away with no delay.
     */
    public void startPremiumPurchase(int purchaseId) {
        mapController.showPurchaseOption(purchaseId);
        mapPresenter.purchase(purchaseId, appId);
    }
    /**
     * Raises the stored counter by one, shows the remaining tries, then saves the new value. For
     * example, a stored 2 becomes 3, and the toast reads part1, "2", part2. At a count of 4 a
     * second pair of strings is used around "1". Ineligible languages return early and leave the
     * counter untouched.
     */
    public void showTriesLeft() {
        if (!offlineMapAccess.isLanguageEligible(langHelper)) return;
        final int calculateCount = preferences.loadIntPreferences("offline_map_show_calculate_counter") + 1;
        String part1 = getString(R.string.you_have_x_tries_left_1);
        String part2 = getString(R.string.you_have_x_tries_left_2);
        String text =  part1 + " " + (5 - calculateCount) + " " + part2;
        if (calculateCount == 4) {
            String part1a = getString(R.string.you_have_x_tries_left_1a);
            String part2a = getString(R.string.you_have_x_tries_left_2a);
            text =  part1a + " " + (5 - calculateCount) + " " + part2a;
        }
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        preferences.saveIntPreferences("offline_map_show_calculate_counter", calculateCount);
    }

    /**
     * With tooltipActivity set, the negative button shows the remaining tries: count 3 gives
     * "(2)". The negative button only dismisses the dialog. The positive one takes the offline map
     * off the screen before starting the purchase.
     */
    private void showPremiumDialog(final int calculateCount, boolean tooltipActivity, String dialogText, final int purchaseId) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(dialogText);
        alertDialogBuilder.setPositiveButton(getString(R.string.buy_premium),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    mapController.hideMap();
                    startPremiumPurchase(purchaseId);
                }
            }
        );
        String message;
        if (tooltipActivity) {
            message = getString(R.string.try_for_free) + " (" + (5 - calculateCount) + ")";
        } else {
            message = getString(R.string.default_cancel);
        }
        alertDialogBuilder.setNegativeButton(message,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {}
            }
        );
        alertDialogBuilder.show();
    }

    /**
     * Logs the event with an empty parameter bundle.
     */
    public void sendFirebaseEvent(String eventName) {
        Bundle params = new Bundle();
        firebaseUtil.logEvent(eventName, params);
    }

    /**
     * A null or empty value is sent as "load". The map is built before posting, and logging runs
     * on the UI thread, so callers may call this from any thread.
     */
    public void sendEvent(final String eventName, final String gaParamName, String gaParamValue) {
        if (gaParamValue == null || gaParamValue.isEmpty()) {
            gaParamValue = "load";
        }
        final Map<String, String> params = new HashMap<>();
        params.put(gaParamName, gaParamValue);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FlurryUtil.logEvent(eventName, params);
            }
        });
    }

    /**
     * For a stored name "region.zip" the result is the folder from getMobotexFolder followed by
     * "region-gh/region.map".
     */
    public String getOfflineMapPath() {
        final String region = getOfflineMapName();
        return helper.getMobotexFolder() + region + "-gh/" + region + ".map";
    }

    protected String getOfflineMapName() {
        return preferences.loadStringPreferences("offline_map_name").replaceAll(".zip", "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1001 is passed to the billing helper; results for any other code are
        // ignored here.
        if (requestCode == 1001) {
            mapDownloader.onPurchaseResult(resultCode, data);
        }
    }

    /**
     * "Downloaded" means only that the .map file exists at getOfflineMapPath; its size or contents
     * are not checked.
     */
    protected boolean isOfflineMapDownloaded() {
        final String downloadedMapPath = getOfflineMapPath();
        final File file = new File(downloadedMapPath);
        return file.exists();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy: unbinds the billing helper created in onCreate and releases
        // the presenter.
        mapDownloader.unbind();
        mapPresenter.release();
    }

    protected boolean hasStoragePermission() {
        // Below API 23 permissions are granted at install time, so the runtime check applies only
        // on API 23 and above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
