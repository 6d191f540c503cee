/*
 * Drives the in-app update: checkUpdate asks the server for update info, onResponse compares its
 * version code with the installed one, and a newer version is posted through the handler to
 * resumeOrUpdate. That method shows the confirmation dialog, reports a running download, or opens
 * the finished APK, using the id and config DialogResultHandler saved when the user accepted.
 */
package app.download;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.Preconditions;
import app.json.adapter.UpdateInfoAdapter;
import app.json.model.UpdateInfo;
import app.network.ApiRequest;
import app.network.ResponseCallback;

public class UpdateChecker implements
        ResponseCallback,
        Handler.Callback {
    // 实际的下载器
    public DownloadHelper downloader;
    // 想更新的配置
    public UpdateInfo config;
    // 下载的id 已经进行中的
    public long downloadId = 0;
    /**
     * Created in the constructor on the constructing thread's Looper, so posted runnables run on
     * that thread.
     */
    public Handler handler = null;
    // activity
    public Context context;

    /**
     * Returns false for every message; only posted Runnables are used, and those run without
     * reaching this method.
     */
    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    public UpdateChecker(Context context) {
        this.context = context;
        this.downloader = new DownloadHelper(context);
        // Restores the id of a previously enqueued download; 0 when none was saved.
        this.downloadId = Preconditions.prefs.getLong("downloadId", 0);
        this.handler = new Handler(this);
    }

    /**
     * Sends the request with this object as ResponseCallback; v is the current time in
     * milliseconds, so each request carries a different value.
     */
    public void checkUpdate() {
        JSONObject params = new JSONObject();
        ApiRequest<UpdateInfoAdapter> request;
        request = new ApiRequest<>(this, new UpdateInfoAdapter());
        try {
            params.put("v", new Date().getTime());
            request.execute("https://res.reader.example/app/update.json", params);
        } catch (JSONException ex) {
            // A JSONException while building params goes to the request's fail path with code
            // badParams.
            request.fail("badParams", ex.getMessage());
        }
    }

    /**
     * Keeps config for DialogResultHandler to read on the positive button, then builds a
     * cancelable dialog whose buttons, show and cancel events all go through one DialogHelper.
     */
    public void showUpdateDialog(UpdateInfo config) {
        this.config = config;
        DialogResultHandler resHandler = new DialogResultHandler(this);

        DialogHelper helper = new DialogHelper(context);
        helper.builder.setTitle("升级提示");
        helper.builder.setMessage("有新版了，赶快升级体验吧");
        helper.builder.setCancelable(true);
        helper.builder.setNegativeButton("下次再升级", helper);
        helper.builder.setPositiveButton("好", helper);
        helper.callback = resHandler;

        AlertDialog dialog = helper.builder.create();
        dialog.setOnShowListener(helper);
        dialog.setOnCancelListener(helper);
        dialog.show();
    }

    @Override
    public void onResponse(Object obj) {
        UpdateInfoAdapter adapter = (UpdateInfoAdapter) obj;
        try {
            String err = adapter.stat;
            String message = adapter.message;
            // A null or empty stat counts as error; any stat other than ok, in any letter case,
            // throws. Example: OK passes, fail throws ActionException with code fail.
            if (!"ok".equalsIgnoreCase(err == null || err.length() == 0 ? "error" : err)) {
                throw new ActionException(err, message);
            }
            UpdateInfo config = (UpdateInfo) adapter.data;
            PackageManager packageManager = context.getPackageManager();
            // APK版本
            long versionCode = 0;

            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                // getLongVersionCode above API 28, otherwise the int versionCode field.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    versionCode = packageInfo.getLongVersionCode();
                } else {
                    versionCode = packageInfo.versionCode;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Example: installed 41 and server 42 gives hasNew true; an equal or older server
            // version stops at the noNewVersion check.
            boolean hasNew = versionCode < config.versionCode;
            Preconditions.check(hasNew, "noNewVersion");
            // Posting defers resumeOrUpdate to the handler's thread instead of running it inside
            // the response callback.
            this.handler.post(new UpdateRunnable(this, config));
        } catch (ActionException ex) {
            Log.e("uplive", ex.code + ":" + ex.detail);
        }
    }

    /**
     * Chooses between dialog, progress toast, install and a fresh dialog by matching the server
     * config and download id against what was saved when the user last accepted.
     */
    public void resumeOrUpdate(UpdateInfo config) {
        // 已经下载完了(下载中断了)的
        long versionCode = 0;
        try {
            // Only the stored versionCode is used later; if the saved config is missing or
            // unreadable it stays 0.
            JSONObject data = Preconditions.getJson("downloadConfig");
            Preconditions.check(data != null, "notFound");
            String versionName = data.getString("versionName");
            versionCode = data.getLong("versionCode");
            String url = data.getString("url");
            String title = data.getString("title");
            String description = data.getString("description");
        } catch (ActionException ignored) {
        } catch (JSONException ignored) {
        }
        // 查询大概中断的下载
        long storedDownloadId = Preconditions.prefs.getLong("downloadId", 0);
        // 是不是和当前检查服务器得到的相同 不同就弹出更新吧
        if (versionCode != config.versionCode
                || downloadId != storedDownloadId) {
            showUpdateDialog(config);
        } else {
            if (downloader.isInProgress(storedDownloadId)) {
                // 正在下载
                Toast.makeText(context, "已经在下载更新了",
                        Toast.LENGTH_LONG).show();
            } else if(downloader.isSuccessful(storedDownloadId)) {
                // 可以安装
                Uri source = downloader.downloadManager.getUriForDownloadedFile(storedDownloadId);
                // Hands the finished file's URI from DownloadManager to the installer.
                downloader.openApk(source);
            } else {
                // 下载失败了 重新弹出更新
                showUpdateDialog(config);
            }
        }
    }
}
