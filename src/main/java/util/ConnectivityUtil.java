/*
 * Answers whether a network is connected, whether ads were removed, and opens an app's store page.
 * Connectivity checks go through one shared instance, which from builds on first use and reuses
 * afterwards. The ads answer is read straight from default preferences and stays false until
 * something stores it. Opening a store page tries the store app first and then the web page.
 */
package util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import androidx.preference.PreferenceManager;

/**
 * Network state, the stored remove-ads answer, and the store page of an app.
 */
public class ConnectivityUtil {
    /**
     * The preference where the billing service stores whether ads were removed.
     */
    public static final String KEY_ADS_REMOVED = "ads_removed";

    /**
     * Stays null until init or from first runs; init replaces it on every call.
     */
    public static ConnectivityUtil instance;

    public final ConnectivityManager connectivityManager;

    public ConnectivityUtil(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static void init(Context context) {
        // The application context keeps the shared instance from holding on to an activity.
        instance = new ConnectivityUtil(context.getApplicationContext());
    }

    public static ConnectivityUtil from(Context context) {
        if (instance == null) {
            init(context);
        }
        return instance;
    }

    public boolean isConnected() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network the result is null, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isOnline(Context context) {
        return from(context).isConnected();
    }

    public static boolean isAdsRemoved(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_ADS_REMOVED, false);
    }

    public static void openStorePage(Context context, String packageName) {
        try {
            // The store app is tried first; without it the store's web page opens.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName))
                    .setPackage("com.android.vending"));
        } catch (Exception e) {
            // Reached when no store app takes the intent; if this fails too, the error is only
            // printed.
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }
}
