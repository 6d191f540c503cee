/*
 * Has no lasting screen. onCreate reads the data Uri from the launching intent, logs it and passes
 * it to DownloadHelper.openApk, then finishes in either branch, so the activity closes as soon as
 * the hand-off is done.
 */
package cn.lorlemex.book.app;

import android.support.v7.app.AppCompatActivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import app.download.DownloadHelper;

public class DownloadActivity extends AppCompatActivity {
    public DownloadHelper downloader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        downloader = new DownloadHelper(this);

        Intent intent = getIntent();
        if (intent != null) {
            Uri data = intent.getData();
            Log.e("download", data.toString());

            downloader.openApk(data);
        } else {
            Toast.makeText(this, "no intent", Toast.LENGTH_LONG).show();
        }

        finish();
    }
}
