/*
 * Wraps the system DownloadManager for the update APK: it enqueues the download into the app's
 * external Downloads folder, checks a download's status by id, and launches the installer for a
 * finished file. The id returned by enqueueDownload is the key that UpdateChecker later passes to
 * both status checks.
 */
package app.download;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

public class DownloadHelper {
    public Context context;
    public DownloadManager downloadManager;
    public MimeTypeMap mimeTypes;

    /**
     * Builds a request that may use Wi-Fi, mobile data and roaming, notifies while running and
     * after completion, and returns the id DownloadManager assigns.
     */
    public long enqueueDownload(String url,
            String title, String desc) {
        Uri source = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(source);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(true);
        // Idle and charging constraints exist only from API 24, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            request.setRequiresDeviceIdle(false);
            request.setRequiresCharging(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
        }
        request.setVisibleInDownloadsUi(true);
        request.setTitle(title);
        request.setDescription(desc);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setVisibleInDownloadsUi(true);
        // This custom MIME type is the same one DownloadReceiver uses when it opens the finished
        // file.
        request.setMimeType("application/com.example.reader.download");
        // getExternalFilesDir returns null when shared storage is unavailable, and this chained
        // mkdir then throws NullPointerException.
        context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                .mkdir();
        // The file name is fixed, so every update download targets the same name in that folder.
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS,
                "novel.release.apk");
        Log.e("download=========>",
                context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
        Log.e("download=========>2:",
                context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).exists() + ":");
        return downloadManager.enqueue(request);
    }

    /**
     * Opens the file with ACTION_VIEW in a new task; from API 24 it also grants the receiving app
     * temporary read access to the URI.
     */
    public void openApk(Uri source) {
        Intent install = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            install.setAction(Intent.ACTION_VIEW);
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            install.setAction(Intent.ACTION_VIEW);
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The MIME type comes from MimeTypeMap's mapping for the apk extension.
        install.setDataAndType(source, mimeTypes.getMimeTypeFromExtension("apk"));
        context.startActivity(install);
    }

    /**
     * True only when the row's status is STATUS_SUCCESSFUL; a failed download or an id with no row
     * falls through to false.
     */
    public boolean isSuccessful(long downloadId) {
        // 查询下载的状态
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        try (Cursor c = downloadManager.query(query)) {
            if (c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = c.getInt(columnIndex);
                switch (status) {
                    case DownloadManager.STATUS_PAUSED:
                    case DownloadManager.STATUS_PENDING:
                    case DownloadManager.STATUS_RUNNING:
                        return false;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * True for paused, pending or running; successful, failed or unknown ids give false, so
     * callers can tell still downloading from finished or gone.
     */
    public boolean isInProgress(long downloadId) {
        // 查询下载的状态
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        try (Cursor c = downloadManager.query(query)) {
            if (c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = c.getInt(columnIndex);
                switch (status) {
                    case DownloadManager.STATUS_PAUSED:
                    case DownloadManager.STATUS_PENDING:
                    case DownloadManager.STATUS_RUNNING:
                        return true;
                }
            }
        }
        return false;
    }

    public DownloadHelper(Context context) {
        this.context = context;
        downloadManager = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);
        mimeTypes = MimeTypeMap.getSingleton();
    }
}
