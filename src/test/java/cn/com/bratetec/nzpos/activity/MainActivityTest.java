/*
 * Drives MainActivity under Robolectric through its XWalk page bridge. Each test starts the
 * activity, sends bridge messages the way page script would, and reads the answer from the last
 * script the view ran. Before each test, a stub page is written where the activity loads its web
 * app, and the device id and province the answers carry are fixed. Other tests cover scanner key
 * input, the back key, the second-screen dialog, and status posts to a local server reached
 * through HTTP proxy settings. The rest cover plugins working with serial port files that
 * SerialTill sets up in a temporary folder.
 */
package cn.com.bratetec.nzpos.activity;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import cn.com.bratetec.nzpos.MainLooper;
import cn.com.bratetec.nzpos.R;
import cn.com.bratetec.nzpos.base.WebAndroidInterface;
import cn.com.bratetec.nzpos.config.AppConfig;
import cn.com.bratetec.nzpos.exotic.IntervalTask;
import cn.com.bratetec.nzpos.hardware.DisconnectedException;
import cn.com.bratetec.nzpos.hardware.HD;
import cn.com.bratetec.nzpos.hardware.HardwareProvider;
import cn.com.bratetec.nzpos.hardware.Request;
import cn.com.bratetec.nzpos.hardware.reader.IdCardFrames;
import cn.com.bratetec.nzpos.model.AppCache;
import cn.com.bratetec.nzpos.model.CardInfo;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowToast;
import org.xwalk.core.XWalkView;

