/*
 * Creates the WeChat API client from the application context and tracks share entries by
 * transaction id; KApplication assigns the single instance at startup.
 */
package app.share;

import android.content.Context;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Simple share manager to launch independent share actions.
 * Now only support share action to WX. 
 */
public class ShareManager {
  public static ShareManager instance;

  public IWXAPI api;
  public Context context;
  public Map<String, ShareEntry> entries = Collections.synchronizedMap(new HashMap<>());

  public ShareRequest newRequest(final String action) {
    return new ShareRequest(this, action);
  }

  public ShareEntry createEntry(String tx, int scene) {
    ShareEntry entry = new ShareEntry(this, scene, tx);
    // An entry whose transaction matches an existing key replaces the earlier one; the
    // synchronized map allows access from several threads.
    entries.put(entry.transaction, entry);

    return entry;
  }

  public ShareManager(final Context ctx) {
    this.context = ctx.getApplicationContext();
    this.api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
  }
}
