/*
 * Wraps a native accessory library behind one process-wide instance per transport name, and keeps
 * a Bluetooth serial link in static state. getInstance loads the native libraries, so it has to
 * run before initAudioManager or any other native call. open, close, the service, property and UID
 * getters and every control overload hand the native status to CException.throwException before
 * returning it. bluetoothUartOpen probes paired devices and publishes the winning socket's two
 * streams. bluetoothUartRead and bluetoothUartWrite use those streams, and bluetoothUartClose
 * clears them.
 */
package com.bit.rfid;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Set;
import java.util.UUID;

/**
 *  Accessory Manage.
 */

public class Accessory {

    /**
     * Log tag used by the Bluetooth methods; it takes RFIDReader's simple name, so these entries
     * are logged under that tag.
     */
    public String tag = RFIDReader.class.getSimpleName();

    private int type;
    private int version;
    private int serviceCount;
    private int error = 0;
    private String vendor;
    private String product;
    private byte[] uid;
    private byte[] buffer;
    /**
     * Transport name fixed by the constructor: "sound" for the default instance, "usb" or
     * "bluetooth" for the other two.
     */
    private String comType;

    private static Accessory reader = null;
    private static AudioManager audioManager = null;
    private static boolean loaded;
    /**
     * Set only once a paired device has answered the probe in bluetoothUartOpen, and cleared by
     * bluetoothUartClose.
     */
    private static Boolean bluetoothConnected = false;

    /**
     * Input side of the connected socket; bluetoothUartRead reads from it, and bluetoothUartOpen
     * or SetBluetoothWriteIO replace it.
     */
    private static InputStream bluetoothWriteIO;
    /**
     * Output side of the connected socket; bluetoothUartWrite writes to it.
     */
    private static OutputStream bluetoothReadIO;
    /**
     * Service record UUID used to open the RFCOMM socket; it is the standard Serial Port Profile
     * UUID.
     */
    private static final String MY_UUID = "00001101-0000-1000-8000-00805F9B34FB";
    /**
     * Socket of the current connection, kept so that bluetoothUartOpen and bluetoothUartClose can
     * close it.
     */
    private static BluetoothSocket _socket = null;


    private native synchronized int accessory_open();
    private native int accessory_close();
    private native int accessory_getsvc(int serviceId);
    private native int accessory_svccnt();
    private native int accessory_getppe(int serviceId, int propertyId);
    private native int accessory_ppecnt(int serviceId);
    private native String accessory_vendor();
    private native String accessory_product();
    private native int accessory_type();
    private native int accessory_version();
    private native int accessory_state();
    private native int accessory_uidlen();
    private native int accessory_uid(byte[] uid);
    /**
     * The varargs form lets callers pass any number of ints; control(code, StreamOut) passes none.
     */
    private native int accessory_ctrl(int code /*command*/, int... value /*parameter*/);
    private native int accessory_ctrl_ex1( int code /*command*/, byte[] value /*parameter*/);

    /**
     * Static native setup. initAudioManager and the sound branch of getInstance(Context, ...) run
     * system_init and then accessory_init; getInstance(String, ...) runs only accessory_init.
     */
    private static native int accessory_init();
    private static native int system_init();

    /**
     * Runs its body only while audioManager is null, and getInstance(Context, ...) always assigns
     * it, so after that call this method does nothing. The first effective call sets the music
     * stream to its maximum volume with no UI flags, then runs the native setup. The synchronized
     * keyword keeps two threads from both running it.
     */
    public static synchronized void initAudioManager(Context context){
        if (audioManager == null){
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
            system_init();
            accessory_init();
        }

    }

    /** not to be exposed to public
     * It is singleton application, so private constructor.
     */
    private Accessory()
    {
        super();
        // This is the sound-transport instance, built only by SingletonClassHanlder.
        comType = "sound";
    }

    private Accessory(String s)
    {
        super();
        comType = s;
    }

    /**
     * The holder classes give one lazily built instance per transport. The JVM creates each
     * instance the first time its holder's field is read, and class initialisation makes that
     * thread-safe.
     */
    private static class SingletonClassHanlder
    {
        private static final Accessory instance = new Accessory();
    }