import io.reactivex.disposables.Disposable;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import stubs.server.PublisherServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Written as index.html before each test; the first test checks that the view was served
     * exactly this text.
     */
    private static final String PAGE = "<html><body>pos</body></html>";

    @Rule
    public TemporaryFolder serial = new TemporaryFolder();

    @Before
    public void webAppUnzipped() {
        Application app = RuntimeEnvironment.getApplication();
        cn.com.bratetec.nzpos.tool.Files.strToFile(PAGE, cn.com.bratetec.nzpos.tool.Files.getFiles().getScopePath("znpos/file/vue") + "intelligent-agriculture/1.0.0/index/index.html");
        // AppConfig reads the id through Settings.System, which Android hands on to Secure and Robolectric does not
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "pos-7");
        // Called after the id is stored, so AppConfig reads pos-7, the deviceNo the init and
        // status tests expect.
        AppConfig.init(app);
        // With this province set, the init test expects divisionId 510000 and the status post
        // expects this provinceName.
        AppCache.getCache().setProvince("四川省");
    }

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup() returns with work still posted to the paused main looper; idling runs it so the
        // page and bridge script are in place.
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 页面脚本调用 callHandler 时发出的消息 */
    static void callHandler(XWalkView view, String name, String data) throws Exception {
        Object bridge = view.getJavascriptInterface("WVJBInterface");
        // Every call uses callbackId cb_1, so answers are told apart only by order; the idle
        // afterwards runs what the handler posted.
        bridge.getClass().getMethod("send", String.class)
                .invoke(bridge, "{\"handlerName\":\"" + name + "\",\"data\":" + data + ",\"callbackId\":\"cb_1\"}");
        idle();
    }

    private static String lastScript(XWalkView view) {
        List<String> scripts = view.getScripts();
        // Throws if the view has run no script yet.
        return scripts.get(scripts.size() - 1);
    }

    @Test
    public void pageLoadsFromFilesAndBridgeAnswersInitAndPlugins() throws Exception {
        MainActivity activity = start();
        XWalkView view = activity.mXWalkView;
        assertEquals(PAGE, view.getPage());
        assertEquals("192.168.1.1", Uri.parse(view.getUrl()).getHost());
        // The bridge setup script is the last one run after loading, before any handler is called.
        assertTrue(lastScript(view).contains("window.WebViewJavascriptBridge="));

        callHandler(view, "init", "{\"token\":\"t\"}");
        String reply = lastScript(view);
        assertTrue(reply.startsWith("WebViewJavascriptBridge._handle("));
        // Cuts the JSON argument out of WebViewJavascriptBridge._handle(...), from after the first
        // '(' to before the final ')'.
        JSONObject message = new JSONObject(reply.substring(reply.indexOf('(') + 1, reply.length() - 1));
        assertEquals("cb_1", message.getString("responseId"));
        JSONObject data = message.getJSONObject("responseData");
        assertEquals("t", data.getString("token"));
        assertEquals("", data.getString("push_id"));
        assertEquals(510000, data.getInt("divisionId"));
        assertEquals("pos-7", data.getString("deviceNo"));
        assertEquals(5, data.getInt("flag"));
        assertEquals(5, data.getInt("envType"));

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Application.INPUT_METHOD_SERVICE);
        // keyBoard with an empty array leaves the keyboard as it was, so it stays visible until
        // openFlg false hides it.
        callHandler(view, "keyBoard", "[{\"openFlg\":\"true\"}]");
        assertTrue(shadowOf(imm).isSoftInputVisible());
        callHandler(view, "keyBoard", "[]");
        assertTrue(shadowOf(imm).isSoftInputVisible());
        callHandler(view, "keyBoard", "[{\"openFlg\":\"false\"}]");
        assertFalse(shadowOf(imm).isSoftInputVisible());

        callHandler(view, "closeapp", "[]");
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("确定要退出吗？", dialog.getContentView().getText().toString());
        // Confirming the exit dialog is what finishes the activity.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    private static void key(MainActivity activity, int action, int code, int deviceId) {
        // The arguments are downTime, eventTime, action, code, repeat, metaState, deviceId and
        // scanCode; only action, code and deviceId vary.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, action, code, 0, 0, deviceId, 0));
    }

    @Test
    public void scanGunCodeReachesPageAndBackKeyGoesBack() {
        MainActivity activity = start();
        XWalkView view = activity.mXWalkView;
        for (char c : "6901234567892".toCharArray()) {
            // KEYCODE_0 to KEYCODE_9 are consecutive, so '6' maps to KEYCODE_0 + 6, which is
            // KEYCODE_6; each digit is pressed and released on device 3.
            key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + c - '0', 3);
            key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0 + c - '0', 3);
        }
        // Only the ENTER press is sent; it ends the code, and the page receives it through
        // getScanCode.
        key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 3);
        idle();
        assertEquals("getScanCode(\"6901234567892\")", lastScript(view));
        // Only presses here: with shift still down, EQUALS becomes '+', so the code reads 1-+.
        for (int code : new int[]{KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_MINUS, KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_EQUALS}) {
            key(activity, KeyEvent.ACTION_DOWN, code, 3);
        }
        // Shift is released before ENTER so it applies to nothing after.
        key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT, 3);
        key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 3);
        idle();
        assertEquals("getScanCode(\"1-+\")", lastScript(view));

        // ENTER with nothing collected gives a toast instead of a script.
        key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 3);
        idle();
        assertEquals("扫码内容为空，请对准扫描码后重新扫码！", ShadowToast.getTextOfLatestToast());

        String first = view.getUrl();
        view.load(first.replace("#login", "#home"), null);
        idle();
        // -1 is KeyCharacterMap.VIRTUAL_KEYBOARD; after the move from #login to #home, BACK must
        // bring back the first URL.
        key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, -1);
        idle();
        assertEquals(first, view.getUrl());
    }

    @Test
    public void secondScreenShowsAdvertAndGetsPageData() {
        // Added before the activity starts so the activity finds a second display and shows
        // DifferentDislay on it.
        ShadowDisplayManager.addDisplay("w1024dp-h600dp");
        MainActivity activity = start();
        // The second-screen dialog is the first one shown, and its web view is the first child of
        // fl.
        DifferentDislay screen = (DifferentDislay) ShadowDialog.getShownDialogs().get(0);
        WebView web = (WebView) ((FrameLayout) screen.findViewById(R.id.fl)).getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://ad.example?mobile&"));

        WebAndroidInterface android = (WebAndroidInterface) activity.mXWalkView.getJavascriptInterface("android");
        android.changePage("{\"page\":2}");
        idle();
        // The argument arrives as a quoted script string, so the JSON's quotes are escaped:
        // {"page":2} becomes "{\"page\":2}".
        assertEquals("changePage(\"{\\\"page\\\":2}\")", shadowOf(web).getLastEvaluatedJavascript());
        android.sendData("d");
        idle();
        assertEquals("receiveData(\"d\")", shadowOf(web).getLastEvaluatedJavascript());
        android.sendSaleData("1", "s");
        idle();
        assertEquals("receiveSaleData(\"1\",\"s\")", shadowOf(web).getLastEvaluatedJavascript());
        android.setNoticeFlag(true);
        idle();
        assertEquals("true,2.0.10,false", android.getNoticeFlag());
    }

    @Test
    public void loginPostsPosStatusOnceAndLogoutPostsClose() throws Exception {
        AppCache cache = AppCache.getCache();
        cache.setCity("成都市");
        cache.setDistrict("武侯区");
        cache.setAddress("四川省成都市武侯区");
        cache.setLatitude(30.62);
        // Port 0 lets the server take any free port; the proxy properties then send the app's
        // plain-HTTP requests to it.
        HttpServer server = PublisherServer.start(Files.createTempDirectory("releases").toFile(), 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // SAVED is static, so posts left from earlier tests are cleared before counting.
        PublisherServer.SAVED.clear();
        try {
            XWalkView view = start().mXWalkView;
            callHandler(view, "loginIn", "[{\"loginname\":\"cashier\",\"tenantId\":\"t9\"}]");
            assertEquals("cashier", cache.getLoginName());
            // IntervalTask keeps its timer in a private field; it is read by reflection so the
            // test can wait until the timer is disposed.
            Field field = IntervalTask.class.getDeclaredField("mDisposable");
            field.setAccessible(true);
            Disposable timer = (Disposable) field.get(IntervalTask.getTask());
            // At most 200 rounds of 50 ms real sleep plus 50 ms looper time, about 10 s, until the
            // timer is disposed.
            for (int i = 0; i < 200 && !timer.isDisposed(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            }
            assertTrue(timer.isDisposed());
            // Exactly one post is expected for one login, carrying the cached location and
            // usedStatus 0.
            assertEquals(1, PublisherServer.SAVED.size());
            Map<String, String> status = PublisherServer.SAVED.get(0);
            assertEquals("t9", status.get("tenantId"));
            assertEquals("cashier", status.get("userAccount"));
            assertEquals("四川省", status.get("provinceName"));
            assertEquals("武侯区", status.get("districtName"));
            assertEquals("30.62", status.get("latitude"));
            assertEquals("pos-7", status.get("deviceNo"));
            assertEquals("0", status.get("usedStatus"));

            callHandler(view, "logOut", "[]");
            // Logging out adds a second post, with usedStatus 1.
            assertEquals(2, PublisherServer.SAVED.size());
            assertEquals("1", PublisherServer.SAVED.get(1).get("usedStatus"));
        } finally {
            // Cleared and stopped even when an assertion fails, so later tests in the same JVM do
            // not send HTTP through a stopped proxy.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
    }

    /** The page calls a plugin and gets its answer (the till's devices are not yet connected). */
    private static JSONObject answer(XWalkView view, String name, String data) throws Exception {
        // Counts the scripts first, so the wait ends at the first new one, which is taken as the
        // reply.
        int before = view.getScripts().size();
        callHandler(view, name, data);
        // A plain idle is not enough here; MainLooper.waitFor sleeps in real time, up to 20 s,
        // until the reply script appears.
        MainLooper.waitFor(() -> view.getScripts().size() > before);
        String reply = lastScript(view);
        return new JSONObject(reply.substring(reply.indexOf('(') + 1, reply.length() - 1)).getJSONObject("responseData");
    }

    private String port(String name) throws Exception {
        // Decoded as GBK so the content can be compared with Chinese strings.
        return new String(Files.readAllBytes(serial.getRoot().toPath().resolve(name)), "GBK");
    }

    @Test
    public void printerPrintsTheReceipt() throws Exception {
        SerialTill.give(serial.getRoot(), "ttyS4");
        String receipt = "{\"paymentInfo\":{\"storeName\":\"青禾农资店\",\"numbers\":\"NO1\",\"cashier\":\"张三\","
                + "\"total\":\"20.00\",\"payType\":1000,\"realMoney\":\"20.00\",\"change\":\"0.00\",\"qrcode\":\"q\"},"
                + "\"products\":[{\"name\":\"尿素\",\"num\":1,\"unitPrice\":\"20.00\",\"totalPrice\":\"20.00\"}]}";
        // The receipt JSON goes in as a string element of an array, so JSONArray quotes and
        // escapes it.
        JSONObject answer = answer(start().mXWalkView, "printer", new JSONArray().put(receipt).toString());
        assertEquals(1, answer.getInt("status"));
        assertEquals("操作成功", answer.getString("message"));
        assertTrue(port("ttyS4.out").contains("结账单"));
    }

    @Test
    public void printgoodsbarcodePrintsPriceTags() throws Exception {
        SerialTill.give(serial.getRoot(), "ttyS4");
        JSONObject answer = answer(start().mXWalkView, "printgoodsbarcode", "[{\"productName\":\"尿素\",\"productUnit\":\"袋\","
                + "\"productRegister\":\"农肥(2019)准字0001号\",\"applNo\":\"PD20190001\"}]");
        assertEquals(1, answer.getInt("status"));
        assertTrue(port("ttyS4.out").contains("尿素(袋)"));
    }

    @Test
    public void ledshowFailsWithoutDisplayThenShowsAmountAndOpensDrawer() throws Exception {
        SerialTill.give(serial.getRoot(), "ttyS4");
        MainActivity activity = start();
        // the printer as the hardware step leaves it
        assertTrue(HardwareProvider.getProvider().getPrinter(activity).connect());
        // Answers status 0 while the folder has no ttyS1.in.
        assertEquals(0, answer(activity.mXWalkView, "ledshow", "[\"12.50\"]").getInt("status"));

        serial.newFile("ttyS1.in");
        // Once an empty ttyS1.in exists, the same call answers 1, ttyS1.out ends with an escape
        // sequence and the amount, and ttyS4.out gains another escape sequence.
        assertEquals(1, answer(activity.mXWalkView, "ledshow", "[\"12.50\"]").getInt("status"));
        assertTrue(port("ttyS1.out").endsWith("\u001bQA12.50\r"));
        assertTrue(port("ttyS4.out").contains("\u001bp"));
    }

    @Test
    public void beijiaGivesTheCardsFields() throws Exception {
        SerialTill.give(serial.getRoot());
        // ttyS3.in holds the reader's replies in order: an ok frame, then the card frame with the
        // fields the answer is checked against.
        Files.write(serial.getRoot().toPath().resolve("ttyS3.in"), IdCardFrames.concat(IdCardFrames.ok(),
                IdCardFrames.card("张三", "1", "01", "19900307", "四川省成都市武侯区", "510107199003070017")));
        MainActivity activity = start();
        // the reader as the hardware step leaves it
        assertTrue(HardwareProvider.getProvider().getReader(activity).connect());
        JSONObject answer = answer(activity.mXWalkView, "beijia", "[]");
        assertEquals(1, answer.getInt("status"));
        JSONObject card = answer.getJSONObject("data");
        assertEquals("张三", card.getString("userName"));
        assertEquals("510107199003070017", card.getString("idNum"));
        // Sex code 1 and nation code 01 are expected back as 男 and 汉.
        assertEquals("男", card.getString("sex"));
        assertEquals("汉", card.getString("nation"));
        assertEquals("四川省成都市武侯区", card.getString("address"));
    }

    @Test
    public void beijiaAnswersWhenTheReaderIsGoneAgainAfterReconnecting() throws Exception {
        // A one-element array lets the anonymous HD read a value the test changes later; parkNanos
        // takes nanoseconds, so 4500 ms parks for 4,500,000,000 ns.
        long[] connectMs = {0};
        HD<Void, CardInfo> reader = new HD<Void, CardInfo>() {
            public boolean connect() {
                LockSupport.parkNanos(connectMs[0] * 1000000);
                return true;
            }
            public void disconnect() { }
            // Every action fails as disconnected, so each beijia call meets a lost reader and must
            // still answer with status 0.
            public void doAction(int action, Request<Void> r, ResponseListener<CardInfo> listener) {
                throw new DisconnectedException("gone");
            }
            public void inject(Object... args) { }
            public String name() { return "gone"; }
        };
        SerialTill.give(serial.getRoot()).put("reader", reader);
        XWalkView view = start().mXWalkView;
        // reconnected at once
        assertEquals(0, answer(view, "beijia", "[]").getInt("status"));
        // the reconnect outlasts the wait, then ends connected before the next call
        connectMs[0] = 4500;
        assertEquals(0, answer(view, "beijia", "[]").getInt("status"));
        Thread.sleep(1000);
        assertEquals(0, answer(view, "beijia", "[]").getInt("status"));
    }
}
