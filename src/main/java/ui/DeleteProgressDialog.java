package ui;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The horizontal progress dialog shown while videos are deleted below Android 10.
 */
public class DeleteProgressDialog extends ProgressDialog {

    public DeleteProgressDialog(Context context) {
        super(context);
        setProgressStyle(STYLE_HORIZONTAL);
        setCancelable(false);
    }
}
