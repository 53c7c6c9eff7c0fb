/*
 * Drives an over-the-air system update from the server check through download to the reboot into
 * recovery, and keeps an integer state in mState that gates which public call may run next. A
 * check posts an encrypted, signed query over OkHttp and stores the parsed package url, md5, size
 * and version through SUSpHelper. A download is handed to DownloadManager, and its id is persisted
 * so that updateState can resume watching it after a restart. A content observer polls progress
 * until the download ends, and the file is then copied to autoupdater/otapackage.zip, checked by
 * MD5 and passed to RecoverySystem.
 */
package com.melsavio.update;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.RecoverySystem;
import android.os.SystemProperties;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.android.okhttp.Callback;
import com.android.okhttp.MediaType;
import com.android.okhttp.OkHttpClient;
import com.android.okhttp.Request;
import com.android.okhttp.RequestBody;
import com.android.okhttp.Response;
import com.melsavio.updateconfig.CZUpdateUtils;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class SystemUpdateHelper {

    /**
     * Created lazily by getInstance; the context passed on later calls is ignored.
     */
    private static SystemUpdateHelper sInstance;
    private Context mAppContext;
    private static File RECOVERY_DIR = new File("/cache/recovery");

    public static final String SD_CARD_PATH = Environment.getExternalStorageDirectory()
            .getPath();

    private DownloadManager mDownloadManager;
    /**
     * Current step of the update flow; only setState changes it, and every public entry point
     * checks it before acting.
     */
    private int mState = 0;
    private SystemUpdateCallBack mCallBack = null;
    /**
     * When false, showNotification returns at once; hideNotice still works.
     */
    private boolean mShowNotice = true;
    /**
     * One shared observer instance, so the unregister call in getBytesAndStatus removes the same
     * object that download and updateState registered.
     */
    private DownloadChangeObserver downloadObserver = new DownloadChangeObserver();

    /**
     * Byte count and timestamp from the previous progress poll; getBytesAndStatus takes the speed
     * from their difference and resets both to 0 when a download ends.
     */
    private long downSoFar = 0;
    private long time = 0;
    private long mSpeed = 0;


    public static SystemUpdateHelper
            getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SystemUpdateHelper(context);
        }
        return sInstance;
    }

    /**
     * The order matters: updateState first rebuilds mState from persisted info, and clearFile then
     * deletes leftovers only if that state turned out to be 0, 5 or 7, so a pending or downloaded
     * update survives the restart.
     */
    private SystemUpdateHelper(Context context) {
        mShowNotice = true;
        mAppContext = context.getApplicationContext();
        mDownloadManager = (DownloadManager) mAppContext.getSystemService(Context.DOWNLOAD_SERVICE);
        MonitorBattery();
        updateState();
        clearFile();
        // AlarmReceiver checks about hourly whether the picked interval has passed.
        ((AlarmManager) mAppContext.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(
                AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR,
                AlarmManager.INTERVAL_HOUR, PendingIntent.getBroadcast(mAppContext, 0,
                        new Intent(mAppContext, AlarmReceiver.class), 0));
    }

    public void setShowNoticeValue(boolean value) {
        mShowNotice = value;
    }

    /**
     * A null argument is ignored and leaves the current callback in place.
     */
    public void setCallBack(SystemUpdateCallBack callBack) {
        if (callBack != null) {
            mCallBack = callBack;
        }
    }

    public void removeCallBack(SystemUpdateCallBack callBack) {
        mCallBack = null;
    }

    public int getState() {
        return mState;
    }

    public long getSpeed() {
        return mSpeed;
    }

    /**
     * Silent check for the alarm path: it never touches mState or mCallBack, a failure is dropped,
     * and the last check time is recorded only on an HTTP 200 reply. A non-empty "version" field
     * is stored as "newVersion" and raises the new-version notification.
     */
    public void checkForBackGround() {
        Callback responseReceiver = new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
            }

            @Override
            public void onResponse(Response res) throws IOException {
                // The body is closed here because it is never read on this path.
                if (res.code() != 200) {
                    res.body().close();
                    return;
                }
                SUSpHelper.getInstance(mAppContext).putLong("system_update_last_check_time",
                        System.currentTimeMillis());
                try {
                    byte[] src = res.body().bytes();
                    byte[] decrypted = CryptUtil.decrypt(src, getAppSecret(), "AES/CBC/PKCS5Padding");
                    JSONObject jso = new JSONObject(new String(decrypted));
                    String versionName = "";
                    if (jso != null && jso.has("version")) {
                        versionName = jso.getString("version");
                    }
                    if (!TextUtils.isEmpty(versionName)) {
                        SUSpHelper.getInstance(mAppContext)
                                .putString("newVersion", versionName);
                        showNotification(0);
                    }
                } catch (Exception e) {
                }
            }
        };
        checkUpdateFromServer(responseReceiver);
    }

    /**
     * Runs only from state 0, so a second tap during a check does nothing. If a downloaded file is
     * already on disk it goes straight to state 4 and reports 2 without any network traffic.
     */
    public void checkUpdate() {
        if (mState != 0) {
            return;
        }
        setState(1);
        if (couldInstallImmediately()) {
            setState(4);
            if (mCallBack != null) {
                mCallBack.onCheckingFinished(2);
            }
            return;
        }
        Callback responseReceiver = new Callback() {
            // Also reached from checkUpdateFromServer when building the request throws, so the
            // state always falls back to 0.
            @Override
            public void onFailure(Request request, IOException e) {
                setState(0);
                if (mCallBack != null) {
                    mCallBack.onCheckingFinished(0);
                }
            }

            @Override
            public void onResponse(Response res) throws IOException {
                handleCheckResponse(res);
            }
        };
        checkUpdateFromServer(responseReceiver);
    }

    /**
     * Every exit reports to the callback exactly once: 0 for no update or any error, 1 when an
     * update was found and saved, and 2 when its file is already present. The callback runs on the
     * thread that delivered the OkHttp response.
     */
    private void handleCheckResponse(Response res) throws IOException {
        if (res.code() != 200) {
            res.body().close();
            setState(0);
            if (mCallBack != null) {
                mCallBack.onCheckingFinished(0);
            }
            return;
        }
        try {
            byte[] src = res.body().bytes();
            // The reply is encrypted with the same app secret and cipher used for the request body
            // in checkUpdateFromServer.
            byte[] decrypted = CryptUtil.decrypt(src, getAppSecret(), "AES/CBC/PKCS5Padding");
            JSONObject jso = new JSONObject(new String(decrypted));
            String versionName = "";
            String changelogs_url = "";
            JSONObject fullInfo = null;
            JSONObject deltaInfo = null;
            if (jso != null && jso.has("version")) {
                versionName = jso.getString("version");
            }
            if (jso != null && jso.has("changelogs")) {
                changelogs_url = jso.getString("changelogs");
            }
            if (jso != null && jso.has("full")) {
                fullInfo = jso.getJSONObject("full");
            }
            if (jso != null && jso.has("delta")) {
                deltaInfo = jso.getJSONObject("delta");
            }
            // A reply without a version counts as no update, even when it carries package info.
            if (TextUtils.isEmpty(versionName)) {
                setState(0);
                if (mCallBack != null) {
                    mCallBack.onCheckingFinished(0);
                }
                return;
            }
            String url = "";
            String md5 = "";
            String size = "";
            // getString throws if a delta block lacks url, md5 or size; the catch below then
            // resets the state to 0 and reports 0.
            if (deltaInfo != null) {
                url = deltaInfo.getString("url");
                md5 = deltaInfo.getString("md5");
                size = deltaInfo.getString("size");
            }
            // Example: a delta with url "a" and an empty md5 is replaced wholesale by the full
            // block's url, md5 and size; when both fields are set, the delta wins even if a full
            // block exists.
            if (fullInfo != null) {
                // 增量包信息不完整时使用全量包
                if (TextUtils.isEmpty(md5) || TextUtils.isEmpty(url)) {
                    url = fullInfo.getString("url");
                    md5 = fullInfo.getString("md5");
                    size = fullInfo.getString("size");
                }
            }
            // Saved before the branches below, because hasUpdate and couldInstallImmediately read
            // this stored info.
            SUSpHelper.getInstance(mAppContext).saveUpdateInfo("", url, md5, size, versionName);
            SUSpHelper.getInstance(mAppContext).putString(
                    "changelogs_url", changelogs_url);
            if (couldInstallImmediately()) {
                showNotification(0);
                setState(4);
                if (mCallBack != null) {
                    mCallBack.onCheckingFinished(2);
                }
            } else {
                // Whether an update counts is decided by SUSpHelper.hasUpdate from the info just
                // saved, not by this method.
                if (SUSpHelper.getInstance(mAppContext).hasUpdate()) {
                    showNotification(0);
                    setState(2);
                    if (mCallBack != null) {
                        mCallBack.onCheckingFinished(1);
                    }
                } else {
                    setState(0);
                    if (mCallBack != null) {
                        mCallBack.onCheckingFinished(0);
                    }
                }
            }
        } catch (Exception e) {
            setState(0);
            if (mCallBack != null) {
                mCallBack.onCheckingFinished(0);
            }
        }
    }

    /**
     * Allowed only after a successful check (2) or a failed download (5). If the file already
     * exists, it reports 100 percent and finishes instead of downloading again.
     */
    public void startDownLoad() {
        if (mState != 2 && mState != 5) {
            return;
        }
        if (couldInstallImmediately()) {
            setState(4);
            if (mCallBack != null) {
                mCallBack.onDownloadProgressUpdate(100, 0);
                mCallBack.onDownloadFinished();
            }
            return;
        }
        setState(3);
        download();
    }

    /**
     * The file work runs in doInBackground; the install and the callbacks run in onPostExecute on
     * the main thread. The downloaded original is deleted once the copy has been attempted,
     * whether or not the copy succeeded, so a failed run always needs a new download.
     */
    private void installUpdateInternal() {
        new AsyncTask<CharSequence, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(CharSequence... params) {
                String updateFileName = SUSpHelper.getInstance(mAppContext).getUpdateFileName();
                String fullPath = getUpdateFilePath(updateFileName);
                boolean copy = copyFileToCache(mAppContext, fullPath);
                File origin = new File(fullPath);
                if (origin.exists() && origin.isFile()) {
                    origin.delete();
                }
                if (!copy) {
                    Log.e("SystemUpdateHelper", "copy file to cache : " + copy);
                    return false;
                }
                String installPackage = new File(
                        Environment.getExternalStoragePublicDirectory("autoupdater"),
                        "otapackage.zip").getAbsolutePath();
                // Only the copy in autoupdater is checked, against the md5 saved from the last
                // check.
                boolean verified = verifyFile(installPackage);
                if (!verified) {
                    Log.e("SystemUpdateHelper", "~~~ installUpdate: vertify failed");
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                boolean res = false;
                if (result) {
                    res = installPackage(mAppContext);
                }
                if (res) {
                    SUSpHelper
                            .getInstance(mAppContext)
                            .putString(
                                    SUSpHelper.getInstance(mAppContext)
                                            .getUpdateFileName(), "");
                    SUSpHelper.getInstance(mAppContext).clearUpdateInfo();
                    updateState();
                    if (mCallBack != null) {
                        mCallBack.onInstallStarted();
                    }
                } else {
                    // State 7 is set before clearFile, because clearFile deletes files only in
                    // states 0, 5 and 7.
                    setState(7);
                    clearFile();
                    SUSpHelper
                            .getInstance(mAppContext)
                            .putString(
                                    SUSpHelper.getInstance(mAppContext)
                                            .getUpdateFileName(), "");
                    SUSpHelper.getInstance(mAppContext).clearUpdateInfo();
                    // updateState then recomputes the state from the cleared info, so the final
                    // state is normally 0 by the time onInstallError is called.
                    updateState();
                    if (mCallBack != null) {
                        mCallBack.onInstallError(0);
                    }
                }
            }

        }.execute("");
    }

    /**
     * 安装已下载的更新包
     *
     * @return 是否开始安装
     */
    public boolean installUpdate() {
        // Returns false without side effects unless a downloaded file was confirmed (state 4);
        // state 6 then blocks further calls while the background task runs.
        if (mState != 4) {
            return false;
        }
        setState(6);
        installUpdateInternal();
        return true;
    }

    /**
     * Rebuilds the state from persisted info alone: 0, then 2 if an update is stored, then 3 if a
     * download id is saved (and the observer is re-registered to follow it), or else 4 if the file
     * is already on disk.
     */
    public void updateState() {
        setState(0);
        if (SUSpHelper.getInstance(mAppContext).hasUpdate()) {
            setState(2);
        }
        if (mState == 2) {
            long downloadId = SUSpHelper.getInstance(mAppContext)
                    .getLong("downloadId", -1);
            if (downloadId != -1) {
                setState(3);
                mAppContext
                        .getContentResolver()
                        .registerContentObserver(
                                Uri.parse("content://downloads/my_downloads"), true,
                                downloadObserver);
            } else {
                if (couldInstallImmediately()) {
                    setState(4);
                }
            }
        }
    }

    /**
     * Setting the same value again fires nothing.
     */
    public void setState(int newState) {
        if (newState != mState) {
            mState = newState;
            onStateChanged();
        }
    }

    private void onStateChanged() {
        if (mState == 1 || mState == 3) {
            working();
        } else {
            workFinished();
        }
    }

    private void working() {
    }

    private void workFinished() {
    }

    /**
     * Mode 0 shows the found-version text followed by the stored "newVersion" string; any other
     * mode shows the download-success text. The earlier notice is cancelled first, and the same id
     * is used in hideNotice.
     */
    public void showNotification(int mode) {
        if (!mShowNotice) {
            return;
        }
        hideNotice();
        NotificationManager notificationManager = (NotificationManager) mAppContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Intent i = new Intent("android.settings.SYSTEM_UPDATE_SETTINGS");
        // Limiting the intent to this package makes the settings action open this app's own
        // screen.
        i.setPackage(mAppContext.getPackageName());
        PendingIntent pendingIntent = PendingIntent
                .getActivity(mAppContext, 10001, i, PendingIntent.FLAG_UPDATE_CURRENT);
        String title = SUSpHelper.getInstance(mAppContext).getString("newVersion", "");
        Notification notification = new NotificationCompat.Builder(mAppContext)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(
                        BitmapFactory.decodeResource(mAppContext.getResources(), R.drawable.logo))
                .setWhen(0)
                .setShowWhen(false)
                .setAutoCancel(true)
                .setFullScreenIntent(pendingIntent, false)
                .setContentTitle(
                        mAppContext.getResources().getString(R.string.found_new_version_notice_title))
                .setContentText(
                        mode == 0 ? mAppContext.getResources().getString(
                                R.string.found_new_version_notice_content) + title : mAppContext
                                .getResources().getString(R.string.down_succ))
                .setContentIntent(pendingIntent).build();
        notificationManager.notify(50014, notification);
    }

    public void hideNotice() {
        ((NotificationManager) mAppContext
                .getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(50014);
    }

    /**
     * Stored update info is cleared before RecoverySystem.installPackage, because that call
     * reboots into recovery when it succeeds and code after it may never run.
     */
    private boolean installPackage(Context context) {
        File file = new File(
                Environment.getExternalStoragePublicDirectory("autoupdater"),
                "otapackage.zip");
        if (file == null || !file.exists()) {
            Log.e("SystemUpdateHelper", "before installPackage update file not exists");
            return false;
        }
        try {
            SUSpHelper
                    .getInstance(mAppContext)
                    .putString(
                            SUSpHelper.getInstance(mAppContext).getUpdateFileName(),
                            "");
            SUSpHelper.getInstance(mAppContext).clearUpdateInfo();
            RecoverySystem.installPackage(context, file);
            return true;
        } catch (IOException e) {
            Log.d("SystemUpdateHelper", "... installPackage", e);
            return false;
        }
    }

    /**
     * Copies the downloaded file to autoupdater/otapackage.zip on external storage, the path that
     * installPackage and verifyFile later read. Returns false if the source is missing, the folder
     * can't be created, or copying throws.
     */
    private boolean copyFileToCache(Context context, String filename) {
        File f = new File(filename);
        if (!f.exists() || !f.isFile()) {
            return false;
        }
        try {
            f.getCanonicalPath();
            boolean updateDirExist = mkdirsForUpdate("autoupdater");
            if (!updateDirExist) {
                // 如果更新文件目录不存在创建失败的话就不去拷贝文件
                Log.e("SystemUpdateHelper",
                        "copyFileToCache: down load mkdirs update file dir error!");
                return false;
            }
            String updateDirPath = Environment.getExternalStoragePublicDirectory("autoupdater")
                    .getAbsolutePath();
            File packageFile = new File(updateDirPath, "otapackage.zip");
            return SystemUpdateUtil.copyFile(f, packageFile);
        } catch (Exception e) {
            Log.d("SystemUpdateHelper", ".... copyFileToCache: ", e);
            return false;
        }
    }

    /**
     * True only when an update is stored and the path saved for its file names an existing regular
     * file; an empty saved path means no file.
     */
    public boolean couldInstallImmediately() {
        boolean res = false;
        if (!SUSpHelper.getInstance(mAppContext).hasUpdate()) {
            return false;
        }
        String updateFileName = SUSpHelper.getInstance(mAppContext)
                .getUpdateFileName();
        String fullPath = getUpdateFilePath(updateFileName);
        if (TextUtils.isEmpty(fullPath)) {
            res = false;
        } else {
            File downFile = new File(fullPath);
            res = downFile.exists() && downFile.isFile();
        }
        return res;
    }

    /**
     * The MD5 compare ignores case, so an upper-case hex value from the server still matches; an
     * empty computed hash always fails.
     */
    private boolean verifyFile(String file) {
        String md5 = SystemUpdateUtil.getMD5(new File(file));
        if (TextUtils.isEmpty(md5)) {
            return false;
        }
        String savedMd5 = getSavedMD5();
        if (md5.equalsIgnoreCase(savedMd5)) {
            return true;
        }
        return false;
    }

    private String getSavedMD5() {
        return SUSpHelper.getInstance(mAppContext).getString("md5", "");
    }

    /**
     * Clears a file of the same name from the public Downloads folder so the new download can use
     * that name; returns false when there was nothing to delete.
     */
    private boolean deleteSameFile(String filename) {
        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        String path = file.getAbsolutePath();
        File deletefile = new File(path + File.separator + filename);
        if (deletefile.exists()) {
            return deletefile.delete();
        }
        return false;
    }

    /**
     * With no stored url it reports an error and lets updateState recompute the state. Otherwise
     * the download is queued hidden and Wi-Fi only, its id is persisted, and the observer is
     * registered; progress then arrives only through DownloadChangeObserver.
     */
    private void download() {
        String updateFileName = SUSpHelper.getInstance(mAppContext).getUpdateFileName();
        String url = SUSpHelper.getInstance(mAppContext).getString("url", "");
        if (TextUtils.isEmpty(url)) {
            setState(5);
            if (mCallBack != null) {
                mCallBack.onDownloadError(0);
            }
            updateState();
            return;
        }
        DownloadManager.Request down = new DownloadManager.Request(Uri.parse(url));
        down.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        down.setVisibleInDownloadsUi(false);
        // 仅在WiFi网络下进行下载
        down.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        down.setTitle(mAppContext.getResources().getString(R.string.down_title));
        deleteSameFile(updateFileName);
        down.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                updateFileName);

        if (mCallBack != null) {
            mCallBack.onDownloadBegin();
        }
        long downloadId = mDownloadManager.enqueue(down);
        // The returned Uri is discarded.
        mDownloadManager.getDownloadUri(downloadId);
        SUSpHelper.getInstance(mAppContext).putLong("downloadId",
                downloadId);
        mAppContext.getContentResolver().registerContentObserver(
                Uri.parse("content://downloads/my_downloads"),
                true, downloadObserver);
    }

    private boolean mkdirsForUpdate(String dir) {
        File updateDir = Environment.getExternalStoragePublicDirectory(dir);
        return ((updateDir.exists() && updateDir.isDirectory()) ? true : updateDir
                .mkdirs());
    }

    /**
     * Does nothing once the download id has been reset to -1, which is what stops polling after a
     * download ends.
     */
    public void updateView() {
        long downloadId = SUSpHelper.getInstance(mAppContext)
                .getLong("downloadId", -1);
        if (downloadId != -1) {
            getBytesAndStatus(downloadId);
        }
    }

    /**
     * Built with a null Handler, so onChange runs on whatever thread the system delivers it on;
     * the mCallBack calls made from getBytesAndStatus inherit that thread.
     */
    class DownloadChangeObserver extends ContentObserver {

        public DownloadChangeObserver() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            updateView();
        }
    }


    /**
     * Returns {bytes so far, total bytes, status, reason}, or null when no download id is stored;
     * {-1, -1, 0, 0} means the query found no row. A success or failure status ends the download:
     * the id is cleared, the observer is unregistered and the state is rebuilt.
     */
    public long[] getBytesAndStatus(long downloadId) {
        long[] bytesAndStatus = new long[] {
                -1, -1, 0, 0
        };
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor c = null;
        int status = 0;
        long storedId = 0;
        try {
            storedId = SUSpHelper.getInstance(mAppContext).getLong("downloadId", -1);
            if (storedId == -1) {
                return null;
            }
            c = mDownloadManager.query(query);
            if (c != null && c.moveToFirst()) {
                bytesAndStatus[0] = c.getLong(c
                        .getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                bytesAndStatus[1] = c.getLong(c
                        .getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                bytesAndStatus[2] = c.getInt(c
                        .getColumnIndex(DownloadManager.COLUMN_STATUS));
                bytesAndStatus[3] = c.getInt(c
                        .getColumnIndex(DownloadManager.COLUMN_REASON));
                status = (int) bytesAndStatus[2];
                if (mCallBack != null) {
                    int percent = 0;
                    // Example: 512 of 2048 bytes gives 25; an unknown total of -1 or 0 gives 0,
                    // which avoids a division by zero.
                    if (bytesAndStatus[0] < 0 || bytesAndStatus[1] <= 0) {
                        percent = 0;
                    } else {
                        percent = (int) (bytesAndStatus[0] * 100L / bytesAndStatus[1]);
                    }
                    long current = System.currentTimeMillis();
                    if (time <= 0) {
                        time = current;
                    }
                    long elapsed = current - time;
                    long speed = 0;
                    // Example: 1,000,000 bytes at the last poll and 1,500,000 now, 2000 ms apart,
                    // gives 250,000 bytes per second. With no new bytes the last speed is kept
                    // unless Wi-Fi is down.
                    if (elapsed > 0 && (bytesAndStatus[0] - downSoFar) > 0) {
                        speed = ((bytesAndStatus[0] - downSoFar) * 1000L) / elapsed;
                    }
                    if (speed > 0) {
                        mSpeed = speed;
                    } else if (!SystemUpdateUtil.isWifiConnected(mAppContext)) {
                        mSpeed = 0;
                    }
                    mCallBack.onDownloadProgressUpdate(percent, mSpeed);
                    downSoFar = bytesAndStatus[0];
                    time = current;
                }
                if (status == DownloadManager.STATUS_PAUSED) {
                    mSpeed = 0;
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (status == DownloadManager.STATUS_SUCCESSFUL
                || status == DownloadManager.STATUS_FAILED) {
            // Read before the id is cleared; on success it is the path later used by
            // getUpdateFilePath and couldInstallImmediately.
            Uri uri = getUriForDownloadedFile(storedId);
            SUSpHelper.getInstance(mAppContext).putLong(
                    "downloadId", -1);
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                SUSpHelper
                        .getInstance(mAppContext)
                        .putString(
                                SUSpHelper.getInstance(mAppContext)
                                        .getUpdateFileName(), uri.getPath());
                if (mCallBack != null) {
                    mCallBack.onDownloadProgressUpdate(100, 0);
                    mCallBack.onDownloadFinished();
                }
                showNotification(1);
            } else if (status == DownloadManager.STATUS_FAILED) {
                SUSpHelper
                        .getInstance(mAppContext)
                        .putString(
                                SUSpHelper.getInstance(mAppContext)
                                        .getUpdateFileName(), "");
                // updateState below recomputes the state from stored info, so it ends at 2 when
                // the update info is still saved.
                setState(5);
                if (mCallBack != null) {
                    mCallBack.onDownloadError(0);
                }
                mDownloadManager.remove(storedId);
            }
            SUSpHelper.getInstance(mAppContext)
                    .putLong("downloadId", -1);
            mAppContext.getContentResolver().unregisterContentObserver(downloadObserver);
            updateState();
            downSoFar = 0;
            time = 0;
            mSpeed = 0;
        }
        return bytesAndStatus;
    }

    /**
     * Returns the destination the download was saved to, read from the "hint" column, and only for
     * a successful download; otherwise it returns null.
     */
    public Uri getUriForDownloadedFile(long id) {
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
        Cursor cursor = null;
        try {
            cursor = mDownloadManager.query(query);
            if (cursor == null) {
                return null;
            }
            if (!cursor.moveToFirst()) {
                return null;
            }
            int status = cursor.getInt(cursor
                    .getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            if (DownloadManager.STATUS_SUCCESSFUL != status) {
                return null;
            }
            return Uri.parse(cursor.getString(cursor
                    .getColumnIndexOrThrow("hint")));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Any one of the three test marker files switches to the test key; getAppSecret uses the same
     * rule.
     */
    private String getAppKey() {
        String res = mAppContext.getResources().getString(R.string.app_key);
        if (isVendorTest() || isInternalTest() || isTest()) {
            res = mAppContext.getResources().getString(R.string.app_key_test);
        }
        return res;
    }

    private String getAppSecret() {
        String res = mAppContext.getResources().getString(R.string.app_secret);
        if (isVendorTest() || isInternalTest() || isTest()) {
            res = mAppContext.getResources().getString(R.string.app_secret_test);
        }
        return res;
    }

    /**
     * Cached in SUSpHelper after the first lookup; an empty result is stored too, but it is looked
     * up again on the next call.
     */
    private String getMid() {
        String mid = SUSpHelper.getInstance(mAppContext).getString("check_device_mid", "");
        if (!TextUtils.isEmpty(mid)) {
            return mid;
        }
        mid = CZUpdateUtils.getMid(mAppContext);
        SUSpHelper.getInstance(mAppContext).putString("check_device_mid", mid);
        return mid;
    }

    /**
     * The query JSON is encrypted with the app secret, and a signature over the timestamp
     * parameter and the encrypted body is added to the URL together with the parameters
     * themselves. enqueue is asynchronous, so responseReceiver runs on an OkHttp worker thread.
     */
    private void checkUpdateFromServer(Callback responseReceiver) {
        UpdateQuery query = new UpdateQuery();
        query.setMid(getMid());
        query.setVersion(getVersionCode());
        DeviceInfo deviceInfo = new DeviceInfo();
        // Used only if reading the locale throws. Example: a locale of zh with country CN gives
        // "zh_CN", and en with no country gives "en".
        String language = "zh_CN";
        try {
            Locale locale = mAppContext.getResources().getConfiguration().locale;
            language = locale.getLanguage();
            String country = locale.getCountry();
            if (!TextUtils.isEmpty(country)) {
                language = language + "_" + country;
            }
        } catch (Exception e) {
        }
        deviceInfo.setLanguage(language);
        query.setDeviceInfo(deviceInfo);
        String queryJson = query.toJSString();
        OkHttpClient client = new OkHttpClient();
        Map<String, String> params = new HashMap<String, String>();
        long current = System.currentTimeMillis();
        // The timestamp uses the device's default time zone and a two-digit year.
        SimpleDateFormat formatter = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
        params.put("timestamp", formatter.format(new Date(current)));
        try {
            String url = getCheckUrl();
            byte[] body = CryptUtil.encrypt(queryJson.getBytes(), getAppSecret(),
                    "AES/CBC/PKCS5Padding");
            Uri.Builder uri = Uri.parse(url + "/v1/os/updates").buildUpon()
                    .appendQueryParameter("sign", CryptUtil.sign(params, getAppSecret(), body));
            Iterator<Map.Entry<String, String>> entryIterator = params.entrySet().iterator();
            while (entryIterator.hasNext()) {
                Map.Entry<String, String> entry = entryIterator.next();
                uri.appendQueryParameter(entry.getKey(), entry.getValue());
            }
            Request request = new Request.Builder()
                    .url(uri.build().toString())
                    .post(RequestBody.create(MediaType.parse("text/plain"), body))
                    .header("X-ApiKey", getAppKey())
                    .build();
            client.newCall(request).enqueue(responseReceiver);
        } catch (Exception e) {
            // Any error while building the request is reported through the same onFailure path,
            // with a null request.
            responseReceiver.onFailure(null, new IOException(e));
        }
    }

    /**
     * Presence of these marker files in the external storage root selects test resources; the file
     * contents are never read.
     */
    private boolean isTest() {
        File f = new File(SD_CARD_PATH, "ota_test_url");
        return f.exists() && f.isFile();
    }

    private boolean isInternalTest() {
        File f = new File(SD_CARD_PATH, "internal_ota_test_url");
        return f.exists() && f.isFile();
    }

    private boolean isVendorTest() {
        File f = new File(SD_CARD_PATH, "vendor_ota_test_url");
        return f.exists() && f.isFile();
    }

    /**
     * When several markers exist, the test url takes precedence over the internal one, and the
     * internal url over the vendor one.
     */
    private String getCheckUrl() {
        String url = mAppContext.getResources().getString(R.string.app_base_url);
        if (isTest()) {
            url = mAppContext.getResources().getString(R.string.app_base_url_test);
        } else if (isInternalTest()) {
            url = mAppContext.getResources().getString(R.string.app_base_url_internal);
        } else if (isVendorTest()) {
            url = mAppContext.getResources().getString(R.string.app_base_url_vendor);
        }
        return url;
    }

    /**
     * Example: a code of "3" and a build of "12" give "3.12"; without a code, the build is ignored
     * and the result is empty.
     */
    private String getVersionCode() {
        String versionCode = SystemProperties.get("ro.phoenix.version.code", "");
        if (!TextUtils.isEmpty(versionCode)) {
            String buildCode = SystemProperties.get("ro.phoenix.version.build", "");
            if (!TextUtils.isEmpty(buildCode)) {
                versionCode = versionCode + "." + buildCode;
            }
        }
        return versionCode;
    }

    /**
     * Runs only in states 0, 5 and 7, so a download in progress or a file waiting to install is
     * never deleted here.
     */
    private void clearFile() {
        if (mState == 0 || mState == 5
                || mState == 7) {
            String updateFileName = SUSpHelper.getInstance(mAppContext).getUpdateFileName();
            String updateFilePath = getUpdateFilePath(updateFileName);
            File target = new File(updateFilePath);
            if (target.exists() && target.isFile()) {
                target.delete();
            }
            SUSpHelper.getInstance(mAppContext).putString(
                    SUSpHelper.getInstance(mAppContext).getUpdateFileName(), "");
            SUSpHelper.getInstance(mAppContext).clearUpdateInfo();
        }
    }

    /**
     * Keeps "is_battery_ok" current on each battery broadcast; this class only writes the flag.
     * The receiver is registered on the application context and is never unregistered.
     */
    private void MonitorBattery() {
        BroadcastReceiver batteryLevelRcvr = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true);
                if (!present) {
                    SUSpHelper.getInstance(mAppContext).putBoolean("is_battery_ok", true);
                    return;
                }
                boolean isOK = true;
                int rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
                int level = -1;

                // Example: a raw level of 30 on a scale of 50 gives 60, which is above 33 and
                // counts as ok. A missing extra leaves the level at -1, which counts as not ok.
                if (rawlevel >= 0 && scale > 0) {
                    level = (rawlevel * 100) / scale;
                }

                if (level > 33) {
                    isOK = true;
                } else {
                    isOK = false;
                }

                // Charging overrides a low level unless the battery reports overheating; a device
                // with no battery is always ok.
                if (BatteryManager.BATTERY_HEALTH_OVERHEAT != health) {
                    switch (status) {
                        case BatteryManager.BATTERY_STATUS_CHARGING:
                            isOK = true;
                            break;
                        default:
                            break;
                    }
                }

                SUSpHelper.getInstance(mAppContext).putBoolean("is_battery_ok", isOK);
            }
        };

        try {
            IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            mAppContext.registerReceiver(batteryLevelRcvr, batteryLevelFilter);
        } catch (Exception e1) {
        }
    }

    /**
     * The key is the update file name, and the value is the path recorded after a download. If no
     * value is stored, it falls back to that name inside the autoupdater folder.
     */
    private String getUpdateFilePath(String updateFileName) {
        File file = Environment.getExternalStoragePublicDirectory("autoupdater");
        String path = file.getAbsolutePath();
        String defValue = path + File.separator + updateFileName;
        return SUSpHelper.getInstance(mAppContext).getString(
                SUSpHelper.getInstance(mAppContext).getUpdateFileName(),
                defValue);
    }
}
