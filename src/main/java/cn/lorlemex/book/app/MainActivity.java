/*
 * Shows the splash ad screen, then moves to the browser. onCreate sets up fullscreen views, makes
 * this activity the only AdManager listener, and either uses a cached ad or requests the splash
 * config. A CountdownTask posted on mHandler calls tick once a second to update the skip button.
 * Skipping, an ad error, or the countdown reaching a positive end all leave through openBrowser.
 */
package cn.lorlemex.book.app;

import app.common.Preconditions;

import android.support.v7.app.AppCompatActivity;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.download.ActionException;
import app.json.adapter.SplashConfigAdapter;
import app.json.model.SplashConfig;
import app.network.ApiRequest;
import app.splash.AdManager;
import app.update.AdClickParams;
import app.update.AdShowParams;
import app.update.AutoSkipParams;
import app.update.ErrorParams;
import app.update.SplashLoader;

import cn.lorlemex.book.app.browser.BrowserActivity;
import cn.lorlemex.book.app.components.SplashImageView;
import cn.lorlemex.book.app.ic.InfoC;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
    implements AdManager.AdListener, Handler.Callback {
  public Handler mHandler;

  public ImageView splashImage;
  public LinearLayout footer;
  public TextView copyrightText;
  public Button skipButton;

  // current splash item
  public SplashConfig.SplashItem splashItem;

  public MainActivity() {
    // The handler is bound to the looper of the thread that constructs the activity, so posted
    // tasks and view updates run on that thread.
    mHandler = new Handler(this);
  }

  /**
   * A self-reposting countdown: while tick returns true, each run advances current by 1000 ms and
   * reposts itself a second later. current changes only when run executes, so time spent paused is
   * not counted.
   */
  public class CountdownTask implements Runnable {
    public long current, start, end;

    public CountdownTask(long current, long start, long end) {
      this.current = current;
      this.end = end;
      this.start = start;
    }

    @Override
    public void run() {
      if (tick(this, current, start, end)) {
        current += 1000L;
        mHandler.postDelayed(this, 1000L);
      }
    }

    public void cancel() {
      mHandler.removeCallbacks(this);
    }
  }

  public CountdownTask ticker;

  public void setupViews() {
    ViewGroup.LayoutParams layoutParams = footer.getLayoutParams();
    // LayoutParams height is in pixels: the footer is 330 px on short screens and 390 px
    // otherwise.
    layoutParams.height = SplashImageView.isShortScreen(this) ? 330 : 390;
    footer.setLayoutParams(layoutParams);

    String copyright = String.format("v%s for Android App", Preconditions.getVersion(this));
    copyrightText.setText(copyright);

    // skipButton invisible by default!
    skipButton.setVisibility(View.INVISIBLE);
  }

  public void onImageClicked(View view) {
    if (splashItem != null) {
      InfoC.report("c_23_2301_1", new AdClickParams(this));

      final SplashConfig.SplashItem item = splashItem;

      // open the first target that can be handled
      for (int i = 0; i < item.targets.size(); i++) {
        try {
          SplashConfig.SplashTarget info = item.targets.get(i);
          AdManager.openLink(this, info);

          return;
        } catch (ActionException exception) {
          exception.printStackTrace();
        }
      }
    }
  }

  public void applyStatusBarColor(int color) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // The flag is required for setStatusBarColor and setNavigationBarColor to take effect; below
      // Lollipop the bars are left unchanged.
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      getWindow().setNavigationBarColor(color);
      getWindow().setStatusBarColor(color);
    }
  }

  public void hide() {
    View decorView = getWindow().getDecorView();
    int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    decorView.setSystemUiVisibility(flags);

    // hide the action bar
    if (getSupportActionBar() != null) {
      getSupportActionBar().hide();
    }

    applyStatusBarColor(Color.TRANSPARENT);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    splashImage = findViewById(R.id.splash_image);
    footer = findViewById(R.id.splash_footer);
    copyrightText = findViewById(R.id.splash_copyright);
    skipButton = findViewById(R.id.splash_btn_skip);

    hide();
    setupViews();

    // Clearing first stops listeners left by an earlier instance from receiving ad callbacks.
    AdManager.getInstance().listeners.clear();
    AdManager.getInstance().listeners.add(this);

    SplashConfig.SplashItem ad = AdManager.getInstance().nextSplashAd();

    // With no cached ad, the splash config is requested and parsed by SplashConfigAdapter; a JSON
    // error while building params goes to request.fail instead of being thrown.
    if (ad == null) {
      AdManager manager = AdManager.getInstance();
      JSONObject params = new JSONObject();
      ApiRequest request = new ApiRequest<>(manager, new SplashConfigAdapter());

      try {
        params.put("key", "novel-adv-splash");
        request.execute("/api/v2/config/get", params);
      } catch (JSONException e) {
        request.fail("badParams", e.getMessage());
      }
    } else {
      AdManager.getInstance().notifyAd(ad);
    }
  }

  @Override
  public void onDestroy() {
    AdManager.getInstance().listeners.clear();
    cancelTicker();

    super.onDestroy();
  }

  @Override
  public void onPause() {
    // pauseTicker removes pending runs but keeps ticker, so onResume can repost the same task with
    // its current value.
    pauseTicker();

    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    resumeTicker();
  }

  public void openBrowser() {
    BrowserActivity.start(this);
    // Finishing removes the splash from the back stack, so pressing back in the browser does not
    // return here.
    finish();
  }

  public void onSkipClicked(View view) {
    InfoC.report("c_23_2301_0", new AdShowParams(this));
    openBrowser();
  }

  @Override
  public boolean handleMessage(Message message) {
    return false;
  }

  @Override
  public void onAdLoaded(SplashConfig.SplashItem item) {
    splashItem = item;

    mHandler.post(new SplashLoader(this));
  }

  /**
   * Synchronized with the other ticker methods because ticker is shared state. Any previous
   * countdown is cancelled first, so only one task is posted at a time.
   */
  public synchronized void startTicker(long current, long start, long end) {
    cancelTicker();

    CountdownTask task = new CountdownTask(current, start, end);
    mHandler.postDelayed(task, 0L);
    ticker = task;
  }

  public synchronized void pauseTicker() {
    if (ticker != null) {
      ticker.cancel();
    }
  }

  public synchronized void resumeTicker() {
    if (ticker != null) {
      ticker.cancel();
      mHandler.postDelayed(ticker, 0L);
    }
  }

  public synchronized void cancelTicker() {
    if (ticker != null) {
      ticker.cancel();
      ticker = null;
    }
  }

  /**
   * The label shows whole seconds left until max(start, end). Example: with current 0, start 3000
   * and end 5000, it shows 5, 4 and 3; at 3000 it enables the button and shows 2, then 1; at 5000
   * it auto-skips to the browser. With end 0, the countdown runs to start, then enables the button
   * with a plain label and stops.
   */
  public boolean tick(CountdownTask task, long current, long start, long end) {
    Button button = skipButton;
    long countdownEnd = Math.max(start, end);

    if (current < start) {
      button.setText((countdownEnd - current) / 1000L + " 跳过");

      return true;
    } else if (current < end) {
      if (!button.isEnabled()) {
        button.setEnabled(true);
      }

      button.setText((countdownEnd - current) / 1000L + " 跳过");

      return true;
    } else if (end > 0) {
      cancelTicker();

      button.setText("跳过");
      InfoC.report("main_onTicker", new AutoSkipParams(this));

      openBrowser();
    } else {
      cancelTicker();

      button.setEnabled(true);
      button.setText("跳过");
    }

    return false;
  }

  @Override
  public void onAdError(String reason) {
    InfoC.report("main_onAdError", new ErrorParams(this, reason));
    openBrowser();
  }

  public String getTargetText() {
    // Joins the target uris with a comma and three spaces, e.g. targets a and b give "a,   b";
    // with no current item the result is empty.
    if (splashItem == null) {
      return "";
    }

    final ArrayList<SplashConfig.SplashTarget> items = splashItem.targets;
    final StringBuilder text = new StringBuilder();

    for (int i = 0; i < items.size(); i++) {
      SplashConfig.SplashTarget info = items.get(i);

      if (i != 0) {
        text.append(",   ");
      }

      text.append(info.uri);
    }

    return text.toString();
  }
}
