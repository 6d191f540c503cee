// Stand-in for WeChat's open SDK, which is served only as an AAR and talks to the WeChat app, not here.
package com.tencent.mm.opensdk.modelmsg;

public class WXWebpageObject {
    public String webpageUrl;
}
