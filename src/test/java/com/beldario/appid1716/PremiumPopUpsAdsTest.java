/*
 * Runs the main screen under Robolectric against the InAppBillingService bound for the Play
 * Store's billing intent. It checks buying and restoring premium, the promo and rating pop-ups
 * that stored counters select, and whether ads are requested. setUp binds the service and sends a
 * sticky connectivity broadcast, so every activity built afterwards finds both. tearDown resets
 * the purchased product through the same static call the tests use to set it. App and tests share
 * state through MyPreferencesManager keys, log lines under the FlurryUtil, Ads and
 * InAppBillingService tags, and the dialogs that awaitDialog collects.
 */
package com.beldario.appid1716;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;
import com.beldario.appid1716.activities.MapBaseActivity;
import com.beldario.appid1716.activities.SearchGlActivity;
import com.beldario.appid1716.binder_module.NewBindActivity;
import com.beldario.appid1716.fragment.ProFragment;
import com.beldario.appid1716.fragment.SetMarkFragment;
import com.beldario.appid1716.fragment.SinglePopUpFragment;
import com.beldario.appid1716.helper.Helper;
import com.beldario.appid1716.helper.MyPreferencesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.oscim.layers.Layer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Premium purchase through the billing stand-in, the pop-ups over the main screen and the ads.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumPopUpsAdsTest {
    /**
     * The product id the buy flow requests and that the service's log lines and purchase list
     * name.
     */
    private static final String SKU = "offline_map_access1716";
    private Application app;
    private IInAppBillingService store;
    private MyPreferencesManager prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = new MyPreferencesManager(app);
        // The Play Store's billing service, as BillingHelper binds it.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        IBinder binder = Robolectric.setupService(InAppBillingService.class).onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), binder);
        // The test holds a client on the same binder, so it can query the purchases the app will
        // see.
        store = IInAppBillingService.Stub.asInterface(binder);
        // As on a phone, the connectivity state is sticky: the main screen learns it is online.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @After
    public void tearDown() {
        InAppBillingService.setPurchasedForTest(null);
    }

    /**
     * From the launcher to the main screen, the promo is closed, five screens are opened from the
     * drawer, and the seventh counted screen shows the rating prompt.
     */
    @Test
    public void fromTheLauncherThePromoShowsAndTheSeventhScreenAsksForARating() throws Exception {
        ActivityController<SearchGlActivity> controller = launchRefusingLocation();
        SearchGlActivity main = controller.get();
        // No promo at 400 ms but one at 500 ms, so a delayed step between the two adds it.
        idle(400);
        assertFalse(top(main) instanceof SinglePopUpFragment);
        idle(100);
        Fragment promo = top(main);
        assertTrue(promo instanceof SinglePopUpFragment);
        promo.getView().findViewById(R.id.new_popup_close).performClick();
        idle(0);
        // Closing the promo removes its back-stack entry as well as the view.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());

        // Screens 2..6 from the drawer; the 5th requests an interstitial, which does not fill.
        for (int screen = 2; screen <= 6; screen++) {
            drawer(main, R.id.nav_about);
            Activity about = Screens.start(shadowOf(app).getNextStartedActivity());
            idle(0);
            // The ad error line first appears at the fifth screen and stays in ShadowLog, so
            // screen 6 finds it too.
            assertEquals(screen >= 5, logged("FlurryUtil", "errors {ad main=1716: 3}"));
            about.finish();
        }
        // A stored 5 becomes 1 once an ad is requested (see countersDecideRatingPromoAndAds). The
        // fifth screen's request leaves 1, and the sixth screen raises it to 2.
        assertEquals(2, prefs.loadIntPreferences("ads_counter"));

        // The recreated main screen counts as the seventh screen, which is the count where the
        // rating prompt appears.
        main = controller.recreate().get();
        assertEquals(7, prefs.loadIntPreferences("sub_activity_counter"));
        idle(500);
        Fragment rate = top(main);
        assertTrue(rate instanceof SetMarkFragment);
        // Four stars opens the app's store page, and the prompt is marked as asked.
        rate.getView().findViewById(R.id.set_mark_4).performClick();
        idle(0);
        assertEquals("market://details?id=com.beldario.appid1716",
                shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals(1, prefs.loadIntPreferences("is_need_ask_rate_app"));
        assertFalse(rate.isAdded());
    }

    @Test
    public void aBuyEndsUnpaidUntilTheStoreAnswersPaid() throws Exception {
        // Turning the promo off keeps it from covering the premium screen.
        prefs.saveBooleanPreferences("is_pop_up_dont_show", true);
        SearchGlActivity main = Robolectric.buildActivity(SearchGlActivity.class).setup().get();
        idle(1000);
        assertFalse(top(main) instanceof SinglePopUpFragment);
        assertFalse(premium());

        ProFragment pro = openPremium(main);
        assertEquals("City Map Offline PRO", text(pro.getView(), R.id.premium_title));
        assertEquals(4, ((ViewPager) pro.getView().findViewById(R.id.premium_view_pager)).getAdapter().getCount());
        assertEquals("Buy ()", text(pro.getView(), R.id.premium_buy));
        pro.getView().findViewById(R.id.premium_buy).performClick();
        // The service answers the buy with code 3, as the log shows, and BillingHelper reports
        // that as an invalid buy.
        assertEquals("Billing error: Invalid buy", awaitDialog());
        assertTrue(logged("InAppBillingService", "buy " + SKU + ": 3"));
        assertFalse(premium());

        // The store's screen answers: cancelled, then paid once the test makes the store own it.
        ShadowActivity shadow = shadowOf(main);
        // 1001 is the request code the purchase result is delivered on. A cancel with no data is
        // rejected as invalid data.
        shadow.callOnActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertEquals("Billing error: data is not valid", awaitDialog());
        assertFalse(premium());
        // Once the service owns the SKU, its purchase list supplies a record to hand back as the
        // store screen's result.
        InAppBillingService.setPurchasedForTest(SKU);
        String paid = store.getPurchases(3, app.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(0);
        shadow.callOnActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", paid));
        assertEquals("Thank you for buying the full version!", awaitDialog());
        idle(0);
        // The premium flag is checked after idle, when the thank-you dialog has been dismissed and
        // queued work has run.
        assertTrue(premium());
        assertFalse(pro.isAdded());
        assertFalse(main.isFinishing());
        assertEquals(View.GONE, main.findViewById(R.id.open_gl_ads_container).getVisibility());
    }

    /**
     * With the SKU already owned, the start restores premium, and neither promo nor ads remain.
     */
    @Test
    public void aPaidUserIsRestoredAndSeesNoPromoOrAds() throws Exception {
        InAppBillingService.setPurchasedForTest(SKU);
        ActivityController<SearchGlActivity> controller = Robolectric.buildActivity(SearchGlActivity.class).setup();
        SearchGlActivity main = controller.get();
        idle(500);
        // The promo still opens at 500 ms; by 1000 ms premium is restored and the back stack is
        // empty again.
        assertTrue(top(main) instanceof SinglePopUpFragment);
        idle(500);
        assertTrue(premium());
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(main.isFinishing());
        assertEquals(View.GONE, main.findViewById(R.id.open_gl_ads_container).getVisibility());

        ProFragment pro = openPremium(main);
        pro.getView().findViewById(R.id.premium_buy).performClick();
        assertEquals("You already have the premium version", awaitDialog());
        // A rotation keeps the premium screen with its two first pages, none left over.
        main = controller.recreate().get();
        idle(0);
        pro = (ProFragment) top(main);
        assertEquals(2, ((ViewPager) pro.getView().findViewById(R.id.premium_view_pager)).getChildCount());
        pro.getView().findViewById(R.id.premium_cancel).performClick();

        // Ads are enabled and due (counter 5), yet no ad error is logged for a paid user, while
        // the counter is still reset to 1.
        prefs.saveStringPreferences("is_show_ads", "1");
        prefs.saveIntPreferences("ads_counter", 5);
        main = controller.recreate().get();
        idle(1000);
        assertFalse(logged("FlurryUtil", "errors"));
        assertEquals(1, prefs.loadIntPreferences("ads_counter"));
        assertFalse(top(main) instanceof SinglePopUpFragment);
        assertFalse(main.isFinishing());
    }

    /**
     * Rating at counts 14 and 21, promo at 22, and nothing at 28 once rated and opted out. Ads
     * follow is_show_ads, while the counter resets either way.
     */
    @Test
    public void countersDecideRatingPromoAndAds() throws Exception {
        prefs.saveStringPreferences("is_show_ads", "1");
        prefs.saveIntPreferences("ads_counter", 5);
        // The launch raises this to 14, where the rating prompt appears, as it did at 7 in the
        // launcher test.
        prefs.saveIntPreferences("sub_activity_counter", 13);
        ActivityController<SearchGlActivity> controller = Robolectric.buildActivity(SearchGlActivity.class).setup();
        idle(500);
        assertTrue(logged("FlurryUtil", "errors {ad main=1716: 3}"));
        // AdmobUtil's request: PG at most, non-personalised while tailored ads are off.
        assertTrue(logged("Ads", "max_ad_content_rating=PG") && logged("Ads", "npa=1"));
        assertEquals(1, prefs.loadIntPreferences("ads_counter"));
        Fragment rate = top(controller.get());
        assertTrue(rate instanceof SetMarkFragment);
        rate.getView().findViewById(R.id.set_mark_later).performClick();
        idle(0);
        assertFalse(rate.isAdded());
        // "Later" leaves the flag at 0, so the prompt may come back; at 21 below it does.
        assertEquals(0, prefs.loadIntPreferences("is_need_ask_rate_app"));

        prefs.saveIntPreferences("sub_activity_counter", 20);
        rate = top(recreate(controller, 500));
        assertTrue(rate instanceof SetMarkFragment);
        // Two stars closes the prompt without opening the store, but still marks the rating as
        // asked.
        rate.getView().findViewById(R.id.set_mark_2).performClick();
        idle(0);
        assertFalse(rate.isAdded());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, prefs.loadIntPreferences("is_need_ask_rate_app"));

        // Count 22: rating already asked, so the promo shows. Its checkbox sets
        // is_pop_up_dont_show when the promo is closed.
        Fragment promo = top(recreate(controller, 500));
        assertTrue(promo instanceof SinglePopUpFragment);
        promo.getView().findViewById(R.id.new_popup_chk).performClick();
        promo.getView().findViewById(R.id.new_popup_close).performClick();
        idle(0);
        assertTrue(prefs.loadBooleanPreferences("is_pop_up_dont_show"));

        ShadowLog.clear();
        prefs.saveStringPreferences("is_show_ads", "0");
        prefs.saveIntPreferences("ads_counter", 5);
        prefs.saveIntPreferences("sub_activity_counter", 27);
        // Count 28: no pop-up, no ad request with ads off, yet ads_counter still drops from 5 to
        // 1.
        SearchGlActivity main = recreate(controller, 500);
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(logged("FlurryUtil", "errors"));
        assertEquals(1, prefs.loadIntPreferences("ads_counter"));
    }

    @Test
    public void promoButtonsActByEntryType() throws Exception {
        // Keeps the automatic promo away, so each pass starts with an empty back stack.
        prefs.saveBooleanPreferences("is_pop_up_dont_show", true);
        SearchGlActivity main = Robolectric.buildActivity(SearchGlActivity.class).setup().get();
        Set<String> seen = new HashSet<>();
        // A new instance may show any of four entries, so the loop repeats until all four texts
        // are seen, or 60 passes.
        for (int i = 0; i < 60 && seen.size() < 4; i++) {
            // The same pop-up the main screen adds over the map.
            SinglePopUpFragment promo = SinglePopUpFragment.newInstance(0);
            main.getSupportFragmentManager().beginTransaction().add(R.id.map_frame_container, promo)
                    .addToBackStack(null).commit();
            idle(0);
            String text = text(promo.getView(), R.id.new_popup_text);
            promo.getView().findViewById(R.id.new_popup_button).performClick();
            idle(0);
            assertFalse(promo.isAdded());
            Intent started = shadowOf(app).getNextStartedActivity();
            if (text.startsWith("Buy the premium version?")) {
                assertNull(started);
                Fragment pro = top(main);
                assertTrue(pro instanceof ProFragment);
                pro.getView().findViewById(R.id.premium_cancel).performClick();
                idle(0);
            } else if (text.equals("Get offline maps of the whole world")) {
                // The offline-maps entry opens NewBindActivity in this app rather than a store
                // page.
                assertEquals(NewBindActivity.class.getName(), started.getComponent().getClassName());
            } else {
                // The remaining two entries open store pages whose id follows from the text's
                // start.
                String app = text.startsWith("Trip planner") ? "tripplanner" : "cityguides";
                assertEquals("market://details?id=com.beldario." + app, started.getDataString());
            }
            // Each button also pops the promo, and the premium branch cancels ProFragment, so the
            // stack is empty before the next pass.
            assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
            seen.add(text);
        }
        assertEquals(4, seen.size());
    }

    /**
     * Buy is chosen in the dialog shown over the offline map after the map has opened; the failed
     * buy removes the offline layer and brings back the base map and circles.
     */
    @Test
    public void buyPremiumInTheTriesDialogLeavesTheScreenAsBeforeTheMap() throws Exception {
        // With no tries used, the offline map opens first, with the dialog over it.
        SearchGlActivity main = mainWithMap(0);
        assertNotNull(offlineMap(main));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Billing error: Invalid buy", awaitDialog());
        assertNull(offlineMap(main));
        assertEquals(View.VISIBLE, ((ViewGroup) main.findViewById(R.id.open_gl_map_container)).getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.open_gl_big_circles).getVisibility());
    }

    @Test
    public void afterTheFreeTriesTheStartAsksTheStoreOnceItIsConnected() throws Exception {
        // All five tries used: once the service is connected, the start requests the buy by
        // itself, and no offline layer is added.
        SearchGlActivity main = mainWithMap(5);
        idle(1000);
        assertEquals("Billing error: Invalid buy", awaitDialog());
        assertTrue(logged("InAppBillingService", "buy " + SKU + ": 3"));
        assertNull(offlineMap(main));
        assertFalse(premium());
    }

    /** The main screen as the start opens it ("map_trigger"), with a downloaded map and tries used. */
    private SearchGlActivity mainWithMap(int triesUsed) throws Exception {
        Field shown = MapBaseActivity.class.getDeclaredField("debugShown");
        shown.setAccessible(true);
        // debugShown is static, so a value left from an earlier test would survive into this
        // activity.
        shown.set(null, false); // as in a new process
        prefs.saveBooleanPreferences("is_pop_up_dont_show", true);
        prefs.saveStringPreferences("def_lang", "ru");
        prefs.saveStringPreferences("is_app_paid", "1");
        prefs.saveStringPreferences("offline_map_name", "offlineMap1716.zip");
        // How many of the offline map's free tries count as used; the tests pass 0 and 5.
        prefs.saveIntPreferences("offline_map_show_calculate_counter", triesUsed);
        // An empty .map file in the region's -gh folder is enough for the screen to treat the map
        // as downloaded.
        File map = new File(new Helper(app).getMobotexFolder() + "offlineMap1716-gh/offlineMap1716.map");
        assertTrue(map.getParentFile().mkdirs() && map.createNewFile());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The extra makes the screen open the offline map, as the start screen's intent does.
        return Robolectric.buildActivity(SearchGlActivity.class,
                new Intent(app, SearchGlActivity.class).putExtra("map_trigger", "offline_map")).setup().get();
    }

    /** The offline map's layer on the main screen's map view, or null while none is shown. */
    private static Layer offlineMap(SearchGlActivity main) {
        // The first child of the map container is the MapView, and the vector tile layer appears
        // only while the offline map is shown.
        MapView view = (MapView) ((ViewGroup) main.findViewById(R.id.open_gl_map_container)).getChildAt(0);
        for (Layer layer : view.map().layers()) {
            if (layer instanceof VectorTileLayer) return layer;
        }
        return null;
    }

    /** From the launcher to the main screen, as a user who allows storage and refuses location. */
    private ActivityController<SearchGlActivity> launchRefusingLocation() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Follows the launcher's chain: each screen runs until it starts the next one, and the
        // loop stops at the intent for SearchGlActivity.
        Intent intent = Screens.launcherIntent();
        while (!intent.getComponent().getClassName().equals(SearchGlActivity.class.getName())) {
            Activity activity = Screens.start(intent);
            // null means this screen has not started its successor yet; each screen has 15 s of
            // wall-clock time.
            intent = null;
            long end = System.currentTimeMillis() + 15000;
            while (intent == null && System.currentTimeMillis() < end) {
                idle(0);
                Intent next = shadowOf(activity).getNextStartedActivity();
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                // A permission dialog is answered at once with every requested permission denied,
                // and the loop keeps waiting for the next screen.
                if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                    int[] refused = new int[request.requestedPermissions.length];
                    Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
                    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
                } else {
                    intent = next;
                }
                Thread.sleep(20);
            }
        }
        // The main screen is built from the intent the previous screen sent, so its extras reach
        // onCreate.
        return Robolectric.buildActivity(SearchGlActivity.class, intent).setup();
    }

    private SearchGlActivity recreate(ActivityController<SearchGlActivity> controller, long millis) {
        SearchGlActivity main = controller.recreate().get();
        idle(millis);
        return main;
    }

    private ProFragment openPremium(SearchGlActivity main) {
        // The drawer's premium item puts ProFragment on top of the map frame.
        drawer(main, R.id.nav_premium);
        idle(0);
        return (ProFragment) top(main);
    }

    private static void drawer(Activity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle(0);
    }

    private static Fragment top(SearchGlActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.map_frame_container);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private boolean premium() {
        // Premium holds exactly when this key is 1; missing or any other value counts as free.
        return prefs.loadIntPreferences("offline_map_access") == 1; // Prefs.isPremium's key
    }

    /** The message of the dialog BillingHelper shows (at once or after its background step). */
    private static String awaitDialog() throws InterruptedException {
        // Polls for up to 10 s. The dialog is dismissed so the next call finds a later one, and a
        // timeout returns null, which fails the caller's assertEquals.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle(0);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                return shadowOf(dialog).getMessage().toString();
            }
            Thread.sleep(20);
        }
        return null;
    }

    private static boolean logged(String tag, String text) {
        // Substring match over every line logged under the tag since the last ShadowLog.clear, so
        // earlier lines in the same test still match.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs what becomes due; idle(0) runs only
        // tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
