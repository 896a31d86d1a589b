/*
 * Exercises the main screen's offline map end to end against generated data: mapFile writes a
 * minimal mapsforge file of a chosen version, mapZip packs it with its MD5 sidecar, and a local
 * MockWebServer serves that zip. The helpers stand in for system parts: completeDownload plays
 * DownloadManager by fetching the enqueued URL and broadcasting completion, runStartedUnzipService
 * runs the unzip service the app started, and mapOpens re-sends the unpacked broadcast. Tests then
 * cover downloading, the storage permission, cancelling, installing from an OBB, version and MD5
 * checks, the counted free tries, the map themes and the settings button. Each test starts the
 * server and reports ample free storage before it runs.
 */
package com.beldario.appid1716.activities;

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
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.TextView;

import com.beldario.appid1716.R;
import com.beldario.appid1716.Screens;
import com.beldario.appid1716.helper.MyPreferencesManager;
import com.beldario.appid1716.helper.Prefs;
import com.beldario.appid1716.map_module.UnZipService;
import com.beldario.appid1716.preferences.SettingsActivity;
import com.beldario.appid1716.start.MenuJsonHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.oscim.core.MercatorProjection;
import org.oscim.layers.Layer;
import org.oscim.layers.tile.MapTile;
import org.oscim.layers.tile.TileSet;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.theme.ThemeLoader;
import org.oscim.theme.VtmThemes;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/** The main screen's offline map: download or OBB, unpack, checks, opening; the premium gate. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class OfflineMapTest {
    /**
     * Path of the map inside the zip and, once unpacked, under the mobotex directory; the MD5
     * sidecar adds ".md5".
     */
    private static final String MAP_ENTRY = "offlineMap1716-gh/offlineMap1716.map";
    private static final int BUTTON = R.id.open_gl_download_btn;
    private final Application app = RuntimeEnvironment.getApplication();
    private final MyPreferencesManager prefs = new MyPreferencesManager(app);
    /**
     * One server per test; each test enqueues the responses it consumes, and the server answers
     * any path with the next one.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void start() throws IOException {
        // Port 0 lets the system choose a free port, which mapUrl reads back.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // Reports plenty of free space for external storage so the app's space check passes.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
    }

    @After
    public void stop() throws IOException {
        server.shutdown();
    }

    /**
     * A small mapsforge map vtm opens: one zoom interval, whose one block (the world at zoom 0)
     * holds a lake (natural=water) over the map's area.
     */
    static byte[] mapFile(int version) throws IOException {
        ByteArrayOutputStream way = new ByteArrayOutputStream();
        // Way header and first node bytes as the existing comment describes; the coordinates
        // follow as signed variable-length numbers.
        way.write(new byte[]{-1, -1, 0x51, 0, 0, 1, 5}); // all sub-tiles, layer 0, tag 0, one block of 5 nodes
        int top = (int) (MercatorProjection.LATITUDE_MAX * 1E6); // the block's top left corner, -180°
        for (int microDegrees : new int[]{53800000 - top, 207400000, 0, 350000, 200000, 0, 0, -350000, -200000, 0}) {
            // Worked example: 100 exceeds 0x3f, so 100 & 0x7f | 0x80 = 0xE4 is written and 100 >>>
            // 7 = 0 remains, then the last byte is 0x00, or 0x40 if the value was negative.
            int rest = Math.abs(microDegrees); // signed variable bytes: 7 bits each, the last 6 and the sign
            for (; rest > 0x3f; rest >>>= 7) way.write(rest & 0x7f | 0x80);
            way.write(rest | (microDegrees < 0 ? 0x40 : 0));
        }
        byte[] tag = "natural=water".getBytes("US-ASCII");
        int header = 73 + tag.length;           // remaining header size
        int subFile = 5 + 44 + 2 + way.size();  // tile index, zoom table, first way offset, way
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("mapsforge binary OSM");
        out.writeInt(header);
        out.writeInt(version);
        // 24 is the 20-byte magic string plus the 4-byte header size written before the counted
        // header.
        out.writeLong(24 + header + subFile);   // file size
        out.writeLong(1546300800000L);          // map date
        for (int microDegrees : new int[]{53800000, 27400000, 54000000, 27750000}) {
            out.writeInt(microDegrees);         // bounding box
        }
        out.writeShort(256);                    // tile size
        out.writeByte(8);
        out.writeBytes("Mercator");
        out.write(new byte[]{0, 0, 0, 0, 1, (byte) tag.length}); // flags, no POI tags, one way tag
        out.write(tag);
        // Stored as a single byte; only its low eight bits reach the file.
        out.write(new byte[]{1, 0, 0, 21});     // one zoom interval: base, min, max zoom
        out.writeLong(24 + header);             // sub-file start
        out.writeLong(subFile);                 // sub-file size
        out.write(new byte[]{0, 0, 0, 0, 5});   // tile index: the one block follows
        byte[] zoomTable = new byte[44];        // POIs and ways per zoom level 0..21: one way from 0
        zoomTable[1] = 1;
        out.write(zoomTable);
        out.write(new byte[]{0, (byte) way.size()}); // first way offset, way size
        out.write(way.toByteArray());
        return bytes.toByteArray();
    }

    static String md5(byte[] content) throws Exception {
        // BigInteger with signum 1 keeps the digest positive, and %032x pads to 32 hex digits so a
        // digest that starts with a zero byte keeps its leading zeros.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)));
    }

    /** The map and its md5 sidecar, zipped as the server has them. */
    static byte[] mapZip(byte[] map) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(MAP_ENTRY));
            zip.write(map);
            zip.putNextEntry(new ZipEntry(MAP_ENTRY + ".md5"));
            zip.write(md5(map).getBytes("US-ASCII"));
        }
        return bytes.toByteArray();
    }

    private File mobotex(String name) {
        return new File(Environment.getExternalStorageDirectory(), "mobotex/" + name);
    }

    private String mapUrl() {
        return "http://127.0.0.1:" + server.getPort() + "/maps/offlineMap1716.zip";
    }
    /** The main screen with the menu json's offline map values set. */
    private ActivityController<SearchGlActivity> mainScreen(boolean storageAllowed, long mapSize) {
        prefs.saveStringPreferences("offline_map_name", "offlineMap1716.zip");
        prefs.saveStringPreferences("offline_map_url", mapUrl());
        prefs.saveStringPreferences("offline_map_file_size_v3", String.valueOf(mapSize));
        if (storageAllowed) {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return Robolectric.buildActivity(SearchGlActivity.class).setup();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The offline map the activity shows, or null while none is open. */
    static MapFileTileSource openedMap(DrawerMapActivity activity) {
        for (Layer layer : activity.mapView.layers()) {
            if (layer instanceof VectorTileLayer) return (MapFileTileSource) ((VectorTileLayer) layer).getTileSource();
        }
        return null;
    }

    private DownloadManager.Request enqueued() {
        // The app records the enqueued download id under this key; an empty value means nothing
        // was enqueued.
        String id = prefs.loadStringPreferences("download_enqueue_0");
        return id.isEmpty() ? null : request(Long.parseLong(id));
    }

    private DownloadManager.Request request(long id) {
        // The shadow DownloadManager returns null for an id that has been removed, which the
        // cancel test relies on.
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
    }

    /** As the system's DownloadManager: fetches the enqueued URL into its destination, announces it. */
    private String completeDownload() throws IOException {
        DownloadManager.Request request = enqueued();
        String url = shadowOf(request).getUri().toString();
        // Fetches from the mock server, consuming its next queued response whatever the path.
        byte[] body = new OkHttpClient().newCall(new okhttp3.Request.Builder().url(url).build())
                .execute().body().bytes();
        Files.write(new File(shadowOf(request).getDestination().getPath()).toPath(), body);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Marking the request successful before broadcasting lets the app's receiver find a
        // finished download; idling delivers the broadcast.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();
        // Returned because the app rewrites the stored map URL with a version suffix, which the
        // tests assert.
        return url;
    }

    /** Runs the unzip service the download receiver started, as the system would. */
    private void runStartedUnzipService() {
        ComponentName unzip = new ComponentName(app, UnZipService.class);
        Intent service = shadowOf(app).getNextStartedService();
        while (!unzip.equals(service.getComponent())) service = shadowOf(app).getNextStartedService();
        // Runs the service's work synchronously on the test thread instead of leaving it pending.
        Robolectric.buildIntentService(UnZipService.class, service).handleIntent();
        idle();
    }

    @Test
    public void downloadedMapOpensOnTheMainScreen() throws Exception {
        server.enqueue(new MockResponse().setBody(new Buffer().write(mapZip(mapFile(3)))));
        // Walks from the launcher with up to four seconds per screen; the last screen reached is
        // the main one.
        List<Activity> screens = Screens.followFromLauncher(4000);
        SearchGlActivity main = (SearchGlActivity) screens.get(screens.size() - 1);
        // Uses the default locale's decimal separator, as the app's formatting does.
        assertEquals(String.format("%.2f Mb", 100f), text(main, R.id.open_gl_download_text));

        // Set again after the start screens have run, so the download goes to the mock server.
        prefs.saveStringPreferences("offline_map_url", mapUrl());
        main.findViewById(BUTTON).performClick();
        assertEquals("Cancel", text(main, BUTTON));
        String url = completeDownload();
        // The stored URL ends in "offlineMap1716.zip"; the app asks for the "-v3" file.
        assertTrue(url, url.endsWith("/maps/offlineMap1716-v3.zip"));
        runStartedUnzipService();

        assertEquals(3, openedMap(main).getMapInfo().fileVersion);
        assertEquals(View.GONE, main.findViewById(R.id.open_gl_download_toolbar).getVisibility());
        // A later start shows the downloaded map at once.
        screens = Screens.followFromLauncher(4000);
        assertEquals(3, openedMap((SearchGlActivity) screens.get(screens.size() - 1)).getMapInfo().fileVersion);
    }

    @Test
    public void refusedStoragePermissionShowsHelpAndDownloadsNothing() throws Exception {
        SearchGlActivity main = mainScreen(false, 1000).get();
        main.findViewById(BUTTON).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Answers the request as a user who refuses it, which must produce the help dialog and no
        // download.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No permission to read external storage.", shadowOf(dialog).getMessage().toString());
        assertNull(enqueued());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The dialog's positive button opens the help page in another app, seen as the next
        // started activity's data.
        assertEquals("http://maps-vendor.example/en/site/faq",
                shadowOf(main).getNextStartedActivity().getDataString());

        main.findViewById(BUTTON).performClick();
        // A second attempt with the permission granted enqueues the download.
        Screens.grantRequestedPermissions(main);
        assertNotNull(enqueued());
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        ActivityController<SearchGlActivity> controller = mainScreen(true, 1000);
        SearchGlActivity main = controller.get();
        main.findViewById(BUTTON).performClick();
        ShadowDownloadManager.ShadowRequest request = shadowOf(enqueued());
        request.setStatus(DownloadManager.STATUS_RUNNING);
        request.setTotalSize(1000);
        request.setBytesSoFar(500);
        // The button's progress is read on resume, so pausing and resuming refreshes it: 500 of
        // 1000 bytes gives 50%.
        controller.pause().resume();
        idle();
        assertEquals("Cancel 50%", text(main, BUTTON));

        main.findViewById(BUTTON).performClick();
        // Cancelling removes the request from the download manager and resets the label.
        assertNull(request(request.getId()));
        assertEquals("Download", text(main, BUTTON));
    }

    @Test
    public void obbMapIsInstalledInsteadOfDownloaded() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName());
        obb.mkdirs();
        // The OBB holds the same zip the server serves, under the name the app expects in its OBB
        // directory.
        Files.write(new File(obb, "main.174." + app.getPackageName() + ".obb").toPath(), mapZip(mapFile(3)));
        SearchGlActivity main = mainScreen(true, 1000).get();
        // With an OBB present, the button offers installing instead of downloading.
        assertEquals("Install", text(main, BUTTON));

        main.findViewById(BUTTON).performClick();
        // Unpacking runs in the background, so the test polls for up to ten seconds, idling the
        // main looper between checks.
        long end = System.currentTimeMillis() + 10000;
        while (openedMap(main) == null && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        assertNotNull(openedMap(main));
        assertEquals(View.GONE, main.findViewById(R.id.open_gl_download_toolbar).getVisibility());
    }

    @Test
    public void mapFilesAreCheckedBeforeUse() throws Exception {
        server.enqueue(new MockResponse().setBody(new Buffer().write(mapZip(mapFile(3)))));
        SearchGlActivity main = mainScreen(true, 1000).get();
        // The menu json as the start receives it from the server: this app's map must be V4.
        new MenuJsonHelper(app, prefs, "1716").setJson((JSONObject) JSONValue.parse("{\"map_v4_1716\": \"1\"}"));
        main.findViewById(BUTTON).performClick();
        String url = completeDownload();
        assertTrue(url, url.endsWith("/maps/offlineMap1716-v4.zip"));
        runStartedUnzipService();
        // The archive unpacks, yet a V3 map is not opened where V4 is required.
        assertTrue(mobotex(MAP_ENTRY).exists());
        assertNull("a V3 map where V4 is required", openedMap(main));

        // The archive's next steps, for a V4 map: unpacked with a wrong, then the right md5.
        byte[] v4 = mapFile(4);
        Files.write(mobotex(MAP_ENTRY).toPath(), v4);
        // First the MD5 of empty bytes, which does not match, then the map's own; comparing
        // references tells the two passes apart.
        for (byte[] hashed : new byte[][]{new byte[0], v4}) {
            Files.write(mobotex(MAP_ENTRY + ".md5").toPath(), md5(hashed).getBytes("US-ASCII"));
            app.sendBroadcast(new Intent("com.beldario.supermap.downloadfinished"));
            idle();
            assertEquals(hashed == v4, openedMap(main) != null);
        }
        assertEquals(4, openedMap(main).getMapInfo().fileVersion);
    }

    /** The unpacked map reaches the main screen (UnzipReceiver); true when it opened anew. */
    private boolean mapOpens(SearchGlActivity main) {
        // A new mapView object after the broadcast shows the map was opened again; an unchanged
        // one means it was refused.
        Object before = main.mapView;
        app.sendBroadcast(new Intent("com.beldario.supermap.downloadfinished"));
        idle();
        return main.mapView != before;
    }

    @Test
    public void triesAreCountedThenThePurchaseIsOffered() throws Exception {
        Field shown = MapBaseActivity.class.getDeclaredField("debugShown");
        shown.setAccessible(true);
        // The flag is static, so an earlier test in the same process may have set it; resetting it
        // lets the dialog appear again.
        shown.set(null, false); // as in a new process
        prefs.saveStringPreferences("def_lang", "ru");
        prefs.saveStringPreferences("is_app_paid", "1");
        byte[] map = mapFile(3);
        mobotex("offlineMap1716-gh").mkdirs();
        Files.write(mobotex(MAP_ENTRY).toPath(), map);
        // The map and a matching sidecar are already on storage, so each broadcast only has to
        // pass the try and premium checks.
        Files.write(mobotex(MAP_ENTRY + ".md5").toPath(), md5(map).getBytes("US-ASCII"));
        SearchGlActivity main = mainScreen(true, 1000).get();

        assertTrue(mapOpens(main));
        assertEquals("You have 4 tries left", ShadowToast.getTextOfLatestToast());
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Try for free (5)", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.dismiss();
        // With the counter set to 3, the message says one try is left; two more opens succeed and
        // the third is refused.
        prefs.saveIntPreferences("offline_map_show_calculate_counter", 3);
        assertTrue(mapOpens(main));
        assertEquals("You have 1 try left", ShadowToast.getTextOfLatestToast());
        // The same dialog is still the latest, so it was not shown a second time in this process.
        assertEquals("once per process", dialog, ShadowDialog.getLatestDialog());
        assertTrue(mapOpens(main));
        assertFalse(mapOpens(main));
        ArrayList<View> offers = new ArrayList<>();
        // After the last try the main layout shows a single "Get full version" offer.
        main.findViewById(R.id.map_main).findViewsWithText(offers, "Get full version", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, offers.size());

        prefs.saveIntPreferences("offline_map_show_calculate_counter", 0);
        // Even with the counter reset, this file under mobotex keeps the map closed until premium
        // is set.
        assertTrue(mobotex("alert_1716").createNewFile());
        assertFalse(mapOpens(main));
        Prefs.setPremium(1);
        assertTrue(mapOpens(main));
    }

    @Test
    public void anOpenedMapLoadsItsLakeInTheThemeOfTheMapStyle() throws Exception {
        mobotex("offlineMap1716-gh").mkdirs();
        Files.write(mobotex(MAP_ENTRY).toPath(), mapFile(3));
        SearchGlActivity main = mainScreen(true, 1000).get();
        // Saved style 1 must load the MOTORIDER theme and style 2 the DEFAULT one; the themes are
        // compared by background colour.
        for (int style = 1; style <= 2; style++) { // the saved choice: low, then high
            prefs.saveIntPreferences("saved_map_style", style);
            assertTrue(mapOpens(main));
            // Index 1 is the vector layer, above the base layer at index 0.
            VectorTileLayer map = (VectorTileLayer) main.mapView.layers().get(1);
            assertEquals(ThemeLoader.load(style == 1 ? VtmThemes.MOTORIDER : VtmThemes.DEFAULT).getMapBackground(),
                    map.getTheme().getMapBackground());
            // The point lies inside the map's bounding box written by mapFile, so tiles there
            // cover the lake.
            main.mapController.moveTo(53.9, 27.575, 12);
            TileSet tiles = new TileSet();
            boolean loaded = false;
            for (long end = System.currentTimeMillis() + 10000; !loaded && System.currentTimeMillis() < end; ) {
                idle();
                Thread.sleep(20);
                map.getManager().getActiveTiles(tiles);
                for (int i = 0; i < tiles.cnt; i++) {
                    // Any active tile holding new data with buckets means the lake's geometry was
                    // read and prepared; |= keeps an earlier hit.
                    loaded |= tiles.tiles[i].state(MapTile.State.NEW_DATA) && tiles.tiles[i].getBuckets().get() != null;
                }
            }
            assertTrue(loaded);
        }
    }

    @Test
    public void settingsButtonDownloadsThenDeletesTheMap() throws Exception {
        byte[] zip = mapZip(mapFile(3));
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip)));
        // The stored size equals the zip's length, the exact number of bytes the server sends.
        SearchGlActivity main = mainScreen(true, zip.length).get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // The drawer's settings item starts SettingsActivity; the recorded intent is built into a
        // real activity.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        int button = R.id.settings_offline_map_btn;
        settings.findViewById(button).performClick();
        completeDownload();
        // The button offers deleting once the download completes, before the unzip has run.
        assertEquals("Delete", text(settings, button));
        runStartedUnzipService();
        assertTrue(mobotex(MAP_ENTRY).exists());

        settings.findViewById(button).performClick();
        // Deleting asks first; the positive button removes the unpacked map and the button offers
        // the download again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(mobotex(MAP_ENTRY).exists());
        assertEquals("Download", text(settings, button));
    }
}
