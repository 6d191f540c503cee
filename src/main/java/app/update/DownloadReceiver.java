package app.update;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import app.text.TextHelper;

public class DownloadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            Uri uri = manager.getUriForDownloadedFile(downloadId);
            if (uri != null) {
                Log.e("KDownloadReceiver", TextHelper.newBuilder("onReceive: ").append(uri.toString()).toString());
                Intent intent1 = new Intent();
                intent1.setAction(Intent.ACTION_VIEW);
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent1.setDataAndType(uri, "application/com.example.reader.download");
                context.startActivity(intent1);
            } else {
                Log.e("KDownloadReceiver", TextHelper.newBuilder("onReceive: ").append(intent.getAction()).append("").append(downloadId).toString());
            }
        } else if (intent.getAction().equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
            Log.e("KDownloadReceiver", TextHelper.newBuilder("onReceive: ").append(intent.getAction()).toString());
            Intent intent1 =new Intent();
            intent1.setAction("android.intent.action.VIEW_DOWNLOADS");
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent1);
        }
    }
}
