/*
 * Tests the update check end to end under Robolectric. The start screen schedules one RTC_WAKEUP
 * alarm; its broadcast, or a boot broadcast, reschedules it for the next day. It starts
 * NewMapOrDbService and ConfigService only on the weekday of the default locale's language, and
 * those services fetch json over HTTP. One MockWebServer answers every request with the shared
 * status and served body, which tests change between calls. onDay shifts the default zone so
 * Calendar reads a chosen weekday. The helpers read back alarms, started services and the posted
 * notice.
 */
package com.beldario.appid1716.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.beldario.appid1716.R;
import com.beldario.appid1716.Screens;
import com.beldario.appid1716.helper.DownloadHelper;
import com.beldario.appid1716.helper.Helper;
import com.beldario.appid1716.preferences.SettingsActivity;
import com.beldario.appid1716.services.BinderService;
import com.beldario.appid1716.services.ConfigService;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * The daily update check: the alarm the start screen sets, AlarmReceiver's weekday rule, the
 * update notice of NewMapOrDbService and the JSON files of ConfigService. The code's own URLs
 * (fixed hosts) reach a MockWebServer on 127.0.0.1 as the HTTP proxy the JVM's ProxySelector
 * names, so nothing leaves the machine and no URL is changed.
 */
@RunWith(RobolectricTestRunner.class)
public class DailyUpdateCheckTest {
    /**
     * Milliseconds in a day, 86,400,000, used by onDay to build the zone offset.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    /**
     * The archive address handed to DownloadHelper when an earlier map download is recorded.
     */
    private static final String MAP_URL = "http://data.mapvendor.example/files/maps/offlineMap1716.zip";

    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    /**
     * Body and status returned for every request; volatile because the server answers on its own
     * threads while the test thread changes them.
     */
    private volatile String served;
    private volatile int status = 200;
    /**
     * Saved in serveThroughProxy and put back in restore, since tests change these JVM-wide
     * defaults.
     */
    private ProxySelector systemProxies;
    private TimeZone systemZone;
    private Locale systemLocale;

