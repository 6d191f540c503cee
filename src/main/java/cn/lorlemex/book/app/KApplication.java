/*
 * Creates the process-wide singletons before any activity runs: private preferences for
 * Preconditions, then the API client and the share manager. InfoC is initialized before the app
 * start event is reported.
 */
package cn.lorlemex.book.app;

import app.common.Preconditions;

import android.app.Application;

import app.network.ApiClient;
import app.share.ShareManager;

import cn.lorlemex.book.app.ic.InfoC;

public class KApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();

    Preconditions.prefs = getSharedPreferences("localStorage", MODE_PRIVATE);
    ApiClient.instance = new ApiClient(this);
    ShareManager.instance = new ShareManager(this);
    InfoC.init(this);
    InfoC.report("app_start");
  }
}
