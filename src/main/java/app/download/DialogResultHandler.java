/*
 * Acts on update-dialog events: the positive button enqueues the download and saves its id and
 * config under the keys UpdateChecker reads back, and every event except show dismisses the
 * dialog.
 */
package app.download;

import android.content.DialogInterface;

import app.common.Preconditions;

public class DialogResultHandler implements DialogHelper.DialogCallback {
    public final UpdateChecker checker;
    public DialogResultHandler(UpdateChecker checker) {
        this.checker = checker;
    }

    public void handleDialogResult(DialogInterface dialog, int event) {
        switch (event) {
            // Returning here skips dismiss, otherwise the dialog would close as soon as it
            // appeared.
            case 1:
                // 显示框出现了
                return;
            case DialogInterface.BUTTON_POSITIVE:
                // 确定
                checker.downloadId = checker.downloader.enqueueDownload(
                        checker.config.url,
                        checker.config.title,
                        checker.config.description);
                // 记住要下载 且记住配置
                Preconditions.edit().putLong("downloadId", checker.downloadId)
                        .putString("downloadConfig", checker.config.toString())
                        .commit();
                break;
            // Negative button (-2) and cancel (2) land here and only dismiss.
            default:
                break;
        }
        dialog.dismiss();
    }
}
