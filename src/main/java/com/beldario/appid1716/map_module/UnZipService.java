package com.beldario.appid1716.map_module;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.beldario.appid1716.helper.Helper;

import org.apache.commons.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks the downloaded map zip, "mapFileName" extra + ".zip" in the mobotex folder, into that
 * folder. On success the zip is deleted and "com.beldario.supermap.downloadfinished" is
 * broadcast with the "mapFileName" extra.
 */
public class UnZipService extends IntentService {
    private static final String TAG = "UnZipService";
    public static final String ACTION_FINISHED = "com.beldario.supermap.downloadfinished";
    public static final String NO_SPACE = "Unzip error. No free space.";

    /**
     * The entry being unpacked; "" when no unzip runs, NO_SPACE after a write failed. Read by
     * MapDownloadActivity's progress watcher.
     */
    public static volatile String entryName = "";

    public UnZipService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String mapFileName = intent.getStringExtra("mapFileName");
        if (mapFileName == null || mapFileName.isEmpty()) return;
        String folder = new Helper(this).getMobotexFolder();
        File zip = new File(folder + mapFileName + ".zip");
        Log.d(TAG, "unzip " + zip);
        try {
            unzip(zip, new File(folder));
        } catch (IOException e) {
            Log.e(TAG, "unzip failed: " + e);
            entryName = NO_SPACE;
            return;
        }
        entryName = "";
        if (!zip.delete()) {
            Log.d(TAG, "zip not deleted: " + zip);
        }
        Intent finished = new Intent(ACTION_FINISHED);
        finished.putExtra("mapFileName", mapFileName);
        sendBroadcast(finished);
    }

    private void unzip(File zipFile, File outputDir) throws IOException {
        String root = outputDir.getCanonicalPath() + File.separator;
        ZipFile zip = new ZipFile(zipFile);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(outputDir, entry.getName());
                // An entry may not leave the output folder, e.g. "../x".
                if (!target.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Entry outside the folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                entryName = entry.getName();
                InputStream in = new BufferedInputStream(zip.getInputStream(entry));
                OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
                try {
                    IOUtils.copy(in, out);
                } finally {
                    out.close();
                    in.close();
                }
            }
        } finally {
            zip.close();
        }
    }
}
