/*
 * Runs UpdateManager's check on a fresh activity against PublisherServer, which serves the zip
 * releases a test writes into a temporary folder. Each test ends when the hardware-init listener
 * has fired once, the last step of the update flow. It then checks the page unpacked under the
 * app's vue folder and the version kept in Preferences. Requests reach the server through the JVM
 * HTTP proxy properties, so the port is fixed before any server starts.
 */
package cn.com.bratetec.nzpos.common;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

import cn.com.bratetec.nzpos.tool.Files;
import cn.com.bratetec.nzpos.tool.Preferences;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.server.PublisherServer;

import static cn.com.bratetec.nzpos.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;

/**
 * UpdateManager as WelcomeActivity runs it, against the stand-in publisher reached through the
 * JVM proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    /**
     * Path of the single page inside each release zip, and of the same page after unpacking under
     * the app's vue folder; page() reads it back from there.
     */
    private static final String INDEX = "intelligent-agriculture/1.0.0/index/index.html";

    @Rule
    public TemporaryFolder releases = new TemporaryFolder();
    private HttpServer server;
    private int port;
    /**
     * Counts calls of the hardware-init listener; each test waits for it to reach 1.
     */
    private final AtomicInteger hardware = new AtomicInteger();

    @Before
    public void proxy() throws Exception {
        // Binding port 0 and closing the socket gives a port that is free now. The proxy points at
        // it even while nothing listens, which is how the server-down test fails to connect.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @After
    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (server != null) server.stop(0);
    }

    @Test
    public void versionZeroGetsWholeZip() throws Exception {
        // With no version applied beforehand, release 1 is applied whole and its number becomes
        // the stored version.
        release(1, "v1");
        serve();
        check();
        waitFor(() -> hardware.get() == 1);
        assertEquals("v1", page());
        assertEquals(1, Preferences.getVueVersion());
    }

    @Test
    public void newerReleasesApplyInOrder() throws Exception {
        // Starting from version 1 with releases 1 to 3 served, the page ends as release 3's text
        // and the stored version as 3.
        Preferences.applyVueVersion(1);
        release(1, "v1");
        release(2, "v2");
        release(3, "v3");
        serve();
        check();
        waitFor(() -> hardware.get() == 1);
        assertEquals("v3", page());
        assertEquals(3, Preferences.getVueVersion());
    }

    @Test
    public void serverDownShowsErrorAndRetryAsksAgain() throws Exception {
        check();
        waitFor(() -> dialog() != null && dialog().isShowing()
                && dialog().getActionButton(DialogAction.POSITIVE).getVisibility() == View.VISIBLE);
        MaterialDialog error = dialog();
        assertEquals("错误", error.getTitleView().getText().toString());
        assertEquals("网络连接失败，请检查网络后重试", error.getContentView().getText().toString());
        assertEquals("确定", error.getActionButton(DialogAction.NEGATIVE).getText().toString());
        assertEquals("重试", error.getActionButton(DialogAction.POSITIVE).getText().toString());
        // 服务器起来后重试：再次检查，没有更新则提示服务器消息并初始化硬件
        serve();
        // Retry asks again at once: the waiting dialog is already showing when the click returns.
        // With no vue releases in the folder, the check reports that resources are up to date and
        // goes on to the hardware step.
        error.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("请耐心等待...", dialog().getContentView().getText().toString());
        waitFor(() -> hardware.get() == 1);
        assertEquals("资源已是最新版本", ShadowToast.getTextOfLatestToast());
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private void check() {
        UpdateManager manager = new UpdateManager(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        manager.checkApkUpdate(10);
        // The listener is set after checkApkUpdate returns, so the tests rely on the flow calling
        // it later rather than during that call.
        manager.setOnInitHardwareListener(hardware::incrementAndGet);
    }

    private void serve() throws Exception {
        server = PublisherServer.start(releases.getRoot(), port);
    }

    private void release(int index, String page) throws Exception {
        new File(releases.getRoot(), "vue").mkdirs();
        // Writes releases/vue/<index>.zip holding one entry, INDEX, whose content is the page
        // text; for example, vue/2.zip contains "v2".
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(releases.getRoot(), "vue/" + index + ".zip")))) {
            zip.putNextEntry(new ZipEntry(INDEX));
            zip.write(page.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String page() throws Exception {
        return new String(java.nio.file.Files.readAllBytes(new File(Files.getFiles().getScopePath("znpos/file/vue"), INDEX).toPath()), StandardCharsets.UTF_8);
    }
}
