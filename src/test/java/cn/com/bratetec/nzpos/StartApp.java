/*
 * Runs the whole app inside one Robolectric test as a long-lived session. System properties shape
 * the device and the simulated hardware before the lazily created App starts. The launcher
 * activity then opens, and a loop advances the main looper in 50 ms steps of real time. After
 * every step, report() follows the app: it opens in-package activities the app starts and destroys
 * finished ones. It also prints new dialogs, web view loads and scripts, guide pages, hardware
 * rows and toasts, each only when it changes. Once the page has loaded, it plays the bridge calls
 * the page would make, init first and then the queued ones.
 */
package cn.com.bratetec.nzpos;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import cn.com.bratetec.nzpos.hardware.reader.IdCardFrames;
import cn.com.bratetec.nzpos.hardware.reader.UsbBulkShadow;
import cn.com.bratetec.nzpos.view.ConfirmView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.gprinter.service.GpPrintService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.xwalk.core.XWalkView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host: starts the app as Android would (App from the manifest, then the launcher activity),
 * pumps the main looper in real time and prints what shows. Not run by the plain test command;
 * started by the README's start command. Options (system properties):
 * start.seconds (default 30), start.deviceid (the id in Settings), start.model (the device's model), start.display2 (true: a second
 * display), start.location ("lat,lon,province,city,district": a location fix), start.idcard
 * ("name,sex code,nation code,birth,address,ID number,office,from,to": the ID card on the
 * simulated RFID reader, which sits on its CH9326 USB bridge, and on the USB ID-card module), start.usb ("vid:pid,..." in hex:
 * USB devices with permission, e.g. a printer), start.calls ("handler=data;..."): what the page
 * calls on the bridge after init, in order. Serial devices: the SerialPort stand-in's
 * serialport.dir.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GeocoderShadow.class, UsbBulkShadow.class})
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartApp {

    // Controllers of the activities opened here, in opening order; report() drops each one once it
    // is finishing.
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    // Dialogs already printed, compared by identity, so each showing prints once; a dialog is
    // removed when hidden, so showing it again prints again.
    private final Set<Dialog> dialogs = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    // How many toasts had been shown at the last report, so only a higher count prints.
    private int toasts;
    /** What was last printed of each view (web view, guide, hardware row), so a line prints only when it changes. */
    private final Map<View, String> seen = new IdentityHashMap<>();
    // Per web view, how many of its scripts are already printed; the next report prints only those
    // after that index.
    private final Map<View, Integer> scriptsSeen = new IdentityHashMap<>();
    // Set when init has been sent, so init goes out at most once per run, even with several web
    // views.
    private boolean initCalled;
    // Queued handler=data entries from start.calls, taken from the front one at a time.
    private final List<String> calls = new ArrayList<>();
    // Real-time point after which the next queued call may be sent.
    private long nextCall;

    @Test
    public void start() throws Exception {
        // All of this runs before RuntimeEnvironment.getApplication(), which with LazyApplication
        // ON is where App gets created, so App starts on the given model, display, device id and
        // storage.
        String model = System.getProperty("start.model");
        if (model != null) {
            ShadowBuild.setModel(model);
        }
        if (Boolean.getBoolean("start.display2")) {
            ShadowDisplayManager.addDisplay("w1024dp-h600dp");
        }
        // The device id, as Android keeps it in Settings (Robolectric's settings are not per resolver).
        Settings.System.putString(null, Settings.Secure.ANDROID_ID, System.getProperty("start.deviceid", "a1b2c3d4e5f60789"));
        // The device's external storage (the ID card's photo goes there).
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // createDirectories leaves an existing directory as it is, so repeated runs reuse the same
        // folder under the working directory.
        ShadowEnvironment.setExternalStorageDirectory(java.nio.file.Files.createDirectories(
                java.nio.file.Paths.get("target", "sdcard").toAbsolutePath()));
        String location = System.getProperty("start.location");
        Application app = RuntimeEnvironment.getApplication();
        print("app started: " + app.getClass().getName() + " model " + android.os.Build.MODEL);
        if (location != null) {
            // Needs the created application, because the location manager comes from its system
            // services.
            giveLocation(app, location.split(","));
        }
        String idCard = System.getProperty("start.idcard");
        if (idCard != null) {
            // The same nine comma-separated fields feed the reader's card text and the frames the
            // USB module answers with, so a comma inside a value shifts every later field; the uid
            // is fixed.
            RfidSim.reader().card = RfidSim.idCard("0123456789ABCDEF", idCard.split(","));
            RfidSim.ch9326(app);
            UsbBulkShadow.card = IdCardFrames.card(idCard.split(","));
        }

        // The print service of the manifest, bound as Android would bind it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, GpPrintService.class),
                new ComponentName(app, GpPrintService.class), Robolectric.setupService(GpPrintService.class).onBind(null));
        String usb = System.getProperty("start.usb");
        for (String id : usb == null ? new String[0] : usb.split(",")) {
            String[] vidPid = id.split(":");
            // Each entry is hex vid:pid, e.g. 1234:abcd gives vid 4660 and pid 43981, with bulk
            // endpoints 0x01 OUT and 0x81 IN; an entry without a colon fails with an index error.
            UsbHost.give(app, Integer.parseInt(vidPid[0], 16), Integer.parseInt(vidPid[1], 16), 0x01, 0x81);
        }

        String pageCalls = System.getProperty("start.calls");
        if (pageCalls != null) {
            // Split only on ';', so the data part of a call cannot contain a semicolon.
            calls.addAll(java.util.Arrays.asList(pageCalls.split(";")));
        }

        // The launcher activity as the manifest declares it; open() relies on the intent naming an
        // explicit component.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launch);
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 30) * 1000;
        // Each pass sleeps 50 ms of real time so background threads progress, then advances the
        // paused main looper by the same 50 ms and reports. This keeps looper time roughly in step
        // with the wall clock.
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            report(app);
        }
        print("stopped after " + Long.getLong("start.seconds", 30) + " s");
    }

    private void giveLocation(Application app, String[] fix) {
        Address address = new Address(Locale.CHINA);
        // fix is lat, lon, province, city, district; fewer than five parts fail here with an index
        // error.
        address.setAdminArea(fix[2]);
        address.setLocality(fix[3]);
        address.setSubLocality(fix[4]);
        // The address line joins the three names with no separator, e.g. 四川省成都市武侯区.
        address.setAddressLine(0, fix[2] + fix[3] + fix[4]);
        GeocoderShadow.addresses = Collections.singletonList(address);
        LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(Double.parseDouble(fix[0]));
        location.setLongitude(Double.parseDouble(fix[1]));
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(location);
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws ClassNotFoundException {
        // Loads the class named by the intent's component; the unchecked cast holds only for
        // activity classes, and an intent without a component throws here.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        print("activity opens: " + cls.getSimpleName());
        // setup() takes the activity through create, start and resume with this intent.
        activities.add(Robolectric.buildActivity(cls, intent).setup());
    }

    private void report(Application app) throws Exception {
        Intent next;
        // Drains every intent the app started since the last pass; only those aimed at this
        // package become running activities, and the rest are only printed.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                open(next);
            } else {
                print("intent started: " + next.getAction() + " " + next.getDataString() + " " + next.getType());
            }
        }
        // Iterates over a copy because finished controllers are removed from activities inside the
        // loop.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            if (controller.get().isFinishing()) {
                activities.remove(controller);
                // Driven through pause, stop and destroy so the activity's teardown callbacks run.
                controller.pause().stop().destroy();
                print("activity finished: " + controller.get().getClass().getSimpleName());
            }
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // add() returns false for a dialog already in the set, so a dialog prints only when
            // first seen showing.
            if (dialog.isShowing() && dialogs.add(dialog)) {
                print("dialog: " + describe(dialog));
            }
            if (dialog.isShowing() && dialog.findViewById(R.id.hardware_name_tv) != null) {
                // hardware_name_tv sits in a row whose parent holds all rows, so its grandparent
                // is the container reportRows walks.
                reportRows((ViewGroup) ((View) dialog.findViewById(R.id.hardware_name_tv).getParent()).getParent());
            }
        }
        // Dropping hidden dialogs lets one shown again print again, and limits the web view scan
        // below to dialogs on screen.
        dialogs.removeIf(dialog -> !dialog.isShowing());
        for (Dialog dialog : dialogs) {
            WebView web = findWebView(dialog.getWindow().getDecorView());
            String url = web == null ? null : shadowOf(web).getLastLoadedUrl();
            // seen.put returns the URL stored before for this web view, so a URL prints only when
            // it differs from the last one printed.
            if (url != null && !url.equals(seen.put(web, url))) {
                print("second screen loads: " + url);
            }
        }
        for (ActivityController<? extends Activity> controller : activities) {
            View guide = controller.get().findViewById(R.id.rl_guide);
            if (guide != null && guide.isShown()) {
                // The pager is taken as bv_guide's first child; the printed page number is
                // 1-based.
                android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager)
                        ((ViewGroup) controller.get().findViewById(R.id.bv_guide)).getChildAt(0);
                String line = "guide page " + (pager.getCurrentItem() + 1) + ", "
                        + text(controller.get().findViewById(R.id.tv_skip));
                if (!line.equals(seen.put(guide, line))) {
                    print(line);
                }
            }
            View view = controller.get().findViewById(R.id.x_walk_view);
            if (view instanceof XWalkView) {
                reportXWalk((XWalkView) view);
            }
        }
        // Only the latest toast's text prints, so two toasts shown within one 50 ms pass give one
        // line.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            print("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Prints the page loads and scripts of a web view; once the page has loaded, calls the bridge's
     * init as page script would (the answer comes back as a script).
     */
    private void reportXWalk(XWalkView view) throws Exception {
        // Keyed on both URL and page text, so a reload of the same URL with different content
        // prints again.
        String key = view.getUrl() + "|" + view.getPage();
        if (view.getUrl() != null && !key.equals(seen.put(view, key))) {
            print("web view loads: " + view.getUrl() + (view.getPage() == null ? " (nothing served)"
                    : " (" + view.getPage().length() + " chars served)"));
        }
        List<String> scripts = view.getScripts();
        Integer shown = scriptsSeen.put(view, scripts.size());
        // shown is null the first time, so every script prints; afterwards only new ones print,
        // e.g. 3 seen and 5 now prints indexes 3 and 4.
        for (String script : scripts.subList(shown == null ? 0 : shown, scripts.size())) {
            print("web view runs: " + (script.length() > 300 ? script.substring(0, 300) + "..." : script));
        }
        // init goes out once, after the page has content and at least one script has run in the
        // view; queued calls wait for it.
        if (view.getPage() != null && !scripts.isEmpty() && !initCalled) {
            initCalled = true;
            call(view, "init", "{}");
            // The first queued call goes 1 s after init, and each later one 8 s after the
            // previous, in real time checked by the 50 ms loop.
            nextCall = System.currentTimeMillis() + 1000;
        } else if (initCalled && !calls.isEmpty() && System.currentTimeMillis() > nextCall) {
            // Split at the first '=' only, so the data may contain '='; an entry without '=' fails
            // on handlerData[1].
            String[] handlerData = calls.remove(0).split("=", 2);
            call(view, handlerData[0], handlerData[1]);
            nextCall = System.currentTimeMillis() + 8000;
        }
    }

    private void call(XWalkView view, String handler, String data) throws Exception {
        print("page calls " + handler + " " + data);
        // Looked up by name and invoked through reflection, because the interface object is only
        // typed as Object here.
        Object bridge = view.getJavascriptInterface("WVJBInterface");
        // data is inserted as raw JSON text, so it must already be valid JSON such as {} or [...];
        // the callbackId is cb_ plus the handler name.
        bridge.getClass().getMethod("send", String.class).invoke(bridge, "{\"handlerName\":\"" + handler
                + "\",\"data\":" + data + ",\"callbackId\":\"cb_" + handler + "\"}");
    }

    /** Prints each row of the hardware dialog when its text or its ConfirmView's state changes. */
    private void reportRows(ViewGroup rows) throws Exception {
        // mState is private in ConfirmView, so it is read by reflection; each line is the row's
        // name text plus the state's string form.
        java.lang.reflect.Field state = ConfirmView.class.getDeclaredField("mState");
        state.setAccessible(true);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            String line = text(row.findViewById(R.id.hardware_name_tv)) + " "
                    + state.get(row.findViewById(R.id.hardware_progress_view));
            if (!line.equals(seen.put(row, line))) {
                print("hardware: " + line);
            }
        }
    }

    // Depth-first search in child order that returns the first WebView; a view that is not a
    // ViewGroup ends the loop at once and gives null.
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView web = findWebView(((ViewGroup) view).getChildAt(i));
            if (web != null) {
                return web;
            }
        }
        return null;
    }

    private static String describe(Dialog dialog) {
        // MaterialDialogs print as title | content; any other dialog prints only its class name.
        if (dialog instanceof MaterialDialog) {
            MaterialDialog md = (MaterialDialog) dialog;
            return text(md.getTitleView()) + " | " + text(md.getContentView());
        }
        return dialog.getClass().getSimpleName();
    }

    private static String text(TextView view) {
        // A missing view prints as empty text instead of failing.
        return view == null ? "" : String.valueOf(view.getText());
    }

    static void print(String line) {
        System.out.println("[app] " + line);
    }
}
