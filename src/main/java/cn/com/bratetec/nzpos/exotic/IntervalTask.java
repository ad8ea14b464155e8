/*
 * Reports this device's position and login to the server through ServerApi.updatePosStatus. One
 * shared instance runs an RxJava interval: start schedules the first tick after 500 ms and then
 * one every 300000 ms (five minutes), and each tick sends a type-0 report built from AppCache. A
 * successful send calls stop, so polling ends after the first report that gets through;
 * sendCloseRequest sends a type-1 report directly.
 */
package cn.com.bratetec.nzpos.exotic;

import cn.com.bratetec.nzpos.config.AppConfig;
import cn.com.bratetec.nzpos.model.AppCache;
import cn.com.bratetec.nzpos.server.ServerApi;
import cn.com.bratetec.nzpos.tool.L;
import cn.com.bratetec.nzpos.tool.Strings;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

/**
 * 间隔 5m 轮训的一个任务
 */
public class IntervalTask {

    private Disposable mDisposable;
    private static final long INTERVAL_PERIOD = 300000L;

    private IntervalTask() {
    }

    private static IntervalTask sTask;

    /**
     * Lazily created under the class lock, so concurrent first calls share one instance.
     */
    public static synchronized IntervalTask getTask() {
        if (sTask == null) sTask = new IntervalTask();
        return sTask;
    }

    public void start() {
        // Cancelling the previous subscription first means calling start twice never leaves two
        // intervals running.
        dispose();
        isRunning = true;
        mDisposable = Observable.interval(500L, INTERVAL_PERIOD, TimeUnit.MILLISECONDS)
                .subscribe(l -> this.request(0));
    }

    public void stop() {
        dispose();
        isRunning = false;
    }

    private void dispose() {
        if (mDisposable != null && !mDisposable.isDisposed()) mDisposable.dispose();
    }

    private boolean isRunning;

    public boolean isRunning() {
        return false;
    }

    private void request(int type) {
        // Each guard logs and returns without sending, but the interval keeps ticking, so a
        // missing Android ID, province, login name or tenant id only delays the report to a later
        // tick.
        if (Strings.empty(AppConfig.ANDROID_ID)) {
            L.e("设备号尚未获取");
            return;
        }

        AppCache cache = AppCache.getCache();

        if (Strings.empty(cache.getProvince())) {
            L.e("定位信息尚未获取");
            return;
        }

        if (Strings.empty(cache.getLoginName())) {
            L.e("用户尚未登录");
            return;
        }

        if (Strings.empty(cache.getTenantId())) {
            L.e("租户id尚未获取");
            return;
        }

        ServerApi.updatePosStatus(cache.getTenantId(),
                cache.getLoginName(),
                cache.getProvince(),
                cache.getCity(),
                cache.getDistrict(),
                cache.getAddress(),
                cache.getLatitude(),
                cache.getLongitude(), type)
                .subscribe(s -> {
                            // Stops the interval on any successful send, whatever the type, so a
                            // successful close request also ends polling.
                            stop();
                            L.e("发送成功 ： " + s);
                        }
                        , e -> L.e("发送失败 ： " + e));
    }

    public void sendCloseRequest() {
        request(1);
    }

}