    private static class SingletonClassHanlderUsb
    {
        private static final Accessory instance = new Accessory("usb");
    }

    private static class SingletonClassHanlderBluetooth
    {
        private static final Accessory instance = new Accessory("bluetooth");
    }

    /**
     * The native status goes through CException.throwException before it is returned, so failures
     * are handled the same way as in the other checked wrappers.
     */
    public int open() throws Exception{
        int status = accessory_open();

        CException.throwException(status);

        return status;
    }

    public int close() throws Exception {
        int status = accessory_close();

        CException.throwException(status);

        return status;
    }

    /**
     * The native reference doubles as a status: it is checked by CException before being wrapped
     * in a Service.
     */
    public Service getService(int serviceId) throws Exception
    {
        int serviceRef;

        serviceRef = accessory_getsvc(serviceId);

        CException.throwException(serviceRef);

        return (new Service(serviceRef));
    }

    public int getServiceCount() throws Exception
    {
        int serviceCount = accessory_svccnt();

        CException.throwException(serviceCount);

        return serviceCount;
    }

    /**
     * Same pattern as getService: the property reference is checked as a status and then wrapped
     * in a Property.
     */
    public Property getProperty(int serviceId, int propertyId) throws Exception
    {
        int propertyRef;

        propertyRef = accessory_getppe(serviceId, propertyId);

        CException.throwException(propertyRef);

        return (new Property(propertyRef));
    }

    public int getPropertyCount(int serviceId) throws Exception
    {
        int propertyCount = accessory_ppecnt(serviceId);

        CException.throwException(propertyCount);

        return propertyCount;
    }

    /**
     * These identity getters, unlike the wrappers above, return the native value without passing
     * it to CException.
     */
    public String vendor() throws Exception{

        return accessory_vendor();
    }

    public String product() throws Exception{

        return accessory_product();
    }

    public int getType() throws Exception {

        return accessory_type();
    }

    public int getVersion() throws Exception{

        return accessory_version();
    }

    public int getState() throws Exception{

        return accessory_state();
    }

    /**
     * Makes two native calls: the UID length sizes the array, then accessory_uid fills it and its
     * status is checked. A length of 0 gives an empty array.
     */
    public byte[] getUid() throws Exception{

        int status;
        byte[] uid_byte;

        uid_byte = new byte[accessory_uidlen()];

        status = accessory_uid(uid_byte);

        CException.throwException(status);

        return uid_byte;
    }

    /**
     * Passes the code and any int parameters straight to the native control call.
     */
    public int control(int code, int... value) throws Exception
    {
        int status;
        status = accessory_ctrl(code, value);
        CException.throwException(status);

        return status;
    }

    /**
     * Copies every byte still unread in StreamIn, consuming the stream, and sends it with the
     * command. For example, a stream over 5 bytes with 2 already read sends the remaining 3.
     */
    public int control(int code, ByteArrayInputStream StreamIn) throws Exception
    {
        int status;
        byte[] array = new byte[StreamIn.available()];
        StreamIn.read(array,0,StreamIn.available());
        status = accessory_ctrl_ex1(code,array);
        CException.throwException(status);

        return status;
    }

    /**
     * Sends the command with no parameters. It then copies the bytes held in the buffer field into
     * StreamOut, replacing what StreamOut held, but only when buffer has at least one byte;
     * otherwise StreamOut is left untouched.
     */
    public int control(int code, ByteArrayOutputStream StreamOut) throws Exception
    {
        int status;
        status = accessory_ctrl(code);
        CException.throwException(status);

        if (buffer.length > 0) {
            StreamOut.reset();
            StreamOut.write(buffer);
        }
        return status;
    }

