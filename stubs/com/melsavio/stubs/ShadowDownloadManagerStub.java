/*
 * Stand-in for the system DownloadManager (Robolectric's own shadow downloads nothing). It
 * downloads each request's URL to its destination on a thread, reports the columns that the app
 * reads, "hint" (the destination) among them, and notifies content://downloads/my_downloads as it
 * goes, as the device's download provider does.
 */
package com.melsavio.stubs;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(DownloadManager.class)
public class ShadowDownloadManagerStub {

    private static final Map<Long, long[]> downloads = new ConcurrentHashMap<>();
    private static final Map<Long, String> hints = new ConcurrentHashMap<>();
    private static final AtomicLong nextId = new AtomicLong(1);

    /**
     * Only the request's URL and destination are read; its other settings, such as allowed network
     * types or the notification, have no effect here, unlike the real manager.
     */
    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        long id = nextId.getAndIncrement();
        Uri uri = ReflectionHelpers.getField(request, "mUri");
        Uri destination = ReflectionHelpers.getField(request, "mDestinationUri");
        // bytes so far, total, status, reason
        long[] row = {0, -1, DownloadManager.STATUS_PENDING, 0};
        downloads.put(id, row);
        hints.put(id, destination.toString());
        new Thread(() -> download(uri.toString(), new File(destination.getPath()), row)).start();
        return id;
    }

    private static void download(String url, File destination, long[] row) {
        try {
            // As on a device, the download starts a moment after enqueue returns.
            Thread.sleep(100);
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            if (conn.getResponseCode() != 200) {
                set(row, DownloadManager.STATUS_FAILED, conn.getResponseCode());
                return;
            }
            row[1] = conn.getContentLengthLong();
            set(row, DownloadManager.STATUS_RUNNING, 0);
            destination.getParentFile().mkdirs();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(destination)) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    row[0] += n;
                    notifyChange();
                }
            }
            set(row, DownloadManager.STATUS_SUCCESSFUL, 0);
        } catch (Exception e) {
            set(row, DownloadManager.STATUS_FAILED, DownloadManager.ERROR_HTTP_DATA_ERROR);
        }
    }

    private static void set(long[] row, long status, long reason) {
        row[2] = status;
        row[3] = reason;
        notifyChange();
    }

    private static void notifyChange() {
        RuntimeEnvironment.getApplication().getContentResolver()
                .notifyChange(Uri.parse("content://downloads/my_downloads"), null);
    }

    /**
     * Only an id filter is honoured; a status filter set on the query is ignored, unlike the real
     * manager, and the cursor carries just these six columns.
     */
    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        long[] ids = ReflectionHelpers.getField(query, "mIds");
        MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID,
                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON, "hint"});
        for (long id : ids != null ? ids : downloads.keySet().stream().mapToLong(Long::longValue).toArray()) {
            long[] row = downloads.get(id);
            if (row != null) {
                cursor.addRow(new Object[]{id, row[0], row[1], row[2], row[3], hints.get(id)});
            }
        }
        return cursor;
    }

    /**
     * Only the entries are forgotten; a running download goes on and its file stays, whereas the
     * real manager cancels it and deletes the file.
     */
    @Implementation
    protected int remove(long... ids) {
        int removed = 0;
        for (long id : ids) {
            removed += downloads.remove(id) != null ? 1 : 0;
            hints.remove(id);
        }
        return removed;
    }
}
