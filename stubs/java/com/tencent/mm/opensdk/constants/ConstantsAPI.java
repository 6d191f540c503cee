// Stand-in for WeChat's open SDK, which is served only as an AAR and talks to the WeChat app, not here.
package com.tencent.mm.opensdk.constants;

public final class ConstantsAPI {
    public static final int COMMAND_SENDMESSAGE_TO_WX = 2;
    public static final int COMMAND_PAY_BY_WX = 5;
}
