/*
 * Sends one webpage share request through the WeChat SDK client held by its ShareManager. The
 * constructor fixes the scene and the transaction id. shareWebpage builds the message, attaches a
 * thumbnail made from the launcher icon when the icon decodes, and sends the message tagged with
 * that transaction id, which is the key under which ShareManager.createEntry stores the entry.
 */
package app.share;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.lorlemex.book.app.R;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.ByteArrayOutputStream;

public class ShareEntry {
  public ShareManager manager;
  public int scene;
  public String transaction;

  public void shareWebpage(final String url, final String title, final String desc) {
    final Resources res = manager.context.getResources();
    final Bitmap source = BitmapFactory.decodeResource(res, R.mipmap.ic_launcher);
    final WXWebpageObject webpage = new WXWebpageObject();
    webpage.webpageUrl = url;

    final WXMediaMessage msg = new WXMediaMessage();
    msg.title = title;
    msg.description = desc;
    msg.mediaObject = webpage;

    if(source != null) {
      // The icon is scaled to 150x150 and encoded as PNG; PNG is lossless, so the quality value
      // 100 has no effect.
      final Bitmap thumb = Bitmap.createScaledBitmap(source, 150, 150, true);
      final ByteArrayOutputStream bos = new ByteArrayOutputStream();

      thumb.compress(Bitmap.CompressFormat.PNG, 100, bos);
      thumb.recycle();

      byte[] data = bos.toByteArray();

      try {
        bos.close();
      } catch(Exception e) {
        e.printStackTrace();
      }

      msg.thumbData = data;
    }

    final SendMessageToWX.Req req = new SendMessageToWX.Req();
    req.transaction = transaction;
    req.message = msg;
    req.scene = scene;

    manager.api.sendReq(req);

    // The full-size icon is recycled only after sendReq, once the thumbnail bytes have been copied
    // out.
    if(source != null) {
      source.recycle();
    }
  }

  public ShareEntry(final ShareManager manager, int scene, final String txId) {
    this.manager = manager;
    this.scene = scene;

    if(txId == null) {
      this.transaction = "share" + System.currentTimeMillis();
    } else {
      this.transaction = txId;
    }
  }
}
