/*
 * The application object stores itself in a static field for getContext(). It installs itself as
 * the default uncaught-exception handler, passing crashes on to the handler that was there before.
 * It then sets up config, files, the OkGo HTTP client, the plugin loader, a location service, the
 * vibrator and the Baidu map SDK in a fixed order.
 */
package cn.com.bratetec.nzpos.base;

import android.content.Context;
import android.os.Vibrator;
import android.support.multidex.MultiDex;

import cn.com.bratetec.nzpos.business.temp.loader.PluginLoader;
import cn.com.bratetec.nzpos.config.AppConfig;
import cn.com.bratetec.nzpos.exotic.LocationService;
import cn.com.bratetec.nzpos.tool.Files;
import cn.com.bratetec.nzpos.tool.T;
import cn.com.bratetec.nzpos.tool.Ui;

import com.baidu.mapapi.SDKInitializer;
import com.zentatro.baselibrary.base.BaseApp;
import com.zentatro.baselibrary.utils.LogUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cookie.CookieJarImpl;
import com.lzy.okgo.cookie.store.MemoryCookieStore;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.model.HttpParams;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class App extends BaseApp implements Thread.UncaughtExceptionHandler {

	public LocationService locationService;
	public Vibrator mVibrator;

	private static App sApp;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	/**
	 * Returns null until onCreate has run.
	 */
	public static App getContext() {
		return sApp;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any other set-up, so code run by the calls below can already use
		// getContext().
		sApp = this;

		// Installed first so that a crash in any later set-up step reaches uncaughtException.
		installUncaughtExceptionHandler();
		AppConfig.init(this);
		T.init(this);
		Files.getFiles().init(this);
		okgoInit();

		PluginLoader.init(this, "plugin_config");

		locationService = new LocationService(getApplicationContext());
		mVibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
		SDKInitializer.initialize(getApplicationContext());
	}

	private void okgoInit() {
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		// Read, write and connect timeouts are each 60 seconds. Cookies live only in memory and
		// are lost when the process ends.
		builder.readTimeout(60000, TimeUnit.MILLISECONDS).writeTimeout(60000, TimeUnit.MILLISECONDS)
				.connectTimeout(60000, TimeUnit.MILLISECONDS).cookieJar(new CookieJarImpl(new MemoryCookieStore()))
				.addInterceptor((chain) -> {
					Request request = chain.request();
					LogUtils.eTag(TAG, "url : " + request.url(), "method : " + request.method(), "body : ", request.body());
					return chain.proceed(request);
				});

		HttpHeaders headers = new HttpHeaders();
		HttpParams params = new HttpParams();

		// Failed requests are retried up to 3 times. The common headers and params are empty, so
		// nothing is added to requests.
		OkGo.getInstance().init(this) //
				.setOkHttpClient(builder.build()) //
				.setRetryCount(3) //
				.addCommonHeaders(headers) //
				.addCommonParams(params);
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex.install runs here, before onCreate, so classes in secondary dex files can be
		// loaded during onCreate.
		MultiDex.install(this);
	}

	private void installUncaughtExceptionHandler() {
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		// The navigation bar is shown again before the crash is passed on, so it is not left
		// hidden.
		Ui.Compat.handleShowNavigationBar(this);
		e.printStackTrace();
		// With no earlier handler, the exception is only printed.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(t, e);
		}
	}

}
