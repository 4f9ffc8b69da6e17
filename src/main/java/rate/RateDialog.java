package rate;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatDialog;
import androidx.preference.PreferenceManager;

import com.a4u.vdffb.R;

import util.ConnectivityUtil;

/**
 * Asks the user to rate the app once it was launched often enough. Each creation counts one
 * launch; rating turns the "show_rate" preference off for good.
 */
public class RateDialog extends AppCompatDialog {
    public static final String KEY_LAUNCH_COUNT = "launch_count";
    public static final String KEY_SHOW_RATE = "show_rate";

    public final Activity activity;
    public final SharedPreferences preferences;
    public int accentColor;
    public int minLaunchCount;

    public RateDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        preferences.edit().putInt(KEY_LAUNCH_COUNT, preferences.getInt(KEY_LAUNCH_COUNT, 0) + 1).apply();
    }

    public void setAccentColor(int accentColor) {
        this.accentColor = accentColor;
    }

    public void setMinLaunchCount(int minLaunchCount) {
        this.minLaunchCount = minLaunchCount;
    }

    /**
     * @return true when the dialog was shown: enough launches and not rated yet
     */
    public boolean showIfNeeded() {
        if (preferences.getInt(KEY_LAUNCH_COUNT, 0) < minLaunchCount
                || !preferences.getBoolean(KEY_SHOW_RATE, true)) {
            return false;
        }
        show();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_rate);
        Button btnRate = findViewById(R.id.btn_rate);
        Button btnLater = findViewById(R.id.btn_later);
        btnRate.setTextColor(accentColor);
        btnLater.setTextColor(accentColor);
        btnRate.setOnClickListener(v -> rate());
        btnLater.setOnClickListener(v -> later());
    }

    private void rate() {
        preferences.edit().putBoolean(KEY_SHOW_RATE, false).apply();
        ConnectivityUtil.openStorePage(activity, activity.getPackageName());
        dismiss();
    }

    private void later() {
        // The dialog was shown on the way out, so the activity closes with it.
        dismiss();
        activity.finish();
    }
}