    @Before
    public void serveThroughProxy() throws Exception {
        systemProxies = ProxySelector.getDefault();
        systemZone = TimeZone.getDefault();
        systemLocale = Locale.getDefault();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The request path is ignored, so every URL gets the same reply; tests pick the
                // reply by setting served and status beforehand.
                return new MockResponse().setResponseCode(status).setBody(served);
            }
        });
        InetAddress local = InetAddress.getByName("127.0.0.1");
        // Port 0 lets the server take any free port, which getPort then gives to the proxy.
        server.start(local, 0);
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(local, server.getPort()));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // The same proxy is returned for every URI, whatever its host, and connectFailed
                // does nothing.
                return Collections.singletonList(proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // The shipped menu json, as the server gives it now: its map archive is 120 MB.
        served = menuJson("125829120", "1546300800");
    }

    @After
    public void restore() throws IOException {
        ProxySelector.setDefault(systemProxies);
        TimeZone.setDefault(systemZone);
        Locale.setDefault(systemLocale);
        server.shutdown();
    }

    @Test
    public void theAlarmSetAtStartChecksForUpdatesOnTheLanguagesDay() throws Exception {
        // The 100 MB map was downloaded earlier.
        mapDownloadedWithSize(104857600f);

        Activity splash = Screens.start(Screens.launcherIntent());
        Activity start = Screens.start(Screens.waitForNext(splash, 5000));
        Screens.grantRequestedPermissions(start);
        // The first check is due on the next calendar day, read in the real zone because onDay
        // hasn't run yet.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        ShadowAlarmManager.ScheduledAlarm alarm = nextCheck(tomorrow.get(Calendar.DAY_OF_WEEK));
        // Drains the services started during launch, so the count below holds only those the alarm
        // starts.
        startedServices();

        // It fires on a Monday, the day of "en": the next check is set and the update services start.
        Locale.setDefault(Locale.ENGLISH);
        // Noon on a Monday in the shifted zone; idle delivers the broadcast that the alarm's
        // PendingIntent sends.
        onDay(Calendar.MONDAY);
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Again exactly one alarm, now on Tuesday, so firing replaced the old alarm instead of
        // adding one.
        nextCheck(Calendar.TUESDAY);
        List<Intent> started = startedServices();
        assertEquals(2, started.size());
        assertEquals(NewMapOrDbService.class.getName(), started.get(0).getComponent().getClassName());
        assertEquals(ConfigService.class.getName(), started.get(1).getComponent().getClassName());

        // The check fetches the menu json and tells of the new map; a tap opens the settings.
        Robolectric.buildIntentService(NewMapOrDbService.class, started.get(0)).create().handleIntent();
        Notification notice = updateNotice();
        // The map notice is posted because the recorded download size differs from the size in the
        // served menu.
        assertEquals(app.getString(R.string.new_offline_map_is_available), shadowOf(notice).getContentTitle());
        notice.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("is_from_service", false));
        assertNotNull(Screens.start(opened).findViewById(R.id.settings_offline_map_btn));

        // ConfigService saves the app's config json in the files folder.
        Robolectric.buildIntentService(ConfigService.class, started.get(1)).create().handleIntent();
        File config = new File(app.getFilesDir(), "config2_1716.json");
        // handleIntent can return before the file is written, so the file is polled every 20 ms
        // for up to 10 s; its contents must equal the served body exactly.
        long end = System.currentTimeMillis() + 10000;
        while (!config.isFile() && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals(served, FileUtils.readFileToString(config, "UTF-8"));
    }

    @Test
    public void servicesStartOnlyOnTheDayOfTheLanguage() throws Exception {
        // Each case is a language, a weekday and whether the services start: en on Monday, ru on
        // Tuesday, de on Wednesday.
        Object[][] cases = {
                {"en", Calendar.MONDAY, true}, {"en", Calendar.TUESDAY, false},
                {"ru", Calendar.TUESDAY, true}, {"ru", Calendar.MONDAY, false},
                {"de", Calendar.WEDNESDAY, true}, {"de", Calendar.MONDAY, false},
        };
        for (Object[] c : cases) {
            Locale.setDefault(new Locale((String) c[0]));
            int day = (Integer) c[1];
            onDay(day);
            // The alarm's action is broadcast to the app's own package, as the alarm delivers it.
            app.sendBroadcast(new Intent(AlarmHelper.alarmAction).setPackage(app.getPackageName()));
            shadowOf(Looper.getMainLooper()).idle();
            // A message such as 'en 2' names the failing case; startedServices drains the queue,
            // so each case counts only its own services.
            assertEquals(c[0] + " " + day, (Boolean) c[2] ? 2 : 0, startedServices().size());
            // day % 7 + 1 is the next weekday in Calendar numbering: MONDAY 2 gives 3, TUESDAY,
            // and SATURDAY 7 gives 1, SUNDAY. The alarm is rescheduled whether the services
            // started or not.
            nextCheck(day % 7 + 1);
        }
        // A reboot sets the check again too, and on the day starts the services.
        onDay(Calendar.WEDNESDAY);
        // The locale is still de from the last case, so Wednesday is its day.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, startedServices().size());
        nextCheck(Calendar.THURSDAY);
    }

    @Test
    public void aMapUpdateIsToldBeforeANewDatabase() throws Exception {
        mapDownloadedWithSize(104857600f);
        // The installed database was built at 1546300800.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("main.sqlite"), null);
        db.execSQL("CREATE TABLE version (sqlite INTEGER)");
        db.execSQL("INSERT INTO version (sqlite) VALUES (?)", new Object[]{1546300800L});
        db.close();

        // Size and build value both differ, yet only the map notice is posted: the map is checked
        // first.
        served = menuJson("125829120", "1600000000");
        assertEquals(app.getString(R.string.new_offline_map_is_available), checkForUpdates());

        served = menuJson("104857600", "1600000000");
        // Same size but a newer build value, so the database notice.
        assertEquals(app.getString(R.string.new_version_db_is_available), checkForUpdates());

        served = menuJson("104857600", "1546300800");
        // Both match, so no notice is posted at all.
        assertNull(checkForUpdates());
    }

    @Test
    public void aFailedReplyLeavesTheConfigFileUntouched() throws Exception {
        File config = new File(app.getFilesDir(), "config2_1716.json");
        FileUtils.writeStringToFile(config, "{\"kept\":1}", "UTF-8");
        // The server answers 500 to the config request.
        status = 500;
        Robolectric.buildIntentService(ConfigService.class, new Intent(app, ConfigService.class))
                .create().handleIntent();
        // takeRequest waits up to 10 s, which shows the request reached the server; waiting for
        // the okhttp threads then lets the response handling finish before the file is read.
        assertNotNull(server.takeRequest(10, TimeUnit.SECONDS));
        waitForOkHttpCalls();
        assertEquals("{\"kept\":1}", FileUtils.readFileToString(config, "UTF-8"));

        // A reply that can't be written (a folder in the file's place) is told, by both services.
        status = 200;
        // A folder at the config path makes the write fail; the existing file has to be deleted
        // first.
        assertTrue(config.delete() && config.mkdir());
        for (Class<? extends IntentService> service : Arrays.asList(ConfigService.class, BinderService.class)) {
            // Reset for each service, so the latest toast is the one this service showed; idle
            // runs the toast posted to the main thread.
            ShadowToast.reset();
            Robolectric.buildIntentService(service, new Intent(app, service)).create().handleIntent();
            waitForOkHttpCalls();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Can't write to files directory", ShadowToast.getTextOfLatestToast());
        }
    }

    /** The shipped menu json with the server's map archive size and database build date. */
    @SuppressWarnings("unchecked")
    private String menuJson(String mapSize, String dbBuildDate) throws Exception {
        // The asset is parsed, two keys are overwritten and it is serialized again; other keys are
        // kept, though their order can differ from the asset.
        JSONObject menu = (JSONObject) new JSONParser().parse(
                IOUtils.toString(app.getAssets().open("menu_1716.json"), "UTF-8"));
        menu.put("offline_map_file_size_v3", mapSize);
        menu.put("db_build_date", dbBuildDate);
        return menu.toJSONString();
    }

    /** The map download recorded the archive's size; its unpacked .map is on disk. */
    private void mapDownloadedWithSize(float size) throws IOException {
        // beginDownload must return true; the size it records is what the service compares with
        // offline_map_file_size_v3.
        assertTrue(new DownloadHelper(app).beginDownload(size, MAP_URL, "offlineMap1716.zip", 0, false));
        File map = new File(new Helper(app).getMobotexFolder() + "offlineMap1716-gh/offlineMap1716.map");
        FileUtils.writeStringToFile(map, "map", "UTF-8");
    }

    /** Runs the update check as the alarm starts it; the title of the notice it posts, or null. */
    private String checkForUpdates() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Cleared first, so a notice from an earlier call can't be taken as this call's result.
        manager.cancelAll();
        Robolectric.buildIntentService(NewMapOrDbService.class, new Intent(app, NewMapOrDbService.class))
                .create().handleIntent();
        // Id 1 is where the service posts its notice; null means it posted none.
        Notification notice = shadowOf(manager).getNotification(1);
        return notice == null ? null : String.valueOf(shadowOf(notice).getContentTitle());
    }

    private Notification updateNotice() {
        Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertNotNull(notice);
        return notice;
    }

    /** The one daily alarm: at 14-17 h on the given weekday, as Calendar reads it now. */
    private ShadowAlarmManager.ScheduledAlarm nextCheck(int dayOfWeek) {
        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        // Exactly one alarm: each scheduling must replace the previous one.
        assertEquals(1, alarms.size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // Read in the default zone, which onDay may have shifted, so the weekday and hour are
        // those the alarm code saw.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(dayOfWeek, at.get(Calendar.DAY_OF_WEEK));
        assertTrue(at.get(Calendar.HOUR_OF_DAY) >= 14 && at.get(Calendar.HOUR_OF_DAY) <= 17);
        return alarm;
    }

    /** Takes the services started since the last call. */
    private List<Intent> startedServices() {
        List<Intent> started = new ArrayList<>();
        // getNextStartedService removes one intent per call and returns null when none are left,
        // so this loop empties the queue.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) started.add(i);
        return started;
    }

    /**
     * Calendar.getInstance() reads noon of the given weekday: the default time zone is moved
     * by whole days from UTC (the alarm code reads the clock through Calendar). Its id is only
     * for java.time (the server's log reads it), which knows no made-up one.
     */
    private static void onDay(int dayOfWeek) {
        long now = System.currentTimeMillis();
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(now);
        // Days ahead of today's UTC weekday: from UTC Thursday, 5, to MONDAY, 2, gives (2 - 5 + 7)
        // % 7 = 4.
        int days = (dayOfWeek - utc.get(Calendar.DAY_OF_WEEK) + 7) % 7;
        // Local time becomes today's UTC midnight plus days plus 12 h. At 09:00 UTC on Thursday
        // the offset is 4 d + 12 h - 9 h = 4 d 3 h, so local time is 12:00 Monday. Even the
        // largest offset, under 6.5 days, fits in an int.
        TimeZone.setDefault(new SimpleTimeZone((int) (days * DAY + DAY / 2 - now % DAY), "UTC"));
    }

    /** okhttp names a dispatcher thread after the URL while it runs a call and its callback. */
    private static void waitForOkHttpCalls() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            boolean running = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // Any thread still named for an http URL means a call or its callback is still
                // running.
                running |= t.getName().startsWith("OkHttp http");
            }
            if (!running) return;
            Thread.sleep(20);
        }
        // After 10 s the test fails rather than read a result that is still being written.
        throw new AssertionError("okhttp call still running");
    }
}
