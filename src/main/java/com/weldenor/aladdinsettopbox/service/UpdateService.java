package com.weldenor.aladdinsettopbox.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.weldenor.aladdincore.event.AladdinEventBus;
import com.weldenor.aladdincore.event.EventListener;
import com.weldenor.aladdincore.utils.FileUtils;
import com.weldenor.aladdinsettopbox.application.Prefs;
import com.weldenor.aladdinsettopbox.application.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UpdateService extends Service implements EventListener {

    public static final String EXTRA_UPDATE_INFO = "info";

    private static final int MAX_DOWNLOAD_ATTEMPTS = 3;
    private static final String TAG = "UpdateService";
    private static final File RECOVERY_DIR = new File("/cache/recovery");
    private static final String IMG_EXTENSION = "img";
    private static final String ZIP_EXTENSION = "zip";
    private static final File UPDATE_PATH = new File("/data/data/com.weldenor.aladdinsettopbox/cache");
    private static final File UPDATE_FLAG_FILE = new File(RECOVERY_DIR, "last_flag");
    private static final File COMMAND_FILE = new File(RECOVERY_DIR, "command");
    private static final File LOCALE_FILE = new File(RECOVERY_DIR, "last_locale");
    private static final File LOG_FILE = new File(RECOVERY_DIR, "log");

    private String updateURL;

    private String fileName;

    private String fileExtension;

    private int updateAttempts;

    private String md5;

    private String newVersion;

    private int registeredID;

    private AsyncTask<Void, Void, Void> downloader;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "STB upgrade started");
        updateAttempts = 0;
        registeredID = AladdinEventBus.register(this);
        AladdinEventBus.send(501);
        new Prefs(this).setUpdateDownloading(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (downloader != null) {
            downloader.cancel(true);
            downloader = null;
        }
        AladdinEventBus.unregister(registeredID);
        AladdinEventBus.send(502);
        new Prefs(this).setUpdateDownloading(false);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        startUpdateCheck(intent.getStringExtra(EXTRA_UPDATE_INFO));
        // Restarted after its process is killed, the service gets its update info again.
        return Service.START_REDELIVER_INTENT;
    }


    /**
     * Utility method for removing update files if any is present.
     * If files does not exist and existance of directory is also false, the directory itself is created (but not the files).
     */
    private void prepareDownloadFolder() {

        if (UPDATE_PATH.exists()) {
            // remove all old files with valid extensions in UPDATE_PATH directory
            File[] updateFiles = UPDATE_PATH.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    String[] splitName = filename.split("\\.");
                    String extension = splitName[splitName.length -1];
                    return IMG_EXTENSION.equals(extension) || ZIP_EXTENSION.equals(extension);
                }
            });
            for (File file : updateFiles) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        } else {
            UPDATE_PATH.mkdirs();
        }
    }

    /**
     * Parse the json with update information and start downloading the image
     * @param conf json with update parameters
     */
    private void startUpdateCheck(String conf) {

        try {
            JSONTokener tokener = new JSONTokener(conf);
            JSONObject json = new JSONObject(tokener);

            newVersion = json.optString("version", null);
            updateURL = json.optString("url", null);
            md5 = json.optString("md5", null);

            // a missing url or file name leaves the extension empty, so the service stops below
            Uri uri = Uri.parse(updateURL != null ? updateURL : "");
            fileName = uri.getLastPathSegment();

            String[] fileNameSplit = fileName != null ? fileName.split("\\.") : new String[0];

            if (fileNameSplit.length < 2) {
                fileExtension = null;
            } else {
                fileExtension = fileNameSplit[fileNameSplit.length - 1];
            }

            if (newVersion == null || updateURL == null || md5 == null || fileExtension == null) {
                stopSelf();
            } else if (!IMG_EXTENSION.equals(fileExtension) && !ZIP_EXTENSION.equals(fileExtension)) {
                stopSelf();
                Log.w(TAG, "Unrecognized filename extension. Stopping.");
            } else {
                compareVersions();
            }
        } catch (JSONException e) {
            stopSelf();
        }
    }

    /**
     * Create flag file and pass the update location to the recovery loader.
     * Then reboot the device so the update can happen.
     * @param updateFile file of the image file
     */
    private void updateFromImage(File updateFile) {
        if (!writeFlagCommand(updateFile)) {
            return;
        }
        bootCommand("--update_rkimage=" + updateFile.getPath());
    }

    /**
     * Create flag file and pass the update location to the recovery loader.
     * Then reboot the device so the update can happen.
     * @param updateFile file of the archive with update files
     */
    private void updateFromZip(File updateFile) {
        if (!writeFlagCommand(updateFile)) {
            return;
        }
        bootCommand("--update_package=" + updateFile);
    }

    /**
     * Compares version of this APK with the version sent in json.
     * If json version is higher, then start downloading image.
     * If json version is same or lower then APK, does nothing and calls {@link #stopSelf()}
     */
    private void compareVersions() {

        String currentVersion;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            currentVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Can't get package name, aborting", e);
            stopSelf();
            return;
        }

        if (Utils.compareVersion(newVersion, currentVersion) <= 0) {
            Log.i(TAG, "Current version up to date. Stopping.");
            new Prefs(this).setUpdateConf(null);
            stopSelf();
        } else {
            startUpdateDownload();
        }
    }

    /**
     * Starts downloading update image
     */
    private void startUpdateDownload() {
        Log.i(TAG, "Preparing update.");
        prepareDownloadFolder();

        if (updateAttempts++ >= MAX_DOWNLOAD_ATTEMPTS) {
            Log.w(TAG, "Max update attempts reached. Stopping.");
            stopSelf();
        } else {
            downloader = new UpdateDownloader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Method which handles update procedure
     * @param updateFile file of the image
     */
    private void update(File updateFile) {
        if (!FileUtils.checkMD5(md5, updateFile)) {
            Log.w(TAG, "MD5 do not match. Retrying download.");
            startUpdateDownload();
        } else {
            new Prefs(this).setUpdateConf(null);
            if (IMG_EXTENSION.equals(fileExtension)) {
                Log.i(TAG, "File extension .img, updating from image.");
                updateFromImage(updateFile);
            } else if (ZIP_EXTENSION.equals(fileExtension)) {
                Log.i(TAG, "File extension .zip, updating from archive.");
                updateFromZip(updateFile);
            } else {
                Log.w(TAG, "File extension unrecognized. stopping.");
                stopSelf();
            }
        }
    }

    /**
     * Create a flag file, so that recovery loader can detect and launch update procedure.
     * @param updateFilePath update file path
     * @return false when the flag could not be written; the service then stops
     */
    private boolean writeFlagCommand(File updateFilePath) {
        RECOVERY_DIR.mkdirs();
        try {
            if(!UPDATE_FLAG_FILE.exists() || UPDATE_FLAG_FILE.delete()) {
                //noinspection ResultOfMethodCallIgnored
                UPDATE_FLAG_FILE.createNewFile();
            }
            FileWriter filewriter = new FileWriter(UPDATE_FLAG_FILE);
            StringBuilder sb = new StringBuilder();
            filewriter.write(sb.append("updating$path=").append(updateFilePath.toString()).toString());
            filewriter.close();
            Log.i(TAG, "Flag " + sb + " written to file " + UPDATE_FLAG_FILE);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Couldn't write flag to file", e);
            stopSelf();
            return false;
        }
    }

    /**
     * Write the command and reboot into recovery.
     * @param command command to be executed by loader
     */
    private void bootCommand(String command) {
        RECOVERY_DIR.mkdirs();
        COMMAND_FILE.delete();
        LOCALE_FILE.delete();
        LOG_FILE.delete();

        try {
            Configuration conf = getResources().getConfiguration();
            Locale current = conf.locale;

            FileWriter filewriter = new FileWriter(COMMAND_FILE);
            filewriter.write(command);
            filewriter.write("\n");
            filewriter.close();

            filewriter = new FileWriter(LOCALE_FILE);
            filewriter.write(current.getLanguage());
            filewriter.close();

            Log.i(TAG, "Command " + command + " written to file " + COMMAND_FILE);

            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            pm.reboot("recovery");

        } catch (IOException e) {
            Log.e(TAG, "Couldn't write flag to file", e);
            stopSelf();
        }
    }

    @Override
    public void onEvent(int eventID, Bundle params, boolean broadcasted) {
        if (eventID == 500) {
            stopSelf();
        }
    }

    /**
     * Task used to download image.
     * Any error which happened will result in a new download attempt.
     */
    private class UpdateDownloader extends AsyncTask<Void, Void, Void> {

        private File updateFile;

        private Exception exception;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                URL url = new URL(updateURL);
                URLConnection conection = url.openConnection();
                conection.connect();

                // download the file
                InputStream input;
                if (fileExtension.equals(IMG_EXTENSION)) {
                    input = new GZIPInputStream(url.openStream());
                } else {
                    input = new BufferedInputStream(url.openStream());
                }

                updateFile = new File(UPDATE_PATH, fileName);
                OutputStream output = new FileOutputStream(updateFile);

                byte[] data = new byte[1024*1024]; // 1MB
                int chunkCount;
                while ((chunkCount = input.read(data)) != -1 && !isCancelled()) {
                    output.write(data, 0, chunkCount);
                }

                output.flush();
                output.close();
                input.close();

                if (isCancelled() && updateFile != null) {
                    //noinspection ResultOfMethodCallIgnored
                    updateFile.delete();
                }
            } catch (IOException e) {
                exception = e;
                Log.e(TAG, "Error downloading update", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (exception != null || isCancelled()) {
                if (!isCancelled()) {
                    startUpdateDownload();
                }
            } else {
                // start update
                update(updateFile);
            }
        }
    }
}
