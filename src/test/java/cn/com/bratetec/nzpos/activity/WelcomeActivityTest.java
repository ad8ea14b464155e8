/*
 * Drives the app's start on a 232.COM till, ending when MainActivity is started. The path runs
 * through WelcomeActivity's guide pages and skip countdown, the update check against
 * PublisherServer, and HardwareWaiter's device dialog. Each test builds its serial folder through
 * SerialTill, so which devices connect depends only on the port files it creates. The dialog is
 * read row by row through rows. MainLooper.waitFor is used wherever the outcome arrives after
 * device connects made off the main thread.
 */
package cn.com.bratetec.nzpos.activity;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.bratetec.nzpos.R;
import cn.com.bratetec.nzpos.hardware.HardwareWaiter;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import io.reactivex.plugins.RxJavaPlugins;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import stubs.server.PublisherServer;

import static cn.com.bratetec.nzpos.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: splash, update check, hardware dialog, then MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final Application APP = RuntimeEnvironment.getApplication();

    @Test
    public void launcherShowsGuideThenUpdateThenDevicesThenMain() throws Exception {
        SerialTill.give(folder.newFolder("serial"), "ttyS1", "ttyS4", "ttyS3");
        // Port 0 lets PublisherServer take any free port, and the proxy properties then route the
        // app's HTTP requests to it. Both are cleared in finally so later tests reach no server.
        HttpServer server = PublisherServer.start(folder.newFolder("releases"), 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            Intent launch = APP.getPackageManager().getLaunchIntentForPackage(APP.getPackageName());
            assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
            WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
            ViewPager guide = (ViewPager) ((ViewGroup) welcome.findViewById(R.id.bv_guide)).getChildAt(0);
            TextView skip = welcome.findViewById(R.id.tv_skip);
            assertEquals(0, guide.getCurrentItem());
            assertEquals("跳过15s", skip.getText().toString());
            // Idling the main looper for eight seconds moves the guide to its second page and the
            // countdown from 15 to 7 seconds (15 − 8).
            shadowOf(Looper.getMainLooper()).idleFor(8, TimeUnit.SECONDS);
            assertEquals(1, guide.getCurrentItem());
            assertEquals("跳过7s", skip.getText().toString());

            skip.performClick();
            assertEquals(View.GONE, welcome.findViewById(R.id.rl_guide).getVisibility());
            // Skipping hides the guide, but the update check and device connects run on
            // afterwards, so the test waits until the next activity has been started before
            // reading the dialog.
            waitFor(() -> shadowOf(APP).peekNextStartedActivity() != null);
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertEquals("初始化", dialog.getTitleView().getText().toString());
            assertEquals("客显 打印机 读卡器 ", rows(dialog));
            assertEquals(MainActivity.class.getName(), shadowOf(APP).getNextStartedActivity().getComponent().getClassName());
            assertTrue(welcome.isFinishing());
            // The display's .out file exists, showing that the display wrote to its port during
            // start-up.
            assertTrue(new File(System.getProperty("serialport.dir"), "ttyS1.out").exists());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
    }

    @Test
    public void failedDeviceRetriesOnTapAndOpensMain() throws Exception {
        File serial = folder.newFolder("serial");
        // There is no ttyS1.in file, so the customer display fails while the printer and card
        // reader connect.
        SerialTill.give(serial, "ttyS4", "ttyS3");
        HardwareWaiter waiter = new HardwareWaiter(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        waiter.startUp();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> rows(dialog).equals("客显  初始化失败，请点击重试 打印机 读卡器 "));
        // Two more seconds pass with the display still failed and no activity started, which shows
        // that a failed device holds back MainActivity.
        long chainEnded = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > chainEnded);
        assertNull(shadowOf(APP).getNextStartedActivity());

        // Creating the port file lets the retry succeed. The click resets the row text at once,
        // before the reconnect finishes.
        new File(serial, "ttyS1.in").createNewFile();
        View display = ((ViewGroup) dialog.getCustomView()).getChildAt(0);
        View mark = display.findViewById(R.id.hardware_progress_view);
        mark.performClick();
        assertEquals("客显 打印机 读卡器 ", rows(dialog));
        waitFor(() -> shadowOf(APP).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(APP).getNextStartedActivity().getComponent().getClassName());
        // the failed attempt's text and retry click do not come back once the display connects
        assertEquals("客显 打印机 读卡器 ", rows(dialog));
        // performClick returns false when the view has no click listener, so this shows the retry
        // listener was removed.
        assertFalse(mark.performClick());
        waiter.destroyData();
    }

    @Test
    public void skipOpensMainAtOnce() throws Exception {
        // No port files are given, so no device connects before the positive button is pressed.
        SerialTill.give(folder.newFolder("serial"));
        AppCompatActivity welcome = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        HardwareWaiter waiter = new HardwareWaiter(welcome);
        waiter.startUp();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        List<Throwable> undelivered = new CopyOnWriteArrayList<>();
        // Errors that RxJava cannot deliver to any subscriber go to this handler. The list must
        // stay empty once destroyData has run with the display's connect still under way.
        RxJavaPlugins.setErrorHandler(undelivered::add);
        try {
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
            // No waiting is needed here, because MainActivity is started within the click itself.
            assertEquals(MainActivity.class.getName(), shadowOf(APP).getNextStartedActivity().getComponent().getClassName());
            assertTrue(welcome.isFinishing());
            // as WelcomeActivity's onDestroy, while the display's node still runs
            waiter.destroyData();
            // The pause gives the still-running connect time to end and report into the handler.
            Thread.sleep(300);
            assertEquals(Collections.emptyList(), undelivered);
        } finally {
            // Resetting to null restores RxJava's default error handling for later tests.
            RxJavaPlugins.setErrorHandler(null);
        }
    }

    /** The dialog's rows, each row's text and a space. */
    private static String rows(MaterialDialog dialog) {
        // A failed row carries its name and the retry prompt in one text, which is why the
        // expected strings differ only in that row.
        StringBuilder rows = new StringBuilder();
        ViewGroup list = (ViewGroup) dialog.getCustomView();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.append(((TextView) list.getChildAt(i).findViewById(R.id.hardware_name_tv)).getText()).append(' ');
        }
        return rows.toString();
    }
}
