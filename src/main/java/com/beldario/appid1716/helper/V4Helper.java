/*
 * Compares the map file version the menu json demands for an app with the version found in the
 * file header on disk. isMapMustV4 reads a per-app flag through Prefs, so Prefs.init must have run
 * first. isV4Map opens the map file and reads only enough of its header to get the version.
 */
package com.beldario.appid1716.helper;

import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Mapsforge file versions: which one an app's map must have, and which one it has.
 */
public class V4Helper {
    private static final String TAG = "V4Helper";
    private static final String MAGIC = "mapsforge binary OSM";

    /**
     * True when the menu json of the app marks its map as version 4 ("map_v4_<appId>" "1"):
     * the app then downloads the "-v4" archive and refuses an older map.
     */
    public static boolean isMapMustV4(String appId) {
        // The key carries the app id, so each region keeps its own flag, and only the exact string
        // "1" means version 4.
        return Prefs.preferences().loadStringPreferences("map_v4_" + appId).equals("1");
    }

    /**
     * Reads the file version from the header of the app's map
     * (mobotex/offlineMap&lt;appId&gt;-gh/offlineMap&lt;appId&gt;.map): 20 magic bytes, the header
     * size, then the version. A missing or foreign file is not V4.
     */
    public static boolean isV4Map(String appId, String mobotexFolder) {
        File map = new File(mobotexFolder + "offlineMap" + appId + "-gh/offlineMap" + appId + ".map");
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(map));
            try {
                byte[] magic = new byte[MAGIC.length()];
                in.readFully(magic);
                // The bytes are decoded as US-ASCII, so the comparison does not depend on the
                // device's default charset. A file of another format fails here and counts as not
                // V4.
                if (!MAGIC.equals(new String(magic, "US-ASCII"))) return false;
                // Skips the four-byte header size; the version int follows it, read big-endian as
                // DataInputStream always does.
                in.readInt();
                int version = in.readInt();
                Log.d(TAG, map + " version " + version);
                // Example: version 3 gives false; versions 4 and 5 give true.
                return version >= 4;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.d(TAG, "no map header: " + e.getMessage());
            return false;
        }
    }
}
