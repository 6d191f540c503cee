/*
 * Carries an update config so UpdateChecker.resumeOrUpdate runs later from a Handler post with the
 * config captured at posting time.
 */
package app.download;

import app.json.model.UpdateInfo;

public class UpdateRunnable implements Runnable {
    public final UpdateChecker updateChecker;
    public final UpdateInfo config;
    public UpdateRunnable(final UpdateChecker updateChecker,
                          final UpdateInfo config) {
        this.updateChecker = updateChecker;
        this.config = config;
    }

    @Override
    public void run() {
        updateChecker.resumeOrUpdate(config);
    }
}
