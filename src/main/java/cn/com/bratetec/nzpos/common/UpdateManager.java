/*
 * Runs the startup update sequence: an APK version check first, then a web resource check, then a
 * hardware-initialisation callback. Each check waits for a delay, calls the server off the main
 * thread, shows a progress dialog through MaterialDialogUtils and handles the result on the main
 * thread. A failure shows an error dialog whose retry repeats the same check after 300 ms. A found
 * APK or resource zip is downloaded by DownloadWaiter, which reports back through success or fail;
 * an APK install ends the flow, while a resource zip is unpacked and then leads to the hardware
 * listener.
 */
package cn.com.bratetec.nzpos.common;

import android.app.Activity;
import android.os.Environment;

import cn.com.bratetec.nzpos.model.VueResource;
import cn.com.bratetec.nzpos.server.ServerApi;
import cn.com.bratetec.nzpos.server.ServerError;
import cn.com.bratetec.nzpos.tool.Files;
import cn.com.bratetec.nzpos.tool.Objects;
import cn.com.bratetec.nzpos.tool.Preferences;
import cn.com.bratetec.nzpos.tool.Strings;
import cn.com.bratetec.nzpos.tool.T;
import cn.com.bratetec.nzpos.tool.Ui;

import com.zentatro.baselibrary.utils.LogUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class UpdateManager implements DownloadWaiter.DowloadListener {
    private static final String TAG = "===" + UpdateManager.class.getSimpleName() + "::";
    private Activity mActivity;
    private DownloadWaiter mDownloadWaiter;
    /**
     * Holds only the latest check's subscription; onDestory disposes it.
     */
    private Disposable mSubscribe;

    private OnInitHardwareListener mOnInitHardwareListener;

    public UpdateManager(Activity activity) {
        mActivity = activity;
        mDownloadWaiter = new DownloadWaiter(mActivity, this);
    }

    public void checkApkUpdate(long delay) {
        // doOnSubscribe sits below subscribeOn, so the progress dialog is shown on the thread that
        // calls this method, which therefore has to be the main thread.
        mSubscribe = Observable.timer(delay, TimeUnit.MILLISECONDS)
                .flatMap(o -> ServerApi.checkApkUpdate())// 检查apk更新
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> MaterialDialogUtils.getInstance().showUpdateApk(mActivity))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(apkVersion -> {
                    dismiss();
                    // A non-empty data value is the APK path to download; empty data means the APK
                    // is current, and the flow moves on to the resource check after 500 ms.
                    if (Strings.nonEmpty(apkVersion.getData())) {
                        Preferences.putUpdateTag(false);
                        // 下载更新
                        mDownloadWaiter.download(ServerApi.getResourceUrl(apkVersion.getData()),
                                Environment.getExternalStorageDirectory().getAbsolutePath());
                    } else {
                        // 不需要更新apk，则检查资源更新
                        checkVueResource(500);
                    }
                }, throwable -> {
                    dismiss();
                    // The retry callback restarts the whole APK check, not just the failed
                    // request.
                    String errorMsg = ServerError.Handler.handlerThrowable(throwable).getMessage();
                    // 获取错误，提示重新获取
                    MaterialDialogUtils.getInstance().showError(mActivity, errorMsg, (dialog, which) -> checkApkUpdate(300));
                });
    }

    public void checkVueResource(long delay) {
        mSubscribe = Observable.timer(delay, TimeUnit.MILLISECONDS)
                .flatMap(o -> ServerApi.checkVueResource())// 检查资源更新
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable ->
                        MaterialDialogUtils.getInstance().showUpdateResource(mActivity))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(vueResource -> {
                    dismiss();
                    checkResponse(vueResource);
                }, throwable -> {
                    dismiss();
                    String errorMsg = ServerError.Handler.handlerThrowable(throwable).getMessage();
                    // 获取错误，提示重新获取
                    MaterialDialogUtils.getInstance().showError(mActivity, errorMsg, (dialog, which) -> checkVueResource(300));
                });
    }

    // 处理vue资源更新返回
    private void checkResponse(VueResource vueResource) {
        // All three conditions must hold before a download starts: status exactly "OK", data
        // present and a non-empty path; otherwise any server message is toasted and hardware
        // initialisation starts directly.
        if (Strings.equals("OK", vueResource.getStatus())
                && Objects.nonNull(vueResource.getData())
                && Strings.nonEmpty(vueResource.getData().getPath())) {
            Preferences.putUpdateTag(false);
            // The VueResource is passed as the download tag, so success can read the update method
            // and version indexes after the zip arrives.
            mDownloadWaiter.download(ServerApi.getResourceUrl(vueResource.getData().getPath()), vueResource,
                    Files.getFiles().getScopePath("znpos/file/raw/vue/raw"));
        } else {
            if (Strings.nonEmpty(vueResource.getMessage())) {
                toast(vueResource.getMessage());
            }
            // 继续后续操作
            initHardware();
        }
    }

    /**
     * 文件下载成功
     * 1.如果是apk文件则弹出安装界面；
     * 2.如果是vue zip资源文件则进行解压，并记录vue资源版本
     *
     * @param url  下载的文件url
     * @param file 文件
     * @param tag  可打包的额外数据
     */
    @Override
    public void success(String url, File file, Object tag) {
        LogUtils.eTag(TAG, "url：" + url, "file：" + file.getAbsolutePath(), "tag：" + tag);
        // The file type is chosen by the URL text: ".apk" opens the installer, ".zip" unpacks, and
        // anything else is only logged, so the flow stops there.
        if (Strings.contains(url, ".apk")) {
            Ui.openApkInstaller(mActivity, file);
        } else if (Strings.contains(url, ".zip")) {
            unziVueResource(file, (VueResource) tag);
            // Runs whether or not unpacking succeeded; a failure only shows a toast.
            initHardware();
        } else {
            LogUtils.eTag(TAG, "文件格式不符合", "url：" + url);
        }
    }

    private void initHardware() {
        if (mOnInitHardwareListener != null) {
            mOnInitHardwareListener.onInitHardware();
        }
    }

    @Override
    public void fail(String url) {
        // Labels the failed download as "apk" when the URL contains .apk, "资源" for .zip and "其他"
        // otherwise; the activity is then finished.
        String msg = Strings.contains(url, ".apk") ? "apk" : Strings.contains(url, ".zip") ? "资源" : "其他";
        LogUtils.eTag(TAG, "下载失败，请重新下载！", "url：" + url);
        if (mActivity != null) {
            toast(msg + "下载失败，请重新下载！");
            mActivity.finish();
        }
    }

    private void unziVueResource(File file, VueResource vueResource) {
        Files files = Files.getFiles();
        String toPath = files.getScopePath("znpos/file/vue");
        // Method 2 unpacks one zip straight into the resource directory and records its index; any
        // other method is treated as incremental.
        if (vueResource.getData().getMethod() == 2) {
            // 全量更新
            if (!Files.unzipFile(file.getAbsolutePath(), toPath)) {
                // 解压失败
                toast("解压失败！");
            } else {
                // 解压成功，更新版本号
                Preferences.applyVueVersion(vueResource.getData().getIndex());
            }
        } else {
            // 增量更新
            String zipTempPath = files.getScopePath("znpos/file/raw/vue/temp");
            if (!Files.unzipFile(file.getAbsolutePath(), zipTempPath)) {
                // 解压失败
                toast("解压失败！");
            } else {
                // 解压成功，获取排序后的版本号，从小到大解压
                List<Integer> indexes = vueResource.getData().getIndexes();
                // Sorts in place so the versioned zips unpack oldest first and the last element is
                // the newest: indexes [5, 3, 4] unpack 3.zip, 4.zip and 5.zip in that order and
                // record 5. An empty list makes get(size - 1) throw IndexOutOfBoundsException.
                Collections.sort(indexes);
                int versionIndex = indexes.get(indexes.size() - 1);
                for (int i = 0; i < indexes.size(); i++) {
                    // 依次解压版本文件zip
                    String name = indexes.get(i) + ".zip";
                    String[] split = name.split("/");
                    // The first failed inner zip stops the loop and returns without recording a
                    // version, leaving the earlier zips unpacked.
                    if (!Files.unzipFile(zipTempPath + split[split.length - 1], toPath)) {
                        toast("解压失败！");
                        return;
                    }
                }
                // 记录当前版本号
                Preferences.applyVueVersion(versionIndex);
            }
        }
    }

    private void toast(String msg) {
        if (mActivity == null) {
            return;
        }
        // Posts the toast to the UI thread so callers on any thread can use it; does nothing when
        // there is no activity.
        mActivity.runOnUiThread(() -> T.t(msg));
    }

    private void dismiss() {
        MaterialDialogUtils.getInstance().dismissDialog();
    }

    public void onDestory() {
        dismiss();
        if (mSubscribe != null) {
            if (!mSubscribe.isDisposed()) {
                mSubscribe.dispose();
            }
            mSubscribe = null;
        }
    }

    public void setOnInitHardwareListener(OnInitHardwareListener onInitHardwareListener) {
        mOnInitHardwareListener = onInitHardwareListener;
    }

    public interface OnInitHardwareListener {
        void onInitHardware();
    }
}
