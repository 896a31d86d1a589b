/*
 * Tests the start screen with Robolectric and a local MockWebServer. One test follows a launcher
 * run offline. The others build StartActivity directly and feed it a menu json whose sqlite_url
 * points at the server. They then act as the system for the database download: write the file, set
 * the shadow request's status and send the completion broadcast. The copy step is run by hand as
 * an IntentService. Afterwards tests check markers in the obb patch database, the saved hash and
 * update flag, toasts and the next screen's extras. Preferences and shadows are shared through the
 * test application, so helpers that drain queued starts change what later calls see.
 */
package com.beldario.appid1716.start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldario.appid1716.R;
import com.beldario.appid1716.Screens;
import com.beldario.appid1716.activities.SearchGlActivity;
import com.beldario.appid1716.binder_module.RegionBindActivity;
import com.beldario.appid1716.binder_module.RegionBindHelper;
import com.beldario.appid1716.database.UserTable;
import com.beldario.appid1716.helper.Helper;
import com.beldario.appid1716.helper.MyPreferencesManager;
import com.beldario.appid1716.objects.MyGeoPoint;
import com.beldario.appid1716.services.BinderService;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.oscim.core.MapPosition;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * The start: a new user's launcher run, and the database install from the moment the menu json
 * has arrived (its sqlite_url served on 127.0.0.1; the test ends the download as the system does).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built on the same application the screens use, so values written here are read by
     * StartActivity and the other way round.
     */
    private final MyPreferencesManager prefs = new MyPreferencesManager(app);
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        // Port 0 takes any free port; server.url later yields the full address put into the menu
        // json.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 100 MB free
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 25600, 25600, 25600);
    }

    @After
    public void tearDown() throws Exception {
        // Shutting down frees the port before the next test starts its own server.
        server.shutdown();
    }

    @Test
    public void newUserOfflineGoesFromLauncherToTheMapOnTheAssetsJson() throws Exception {
        // The launcher activity is at index 0, the start screen at 1 and the map screen last.
        List<Activity> screens = Screens.followFromLauncher(10000);

        StartActivity start = (StartActivity) screens.get(1);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(start).getLastRequestedPermission().requestedPermissions);
        assertTrue(new File(new Helper(app).getMobotexFolder()).isDirectory());
        assertNotNull(startedService(BinderService.class));
        assertEquals(app.getString(R.string.start_begin_receive_data),
                ((TextView) start.findViewById(R.id.start_launchstatus)).getText().toString());
        // the json in assets is applied; offline nothing is downloaded
        assertEquals("1546300800", prefs.loadStringPreferences("db_build_date_server_1716"));
        // An empty hash means no database from the server counts as installed.
        assertEquals("", prefs.loadStringPreferences("sqlite_hash_1716"));
        assertEquals(0, downloads().getRequestCount());

        Activity main = screens.get(screens.size() - 1);
        assertEquals(SearchGlActivity.class, main.getClass());
        assertTrue(main.getIntent().getBooleanExtra("is_new_from_start", false));
        assertEquals("offline_map", main.getIntent().getStringExtra("map_trigger"));
    }

    @Test
    public void freshInstallDownloadsCopiesAndOpensTheMap() throws Exception {
        ActivityController<StartActivity> controller = startScreen();
        StartActivity start = controller.get();
        // A 2048-byte size fits easily in the 100 MB registered in setUp.
        menuJsonArrives(start, "hash-1", 2048);
        // The download is enqueued off the main thread, so the test polls until a request shows
        // up.
        idleUntil(() -> downloads().getRequestCount() > 0);
        // takeRequest blocks until the server has been hit, and that request must be for the
        // sqlite_url path.
        assertEquals("/files/main.sqlite", server.takeRequest().getPath());
        // the percentage, polled while the download runs
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(start.downloadHelper.getEnqueue(2)));
        request.setStatus(DownloadManager.STATUS_RUNNING);
        request.setTotalSize(2048);
        request.setBytesSoFar(512);
        // A pause and resume cycle, then idling, lets the screen read the running status: 512 of
        // 2048 bytes shows as 25%.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("25%", ((TextView) start.findViewById(R.id.start_progressBarDb_int)).getText().toString());

        downloadEnds(start, DownloadManager.STATUS_SUCCESSFUL, "11", "12");
        runCopyService();

        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "main.sqlite").exists());
        // Both markers from the downloaded file, 11 and 12, are now in the obb patch database with
        // favorite 0.
        assertEquals(2, markers("favorite=0"));
        assertEquals("hash-1", prefs.loadStringPreferences("sqlite_hash_1716"));
        Intent main = nextScreen();
        assertEquals(SearchGlActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("is_new_from_start", false));
        // Setting up the map screen with this intent must not throw.
        Robolectric.buildActivity(SearchGlActivity.class, main).setup();
    }

    @Test
    public void oldDatabaseIsReplacedOnlyForANewHashAndKeepsFavourites() throws Exception {
        // A saved hash-0 plus an obb database holding markers 11 and 12 make up an earlier
        // install.
        prefs.saveStringPreferences("sqlite_hash_1716", "hash-0");
        mainDb(new File(obbDbPath()), "11", "12");
        UserTable user = new UserTable(app);
        user.createTableIfNotExists();
        ContentValues favourite = new ContentValues();
        favourite.put("server_id", "12");
        favourite.put("favorite", 1);
        // Marker 12 is favourited in the user table, which the later copy must honour.
        user.insert(favourite);
        user.closeDatabase();

        // the same hash: no download, the map opens on the old database
        menuJsonArrives(startScreen().get(), "hash-0", 2048);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(nextScreen().getBooleanExtra("is_old_from_start", false));
        assertEquals(0, downloads().getRequestCount());

        // a new hash sets is_db_need_update: download, copy, favourite carried over
        StartActivity start = startScreen().get();
        menuJsonArrives(start, "hash-1", 2048);
        // The flag is set as the json is applied, before any download starts.
        assertEquals(1, prefs.loadIntPreferences("is_db_need_update"));
        idleUntil(() -> downloads().getRequestCount() > 0);
        downloadEnds(start, DownloadManager.STATUS_SUCCESSFUL, "12", "13");
        runCopyService();
        // The favourite on 12 carries into the new markers, and the total of 2 shows marker 11 was
        // dropped.
        assertEquals(1, markers("server_id='12' AND favorite=1"));
        assertEquals(2, markers("1"));
        assertEquals("hash-1", prefs.loadStringPreferences("sqlite_hash_1716"));
        // The flag is cleared once the copy has ended.
        assertEquals(0, prefs.loadIntPreferences("is_db_need_update"));
        assertTrue(nextScreen().getBooleanExtra("is_old_from_start", false));
    }

    @Test
    public void newUserWithoutSpaceOrWithAPatchObbGetsNoDownload() throws Exception {
        // 100 blocks with 10 free and 10 available leave far less room than the download below
        // needs.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
        // The 52428800-byte size is the one the toast reports as 50 Mb.
        menuJsonArrives(startScreen().get(), "hash-1", 52428800);
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Error. No free space. You need: 50 Mb.", ShadowToast.getTextOfLatestToast());
        assertTrue(nextScreen().getBooleanExtra("is_new_from_start", false));
        assertEquals(0, downloads().getRequestCount());

        // An obb patch that already holds markers stands in for the download: the hash is saved
        // without any request.
        mainDb(new File(obbDbPath()), "11");
        menuJsonArrives(startScreen().get(), "hash-1", 2048);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hash-1", prefs.loadStringPreferences("sqlite_hash_1716"));
        assertTrue(nextScreen().getBooleanExtra("is_new_from_start", false));
        assertEquals(0, downloads().getRequestCount());
    }

    @Test
    public void failedDownloadTellsTheUserAndOpensTheMapOnce() throws Exception {
        StartActivity start = startScreen().get();
        menuJsonArrives(start, "hash-1", 2048);
        idleUntil(() -> downloads().getRequestCount() > 0);
        downloadEnds(start, DownloadManager.STATUS_FAILED);

        assertEquals("Error. The data could not be downloaded.", ShadowToast.getTextOfLatestToast());
        // Each nextScreen call consumes one start, so the null after it proves the map was started
        // only once.
        assertEquals(SearchGlActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertNull(nextScreen());
        // After a failed download the copy service is never started.
        assertNull(startedService(CopyDatabaseService.class));

        // A download that ends well, but whose file is gone by the copy: the map opens once, and
        // the database does not count as installed.
        StartActivity again = startScreen().get();
        menuJsonArrives(again, "hash-1", 2048);
        // The request count includes both attempts, so the second download makes it exceed 1.
        idleUntil(() -> downloads().getRequestCount() > 1);
        downloadEnds(again, DownloadManager.STATUS_SUCCESSFUL);
        // The file is removed after the broadcast but before the copy runs.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "main.sqlite").delete());
        runCopyService();
        // The hash stays empty, so the next start still treats the database as missing.
        assertEquals("", prefs.loadStringPreferences("sqlite_hash_1716"));
        assertEquals(SearchGlActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertNull(nextScreen());
    }

    @Test
    public void withoutAnyJsonTheMarkersOfTheLocalDatabaseDecide() throws Exception {
        // a region with no json in assets, never reached online
        prefs.saveStringPreferences("APP_ID", "1717");
        // Only location is granted here; startScreen adds storage.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        try {
            StartActivity start = startScreen().get();
            // The error escapes while idling, and the top frame of its stack names the method that
            // threw it.
            idleUntil(() -> start.mainStarted);
            fail("no markers table must end the start");
        } catch (RuntimeException expected) {
            assertEquals("checkDatabaseOnError", expected.getStackTrace()[0].getMethodName());
            assertNull(nextScreen());
        }

        // A markers table in the app's own database path is enough to open the map without any
        // json.
        mainDb(app.getDatabasePath("main.sqlite"), "11");
        StartActivity start = startScreen().get();
        idleUntil(() -> start.mainStarted);
        assertEquals(SearchGlActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertNull(nextScreen());
    }

    @Test
    public void regionSwitchRestartsTheStartInTheSavedLanguageAndOpensThePoint() throws Exception {
        prefs.saveStringPreferences("user_lang_pref", "de");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        // the regions screen, where the user picks a region
        RegionBindActivity regions = Robolectric.buildActivity(RegionBindActivity.class).setup().get();
        assertEquals("de", regions.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // Region 1716 with a point at zoom 15; the start screen launched here must pass this point
        // on to the map.
        new RegionBindHelper(prefs).launchRegion(regions, regions, "1716", "Minsk",
                new MyGeoPoint(53.91, 27.55, 15, "Minsk"), RegionBindHelper.BindSource.BinderModule);

        Activity start = Screens.start(shadowOf(regions).getNextStartedActivity());
        assertEquals("de", start.getResources().getConfiguration().getLocales().get(0).getLanguage());
        Intent next = Screens.waitForNext(start, 10000);
        // refresh_map marks the map intent as coming from a region switch.
        assertTrue(next.getBooleanExtra("refresh_map", false));
        Activity main = Screens.start(next);
        assertEquals("de", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
        ViewGroup container = main.findViewById(R.id.open_gl_map_container);
        MapPosition position = ((MapView) container.getChildAt(0)).map().getMapPosition();
        // The map opens exactly on the MyGeoPoint given to launchRegion, at its zoom of 15.
        assertEquals(53.91, position.getLatitude(), 1e-6);
        assertEquals(27.55, position.getLongitude(), 1e-6);
        assertEquals(15, position.getZoomLevel());
    }

    /** The start screen as the launcher opens it, storage allowed; it waits for the location answer. */
    private ActivityController<StartActivity> startScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(app, StartActivity.class).putExtra("is_need_easymap_activity", true);
        return Robolectric.buildActivity(StartActivity.class, intent).setup();
    }

    /** What the menu json download hands on: the json applied, then the database check. */
    private void menuJsonArrives(StartActivity start, String hash, long size) throws Exception {
        // The body served for sqlite_url; downloadEnds writes the real database file itself.
        server.enqueue(new MockResponse().setBody("SQLite format 3"));
        // db_size_server is a JSON number and the other values are strings; sqlite_url is the mock
        // server's address.
        String json = "{\"sqlite_hash\":\"" + hash + "\",\"db_size_server\":" + size + ",\"sqlite_url\":\""
                + server.url("/files/main.sqlite") + "\",\"db_build_date\":\"1546300800\"}";
        // The parsed json is stored on the screen and applied through MenuJsonHelper before
        // continueStart runs the database check, the order a real arrival follows.
        start.serverJson = (JSONObject) new JSONParser().parse(json);
        new MenuJsonHelper(start, start.preferences, start.appId).setJson(start.serverJson);
        start.continueStart();
    }

    /** The system's end of the database download: the file in place, the status, the broadcast. */
    private void downloadEnds(StartActivity start, int status, String... serverIds) {
        // The same id the screen enqueued, so the broadcast matches its download.
        long id = start.downloadHelper.getEnqueue(2);
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(id));
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            // Only a successful end leaves a file, holding markers with the given server ids.
            mainDb(new File(request.getDestination().getPath()), serverIds);
        }
        request.setStatus(status);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idling runs the screen's receiver before the caller checks toasts and starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The IntentService the receiver started, run as the system would. */
    private void runCopyService() {
        // The intent the receiver started is handed to the service, and handleIntent runs it on
        // the test thread.
        Robolectric.buildIntentService(CopyDatabaseService.class, startedService(CopyDatabaseService.class))
                .create().handleIntent();
    }

    private Intent startedService(Class<?> type) {
        // Drains the started-service queue: intents that don't match are consumed and lost, and a
        // found intent can't be found again.
        for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
            if (next.getComponent().getClassName().equals(type.getName())) return next;
        }
        return null;
    }

    private static void idleUntil(Callable<Boolean> done) throws Exception {
        // Gives up silently after 10 s, leaving the caller's asserts to report the failure.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep lets background threads, such as the one that enqueues the download, make
            // progress between idles.
            Thread.sleep(20);
        }
        // A final idle runs whatever the last step posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private Intent nextScreen() {
        Intent next = shadowOf(app).getNextStartedActivity();
        // Permission requests are also recorded as started activities, so they are skipped and
        // only screens are returned.
        while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
            next = shadowOf(app).getNextStartedActivity();
        }
        return next;
    }

    /** A main database whose markers have the given server ids. */
    private static File mainDb(File file, String... serverIds) {
        // Creates missing folders, such as the obb directory, before the database file is opened.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // CREATE TABLE has no IF NOT EXISTS, so the file must not already hold a markers table.
        db.execSQL("CREATE TABLE markers (id INTEGER PRIMARY KEY, server_id TEXT, name TEXT,"
                + " latitude REAL, longitude REAL, favorite INTEGER DEFAULT 0)");
        for (String id : serverIds) {
            // Every marker gets the same coordinates and a name built from its id; favorite takes
            // its default of 0.
            db.execSQL("INSERT INTO markers (server_id, name, latitude, longitude) VALUES (?, ?, 53.9, 27.56)",
                    new Object[]{id, "Place " + id});
        }
        db.close();
        return file;
    }

    private static long markers(String where) {
        // Opens the obb patch database, the one the copy fills, read-only.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(obbDbPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            // The where clause is raw SQL, so "1" counts every row.
            return DatabaseUtils.queryNumEntries(db, "markers", where);
        } finally {
            db.close();
        }
    }

    private static String obbDbPath() {
        return Environment.getExternalStorageDirectory()
                + "/Android/obb/com.beldario.appid1716/patch.174.com.beldario.appid1716.obb";
    }
}
