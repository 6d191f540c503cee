/*
 * Forwards an AlertDialog's show, button-click and cancel events to one callback as integer codes:
 * 1 for shown, 2 for cancelled, and the dialog's own button constant for clicks.
 */
package app.download;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogHelper implements
        DialogInterface.OnClickListener,
        DialogInterface.OnShowListener,
        DialogInterface.OnCancelListener {

    public interface DialogCallback {}

    // 对话框
    public AlertDialog.Builder builder;
    // 回调
    public DialogCallback callback;

    @Override
    public void onCancel(DialogInterface dialog) {
        // The callback must be a DialogResultHandler; any other DialogCallback would make this
        // cast throw ClassCastException.
        if (callback != null) {
            // 2 表示取消
            ((DialogResultHandler) callback).handleDialogResult(dialog, 2);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Button constants are negative (-1, -2, -3), so they never collide with the 1 and 2 used
        // for show and cancel.
        if (callback != null) {
            ((DialogResultHandler) callback).handleDialogResult(dialog, which);
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        if (callback != null) {
            // 1 表示显示
            ((DialogResultHandler) callback).handleDialogResult(dialog, 1);
        }
    }

    public DialogHelper(Context context) {
        builder = new AlertDialog.Builder(context);
        callback = null;
    }
}
