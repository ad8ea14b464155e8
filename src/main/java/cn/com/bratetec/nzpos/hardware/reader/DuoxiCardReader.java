/*
 * Drives a USB RFID ID-card reader through the com.bit.rfid library. connect() copies support
 * files, finds the USB device by vendor and product id, gets permission and a connection, and
 * creates an RFIDReader by reflection. It puts the USB manager, file descriptor and device path
 * into that class's static fields, then opens the link on a worker thread with a five-second wait.
 * doAction() retries readCardAsyn() up to five times on a new thread; each try reads raw card
 * data, decodes it with IDCReaderSDK and maps the fields into a CardInfo. mRFIDReader is the
 * shared state: null means not initialised or failed, and doAction runs only when it is non-null
 * and connected.
 */
package cn.com.bratetec.nzpos.hardware.reader;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Base64;

import cn.com.bratetec.nzpos.hardware.DisconnectedException;
import cn.com.bratetec.nzpos.hardware.HD;
import cn.com.bratetec.nzpos.hardware.Request;
import cn.com.bratetec.nzpos.hardware.Response;
import cn.com.bratetec.nzpos.hardware.common.ReadCardConstants;
import cn.com.bratetec.nzpos.model.CardInfo;
import cn.com.bratetec.nzpos.tool.L;
import cn.com.bratetec.nzpos.tool.Lists;
import cn.com.bratetec.nzpos.tool.Strings;

