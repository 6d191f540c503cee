package cn.lorlemex.book.app;

import a.b.b.a.a.a_2;

import android.app.Application;

import app.network.ApiClient;
import app.share.ShareManager;

import cn.lorlemex.book.app.ic.InfoC;

public class KApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();

    a_2.x = this;
    a_2.w = a_2.x.getSharedPreferences("localStorage", 0);
    ApiClient.instance = new ApiClient(this);
    ShareManager.instance = new ShareManager(this);
    InfoC.init(this);
    InfoC.report("app_start");
  }
}
