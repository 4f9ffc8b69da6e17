/*
 * Runs a runtime-permission round for an activity: request stores the listener and permissions,
 * answers at once when nothing is missing, and otherwise asks the system. The activity must
 * forward its permission and activity results to onRequestPermissionsResult and onActivityResult,
 * which both recheck the stored permissions through checkAnswer. When the helper is required, a
 * refusal opens a dialog that leads either to the app's settings page, whose return triggers the
 * same check again, or to exit, which reports a denial.
 */
package permission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.a4u.vdffb.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions and tells the listener whether all were granted. A required
 * permission that is refused is explained, with the way to the app's settings page or out.
 */
public class PermissionHelper {
    /**
     * Distinct request codes let the two forwarded callbacks ignore results that belong to other
     * requests of the activity.
     */
    public static final int REQUEST_PERMISSIONS = 61;
    public static final int REQUEST_SETTINGS = 62;

    public final Activity activity;
    public boolean required;
    public PermissionListener listener;
    public String[] permissions = new String[0];

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void request(PermissionListener listener, String... permissions) {
        this.listener = listener;
        this.permissions = permissions;
        // Only permissions not yet granted are asked for; if all are granted, the listener hears
        // synchronously and no system dialog appears.
        List<String> missing = missingPermissions();
        if (missing.isEmpty()) {
            listener.onPermissionsGranted();
        } else {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    public void onRequestPermissionsResult(int requestCode) {
        if (requestCode == REQUEST_PERMISSIONS) {
            checkAnswer();
        }
    }

    public void onActivityResult(int requestCode) {
        // Back from the settings page: the permissions are checked again.
        if (requestCode == REQUEST_SETTINGS) {
            checkAnswer();
        }
    }

    private List<String> missingPermissions() {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    private void checkAnswer() {
        // Without a prior request there is no listener, so forwarded results are ignored.
        if (listener == null) {
            return;
        }
        // A refused permission that is not required is just reported as denied.
        if (missingPermissions().isEmpty()) {
            listener.onPermissionsGranted();
        } else if (required) {
            showRequiredDialog();
        } else {
            listener.onPermissionsDenied();
        }
    }

    private void showRequiredDialog() {
        // Being non-cancelable, the dialog closes only through one of its two buttons, so each
        // refusal of a required permission ends in either another check or a denial.
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.permission_required)
                .setMessage(R.string.msg_permission_required)
                .setCancelable(false)
                .setPositiveButton(R.string.settings, (dialog, which) -> openSettings())
                .setNegativeButton(R.string.exit, (dialog, which) -> listener.onPermissionsDenied())
                .show();
    }

    private void openSettings() {
        // Started for a result so that its return arrives in onActivityResult with
        // REQUEST_SETTINGS; a permission still refused there shows the required dialog again.
        activity.startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)), REQUEST_SETTINGS);
    }
}
