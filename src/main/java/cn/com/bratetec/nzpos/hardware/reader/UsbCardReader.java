/*
 * Reads ID cards from a USB reader through UsbIDCardRecognition, which is built from the injected
 * Context cast to Activity. doAction() installs a listener that turns a recognised card into a
 * CardInfo with a Base64 JPEG photo, then queues the recognition task on a thread pool. After
 * replying, the listener stops and discards the task, so the next doAction() rebuilds it. There is
 * no isRunning guard here, but stopThread() still clears that static flag.
 */
package cn.com.bratetec.nzpos.hardware.reader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import cn.com.bratetec.nzpos.hardware.DisconnectedException;
import cn.com.bratetec.nzpos.hardware.HD;
import cn.com.bratetec.nzpos.hardware.Request;
import cn.com.bratetec.nzpos.hardware.Response;
import cn.com.bratetec.nzpos.model.CardInfo;
import cn.com.bratetec.nzpos.tool.Lists;

import com.zentatro.baselibrary.utils.LogUtils;
import com.zentatro.baselibrary.utils.ThreadPool;
import com.zentatro.idcardlibrary.common.UsbIDCardRecognition;
import com.zentatro.idcardlibrary.utils.IDCardRunnable;

import java.io.ByteArrayOutputStream;

public class UsbCardReader implements HD<Void, CardInfo> {

    private static final String TAG = "===" + BaseSerialCardReader.class.getSimpleName() + "::";

    private Context mContext;
    private UsbIDCardRecognition mIDCardRecognition;
    private ThreadPool mThreadPool;


    @Override
    public void inject(Object... objects) {
        if (Lists.empty(objects) || !(objects[0] instanceof Context)) {
            throw new IllegalArgumentException(name() + "===必须注入Context");
        }
        // The context is stored exactly as passed, because initReader() casts it to Activity. A
        // non-Activity context makes that cast throw ClassCastException.
        mContext = (Context) objects[0];
    }

    @Override
    public boolean connect() {
        return initReader();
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
    public void doAction(int action, Request<Void> input, ResponseListener<CardInfo> output) throws DisconnectedException {
        // A previous read's stopThread() nulled the recognition object, so it is rebuilt here.
        if (mIDCardRecognition == null) {
            initReader();
        }
        mIDCardRecognition.setIDCardRecListener(idCardInfo -> {
            // For a null card, no response is sent and stopThread is not called.
            if (idCardInfo == null) {
                return;
            }
            // 身份证的所有信息存在idCardInfo对象中
            CardInfo cardInfo = new CardInfo();
            cardInfo.setUserName(idCardInfo.getName());
            cardInfo.setIdNum(idCardInfo.getIdNumber());
            cardInfo.setSex(idCardInfo.getSex());
            cardInfo.setNation(idCardInfo.getNation());
            cardInfo.setAddress(idCardInfo.getAddress());

            LogUtils.eTag(TAG, "身份证信息已读取");
            byte[] imageByte = idCardInfo.getImageByte();
            if (imageByte != null && imageByte.length > 0) {
                Bitmap bm = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length); //这里的是身份证的头像信息
                if (bm != null) {
                    // 压缩bitmap
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Quality 30 keeps the Base64 string small. As in the serial reader,
                    // setImagePath receives encoded image data rather than a path.
                    bm.compress(Bitmap.CompressFormat.JPEG, 30, baos);
                    byte[] bitmapBytes = baos.toByteArray();
                    String imagePath = Base64.encodeToString(bitmapBytes, Base64.NO_WRAP);
                    cardInfo.setImagePath(imagePath);
                } else {
                    LogUtils.eTag(TAG, "doAction: avatar bitmap is null");
                }
            } else {
                LogUtils.eTag(TAG, "onIDCardInfo:头像信息为空!");
            }
            output.response(new Response<CardInfo>(name(), cardInfo, null));
            // Only one result is sent per doAction, and the recognition object is dropped, so the
            // next call re-initialises it.
            stopThread();
        });
        mThreadPool = ThreadPool.getInstantiation();
        mThreadPool.addTask(mIDCardRecognition);
    }

    /**
     * USB身份证核心对象直接调用初始化方法即可实现身份证识别初始化
     */
    private boolean initReader() {
        // Needs an Activity in mContext. connect() returns whatever init() reports.
        mIDCardRecognition = new UsbIDCardRecognition((Activity) mContext);
        return mIDCardRecognition.init();
    }

    /**
     * Clears the static IDCardRunnable.isRunning flag shared with the serial readers and waits 20
     * ms. It then stops and drops the recognition object.
     */
    private void stopThread() {
        IDCardRunnable.isRunning = false;
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (mIDCardRecognition != null) {
            mIDCardRecognition.stop();
            mIDCardRecognition = null;
        }
    }

    @Override
    public String name() {
        return "USB_CARD";
    }
}
