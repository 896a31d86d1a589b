/*
 * Drives the main screen under Robolectric through planning a route and following it turn by turn.
 * The routing graph is built by setUp, where GraphHopper imports OSM text that node and way
 * assemble when the class loads. Each test starts with that graph on disk, the museum in the
 * search history and a first GPS fix at A. moveTo then feeds new fixes and advances the main
 * looper so the screen's location polling sees them. The helpers top, text and click always act on
 * whichever fragment fills the map frame at that moment. idleUntil polls with real sleeps, so work
 * not driven by the main looper can finish.
 */
package com.beldario.appid1716;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid1716.activities.SearchGlActivity;
import com.beldario.appid1716.database.DbManager;
import com.beldario.appid1716.database.EasySearchHistoryTable;
import com.beldario.appid1716.database.MarkersTable;
import com.beldario.appid1716.fragment.DirectionsFragment;
import com.beldario.appid1716.fragment.NavigatorFragment;
import com.beldario.appid1716.helper.Helper;
import com.beldario.appid1716.helper.MyPreferencesManager;
import com.beldario.appid1716.helper.Prefs;
import com.graphhopper.reader.osm.GraphHopperOSM;
import com.graphhopper.routing.util.EncodingManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Directions and turn-by-turn navigation from the main screen, on a routing graph GraphHopper
 * builds from a tiny OSM file: by car First Street east 610 m, left into Second Street north 610 m,
 * right into Third Street east 410 m to the museum; on foot a footway goes straight there (1.19 km).
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * A lies on First Street and D is the museum on Third Street. B_LON is Second Street's
     * longitude and C_LAT the latitude where Second meets Third, so node 3 is the left turn and
     * node 4 the right turn.
     */
    private static final double[] A = {52.5000, 13.4000};
    private static final double[] D = {52.5055, 13.4150};
    private static final double B_LON = 13.4090;
    private static final double C_LAT = 52.5055;
    /**
     * Nodes 1 and 6 carry First and Third Street past the start and the museum. Nodes 7 and 8
     * carry Second Street past both junctions, so each turn is at a crossing of through ways. The
     * nameless footway joins A and D directly, which is why walking is shorter.
     */
    private static final String OSM = "<osm version=\"0.6\">" + node(1, 52.5, 13.395) + node(2, A[0], A[1])
            + node(3, 52.5, B_LON) + node(4, C_LAT, B_LON) + node(5, D[0], D[1]) + node(6, D[0], 13.42)
            + node(7, 52.499, B_LON) + node(8, 52.5065, B_LON)
            + way("First Street", "residential", 1, 2, 3) + way("Second Street", "residential", 7, 3, 4, 8)
            + way("Third Street", "residential", 4, 5, 6) + way("", "footway", 2, 5) + "</osm>";
    private static int ids = 10;

    /**
     * Tests call recreate on this controller, and activity must be re-read from it after every
     * recreate, because all helpers reach the screen through that field.
     */
    private ActivityController<SearchGlActivity> controller;
    private SearchGlActivity activity;
    /**
     * Fix timestamps in milliseconds; moveTo adds 10 s per fix, giving 10000, 20000 and so on, so
     * each fix is newer than the one before.
     */
    private long time = 0;

    /**
     * Coordinates use Java's default double formatting, so node(2, 52.5, 13.4) writes lat="52.5"
     * lon="13.4".
     */
    private static String node(int id, double lat, double lon) {
        return "<node id=\"" + id + "\" lat=\"" + lat + "\" lon=\"" + lon + "\" version=\"1\"/>";
    }

    /**
     * The nodes become the way's geometry in the order given, followed by its highway type and
     * name tags. Each call takes the next value of the shared ids counter, so the four ways get
     * distinct ids in the order OSM lists them.
     */
    private static String way(String name, String highway, int... nodes) {
        StringBuilder way = new StringBuilder("<way id=\"" + ids++ + "\" version=\"1\">");
        for (int node : nodes) way.append("<nd ref=\"").append(node).append("\"/>");
        return way + "<tag k=\"highway\" v=\"" + highway + "\"/><tag k=\"name\" v=\"" + name + "\"/></way>";
    }

    /** The region's graph in <mobotex>/<region>-gh/, and a place the user searched before. */
    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The saved map name picks the region, and the graph folder below uses the same stem with
        // "-gh".
        new MyPreferencesManager(app).saveStringPreferences("offline_map_name", "testcity.zip");
        File folder = new File(new Helper(app).getMobotexFolder() + "testcity-gh/");
        folder.mkdirs();
        // The OSM source sits beside the graph folder, in its parent, not inside it.
        File osm = new File(folder.getParentFile(), "testcity.osm");
        try (FileWriter out = new FileWriter(osm)) {
            out.write(OSM);
        }
        GraphHopperOSM hopper = new GraphHopperOSM();
        hopper.setDataReaderFile(osm.getPath());
        hopper.setGraphHopperLocation(folder.getPath());
        // Both car and foot are imported, because the tests route in either mode from the same
        // graph.
        hopper.setEncodingManager(EncodingManager.create("car,foot"));
        // importOrLoad writes the graph files into the folder, and close releases them before the
        // app opens the same graph itself.
        hopper.importOrLoad();
        hopper.close();
        // This single history row is what planRoute later picks, as row 0 of the history list.
        DbManager history = new EasySearchHistoryTable(app);
        history.createTableIfNotExists();
        history.insert(museum());
        history.closeDatabase();
        // Granted before the activity is built, so the main screen can receive fixes from its
        // first start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller = Robolectric.buildActivity(SearchGlActivity.class).setup();
        activity = controller.get();
        // First fix at A; every route starts from "My location", which is this point.
        moveTo(A[0], A[1]);
    }

    private static ContentValues museum() {
        ContentValues place = new ContentValues();
        place.put("name", "Museum");
        // Server id 42 matches the search_server_id that the favourites result returns in
        // swapCloseAndAMarkersRouteActionWithoutRoutingData. Coordinates are stored as strings.
        place.put("server_id", "42");
        place.put("latitude", String.valueOf(D[0]));
        place.put("longitude", String.valueOf(D[1]));
        return place;
    }

    /** A GPS fix; the main screen polls the location every second. */
    private void moveTo(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(time += 10000);
        // Elapsed realtime is set to the current clock, so the fix is not older than the looper
        // time the screen compares against.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        // 5.1 s of looper time spans more than five of the one-second polls, so the screen has
        // processed the fix before the caller asserts.
        idle(5100);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Whatever currently fills the map frame: the directions form, the navigator, or nothing of
     * either kind.
     */
    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.map_frame_container);
    }

    private String text(int id) {
        return ((TextView) top().getView().findViewById(id)).getText().toString();
    }

    /**
     * idle runs only tasks already due and does not move the clock, so steps posted with a delay
     * need a separate idle(millis).
     */
    private void click(int id) {
        top().getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drawer → directions: the form starts from the user's location. */
    private void openDirections() {
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_directions, 0);
        // 300 ms lets delayed work from the drawer action run before the fragment is checked.
        idle(300);
        assertTrue(top() instanceof DirectionsFragment);
        assertEquals("My location", text(R.id.get_directions_drawer_from));
    }

    /** The "to" field from the search history; a rotation, if asked; the travel mode; generate. */
    private void planRoute(int mode, boolean rotate) {
        // Opening the "to" field lists destination sources. Item 1 leads to the search history and
        // is tapped by a down and an up touch 50 ms apart, 5 px inside its top edge.
        click(R.id.get_directions_drawer_to);
        RecyclerView sources = top().getView().findViewById(R.id.get_directions_drawer_rv);
        View search = sources.findViewHolderForAdapterPosition(1).itemView;
        long now = SystemClock.uptimeMillis();
        sources.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, search.getTop() + 5, 0));
        sources.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, search.getTop() + 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        ListView picks = top().getView().findViewById(R.id.catalog_fragment_listView);
        // Row 0 is the museum, the only history entry setUp wrote.
        shadowOf(picks).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Museum", text(R.id.get_directions_drawer_to));
        if (rotate) {
            // The old activity is destroyed, so the field is re-read and the form is checked to
            // still hold the destination.
            controller.recreate();
            activity = controller.get();
            idle(300);
            assertEquals("Museum", text(R.id.get_directions_drawer_to));
        }
        // mode is the view id of the car or walk button, so the same steps serve both tests.
        click(mode);
        click(R.id.get_directions_drawer_generate);
    }

    private NavigatorFragment awaitNavigator() throws InterruptedException {
        // The navigator must be both on top and resumed; the extra 300 ms runs its delayed setup.
        idleUntil(() -> top() instanceof NavigatorFragment && top().isResumed());
        idle(300);
        return (NavigatorFragment) top();
    }

    /**
     * Polls for up to 20 s of wall-clock time, running due looper tasks and sleeping 20 ms per
     * round. On timeout the failure message is the latest toast, which carries whatever the app
     * reported instead.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), done.getAsBoolean());
    }

    private String hint() {
        ImageView icon = top().getView().findViewById(R.id.navigator_hint_iv);
        // The icon is named by its resource entry, for example "left", or "none" while the view
        // has no drawable.
        String name = icon.getDrawable() == null ? "none"
                : activity.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId());
        // Joins the instruction, the distance to it, the remaining total and the icon, for example
        // "turn left onto Second Street | 611 m | 1.63 km | left".
        return text(R.id.navigator_next_hint_text) + " | " + text(R.id.navigator_next_hint_dist) + " | "
                + text(R.id.navigator_info_distance) + " | " + name;
    }

    private static List<String> spoken() {
        // Utterances of the most recent TextToSpeech instance, in the order spoken.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    /**
     * Follows the car route 610 + 610 + 410 m = 1.63 km, moving along it with fixes placed at set
     * distances before each turn.
     */
    @Test
    public void routeFromMyLocationToASearchedPlaceAndFollowItsTurns() throws Exception {
        // About's long press on the version turns the spoken turn hints on.
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_about, 0);
        // The drawer action only records the About intent; Screens.start launches it so its views
        // exist.
        Activity about = Screens.start(shadowOf(activity).getNextStartedActivity());
        about.findViewById(R.id.textView17).performLongClick();
        assertTrue(Prefs.isTurnEnabled());
        about.finish();

        openDirections();
        planRoute(R.id.get_directions_drawer_car, false);
        awaitNavigator();
        assertEquals("1.63 km", text(R.id.navigator_total_distance));
        click(R.id.navigator_go);
        assertEquals("turn left onto Second Street | 611 m | 1.63 km | left", hint());
        // 0.00442° of longitude at latitude 52.5 is 0.00442 × 111.32 km × cos 52.5° ≈ 300 m west
        // of Second Street. The remaining total drops by the same amount, 1.63 → 1.32 km.
        moveTo(52.5, B_LON - 0.00442);
        assertEquals("turn left onto Second Street | 300 m | 1.32 km | left", hint());
        // Each threshold is crossed by two fixes: about 300 then 290 m, and 50 then 40 m (0.00074°
        // and 0.00059°). The spoken list shows the left turn announced once per threshold.
        moveTo(52.5, B_LON - 0.00428);
        moveTo(52.5, B_LON - 0.00074);
        assertEquals("turn left onto Second Street | 50 m | 1.07 km | left", hint());
        moveTo(52.5, B_LON - 0.00059);
        // 0.0009° of latitude is about 100 m, so this fix lies on Second Street 100 m before the
        // right turn.
        moveTo(C_LAT - 0.0009, B_LON);
        assertEquals("turn right onto Third Street | 100 m | 506 m | right", hint());
        // About 40 m west of the museum on Third Street. Arrival is spoken and the navigator
        // leaves the frame.
        moveTo(D[0], D[1] - 0.0006);
        assertEquals(Arrays.asList("turn left onto Second Street", "turn left onto Second Street",
                "arrive at destination"), spoken());
        assertTrue(!(top() instanceof NavigatorFragment));
    }

    /**
     * The walking route takes the 1.19 km footway, survives two recreations, and is rebuilt from
     * an off-route fix.
     */
    @Test
    public void walkingRouteSurvivesRotationReloadsOffRouteAndCancels() throws Exception {
        openDirections();
        planRoute(R.id.get_directions_drawer_walk, true);
        NavigatorFragment navigator = awaitNavigator();
        assertTrue(Prefs.isRouteTypeFoot());
        assertEquals("1.19 km", text(R.id.navigator_total_distance));
        click(R.id.navigator_go);
        // Recreating after Go has been pressed checks that navigation resumes in the new activity;
        // activity is re-read for that reason.
        controller.recreate();
        activity = controller.get();
        // The exact midpoint of A–D on the footway, so about half of 1.19 km, 594 m, is left.
        // Arrival is the only hint, and it has no icon.
        moveTo(52.50275, 13.4075);
        assertEquals(View.VISIBLE, top().getView().findViewById(R.id.navigator_hints_root).getVisibility());
        assertEquals("arrive at destination | 594 m | 594 m | none", hint());

        // South of the footway, so the reload panel appears, while the hint keeps its last
        // on-route values.
        moveTo(52.499, 13.406);
        assertEquals(View.VISIBLE, top().getView().findViewById(R.id.navigator_reload_root).getVisibility());
        assertEquals("arrive at destination | 594 m | 594 m | none", hint());
        // Reload plans again from this fix, and a new NavigatorFragment replaces the old one with
        // a 1.22 km route.
        click(R.id.navigator_reload);
        idleUntil(() -> top() instanceof NavigatorFragment && top().isResumed());
        assertNotSame(navigator, top());
        assertEquals("1.22 km", text(R.id.navigator_total_distance));
        // Turn speech was never switched on in this test, and nothing is spoken.
        assertTrue(spoken().isEmpty());

        click(R.id.navigator_cancel);
        assertTrue(!(top() instanceof NavigatorFragment));
    }

    @Test
    public void swapCloseAndAMarkersRouteActionWithoutRoutingData() throws Exception {
        openDirections();
        // The swap moves "My location" into the "to" field and leaves the "From" placeholder.
        click(R.id.get_directions_drawer_change);
        assertEquals("From", text(R.id.get_directions_drawer_from));
        assertEquals("My location", text(R.id.get_directions_drawer_to));
        // With no start chosen, generate stays on the form, and the latest toast reads "Trip
        // planner".
        click(R.id.get_directions_drawer_generate);
        idle(300);
        assertTrue(top() instanceof DirectionsFragment);
        assertEquals("Trip planner", ShadowToast.getTextOfLatestToast());
        click(R.id.get_directions_drawer_close);
        idle(300);
        assertTrue(!(top() instanceof DirectionsFragment));

        // A favourite opens its marker; the marker's route action plans the way there.
        DbManager markers = new MarkersTable(activity, "main.sqlite");
        markers.createTableIfNotExists();
        markers.insert(museum());
        markers.closeDatabase();
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_favorites, 0);
        // The favourites screen's result is delivered as if the user had chosen the museum there.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("latitude", D[0]).putExtra("longitude", D[1]).putExtra("search_server_id", "42"));
        idle(300);
        click(R.id.infowindow_fragment_directions);
        idle(300);
        assertEquals("My location", text(R.id.get_directions_drawer_from));
        assertEquals("Museum", text(R.id.get_directions_drawer_to));
        // The region changes after the form is filled, so generate looks for othercity-gh. That
        // folder was never built, and the toast names it.
        new MyPreferencesManager(activity).saveStringPreferences("offline_map_name", "othercity.zip");
        click(R.id.get_directions_drawer_generate);
        // Waits until a newer toast replaces the earlier "Trip planner" one.
        idleUntil(() -> !"Trip planner".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("othercity-gh"));
        assertTrue(!(top() instanceof NavigatorFragment));
    }

    @Test
    public void turnIconsShowOnTheNavigatorPanelAndDifferByKind() throws Exception {
        // The panel colour and each icon's centre pixel are compared as RGB, with alpha masked
        // off.
        int panel = activity.getResources().getColor(R.color.app_background) & 0xffffff;
        Set<Integer> colours = new HashSet<>();
        for (int id : new int[]{R.drawable.sharp_left, R.drawable.left, R.drawable.slight_left, R.drawable.ahead,
                R.drawable.slight_right, R.drawable.right, R.drawable.sharp_right}) {
            BufferedImage icon = ImageIO.read(activity.getResources().openRawResource(id));
            int colour = icon.getRGB(icon.getWidth() / 2, icon.getHeight() / 2) & 0xffffff;
            assertNotEquals(panel, colour);
            colours.add(colour);
        }
        // Seven turn kinds give seven distinct centre colours, none equal to the panel's colour.
        assertEquals(7, colours.size());
    }
}
