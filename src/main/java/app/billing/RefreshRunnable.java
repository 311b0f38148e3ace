/*
 * Refreshes the activity's buttons and status view, then reposts the activity's statusRefreshTask
 * on its handler ten seconds later.
 */
package app.billing;

import com.ixtefen.pna.MainActivity;

public class RefreshRunnable implements Runnable {
    public final MainActivity activity;

    public RefreshRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        MainActivity.refreshButtons(activity);
        activity.updateStatusView();
        // Run again in 10 seconds
        activity.handler.postDelayed(activity.statusRefreshTask, 10000L);
    }
}