    /**
     * Combines the two overloads above: it sends all unread StreamIn bytes, then fills StreamOut
     * from buffer the same way control(code, StreamOut) does.
     */
    public int control(int code, ByteArrayInputStream StreamIn, ByteArrayOutputStream StreamOut) throws Exception
    {
        int status;

        byte[] bytes = new byte[StreamIn.available()];
        StreamIn.read(bytes,0,StreamIn.available());

        status = accessory_ctrl_ex1(code,bytes);
        CException.throwException(status);

        if (buffer.length > 0) {
            StreamOut.reset();
            StreamOut.write(buffer);
        }
        return status;
    }

    /**
     * Same as control(code, StreamOut), but sends one int parameter with the command.
     */
    public int control(int code, int data, ByteArrayOutputStream StreamOut) throws Exception
    {
        int status;

        status = accessory_ctrl(code,data);
        CException.throwException(status);

        if (buffer.length > 0) {
            StreamOut.reset();
            StreamOut.write(buffer);
        }
        return status;
    }

    /**
     * Returns the instance for comType after loading the native libraries on first use, and runs
     * the transport-specific setup on every call.
     */
    public static Accessory getInstance(Context context, String comType, int... parameters) throws Exception
    {
        int sysVersion;
        Accessory accessory = null;
        
        // Assigned on every call, so any later initAudioManager call finds it set and skips its
        // body.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Libraries load once: usb1.0 first, then reader below API level 21 or reader.art from 21
        // up. loaded is set only after this block completes, so later calls skip it.
        if (loaded == false)
        {
            try
            {
                System.loadLibrary("usb1.0");
                // Build.VERSION.SDK is the API level as a string, hence the parse; for example
                // "19" picks reader and "23" picks reader.art.
                sysVersion = Integer.parseInt(Build.VERSION.SDK);
                if(sysVersion < 21) {
                    System.out.println("sysVersion: " + sysVersion);
                    System.loadLibrary("reader");
                } else
                {
                    System.out.println("sysVersion: " + sysVersion);
                    System.loadLibrary("reader.art");
                }

            }
            catch (UnsatisfiedLinkError ule)
            {
                // A library that fails to load is reported through CException with ECOMOPEN.
                System.out.println("Could not load library: " + ule.getMessage());
                CException.throwException(CException.ECOMOPEN);
            }

            loaded = true;
        }

        // Any name other than the three transports goes to CException with EARG. The comparisons
        // are case-sensitive, so "Sound" is rejected.
        if(!"sound".equals(comType) && !"usb".equals(comType) && !"bluetooth".equals(comType) )
        {
            CException.throwException(CException.EARG);
        }

        if("sound".equals(comType)) {
            accessory = SingletonClassHanlder.instance;
            // The sound path reruns the native setup each time it is called.
            system_init();
            accessory_init();
        } else if("bluetooth".equals(comType)) {
            accessory = SingletonClassHanlderBluetooth.instance;

            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // The adapter is enabled on a separate thread, and the caller then waits 1 s. enable
            // only starts the switch-on, so the wait gives it time but does not confirm that the
            // adapter is on.
            Thread t = new Thread() {
                @Override
                public void run() {
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    if (!adapter.isEnabled()) {
                        adapter.enable();
                    }
                }
            };
            t.start();

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            mBluetoothAdapter.isEnabled();
        }

        return accessory;
    }

    /**
     * Context-free variant. It does the same one-time library load, but accepts only "sound", runs
     * only accessory_init and leaves audioManager as it is.
     */
    public static Accessory getInstance( String comType, int... parameters) throws Exception
    {
        int sysVersion;

        if (loaded == false)
        {
            try
            {
                System.loadLibrary("usb1.0");
                sysVersion = Integer.parseInt(Build.VERSION.SDK);
                if(sysVersion < 21) {
                    System.out.println("sysVersion: " + sysVersion);
                    System.loadLibrary("reader");
                } else
                {
                    System.out.println("sysVersion: " + sysVersion);
                    System.loadLibrary("reader.art");
                }
            }

            catch (UnsatisfiedLinkError ule)
            {
                System.out.println("Could not load library");
                CException.throwException(CException.ECOMOPEN);
            }

            loaded = true;
        }

        if(!"sound".equals(comType))
        {
            CException.throwException(CException.EARG);
        }

        accessory_init();

        return SingletonClassHanlder.instance;
    }

