/*
 * Robolectric tests of the JavaScript bridge between the browser's page and native code. request
 * calls mBrowserContext.request as native.request would, idles the main looper, and reads the
 * answer back as the last javascript: URL loaded into the WebView. WeChat's side is either the api
 * the app sets up, which answers through WXEntryActivity, or recordWeChat's fake api, which keeps
 * each request it is sent. Answers from WeChat go through an entry activity that finishes and
 * starts the browser again, and its new intent settles the page's promise by id. Other tests cover
 * stored user ids, the page-origin check and the error codes for bad calls.
 */
package cn.lorlemex.book.app.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import app.common.Preconditions;
import app.json.JsonMapper;
import app.json.JsonValue;
import app.share.ShareManager;

import cn.lorlemex.book.app.AppTests;
import cn.lorlemex.book.app.ic.InfoC;
import cn.lorlemex.book.app.ic.Params;

import cn.lorlemex.book.app.wxapi.WXEntryActivity;
import cn.lorlemex.book.app.wxapi.WXPayEntryActivity;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * scene is a number here; badCallsAreRejectedWithTheirCode turns it into a string to get
     * wrongType.
     */
    static final String SHARE = "{\"scene\":1,\"url\":\"https://a.reader.example/b/1\",\"title\":\"T\",\"description\":\"D\"}";
    /**
     * Each field has a distinct value, so the pay test can tell them apart after they are copied
     * into PayReq.
     */
    static final String PAY = "{\"appid\":\"wa\",\"partnerid\":\"pa\",\"prepayid\":\"pp\",\"noncestr\":\"nc\","
            + "\"timestamp\":\"17\",\"package\":\"Sign=WXPay\",\"sign\":\"sg\",\"extData\":\"ex\"}";

    ActivityController<BrowserActivity> controller;
    BrowserActivity browser;
    /**
     * Filled by recordWeChat's fake api in the order requests are sent.
     */
    final List<BaseReq> sentToWeChat = new ArrayList<>();

    @Before
    public void setUp() {
        controller = AppTests.browser("/app/index.html#/book");
        browser = controller.get();
        // As the WebView does once the app's page has loaded.
        shadowOf(browser.mWebView).getWebViewClient().onPageFinished(browser.mWebView, browser.mWebView.getUrl());
    }

    /** Makes the test WeChat's side: it keeps what it is sent and answers nothing. */
    void recordWeChat() {
        // Replaces the api on the shared manager, which ShareRequest sends through, so requests
        // land in sentToWeChat.
        ShareManager.instance.api = new IWXAPI() {
            @Override
            public boolean sendReq(BaseReq req) {
                return sentToWeChat.add(req);
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                return false;
            }
        };
    }

    /** Calls native.request as the page does; gives what the page is sent back. */
    String request(String id, String action, String json) {
        browser.mBrowserContext.request(id, action, json);
        return delivered();
    }

    String delivered() {
        shadowOf(Looper.getMainLooper()).idle();
        // The bridge answers by loading a javascript: URL, so the last loaded URL is the answer.
        return shadowOf(browser.mWebView).getLastLoadedUrl();
    }

    /** Hands an intent that an entry activity started on to the running browser. */
    void answerThrough(Class<? extends android.app.Activity> entry, Intent wechat) {
        // setup runs the entry activity's handling of the intent; it must then finish and pass an
        // intent for the browser on.
        android.app.Activity answered = Robolectric.buildActivity(entry, wechat).setup().get();
        assertTrue(answered.isFinishing());
        Intent result = shadowOf(answered).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), result.getComponent().getClassName());
        // Hands the result to the browser that made the request rather than to a new one.
        controller.newIntent(result);
    }

    @Test
    public void shareSendsWebpageToWeChat() {
        recordWeChat();
        request("s1", "share", SHARE);

        SendMessageToWX.Req req = (SendMessageToWX.Req) sentToWeChat.get(0);
        // The call id s1 becomes the request's transaction, which the answer carries back.
        assertEquals("s1", req.transaction);
        assertEquals(1, req.scene);
        assertEquals("T", req.message.title);
        assertEquals("D", req.message.description);
        assertEquals("https://a.reader.example/b/1", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        // A thumbnail is attached even though the call gave none.
        assertTrue(req.message.thumbData.length > 0);
    }

    @Test
    public void paySendsPayRequestToWeChat() {
        recordWeChat();
        request("p1", "pay", PAY);

        PayReq req = (PayReq) sentToWeChat.get(0);
        // The call id comes first, then the eight fields of PAY, with package landing in
        // packageValue.
        assertArrayEquals(new String[] {"p1", "wa", "pa", "pp", "nc", "17", "Sign=WXPay", "sg", "ex"},
                new String[] {req.transaction, req.appId, req.partnerId, req.prepayId, req.nonceStr,
                        req.timeStamp, req.packageValue, req.sign, req.extData});
    }

    @Test
    public void weChatAnswerSettlesThePagePromise() {
        // WeChat's stand-in answers a share as cancelled, in WXEntryActivity.
        request("s1", "share", SHARE);
        // With no fake api set, the share surfaces as an intent started for WXEntryActivity.
        Intent cancelled = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), cancelled.getComponent().getClassName());
        answerThrough(WXEntryActivity.class, cancelled);
        String js = delivered();
        // Answers arrive as a call to window.__kso_native_invoke, with id and stat in its JSON
        // argument.
        assertTrue(js, js.startsWith("javascript:window.__kso_native_invoke({"));
        assertTrue(js, js.contains("\"id\":\"s1\"") && js.contains("\"stat\":\"error\""));

        // The test's own intent says paid.
        recordWeChat();
        request("p1", "pay", PAY);
        // A pay answer for transaction p1 is packed into extras by the SDK's toBundle, as
        // WXPayEntryActivity expects to read them.
        BaseResp paid = new BaseResp(ConstantsAPI.COMMAND_PAY_BY_WX);
        paid.transaction = "p1";
        Bundle extras = new Bundle();
        paid.toBundle(extras);
        answerThrough(WXPayEntryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class).putExtras(extras));
        js = delivered();
        assertTrue(js, js.contains("\"id\":\"p1\"") && js.contains("\"stat\":\"ok\""));
    }

    @Test
    public void getUdidResolvesWithThisInstallsId() {
        String js = request("u1", "getUDID", "{}");
        String udid = Preconditions.getUuid(RuntimeEnvironment.getApplication());
        // getUDID answers with the same install id getUuid keeps in preferences.
        assertTrue(js, js.contains("\"stat\":\"ok\"") && js.contains("\"data\":\"" + udid + "\""));
    }

    @Test
    public void setUserIdIsStoredAndReported() {
        // uid is passed as the number 42 and stored as the string "42" under g.uid.
        String js = request("i1", "setUserId", "{\"uid\":42}");
        assertTrue(js, js.contains("\"id\":\"i1\"") && js.contains("\"stat\":\"ok\""));

        assertEquals("42", Preconditions.prefs.getString("g.uid", null));
        // Running init again shows that the stored id is picked up as p2 after a restart.
        InfoC.init(RuntimeEnvironment.getApplication());
        assertEquals("42", InfoC.makeParams("page", new Params()).get("p2"));
    }

    @Test
    public void outsidePageCannotCallTheBridge() {
        WebView web = browser.mWebView;
        // Starting a page on another origin makes the bridge answer accessDenied, and the answer
        // carries no install id.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://other.example/a.html", null);
        String js = request("o1", "getUDID", "{}");
        assertTrue(js, js.contains("\"id\":\"o1\"") && js.contains("\"stat\":\"accessDenied\""));
        assertFalse(js, js.contains(Preconditions.getUuid(RuntimeEnvironment.getApplication())));
    }

    @Test
    public void answersEncodeBooleansAndNestedListsAndMaps() throws Exception {
        Map<String, Object> map = new HashMap<>();
        map.put("k", 1);
        // A boolean, a nested list and a map are each converted to their JSON form, with the map's
        // value kept as a number.
        JsonValue value = JsonMapper.toJsonValue(Arrays.asList(true, new ArrayList<>(Arrays.asList("a")), map));
        assertEquals("[true,[\"a\"],{\"k\":1}]", value.toString());
    }

    @Test
    public void badCallsAreRejectedWithTheirCode() {
        // Each failure is still answered under its call id: unparsable JSON gives parseError, a
        // pay call missing fields gives keyNotFound, a string scene gives wrongType, and openUrl
        // gives notSupported.
        String js = request("b1", "getUDID", "{not json");
        assertTrue(js, js.contains("\"id\":\"b1\"") && js.contains("\"stat\":\"parseError\""));

        js = request("b2", "pay", "{\"appid\":\"wa\"}");
        assertTrue(js, js.contains("\"id\":\"b2\"") && js.contains("\"stat\":\"keyNotFound\""));

        js = request("b3", "share", SHARE.replace("\"scene\":1", "\"scene\":\"1\""));
        assertTrue(js, js.contains("\"id\":\"b3\"") && js.contains("\"stat\":\"wrongType\""));

        js = request("b4", "openUrl", "{}");
        assertTrue(js, js.contains("\"id\":\"b4\"") && js.contains("\"stat\":\"notSupported\""));
    }
}
