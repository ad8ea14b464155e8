package cn.com.bratetec.nzpos;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host: starts the app as Android would (App from the manifest, then the launcher activity),
 * pumps the main looper in real time and prints what shows. Not run by the plain test command;
 * started by the README's start command. Options (system properties):
 * start.seconds (default 30), start.model (the device's model), start.display2 (true: a second
 * display), start.location ("lat,lon,province,city,district": a location fix), start.idcard
 * ("name,sex code,nation code,birth,address,ID number,office,from,to": the ID card on the
 * simulated RFID reader, which sits on its CH9326 USB bridge).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderShadow.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartApp {

    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Set<Dialog> dialogs = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private int toasts;

    @Test
    public void start() throws Exception {
        String model = System.getProperty("start.model");
        if (model != null) {
            ShadowBuild.setModel(model);
        }
        if (Boolean.getBoolean("start.display2")) {
            ShadowDisplayManager.addDisplay("w1024dp-h600dp");
        }
        String location = System.getProperty("start.location");
        Application app = RuntimeEnvironment.getApplication();
        print("app started: " + app.getClass().getName() + " model " + android.os.Build.MODEL);
        if (location != null) {
            giveLocation(app, location.split(","));
        }
        String idCard = System.getProperty("start.idcard");
        if (idCard != null) {
            RfidSim.reader().card = RfidSim.idCard("0123456789ABCDEF", idCard.split(","));
            RfidSim.ch9326(app);
        }

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launch);
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 30) * 1000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            report(app);
        }
        print("stopped after " + Long.getLong("start.seconds", 30) + " s");
    }

    private void giveLocation(Application app, String[] fix) {
        Address address = new Address(Locale.CHINA);
        address.setAdminArea(fix[2]);
        address.setLocality(fix[3]);
        address.setSubLocality(fix[4]);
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
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        print("activity opens: " + cls.getSimpleName());
        activities.add(Robolectric.buildActivity(cls, intent).setup());
    }

    private void report(Application app) throws ClassNotFoundException {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                open(next);
            } else {
                print("intent started: " + next.getAction() + " " + next.getDataString() + " " + next.getType());
            }
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            if (controller.get().isFinishing()) {
                activities.remove(controller);
                controller.pause().stop().destroy();
                print("activity finished: " + controller.get().getClass().getSimpleName());
            }
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialogs.add(dialog)) {
                print("dialog: " + describe(dialog));
            }
        }
        dialogs.removeIf(dialog -> !dialog.isShowing());
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            print("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static String describe(Dialog dialog) {
        if (dialog instanceof MaterialDialog) {
            MaterialDialog md = (MaterialDialog) dialog;
            return text(md.getTitleView()) + " | " + text(md.getContentView());
        }
        return dialog.getClass().getSimpleName();
    }

    private static String text(TextView view) {
        return view == null ? "" : String.valueOf(view.getText());
    }

    static void print(String line) {
        System.out.println("[app] " + line);
    }
}