    /**
     * These setters let callers install their own streams. bluetoothUartRead and
     * bluetoothUartWrite use whatever is set, including null.
     */
    public void SetBluetoothWriteIO(InputStream in)
    {
        bluetoothWriteIO = in;
    }

    public void SetBluetoothReadIO(OutputStream OutIO)
    {
        bluetoothReadIO = OutIO;
    }

    public InputStream GetBluetoothWriteIO()
    {
        return bluetoothWriteIO;
    }

    public OutputStream GetBluetoothReadIO()
    {
        return bluetoothReadIO;
    }

    /**
     * Reads only when the whole request is already buffered. With count 9 and 5 bytes available it
     * returns 0 and consumes nothing, so callers can poll until the full frame is there. It
     * returns 0 when no stream is set. On an IOException the stream is dropped, and later calls
     * return 0 until a stream is set again.
     */
    public int bluetoothUartRead(byte[] buf, int count)
    {
        int readlen = 0;
        int availbleLen = 0;

        if(bluetoothWriteIO == null)
        {
            return 0;
        }

        try
        {
            availbleLen = bluetoothWriteIO.available();

            if(availbleLen < count)
            {
                return 0;
            }

            // Since count bytes were available this normally returns count, but whatever read
            // reports is passed on as is.
            readlen = bluetoothWriteIO.read(buf, 0, count);

        } catch (IOException e)
        {
            Log.e(tag,"bluetoothUartRead err, bluetoothWriteIO set to null");
            bluetoothWriteIO = null;
            e.printStackTrace();
            return 0;
        }

        return readlen;
    }

    /**
     * Returns 0 after writing the first count bytes of buf. It returns -1 when no stream is set or
     * the write fails, and a failure drops the stream, so later writes keep returning -1 until one
     * is set again.
     */
    public int bluetoothUartWrite(byte[] buf, int count)
    {
        if(bluetoothReadIO == null)
        {
            return -1;
        }

        try
        {
            bluetoothReadIO.write(buf, 0, count);

        } catch (IOException e)
        {
            Log.e(tag,"bluetoothUartWrite err, bluetoothReadIO set to null");
            bluetoothReadIO = null;
            e.printStackTrace();
            return -1;
        }

        return 0;
    }

