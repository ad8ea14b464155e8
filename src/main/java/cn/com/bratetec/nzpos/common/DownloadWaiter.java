/*
 * Downloads one URL into a directory on an OkHttp background call. A progress dialog is shown
 * first and updated as whole-percent progress grows. The dialog is dismissed and exactly one of
 * success or fail is called on the UI thread when the call ends. A non-2xx status, a network error
 * and a write error all lead to fail.
 */
package cn.com.bratetec.nzpos.common;

import android.app.Activity;

import com.lzy.okgo.OkGo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 下载文件到目录：用 OkGo 的 OkHttpClient 下载，期间显示进度对话框，结束后在主线程回调
 */
public class DownloadWaiter {
    private Activity mActivity;
    private DowloadListener mListener;

    public DownloadWaiter(Activity activity, DowloadListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    public void download(String url, String dir) {
        download(url, null, dir);
    }

    /**
     * @param url 下载地址 .../download?path=相对路径，文件名取 path 的最后一段
     * @param tag 原样交给 success 的额外数据
     */
    public void download(String url, Object tag, String dir) {
        // The URL must parse and carry a path query parameter. For example, ...?path=a/b/c.zip
        // saves the file as c.zip in dir.
        File file = new File(dir, new File(HttpUrl.get(url).queryParameter("path")).getName());
        MaterialDialogUtils.getInstance().showProgress(mActivity, file.getName());
        Request request = new Request.Builder().url(url).build();
        // OkGo's shared client is reused, so its timeouts and interceptors apply here too.
        OkGo.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                finish(() -> mListener.fail(url));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    // A non-2xx status is turned into an IOException so it reaches the same fail
                    // path as write errors.
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                    // Writing runs on OkHttp's callback thread, which keeps disk I/O off the UI
                    // thread.
                    write(body, file);
                    finish(() -> mListener.success(url, file, tag));
                } catch (IOException e) {
                    finish(() -> mListener.fail(url));
                }
            }
        });
    }

    // 写入文件，百分比变化时更新进度对话框
    private void write(ResponseBody body, File file) throws IOException {
        // contentLength is -1 when the server sends no length; total > 0 then turns progress
        // updates off. Long arithmetic avoids overflow for large files.
        long total = body.contentLength(), done = 0;
        int percent = 0;
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                done += len;
                // Updates happen only when the whole percent rises. With total 20000 and 8192-byte
                // reads, the dialog shows 40%, then 81%, then 100%.
                if (total > 0 && done * 100 / total > percent) {
                    percent = (int) (done * 100 / total);
                    String title = file.getName() + " " + percent + "%";
                    mActivity.runOnUiThread(() -> MaterialDialogUtils.getInstance().showProgress(mActivity, title));
                }
            }
        }
    }

    // 关闭进度对话框，在主线程回调
    private void finish(Runnable callback) {
        // The dialog is dismissed before the listener runs, so the listener may open a dialog of
        // its own.
        mActivity.runOnUiThread(() -> {
            MaterialDialogUtils.getInstance().dismissDialog();
            callback.run();
        });
    }

    public interface DowloadListener {
        void success(String url, File file, Object tag);

        void fail(String url);
    }
}
