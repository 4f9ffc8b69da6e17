/*
 * Stand-in for the ad service's interstitial controller. Ads are not rebuilt here: no ad is ever
 * shown, and a listener hears at once that none was.
 */
package ads;

import android.app.Activity;

public class AdController {
    public interface Listener {
        void onAdDone(boolean adShown);
    }

    public final Activity activity;
    public boolean loaded;

    public AdController(Activity activity) {
        this.activity = activity;
    }

    public void load() {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void addListener(Listener listener) {
        if (listener != null) {
            listener.onAdDone(false);
        }
    }
}
