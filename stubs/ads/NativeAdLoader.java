/*
 * Stand-in for the ad service's native ad loader. Ads are not rebuilt here: it reports start and
 * then loaded on the main thread, and shows the plain placeholder layout in the container.
 */
package ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class NativeAdLoader {
    public interface NativeAdListener {
        void onAdStart(NativeAdLoader nativeAdLoader);

        void onAdLoaded(NativeAdLoader nativeAdLoader);

        void onAdFailed();
    }

    public final Context context;
    public FrameLayout container;

    public NativeAdLoader(Context context, NativeAdListener listener) {
        this.context = context;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> listener.onAdStart(this));
        handler.post(() -> listener.onAdLoaded(this));
    }

    public void loadInto(FrameLayout container, int layout, int otherLayout) {
        this.container = container;
        container.removeAllViews();
        LayoutInflater.from(context).inflate(layout, container, true);
    }

    public void destroy() {
        if (container != null) {
            container.removeAllViews();
        }
    }
}
