/*
 * Reads ID cards from serial-port readers. A subclass sets mPath and mSpeed in connect() and calls
 * initReader(), which prepares the native decoder and builds an IDCardRunnable bound to that port.
 * doAction() attaches a listener that turns one read into a CardInfo with a Base64 JPEG photo,
 * then queues the runnable on a thread pool. After replying, the listener calls stopThread(),
 * which discards the runnable so the next doAction() rebuilds it. The static
 * IDCardRunnable.isRunning flag guards doAction, and because it is static, UsbCardReader's
 * stopThread also clears it.
 */
package cn.com.bratetec.nzpos.hardware.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.bratetec.nzpos.hardware.DisconnectedException;
import cn.com.bratetec.nzpos.hardware.HD;
import cn.com.bratetec.nzpos.hardware.Request;
import cn.com.bratetec.nzpos.hardware.Response;
import cn.com.bratetec.nzpos.model.CardInfo;
import cn.com.bratetec.nzpos.tool.Lists;

import com.zentatro.baselibrary.utils.LogUtils;
import com.zentatro.baselibrary.utils.ThreadPool;
import com.zentatro.idcardlibrary.utils.CopyResourceFileToExternalStorage;
import com.zentatro.idcardlibrary.utils.IDCardRunnable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public abstract class BaseSerialCardReader implements HD<Void, CardInfo> {

    private static final String TAG = "===" + BaseSerialCardReader.class.getSimpleName() + "::";

    /**
     * Serial device path and baud rate. They are package-private so subclasses can fill them in
     * connect(), before initReader() passes them to setSerialPort.
     */
    String mPath;
    int mSpeed;
    private Context mContext;
    /**
     * Pool that runs the reading task. It is kept so disconnect() can shut it down, and the next
     * doAction fetches it again.
     */
    private ThreadPool mThreadPool;
    /**
     * Null before initReader() and again after stopThread(), and doAction treats null as the
     * signal to re-initialise. If stop() throws, the field stays set and is reused instead.
     */
    private IDCardRunnable mIdCardRunnable;

    @Override
    public void inject(Object... objects) {
        if (Lists.empty(objects) || !(objects[0] instanceof Context)) {
            throw new IllegalArgumentException(name() + "===必须注入Context");
        }
        mContext = ((Context) objects[0]).getApplicationContext();
    }

    @Override
    public void disconnect() {
        stopThread();
        if (mThreadPool != null) {
            mThreadPool.stopThreadPool();
            mThreadPool = null;
        }
    }

    @Override
    public void doAction(int action, final Request<Void> input, final ResponseListener<CardInfo> output) throws DisconnectedException {
        // While a read is in progress the call does nothing, so this request never gets a
        // response.
        if (!IDCardRunnable.isRunning) {
            // The runnable is rebuilt from the mPath and mSpeed left by connect(). An IOException
            // here is rethrown as DisconnectedException.
            if (mIdCardRunnable == null) {
                try {
                    initReader();
                } catch (IOException e) {
                    throw new DisconnectedException(e);
                }
            }
            // The flag is set before the task is queued, so a second doAction arriving in between
            // is ignored.
            IDCardRunnable.isRunning = true;
            mIdCardRunnable.setOnIDCardInfoListener((idCardInfo, photoPath) -> {
                CardInfo cardInfo = new CardInfo();
                cardInfo.setUserName(idCardInfo.getName());
                cardInfo.setIdNum(idCardInfo.getIdNumber());
                cardInfo.setSex(idCardInfo.getSex());
                cardInfo.setNation(idCardInfo.getNation());
                cardInfo.setAddress(idCardInfo.getAddress());
                if (!TextUtils.isEmpty(photoPath)) {
                    Bitmap bm = BitmapFactory.decodeFile(photoPath);
                    if (bm != null) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // Quality 30 keeps the Base64 string small. Despite the setter's name,
                        // imagePath receives encoded image data, not a file path.
                        bm.compress(Bitmap.CompressFormat.JPEG, 30, baos);
                        byte[] bitmapBytes = baos.toByteArray();
                        cardInfo.setImagePath(Base64.encodeToString(bitmapBytes, Base64.NO_WRAP));
                    } else {
                        LogUtils.eTag(TAG, "doAction: avatar bitmap is null");
                    }
                } else {
                    LogUtils.eTag(TAG, "onIDCardInfo:头像信息为空!");
                }
                // A card with a missing or undecodable photo is still reported, just without image
                // data.
                output.response(new Response<CardInfo>(name(), cardInfo, null));
                // Only one result is sent per doAction. Stopping here clears isRunning and nulls
                // the runnable, so the next call initialises the reader again.
                stopThread();
            });
            mThreadPool = ThreadPool.getInstantiation();
            mThreadPool.addTask(mIdCardRunnable);
        }

    }

    /**
     * Needs mContext from inject() and mPath and mSpeed from connect(). It loads the native
     * bmpdecode library, copies the decoder's resource files to external storage, then creates and
     * initialises the runnable on the port. IOExceptions propagate to the caller.
     */
    void initReader() throws IOException {
        System.loadLibrary("bmpdecode");
        CopyResourceFileToExternalStorage.atExternalStorageCreateWltlibDir(mContext.getAssets());
        mIdCardRunnable = new IDCardRunnable();
        mIdCardRunnable.setSerialPort(mPath, mSpeed);
        mIdCardRunnable.init();
    }

    /**
     * Clears the shared flag and gives the running task 20 ms before stop() is called. It then
     * releases the runnable and deletes the temporary photo file through the copy utility.
     */
    private void stopThread() {
        IDCardRunnable.isRunning = false;
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            if (mIdCardRunnable != null) {
                mIdCardRunnable.stop();
                mIdCardRunnable = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        CopyResourceFileToExternalStorage.delteImageFile();
    }

}