import com.bit.rfid.RFIDReader;
import com.bit.rfid.SubExceptions.COMException;
import com.bit.rfid.Ulitily;
import com.zentatro.idcardlibrary.utils.DuoXiCopyUsbFile;
import com.ivsign.android.IDCReader.IDCReaderSDK;
import com.sdrtouch.tools.AsyncFuture;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DuoxiCardReader implements HD<Void, CardInfo> {

    /**
     * Null until initReader() succeeds. It is set back to null when initialisation fails or
     * opening throws COMException, so a later connect() starts from scratch.
     */
    private RFIDReader mRFIDReader;
    /**
     * Connection opened in initReader(), whose file descriptor is handed to the library. In the
     * code shown, it is closed only on the COMException path of InnerInitRunnable.
     */
    private UsbDeviceConnection mUsbDeviceConnection;
    private Context mContext;

    @Override
    public void inject(Object... objects) {
        // The first argument must be a Context, and the application context is kept because
        // initReader() uses it for system services and the permission broadcast.
        if (Lists.empty(objects) || !(objects[0] instanceof Context)) {
            throw new IllegalArgumentException(name() + "必须注入Context");
        }
        mContext = ((Context) objects[0]).getApplicationContext();
    }

    @Override
    public boolean connect() {
//        copy file
        DuoXiCopyUsbFile.copy();

//        init reader
        if (!initReader()) {
            return false;
        }

//        connect
        CountDownLatch syncLatch = new CountDownLatch(1);

        InnerInitRunnable initRunnable = new InnerInitRunnable(syncLatch);

        new Thread(initRunnable).start();

        try {
            // The return value of await is ignored, so a timeout or interrupt also falls through
            // to getResult().
            syncLatch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return initRunnable.getResult();
    }

    /**
     * Runs the opening control call off the caller's thread. The latch is counted down after
     * success or failure, but the early return when mRFIDReader is null skips the countdown, so
     * connect() waits out its timeout and gets false.
     */
    private class InnerInitRunnable implements Runnable {
        private boolean result;
        private CountDownLatch latch;

        InnerInitRunnable(CountDownLatch latch) {
            this.latch = latch;
        }

        boolean getResult() {
            return result;
        }

        @Override
        public void run() {
            try {
                if (mRFIDReader == null) {
                    return;
                }
                // The USB connection-type string is streamed to the library as the argument of
                // control code 0x20.
                ByteArrayInputStream bais = new ByteArrayInputStream(ReadCardConstants.DUOXICOM_TYPE_USB.getBytes());
                mRFIDReader.control(0x20, bais);
                result = true;
            } catch (COMException e) {
                // On COMException the reader is released with control code 0x21, the field is
                // cleared and the USB connection is closed. A later connect() then rebuilds
                // everything through initReader().
                L.e("COMException " + e.getMessage());
                result = false;
                try {
                    if (mRFIDReader != null) {
                        mRFIDReader.control(0x21);
                        mRFIDReader = null;
                        mUsbDeviceConnection.close();
                    }
                } catch (Exception e1) {
                    L.e("disconnect " + e1.getMessage());
                }
            } catch (Exception e) {
                result = false;
                e.printStackTrace();
            }
            if (null != latch) {
                latch.countDown();
            }
        }
    }


    /**
     * Returns true without work when a reader already exists. Otherwise any exception, including
     * reflection failures, clears mRFIDReader and returns false.
     */
    private boolean initReader() {
        if (mRFIDReader == null) {
            try {
                UsbManager usbManager = ((UsbManager) mContext.getSystemService(Context.USB_SERVICE));
                if (usbManager == null) {
                    return false;
                }
//                枚举设备
                Map<String, UsbDevice> deviceMap = usbManager.getDeviceList();
                UsbDevice usbDevice = null;
                // Every attached device's ids are logged. With no break, the last device matching
                // vendor 0x1A86 and product 0xe010 is the one used.
                for (UsbDevice device : deviceMap.values()) {
                    L.e("enumUsbDevice: vid: " + device.getVendorId() + "  pid:" + device.getProductId());
                    if (device.getVendorId() == 0x1A86 && 0xe010 == device.getProductId()) {
                        usbDevice = device;
                    }

                }
                if (usbDevice == null) {
                    return false;
                }
                UsbDeviceConnection usbDeviceConnection;
                if (usbManager.hasPermission(usbDevice)) {
                    L.e("has Permission for device:" + usbDevice.getDeviceName());
                    usbDeviceConnection = usbManager.openDevice(usbDevice);
                } else {
                    L.e("has not Permission for device:" + usbDevice.getDeviceName());
                    AsyncFuture<UsbDeviceConnection> connectionFuture = new AsyncFuture<>();
                    registerNewBroadcastReceiver(mContext, usbDevice, connectionFuture);
                    // This action string must match the one the receiver filters on, or the reply
                    // is never delivered.
                    PendingIntent permissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent("com.android.example.USB_PERMISSION"), 0);

                    usbManager.requestPermission(usbDevice, permissionIntent);
                    usbDeviceConnection = connectionFuture.get(10, TimeUnit.SECONDS);
                }
                // A denied permission or failed open gives a null connection, which ends
                // initialisation with false.
                if (usbDeviceConnection == null) {
                    return false;
                }
                mUsbDeviceConnection = usbDeviceConnection;

//                调用库
                Class<RFIDReader> rfidReaderClass = RFIDReader.class;
                Constructor<RFIDReader> rfidReaderConstructor = rfidReaderClass.getDeclaredConstructor(String.class);
                rfidReaderConstructor.setAccessible(true);


                mRFIDReader = rfidReaderConstructor.newInstance(ReadCardConstants.DUOXICOM_TYPE_USB);

                // Native libraries load here, with reader.art only above API 21. Any Throwable is
                // swallowed and initialisation continues.
                try {
                    System.loadLibrary("usb1.0");
                    System.loadLibrary("reader");
                    if (Build.VERSION.SDK_INT > 21) {
                        System.loadLibrary("reader.art");
                    }
                } catch (Throwable e1) {
                }

                int usbFd = usbDeviceConnection.getFileDescriptor();

                String usbPath = usbDevice.getDeviceName();

                // All three fields are set with a null target, so they are static and shared by
                // every RFIDReader instance. A missing field name throws, and initialisation then
                // fails.
                Field usbManagerField = rfidReaderClass.getDeclaredField("usbManager");
                usbManagerField.setAccessible(true);
                usbManagerField.set(null, usbManager);

                Field usbFdField = rfidReaderClass.getDeclaredField("usbFd");
                usbFdField.setAccessible(true);
                usbFdField.set(null, usbFd);

                Field usbPathField = rfidReaderClass.getDeclaredField("usbpath");
                usbPathField.setAccessible(true);
                usbPathField.set(null, usbPath);
            } catch (Exception e) {
                e.printStackTrace();
                mRFIDReader = null;
                return false;
            }
        }
        return true;
    }


    /**
     * The receiver completes the future with an open connection when permission was granted and
     * hasPermission confirms access. It completes it with null for another action, another device,
     * denied permission, or access that still fails. If openDevice throws, the future is left
     * unset.
     */
    private static void registerNewBroadcastReceiver(Context ctx, final UsbDevice usbDevice, final AsyncFuture<UsbDeviceConnection> connectionFuture) {
        BroadcastReceiver usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.android.example.USB_PERMISSION".equals(action)) {
                    synchronized (this) {
                        UsbManager usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if (device.equals(usbDevice)) {
                            if (usbManager != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                                if (!usbManager.hasPermission(device)) {
                                    L.e("Permissions were granted but can't access the device");
                                    connectionFuture.setDone(null);
                                } else {
                                    L.e("Permissions granted and device is accessible");
                                    try {
                                        UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(device);
                                        connectionFuture.setDone(usbDeviceConnection);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            } else {
                                L.e("Extra permission was not granted");
                                connectionFuture.setDone(null);
                            }
                        } else {
                            connectionFuture.setDone(null);
                        }
                    }
                } else {
                    connectionFuture.setDone(null);
                }
                // The receiver removes itself after the first broadcast it handles, so each
                // permission request registers a fresh one.
                context.unregisterReceiver(this);
            }
        };


        IntentFilter usbFilter = new IntentFilter("com.android.example.USB_PERMISSION");
        ctx.registerReceiver(usbReceiver, usbFilter);
    }

    @Override
    public void disconnect() {
        if (mRFIDReader == null) {
            return;
        }
        try {
            mRFIDReader.close();
            L.e("mRFIDReader.close()");
        } catch (Exception e) {
            L.e("mRFIDReader.close()  --->  Exception : " + e.getMessage());
        }
        try {
            mRFIDReader.control(0x21);
            L.e("mRFIDReader.disconnect()");
        } catch (Exception e) {
            L.e("mRFIDReader.disconnect()  --->  Exception : " + e.getMessage());
        }
        DuoXiCopyUsbFile.delteImageFile();
    }

    @Override
    public void doAction(int action, Request<Void> input, ResponseListener<CardInfo> output) {
        // This check throws on the caller's thread instead of reporting through the listener.
        if (mRFIDReader == null || !mRFIDReader.isConnected()) {
            throw new DisconnectedException(name() + "已经断开连接了！");
        }
        // Reads on a new thread, closing the channel after every attempt and sleeping 200 ms after
        // each empty one, for at most five attempts. Example: three throws, then a card, ends with
        // count 4 and a response whose exception is null. If all five fail, the response holds
        // null and the last exception.
        new Thread(new Runnable() {
            int count = 0;

            @Override
            public void run() {
                CardInfo cardInfo = null;
                Exception exception = null;

                do {
                    try {
                        cardInfo = readCardAsyn();
                        // Cleared on success so that an earlier attempt's failure is not reported
                        // alongside a card.
                        exception = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                        exception = e;
                    } finally {
                        try {
                            mRFIDReader.close();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                    count++;
                    if (cardInfo == null) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } while (cardInfo == null && count < 5);
                output.response(new Response<>(name(), cardInfo, exception));
            }
        }).start();
    }

    /**
     * Opens the id_sam channel, collects raw data with control code 0x49 and hex-encodes it.
     * IDCReaderSDK then splits the hex into text slots and a photo path. Returns null only when
     * the hex conversion gives null, which makes doAction retry.
     */
    private CardInfo readCardAsyn() throws Exception {
        if (mRFIDReader == null || !mRFIDReader.isConnected()) {
            throw new DisconnectedException(name() + "已经断开连接了！");
        }
        mRFIDReader.open("id_sam");
        ByteArrayOutputStream idSamOut = new ByteArrayOutputStream();
        mRFIDReader.control(0x49, idSamOut);
        String cardInfoHex = Ulitily.byteArrayToHexString(idSamOut.toByteArray());
        if (cardInfoHex == null) {
            return null;
        }
        // Ten slots are supplied, and getCardInfo reads indexes 0 to 8.
        String[] strings = new String[10];
        StringBuilder photoPath = new StringBuilder();

        // Initialised on every read. The SDK fills strings with the text fields and photoPath
        // with the photo file path that is decoded below.
        IDCReaderSDK.initialize(mContext.getFilesDir().getAbsolutePath());
        IDCReaderSDK.decodeSamAck(cardInfoHex, strings, photoPath);


        String decodeResult = photoPath.toString();
        String imagePath = null;
        // With no photo path, imagePath stays null. Otherwise the photo is JPEG-compressed at
        // quality 30 and Base64-encoded.
        if (Strings.nonEmpty(decodeResult)) {
            Bitmap bm = BitmapFactory.decodeFile(decodeResult);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 30, baos);
            byte[] bitmapBytes = baos.toByteArray();
            imagePath = Base64.encodeToString(bitmapBytes, Base64.NO_WRAP);
        }
        return getCardInfo(strings, imagePath);
    }


    /**
     * Maps slots by position: 0 name, 1 sex, 2 nation, 3 birthday, 4 address, 5 id number, 6
     * office, 7 and 8 validity start and end. Slots 3, 7 and 8 need at least six characters or
     * substring throws. Example: 12345678 becomes 1234.56.78, and validity is joined as from-to.
     */
    private CardInfo getCardInfo(String[] strings, String imagePath) {
        CardInfo cardInfo = new CardInfo();
        cardInfo.setUserName(strings[0]);
        cardInfo.setSex(strings[1]);
        cardInfo.setNation(strings[2]);
        String birthday = strings[3].substring(0, 4) + "." + strings[3].substring(4, 6) + "." + strings[3].substring(6);
        cardInfo.setBirthday(birthday);
        cardInfo.setAddress(strings[4]);
        cardInfo.setIdNum(strings[5]);
        cardInfo.setOffice(strings[6]);
        String validityFrom = strings[7].substring(0, 4) + "." + strings[7].substring(4, 6) + "." + strings[7].substring(6);
        String validityTo = strings[8].substring(0, 4) + "." + strings[8].substring(4, 6) + "." + strings[8].substring(6);
        cardInfo.setValidDate(validityFrom + "-" + validityTo);
        cardInfo.setImagePath(imagePath);
        return cardInfo;
    }


    @Override
    public String name() {
        return "Duoxi_CardReader";
    }
}
