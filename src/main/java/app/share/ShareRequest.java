/*
 * Builds a WeChat PayReq from the fields a caller passes and sends it through the manager's api.
 * The request is tagged with the transaction id given when this object was made, which the answer
 * carries back.
 */
package app.share;

import com.tencent.mm.opensdk.modelpay.PayReq;

public class ShareRequest {
  public ShareManager manager;
  public String transaction;

  public void pay(final String appid, final String partnerid, final String prepayid,
                  final String noncestr, final String timestamp, final String packageValue,
                  final String sign, final String extData) {
    final PayReq req = new PayReq();
    req.appId = appid;
    req.partnerId = partnerid;
    req.prepayId = prepayid;
    req.nonceStr = noncestr;
    req.timeStamp = timestamp;
    req.packageValue = packageValue;
    req.sign = sign;
    req.extData = extData;
    req.transaction = transaction;

    manager.api.sendReq(req);
  }

  public ShareRequest(final ShareManager manager, final String txId) {
    this.manager = manager;
    this.transaction = txId;
  }
}
