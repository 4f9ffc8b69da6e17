package exit;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.a4u.vdffb.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import util.ConnectivityUtil;

/**
 * The exit dialog shown on leaving while ads are on. With ads removed it shows nothing.
 */
public class ExitDialog {
    public final Activity activity;
    public int color;

    public ExitDialog(Activity activity) {
        this.activity = activity;
    }

    public ExitDialog setColor(int color) {
        this.color = color;
        return this;
    }

    /**
     * @return true when the dialog was shown, false when ads are removed
     */
    public boolean show() {
        if (ConnectivityUtil.isAdsRemoved(activity)) {
            return false;
        }
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setMessage(R.string.msg_exit)
                .setPositiveButton(R.string.exit, (d, which) -> activity.finish())
                .setNegativeButton(R.string.cancel, null)
                .show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(color);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color);
        return true;
    }
}
