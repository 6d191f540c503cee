/*
 * Reacts to DownloadManager broadcasts: a completed download is opened with ACTION_VIEW using the
 * custom MIME type set in DownloadHelper.enqueueDownload, and a notification click opens the
 * system downloads list.
 */
package app.update;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

public class DownloadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            // -1 is the fallback when the extra is missing; a null URI is only logged with the
            // action and id.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            Uri uri = manager.getUriForDownloadedFile(downloadId);
            if (uri != null) {
                Log.e("KDownloadReceiver", "onReceive: " + uri);
                Intent installIntent = new Intent();
                installIntent.setAction(Intent.ACTION_VIEW);
                // NEW_TASK is needed because a receiver's context is not an activity.
                installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                installIntent.setDataAndType(uri, "application/com.example.reader.download");
                context.startActivity(installIntent);
            } else {
                Log.e("KDownloadReceiver", "onReceive: " + intent.getAction() + downloadId);
            }
        } else if (intent.getAction().equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
            Log.e("KDownloadReceiver", "onReceive: " + intent.getAction());
            // Opens the system downloads screen in a new task when the notification is tapped.
            Intent downloadsIntent = new Intent();
            downloadsIntent.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
            downloadsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(downloadsIntent);
        }
    }
}
