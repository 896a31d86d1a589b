package com.beldario.appid1716.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.beldario.appid1716.map_module.UnZipService;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks a downloaded map archive off the main thread. When it is done the archive is deleted and
 * "com.beldario.supermap.downloadfinished" is broadcast (UnzipReceiver opens the map).
 */
public class UnZipHelper {
    private static final String TAG = "UnZipHelper";
    public static final String ACTION_FINISHED = "com.beldario.supermap.downloadfinished";
    /** One unzip at a time: onResume may ask again while the first still runs. */
    private static boolean running = false;

    /**
     * @param outputFolder where the entries go; null puts them next to the archive
     * @param onFinished   run on the main thread after a successful unzip; may be null
     */
    public void unzipFile(final Context context, final File zipFile, String outputFolder, final Runnable onFinished) {
        synchronized (UnZipHelper.class) {
            if (running) return;
            running = true;
        }
        final File output = new File(outputFolder == null ? zipFile.getParent() : outputFolder);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    unzip(zipFile, output);
                    UnZipService.entryName = "";
                    zipFile.delete();
                    Log.d(TAG, "unzipped " + zipFile);
                    context.sendBroadcast(new Intent(ACTION_FINISHED));
                    if (onFinished != null) new Handler(Looper.getMainLooper()).post(onFinished);
                } catch (IOException e) {
                    Log.e(TAG, "unzip " + zipFile + ": " + e.getMessage());
                    UnZipService.entryName = UnZipService.NO_SPACE;
                } finally {
                    synchronized (UnZipHelper.class) {
                        running = false;
                    }
                }
            }
        }).start();
    }

    /**
     * Unpacks every entry into output; UnZipService.entryName names the entry being written.
     */
    public static void unzip(File zipFile, File output) throws IOException {
        String base = output.getCanonicalPath() + File.separator;
        ZipFile zip = new ZipFile(zipFile);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File file = new File(output, entry.getName());
                // An entry like "../x" would land outside the output folder.
                if (!file.getCanonicalPath().startsWith(base)) {
                    throw new IOException("Entry is outside of the output dir: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                UnZipService.entryName = entry.getName();
                InputStream in = zip.getInputStream(entry);
                OutputStream out = new FileOutputStream(file);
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
