/*
 * Prepares offline map data on the device. It copies the bundled world map out of assets and
 * extracts the archive in the app's main OBB expansion file into the folder given by Helper. It
 * then checks that the map for the current appId is present and matches its MD5 sidecar files,
 * compares free external storage with a stored size, and reads the version stored in the main
 * database. appId, set in the constructor or by updateAppId, decides which map folder the checks
 * examine. Subclasses implement updateZipStatus, which extraction calls for each file it writes.
 */
package com.beldario.appid1716.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.beldario.appid1716.database.DbManager;
import com.beldario.appid1716.database.VersionTable;
import com.beldario.appid1716.helper.FlurryUtil;
import com.beldario.appid1716.helper.Helper;
import com.beldario.appid1716.helper.MyPreferencesManager;
import com.beldario.appid1716.helper.Settings;
import com.beldario.appid1716.helper.V4Helper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public abstract class StartHelper {
    private Context context;
    public static final String TAG = "StartHelper";
    private Helper helper;
    private MyPreferencesManager myPreferencesManager;
    /**
     * Selects the map folder: for appId "12" the checks look at "offlineMap12-gh" inside the
     * Helper folder and at the map file "offlineMap12.map" in it.
     */
    private String appId = "";

    private static final String MAIN = "main";
    public static final String PATCH = "patch";

    /**
     * Called once for each file entry during extraction, with the entry's name, before its bytes
     * are written; directory entries never reach it.
     */
    public abstract void updateZipStatus(String status);

    public void updateAppId(String id){
    	this.appId = id;
	}

    public StartHelper(Context context, String appId, MyPreferencesManager myPreferencesManager){
    	this.appId = appId;
        this.context = context;
        helper = new Helper(context);
        this.myPreferencesManager = myPreferencesManager;
    }

    /**
     * Copies the "world.map" asset into the internal files directory in 1 KB chunks and overwrites
     * any existing copy. An IOException is only logged, so a partly written file can remain, and
     * checkIsWorldMapExists would still report it as present.
     */
    public void copyWorldMap() {
        AssetManager assetManager = context.getAssets();
        String outDir = context.getFilesDir() + File.separator + "world.map";
        try (InputStream in = assetManager.open("world.map");
             OutputStream out = new FileOutputStream(outDir)) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } catch (IOException e) {
            Log.d(TAG, "IOException");
        }
    }

	public boolean checkIsWorldMapExists(){
		File f = new File(context.getFilesDir() + File.separator + "world.map");
		if(f.exists()) {
			Log.d(TAG, "World map exist");
			return true;
		} else {
			return false;
		}
	}

	public boolean checkIsMapExists(){
		// Both the folder and the .map file inside it must exist; a plain file that has the
		// folder's name counts as missing.
		File mapDir = new File(helper.getMobotexFolder() + "offlineMap" + appId + "-gh");
		if(mapDir.isDirectory()){
			File file = new File(helper.getMobotexFolder() + "offlineMap" + appId + "-gh/offlineMap" + appId + ".map");
			if(file.exists()) {
				Log.d(TAG, "Map exist");
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Returns true when there is nothing to check (no folder, or a listing that can't be read).
	 * Otherwise it returns false at the first failed check, in this order: the V4 requirement,
	 * whether any .md5 file exists, a sidecar for every entry, then each checksum.
	 */
	public boolean checkIsMapFilesValid(){
		File mapDir = new File(helper.getMobotexFolder() + "offlineMap" + appId + "-gh");
		
		// no dir = valid
		if(!mapDir.isDirectory()) {
			Log.d(TAG, "Md5 is valid !!!");
			return true;
		}
		File[] files = mapDir.listFiles();
		
		if(files == null){
			Log.d(TAG, "No folder");
	        return true;
	    }

		// When V4Helper says this appId needs a V4 map, a non-V4 map fails before any checksum is
		// read.
		if(V4Helper.isMapMustV4(appId)){
			if(V4Helper.isV4Map(appId, helper.getMobotexFolder())){

			}else{
				Log.d(TAG, "Map should be V4, but this is V3 map.");
	        	return false;
			}
		}
		
        // no md5 files = valid
		if(!isHaveMd5Files(files)) {
			Log.d(TAG, "No md5 files");
	        return true;
	    }

	    // all files have pair
	    if(!isAllFilesHavePair(files)) {
	        Log.d(TAG, "Not all files have pair");
        	return false;
	    }

		// Each "x.md5" is paired with "x" by removing ".md5". The sidecar's whole content must
		// equal the lower-case 32-digit hex digest exactly, so extra whitespace counts as a
		// mismatch, and so does a null digest from a missing file.
		for(File file : files){
			if(file.getAbsolutePath().endsWith(".md5")){
				try {
		        	File originalFile = new File(file.getAbsolutePath().replace(".md5", ""));
		        	String md5ExpectedChecksum = FileUtils.readFileToString(file);
		        	String md5CalculatedChecksum = calculateMD5(originalFile);
		        	
		        	if(!md5ExpectedChecksum.equals(md5CalculatedChecksum)){
		        		Log.d(TAG, "Invalid md5. Sent md5: " + FileUtils.readFileToString(file) + ", generated md5: " + calculateMD5(originalFile) + ". File: " + originalFile.getAbsolutePath());
		                return false;
		        	}
		        } catch (Exception e) {
		            FlurryUtil.onError(TAG, "checkIsMapFilesValid", e);
		        	Log.d(TAG, "Invalid md5: " + e.getMessage());
		        	return false;
		        }
			}
		}

        Log.d(TAG, "Md5 is valid !!!");
        return true;
	}

    /**
     * Every entry that is not an .md5 file, subdirectories included, needs a sibling with ".md5"
     * appended; for example "a.map" needs "a.map.md5".
     */
    private boolean isAllFilesHavePair(File[] files) {
        for(File file : files) {
            if (!file.getAbsolutePath().endsWith(".md5")) {
                if (!new File(file.getAbsolutePath() + ".md5").exists())
                    return false;
            }
        }
        return true;
    }

    private boolean isHaveMd5Files(File[] files) {
        for(File file : files){
            if(file.getAbsolutePath().endsWith(".md5")){
                return true;
            }
        }
        return false;
    }

    /**
     * Streams the file through MD5 in 8 KB blocks. It returns null when the digest or the file
     * can't be opened, and throws a RuntimeException if a read fails after the file is open.
     */
    private String calculateMD5(File file) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Exception while getting digest", e);
            return null;
        }

        InputStream is;
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Exception while getting FileInputStream", e);
            return null;
        }

        byte[] buffer = new byte[8192];
        int read;
        try {
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            BigInteger bigInt = new BigInteger(1, md5sum);
            String output = bigInt.toString(16);
            // BigInteger drops leading zeros, so a digest whose first byte is 0x0a prints as 31
            // digits; padding on the left with zeros to 32 restores the fixed width that the
            // sidecar comparison needs.
            output = String.format("%32s", output).replace(' ', '0');
            return output;
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e(TAG, "Exception on closing MD5 input stream", e);
            }
        }

    }

	/**
	 * Extracts the main OBB archive into the Helper folder when the OBB file exists; success or
	 * failure is only logged and not returned.
	 */
	public void copyMap(){
		String expansionPath = getAPKExpansionFiles(MAIN);
        Log.d(TAG, "expansionPath: " + expansionPath);
		final File expansionFile = new File(expansionPath);
        if(expansionFile.exists() && startUnZip(expansionFile)){
			Log.d(TAG, "Map copied success");
		}
		Log.d(TAG, "Map not copied");
	}

    public boolean isObbMapExist(){
        String expansionPath = getAPKExpansionFiles(MAIN);
        File expansionFile = new File(expansionPath);
        Log.d(TAG, "expansionFile: " + expansionFile);
        Log.d(TAG, "expansionFile.exists(): " + expansionFile.exists());
        if(expansionFile.exists()){
            return true;
        }
        return false;
    }

	private boolean startUnZip(final File expansionFile) {
		if(unzipFile(expansionFile, helper.getMobotexFolder())){
			return true;
		}
		return false;
	}

	/**
	 * Needs free external storage of at least 1.5 times the stored map size, so a 200 MB map needs
	 * 300 MB free. Unmounted storage shows a toast and returns false.
	 */
	public boolean isHaveFreeSpace(){
		float mapDataSize = getMapDataSize();

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File sdcard = Environment.getExternalStorageDirectory();
			StatFs statFs = new StatFs(sdcard.getPath());
			long blockSize = statFs.getBlockSize();
			long availableBlocks = statFs.getAvailableBlocks();
			long availableBytes = blockSize * availableBlocks;
			long availableInMb = availableBytes / 1024 / 1024;
			Log.d(TAG, "Всего места: " + availableInMb);
			Log.d(TAG, "Нужно места: " + (mapDataSize/ 1024/ 1024 * 1.5));
			if (availableBytes < mapDataSize * 1.5) {
				return false;
			}
		} else {
			Toast.makeText(context, "Error. SD card is disconnected", Toast.LENGTH_LONG).show();
			return false;
		}

		return true;
	}

	/**
	 * Reads the map size in bytes from preferences. A missing, empty or non-numeric value gives 0,
	 * which lets the free-space check pass whenever storage is mounted.
	 */
	private float getMapDataSize() {
		String fileSize3 = myPreferencesManager.loadStringPreferences("offline_map_file_size_v3");
		float mapFileSize = 0;
		if (fileSize3 != null && !fileSize3.equals(""))
			try{
				mapFileSize = Float.parseFloat(fileSize3);
			}catch (NumberFormatException e){}
		return mapFileSize;
	}

	/**
	 * Builds the patch OBB path from the external storage root, the package name and the fixed
	 * "174" segment, without checking that the file exists.
	 */
	public String getObbDBPath(){
		String sdcardPath = Environment.getExternalStorageDirectory().toString();
		String packageName = context.getPackageName();
		String path = sdcardPath + "/Android/obb/" + packageName;
		path += File.separator + PATCH + "." + "174" + "." + packageName + ".obb";
		return path;
	}

	/**
	 * Returns the path of the expansion file with the given name.
	 *
	 * @param fileName
	 * @return the file path if it exists, an empty string if it doesn't
	 */
	public String getAPKExpansionFiles(String fileName) {
		// There are three ways to get the empty result: storage is not mounted, the package has no
		// OBB folder, or the path is not a regular file.
		String packageName = context.getPackageName();
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File root = Environment.getExternalStorageDirectory();
			File expPath = new File(root.toString() + "/Android/obb/" + packageName);
			Log.d(TAG, "expPath =  " + expPath);
			if (expPath.exists()) {
				String obbIn = expPath + File.separator + fileName + "." + "174" + "." + packageName + ".obb";
				File f = new File(obbIn);
				if(f.isFile()) {
					return obbIn;
				} else {
					return "";
				}
			} else {
				return "";
			}
		} else {
			return "";
		}
	}
	
	/**
	 * Unzip a file.
	 *
	 * @param zipFile a valid ZIP archive
	 * @param outputFolder output folder, must be a valid directory to write into
	 * @return true on success, false on any error
	 */
	public boolean unzipFile(File zipFile, String outputFolder) {
		if (outputFolder == null) {
			outputFolder = zipFile.getParent();
		}
		// Entries are extracted in archive order. Any failure (an I/O error, an entry that
		// resolves outside the folder, a directory that can't be created) stops extraction and
		// returns false, and files already written stay in place.
		try (ZipFile zip = new ZipFile(zipFile)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				unzipEntry(zip, entries.nextElement(), outputFolder);
			}
		} catch (IOException e) {
			return false;
		} catch(Exception e) {
			return false;
		}
		return true;
	}

    public boolean isDbExistAndVersionOlder(int version){
        // Without external-storage write permission on Android 6.0 or later, this returns false
        // before opening the database.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            return false;
        }
        Settings settings = new Settings();
        String mainDbFileName = settings.getDbFileName(context, TAG);
        Log.d(TAG, "mainDbFileName: " + mainDbFileName);
        if (mainDbFileName.isEmpty())
            return false;

        DbManager db = new VersionTable(context, mainDbFileName);
        // The version stays 0 when the version table is missing or the query returns nothing;
        // otherwise it comes from the "sqlite" column of the result entry at key 0.
        int currentVersion = 0;
        if(db.isTableExistsWithoutCreating()) {
            SparseArray<HashMap<String, String>> sparseArray = db.select(new String[]{"sqlite"});
            if (sparseArray != null && sparseArray.size() != 0)
                currentVersion = Integer.valueOf(sparseArray.get(0).get("sqlite"));
        }
        db.closeDatabase();
        Log.d(TAG, "currentVersion: " + currentVersion);
        // True when the stored version is at least the requested one: a stored 5 gives true
        // against 3 or 5 and false against 6.
        return currentVersion >= version;
    }

	/**
	 * Unzip an entry in a ZIP archive.
	 *
	 * @param zipFile a valid ZIP file
	 * @param entry a ZIP entry within given file
	 * @param outputDir an output directory
	 * @throws IOException
	 */
	private void unzipEntry(ZipFile zipFile, ZipEntry entry, String outputDir) throws IOException {
		if (entry.isDirectory()) {
			File file = resolveEntryFile(outputDir, entry.getName());
			if (!file.exists()) {
				createDir(file);
			}
			return;
		}
		File outputFile = resolveEntryFile(outputDir, entry.getName());
		// Missing parent folders are created here, because an archive need not list a directory
		// entry before the files inside it.
		if (!outputFile.getParentFile().exists()) {
			createDir(outputFile.getParentFile());
		}

		updateZipStatus(entry.toString());

		try (BufferedInputStream inputStream = new BufferedInputStream(zipFile.getInputStream(entry));
			 BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile))) {
			IOUtils.copy(inputStream, outputStream);
		}
	}

	/**
	 * Resolves the entry against the output folder and compares canonical paths. With base
	 * "/x/map", the entry "../y" resolves to "/x/y" and throws. The separator at the end of the
	 * prefix keeps a sibling such as "/x/map2" from passing as inside "/x/map".
	 */
	private File resolveEntryFile(String outputDir, String entryName) throws IOException {
		File file = new File(outputDir, entryName);
		File base = new File(outputDir).getCanonicalFile();
		File target = file.getCanonicalFile();
		String basePath = base.getPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!target.equals(base) && !target.getPath().startsWith(prefix)) {
			throw new IOException("Entry is outside of the output dir: " + entryName);
		}
		return file;
	}

	private void createDir(File dir) {
		Log.d(TAG, "Creating dir " + dir.getName());
		// If mkdirs returns false this throws, and unzipFile catches the exception and reports
		// failure.
		if (!dir.mkdirs()) throw new RuntimeException("Can not create dir " + dir);
	}
}
