/*
 * Shows the activity's splash item: reveals the skip button, starts the ticker with the item's
 * minTick and duration, loads its image with Glide and reports an event through InfoC.
 */
package app.update;

import android.view.View;

import com.bumptech.glide.Glide;

import cn.lorlemex.book.app.MainActivity;
import cn.lorlemex.book.app.ic.InfoC;

public class SplashLoader implements Runnable {
    public final MainActivity activity;

    public SplashLoader(final MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Reads activity.splashItem and changes views, so it needs a set item and the main thread.
     */
    @Override
    public void run() {
        activity.skipButton.setVisibility(View.VISIBLE);
        activity.startTicker(0, activity.splashItem.minTick, activity.splashItem.duration);
        Glide
                .with(activity)
                .load(activity.splashItem.image)
                .into(activity.splashImage);
        InfoC.report("e_23_2301_0", new ReportParams(this));
    }
}
