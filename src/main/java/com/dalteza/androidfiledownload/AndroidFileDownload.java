/*
 * Downloads a file with the Android DownloadManager into the public Downloads folder and reports
 * the outcome to the JavaScript caller through Cordova. execute passes the downloadFile action to
 * downloadFile, which enqueues the request, stores the caller's context under the new download id,
 * registers the completion receiver and schedules a timeout check. The receiver and the timer
 * share the manager, query and cursor fields, and each looks up the download's status by its id.
 * The receiver is unregistered only once no stored context remains.
 */
package com.dalteza.androidfiledownload;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AndroidFileDownload extends CordovaPlugin {

    /**
     * Any other action makes execute return false, which Cordova reports to the caller as an
     * invalid action.
     */
    private static final String ACTION_DOWNLOAD_FILE = "downloadFile";

    private DownloadManager downloadManager;
    /**
     * Holds the latest id, set by enqueue or by the last broadcast; the timer and the receiver use
     * their own ids.
     */
    private long downloadId;
    /**
     * Shared by the timer and the receiver, and closed by each after its query.
     */
    private Cursor cursor;
    private DownloadManager.Query query;
    private CallbackContext callbackContext;
    // The caller of each download that still waits for a result. The timer runs on the calling
    // thread and the receiver on the main thread.
    private final Map<Long, CallbackContext> callbackContexts = new ConcurrentHashMap<>();

    /**
     * Returns true at once for a download; the result is sent later by the timer or by the
     * receiver.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Each call replaces the stored context; its download keeps it for the timer and the receiver.
        this.callbackContext = callbackContext;

        if (ACTION_DOWNLOAD_FILE.equals(action)) {
            downloadFile(args);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Expects the arguments URL, file name, and timeout in milliseconds as a string, so "5000"
     * waits five seconds; a JSONException is rethrown unchecked.
     */
    private void downloadFile(JSONArray args) {
        String downloadUrl;
        String filename;
        int timeout;
        try {
            downloadUrl = args.getString(0);
            filename = args.getString(1);
            timeout = Integer.parseInt(args.getString(2));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
        // Allows mobile and Wi-Fi, including metered and roaming networks, and shows a
        // notification during and after the download; the file name serves as title, description
        // and target name under Downloads.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
                .setTitle(filename)
                .setDescription(filename)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        downloadManager = (DownloadManager) this.cordova.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        // The returned id is the key in the context map and the filter for every status query.
        downloadId = downloadManager.enqueue(request);
        // Local copies let the timer act on this call's id and context even after later calls
        // overwrite the fields.
        long id = downloadId;
        CallbackContext callbackContext = this.callbackContext;
        callbackContexts.put(id, callbackContext);

        // From API 33 the call takes an export flag; an exported receiver accepts the completion
        // broadcast sent by the system download service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            cordova.getActivity().registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
        } else {
            cordova.getActivity().registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }

        // Once the timeout elapses, cancel the download if it has not succeeded yet
        new Handler().postDelayed(() -> {
            query = new DownloadManager.Query().setFilterById(id);
            cursor = downloadManager.query(query);

            // With no row for the id, as after a cancel from the notification, it has not succeeded either.
            int status = cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) : DownloadManager.STATUS_FAILED;
            // For example, a download still running or paused at the deadline is removed and
            // reported as an error; a successful one is left to the receiver.
            if (status != DownloadManager.STATUS_SUCCESSFUL) {
                downloadManager.remove(id);
                // The entry goes before unregisterReceiver, so its emptiness check no longer
                // counts this download.
                callbackContexts.remove(id);
                unregisterReceiver();
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Due to some network issue failed to download " + filename));
            }

            cursor.close();

        }, timeout);
    }

    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The id is taken from the broadcast, or -1 if absent, and it replaces the stored one.
            // Only a download whose caller still waits is reported, to that caller.
            downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // Removing the entry means a second broadcast for this id, or one after the timer has
            // acted, finds no context.
            CallbackContext callbackContext = callbackContexts.remove(downloadId);
            query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            cursor = downloadManager.query(query);
            if (callbackContext != null && cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                handleDownloadStatus(cursor, status, callbackContext);
            }
            cursor.close();
        }
    };

    /**
     * Sends OK for a finished download whose known size is fully received, a reason-based message
     * for a failure, and a generic error for any other status.
     */
    private void handleDownloadStatus(Cursor cursor, int status, CallbackContext callbackContext) {
        switch (status) {
            case DownloadManager.STATUS_FAILED:
                handleError(cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON)), callbackContext);
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                long downloadedBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                long totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                // A size of zero or -1, which means unknown, sends no result at all.
                if (totalBytes > 0) {
                    // Integer division turns 999 of 1000 bytes into 99, which sends nothing.
                    int progress = (int) (downloadedBytes * 100L / totalBytes);
                    if (progress == 100) {
                        unregisterReceiver();
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "Download Complete"));
                    }
                }
                break;
            default:
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Error downloading file"));
                break;
        }
    }

    /**
     * Turns a DownloadManager failure reason into a message. For an HTTP failure the reason holds
     * the HTTP status code, so a 404 falls to the default message.
     */
    private void handleError(int reason, CallbackContext callbackContext) {
        String errorMessage;
        switch (reason) {
            case DownloadManager.ERROR_CANNOT_RESUME:
                errorMessage = "Cannot resume download";
                break;
            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                errorMessage = "File not found";
                break;
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                errorMessage = "File already exists";
                break;
            case DownloadManager.ERROR_FILE_ERROR:
                errorMessage = "Generic file error";
                break;
            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                errorMessage = "Network error";
                break;
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                errorMessage = "Insufficient storage space";
                break;
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                errorMessage = "Too many redirects";
                break;
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                errorMessage = "Unhandled HTTP code";
                break;
            default:
                errorMessage = "Error downloading file";
                break;
        }

        // Runs before the result is sent; the receiver's entry is already gone, so it can be
        // removed when no other download waits.
        unregisterReceiver();
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, errorMessage));
    }

    /**
     * Called on every reporting path, so the catch keeps a second call harmless.
     */
    private void unregisterReceiver() {
        // The receiver stays while another download still waits for its result.
        if (downloadReceiver != null && callbackContexts.isEmpty()) {
            try {
                cordova.getActivity().unregisterReceiver(downloadReceiver);
            } catch (IllegalArgumentException e) {
                // Receiver was already unregistered
            }
        }
    }
}