    /**
     * Connects to the first matching paired device that answers a probe frame within 5 s, and
     * publishes its streams for the read and write methods. Returns 0 when connected and -1
     * otherwise.
     */
    public int bluetoothUartOpen()
    {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        BluetoothDevice[] BTDevicesArray = pairedDevices.toArray(new BluetoothDevice[pairedDevices.size()]);

        // An existing connection is kept: bluetoothUartFlush always returns 0, so this returns
        // before any device is probed.
        if(bluetoothConnected == true)
        {
            if(0 == bluetoothUartFlush())
            {
                return 0;
            }else {
                try {
                    if (_socket != null) {
                        _socket.close();
                    }
                } catch (IOException e2) {
                    if (LogUtil.debug) {
                        e2.printStackTrace();
                    }
                }
            }
            bluetoothConnected = false;
        }

        // Devices are tried in the order of the bonded set. A device is skipped when its name is
        // null or contains neither "hc" nor "xishua", ignoring case, so "Reader-HC" is tried and
        // "Scale" is not.
        for(int i = 0; i < BTDevicesArray.length;i++)
        {

            //只打开名称包含HC或xishua的设备
            if(BTDevicesArray[i].getName() == null || !BTDevicesArray[i].getName().toLowerCase().contains("HC".toLowerCase()) && !BTDevicesArray[i].getName().toLowerCase().contains("xishua"))
                continue;

            BluetoothDevice bluetoothdevice = BTDevicesArray[i];

            // Start of the 5 s reply window, set right after the probe is written.
            long probeTime = 0;

            // Before connecting, a throwaway socket has its private mFdHandle field set to 32<<10
            // by reflection and is then closed. Any failure here, such as the field not existing
            // on the platform, is only logged, and the real connect still goes ahead.
            try
            {
                //创建rfcomm套接字
                BluetoothSocket socket = bluetoothdevice.createRfcommSocketToServiceRecord(UUID.fromString(MY_UUID));

                //获取 socket的类及其成员变量
                Class<? extends BluetoothSocket> socketClass = socket.getClass();
                Field field = socketClass.getDeclaredField("mFdHandle");

                int mFdHandle = 32<<10;
                //将mFdHandle指定成上面设置的值
                field.setAccessible(true);
                field.set(socket, mFdHandle);
                socket.close();
            } catch (Exception e)
            {
                Log.e("baudTest", "Reset Failed", e);
            }

            try
            {
                // A fresh socket is made for the real connection. If connect fails, that socket is
                // closed and the next device is tried.
                _socket = bluetoothdevice.createRfcommSocketToServiceRecord(UUID.fromString(MY_UUID));
                _socket.connect();
            }
            catch (IOException e3)
            {
                e3.printStackTrace();
                try
                {
                    _socket.close();
                    _socket = null;
                } catch (IOException e2)
                {
                    e2.printStackTrace();
                }
                continue;
            }

            InputStream socketInput = null;
            OutputStream socketOutput = null;
            byte[] reply;

            // send a probe frame to the device
            try
            {
                socketInput = _socket.getInputStream();
                socketOutput = _socket.getOutputStream();
                // Fixed 9-byte probe frame, sent as is; any reply at all counts as an answer.
                byte[] probe = new byte[9];
                probe[0] = 2;
                probe[1] = 2;
                probe[2] = 3;
                probe[3] = 0;
                probe[4] = 8;
                probe[5] = 1;
                probe[6] = 0x41;
                probe[7] = 0x20;
                probe[8] = 0x62;
                Log.e("baudTest", "-->" + Ulitily.byteArrayToHexString(probe));
                socketOutput.write(probe);
                reply = new byte[1024];
                probeTime = System.currentTimeMillis();
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    _socket.close();
                    _socket = null;
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                continue;
            }

            // wait up to 5 s for any reply; the first reply marks the device as connected
            try
            {
                // Polls every 10 ms instead of blocking in read, so a silent device cannot hold
                // the loop past 5000 ms.
                while (System.currentTimeMillis() - probeTime < 5000)
                {
                    if (socketInput.available() <= 0) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e4) {
                            e4.printStackTrace();
                        }
                        continue;
                    }

                    int size = socketInput.read(reply);
                    if (size != 0) {
                        Log.e("baudTest", "<--" + Ulitily.byteArrayToHexString(reply).substring(0, size * 2));
                    }
                    // Publishing both streams here is what lets bluetoothUartRead and
                    // bluetoothUartWrite talk to this device.
                    bluetoothWriteIO = socketInput;
                    bluetoothReadIO = socketOutput;
                    bluetoothConnected = true;
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(bluetoothConnected == true)
            {
                // jump out of the loop when connected
                break;
            }
            // silent or failed: close this device's socket before trying the next
            try {
                _socket.close();
                _socket = null;
            } catch (IOException e2) {
                e2.printStackTrace();
            }

        }

        // -1 covers every device staying silent as well as no matching device being paired.
        if(bluetoothConnected == false)
        {
            Log.v(tag, "You have not turned on your Chihuahua");
            return -1;

        }else{
            return 0;
        }

    }

    /**
     * Clears the published streams and closes the socket only when a connection is marked. The
     * flag is cleared and 0 returned in every case, so a second call has no further effect.
     */
    public int bluetoothUartClose()
    {
        if(bluetoothConnected)
        {

            SetBluetoothWriteIO(null);
            SetBluetoothReadIO(null);

            if(_socket != null) {
                try {
                    _socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                _socket = null;
            }

        }

        bluetoothConnected = false;

        return 0;

    }

    /**
     * Returns 0 with no other effect; bluetoothUartOpen relies on this value to keep an existing
     * connection.
     */
    public int bluetoothUartFlush()
    {
        return 0;
    }

}
