/*
 * Stand-in for Android's download service, which belongs to the phone and not to the app: a
 * Robolectric shadow of DownloadManager, registered in robolectric.properties. It does the real
 * work for what the app calls: it fetches a request's URI over HTTP into the request's destination
 * file, answers queries with the download's status, reason and sizes, and broadcasts
 * ACTION_DOWNLOAD_COMPLETE after a success or a failure, as Android's does.
 */
package downloads;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class ShadowDownloadService extends ShadowDownloadManager {

    private static class Download {
        int status = DownloadManager.STATUS_PENDING;
        int reason;
        long bytesSoFar;
        long totalSize = -1;
    }

    private final Map<Long, Download> downloads = new HashMap<>();

    /** Records the request and runs it on the main looper, after the caller's own setup. */
    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        Download download = new Download();
        downloads.put(id, download);
        new Handler(Looper.getMainLooper()).post(() -> run(id, download, Shadow.extract(request)));
        return id;
    }

    private void run(long id, Download download, ShadowRequest request) {
        File file = new File(request.getDestination().getPath());
        if (file.exists()) {
            download.status = DownloadManager.STATUS_FAILED;
            download.reason = DownloadManager.ERROR_FILE_ALREADY_EXISTS;
        } else {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
                int code = connection.getResponseCode();
                if (code >= 400) {
                    // Android's reports an HTTP error status as the reason itself.
                    download.status = DownloadManager.STATUS_FAILED;
                    download.reason = code;
                } else {
                    download.totalSize = connection.getContentLengthLong();
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        download.bytesSoFar = in.transferTo(out);
                    }
                    if (download.totalSize < 0) {
                        download.totalSize = download.bytesSoFar;
                    }
                    download.status = DownloadManager.STATUS_SUCCESSFUL;
                }
            } catch (IOException e) {
                // Android's keeps retrying a server it can't reach, and broadcasts nothing meanwhile.
                download.status = DownloadManager.STATUS_PAUSED;
                download.reason = DownloadManager.PAUSED_WAITING_TO_RETRY;
                return;
            }
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    @Implementation
    @Override
    protected int remove(long... ids) {
        for (long id : ids) {
            downloads.remove(id);
        }
        return super.remove(ids);
    }

    /** One row for each of the query's ids that is still there. */
    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
                DownloadManager.COLUMN_TOTAL_SIZE_BYTES});
        for (long id : Shadow.<ShadowQuery>extract(query).getIds()) {
            Download download = downloads.get(id);
            if (download != null) {
                cursor.addRow(new Object[] {id, download.status, download.reason, download.bytesSoFar, download.totalSize});
            }
        }
        return cursor;
    }
}
