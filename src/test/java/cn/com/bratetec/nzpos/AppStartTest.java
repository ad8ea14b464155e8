/*
 * Checks two things about app start under Robolectric. First, an uncaught exception still reaches
 * the handler installed before the app. Second, App comes up from the manifest with its config and
 * plugin list, and turns a GPS fix into a cached province, city, district and coordinates. For the
 * location path, GeocoderShadow's static list answers every reverse lookup and the GPS provider is
 * enabled. BDLocationManager then starts, a fix is simulated, and the main looper is drained
 * before AppCache is read.
 */
package cn.com.bratetec.nzpos;

import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;

import cn.com.bratetec.nzpos.base.App;
import cn.com.bratetec.nzpos.business.temp.loader.PluginManage;
import cn.com.bratetec.nzpos.common.BDLocationManager;
import cn.com.bratetec.nzpos.config.AppConfig;
import cn.com.bratetec.nzpos.model.AppCache;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderShadow.class)
public class AppStartTest {
    /**
     * Collects every exception handed to the default handler; it is static because the class-level
     * hooks and the tests share it, and it is never cleared.
     */
    private static final List<Throwable> uncaught = new ArrayList<>();
    private static Thread.UncaughtExceptionHandler system;

    /** The handler the system has in place before the app starts. */
    @BeforeClass
    public static void systemHandler() {
        system = Thread.getDefaultUncaughtExceptionHandler();
        // The previous default is saved first so restoreHandler can put it back; the replacement
        // only records.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
    }

    @AfterClass
    public static void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(system);
    }

    @Test
    public void uncaughtExceptionReachesTheSystemHandler() {
        RuntimeException e = new RuntimeException("uncaught");
        // The runner sets up the application before each test, so the default handler here is
        // whatever is in place after App started; e is recorded only if that handler passes it on.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        assertTrue(uncaught.contains(e));
    }

    @Test
    public void appStartsFromManifestAndLocationReachesCache() {
        App app = (App) RuntimeEnvironment.getApplication();
        assertSame(app, App.getContext());
        assertEquals(Build.MODEL, AppConfig.MODEL);
        assertEquals("2.0.10", AppConfig.AppVersionName);
        assertEquals(30, AppConfig.AppVersionCode);
        assertEquals(8, PluginManage.plugins.size());
        assertTrue(PluginManage.plugins.contains("cn.com.bratetec.nzpos.business.plugin.ReaderPlugin"));

        Address address = new Address(Locale.CHINA);
        address.setAdminArea("四川省");
        address.setLocality("成都市");
        address.setSubLocality("武侯区");
        address.setAddressLine(0, "四川省成都市武侯区人民南路四段");
        GeocoderShadow.addresses = Collections.singletonList(address);
        LocationManager lm = (LocationManager) app.getSystemService(App.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        new BDLocationManager().startLocation();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.62);
        fix.setLongitude(104.06);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        // Runs the callbacks queued on the main looper, so the cache is filled before the
        // assertions read it.
        shadowOf(Looper.getMainLooper()).idle();

        AppCache cache = AppCache.getCache();
        assertEquals("四川省", cache.getProvince());
        assertEquals("成都市", cache.getCity());
        assertEquals("武侯区", cache.getDistrict());
        assertEquals(30.62, cache.getLatitude(), 1e-9);
        assertEquals(104.06, cache.getLongitude(), 1e-9);
    }
}
