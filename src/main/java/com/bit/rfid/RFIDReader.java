/*
 * Wraps a native RFID card-reader library in one Java class. Most public methods call a private
 * native picc_* function and hand its status code to CException.throwException, so native errors
 * surface as exceptions. getInstance loads the native libraries once, checks the link type, and
 * returns one lazily built instance per type after that type's setup: a USB session, enabling
 * Bluetooth, or raising media volume. The control overloads pass request bytes to the native side
 * and copy the buffer field into a caller's response stream; apdu, transceive, connect and ping
 * are built on them. A Bluetooth RFCOMM path finds a bonded reader by probing it and exposes its
 * streams through bluetoothUartRead and bluetoothUartWrite.
 */
package com.bit.rfid;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.bit.listener.ReaderStatusListener;
import com.sdrtouch.tools.UsbPermissionObtainer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

public class RFIDReader{
	
	/**
	 * Log tag used by the Bluetooth methods when calling android.util.Log.
	 */
	public String tag = RFIDReader.class.getSimpleName();
	public static final int PICC_SINGLE  =	(1);
	public static final int PICC_MULTI   =   (2);

	
	/**
	 * Key-type codes passed as the type argument of picc_auth and picc_chpw; as chars they equal
	 * 96, 97 and 98.
	 */
	public static final int PICC_KEY_A   =	('`');
	public static final int PICC_KEY_B   =	('a');
	public static final int PICC_KEY_AB  =	('b');
	
	BluetoothDevice _device = null;  
	/**
	 * Static RFCOMM socket opened by bluetoothUartOpen and closed by bluetoothUartClose, so every
	 * instance shares one Bluetooth link.
	 */
	private static BluetoothSocket _socket = null;  
	/**
	 * The names run opposite to the types: bluetoothReadIO is the output stream that
	 * bluetoothUartWrite writes, and bluetoothWriteIO is the input stream that bluetoothUartRead
	 * reads.
	 */
	private static OutputStream bluetoothReadIO=null;
	private static InputStream bluetoothWriteIO = null;
	
	/**
	 * isConnected treats only this STATUS result as connected; 3*16+3 is 51.
	 */
	public static final int COM_ON = 3*16+3;
	public static final int COM_OFF = 0;
	public static final boolean DEVICE_SN_INVALID = false;
	/**
	 * Told by bluetoothUartOpen when a reader answers and by bluetoothUartClose each time that
	 * method runs.
	 */
	private ReaderStatusListener readListener = null;
	private byte[] uid;
    /**
     * readValue consults this together with the native result before it throws.
     */
    private int error = 0;
    /**
     * The response-stream control overloads copy these bytes into the caller's stream after the
     * native call is accepted.
     */
    private byte[] buffer;
    private String type;
    private String vendor;
    /**
     * Link type fixed by the holder class that built this instance; control reads it to close the
     * USB connection on DISCONNECT.
     */
    private String comType;
    private static RFIDReader reader;
    private static AudioManager audioManager;
    /**
     * On the permission broadcast, a grant sets usbPermission to 1 and a denial sets it to -1; any
     * other action is ignored.
     */
    private static BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
			if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
				synchronized (this) {
					if (intent.getBooleanExtra (UsbManager.EXTRA_PERMISSION_GRANTED, false))
						{
						RFIDReader.usbPermission = 1;
						LogUtil.println("usb device access granted");
					}
					else
					{
						RFIDReader.usbPermission = -1;
						LogUtil.println("usb device access denied");
					}
				}
			}
		}
	};
	/**
	 * -1 means no open USB session. getInstance calls usbInitialize only while the value is -1,
	 * and control(DISCONNECT) puts it back to -1.
	 */
	private static int usbFd = -1;
	/**
	 * Stays 0 until usbReceiver records a result, then holds 1 for granted or -1 for denied.
	 */
	private static int usbPermission = 0;
	private static UsbManager usbManager;
	/**
	 * Connection stored by openSessionAndGetFd so that control(DISCONNECT) can close it.
	 */
	private static UsbDeviceConnection usbChannel;
	private static UsbDevice usbDevice;
	/**
	 * Set after the first load attempt so that later getInstance calls skip System.loadLibrary.
	 */
	private static boolean loaded = false;
	private static String usbpath;
	
	/**
	 * Initialization-on-demand holders, one per link type. Each instance is built the first time
	 * its holder is touched, and JVM class initialization runs that creation once even with
	 * concurrent callers.
	 */
	private static class SingletonClassHanlder {
		private static final RFIDReader instance = new RFIDReader("sound");
	}

	private static class SingletonClassHanlderUsb {
		private static final RFIDReader instance = new RFIDReader("usb");
	}

	private static class SingletonClassHanlderCh9326 {
		private static final RFIDReader instance = new RFIDReader("ch9326");
	}

	private static class SingletonClassHanlderPdiusbd12 {
		private static final RFIDReader instance = new RFIDReader("pdiusbd12");
	}

	private static class SingletonClassHanlderUart {
		private static final RFIDReader instance = new RFIDReader("uart");
	}

	private static class SingletonClassHanlderBluetooth {
		private static final RFIDReader instance = new RFIDReader("bluetooth");
	}
	
	private RFIDReader() {
		comType = "sound";
	}

	private RFIDReader(String cType) {
		comType = cType;
	}
	private synchronized native int picc_close();
	private native String picc_strerror(int error);
	/**
	 * An empty name connects through control, sending the bytes of "sound" as payload. Any other
	 * name goes to picc_open with mode 1. A null name throws at isEmpty.
	 */
	public  void open(String name) throws Exception {
		int err = 0;
		if (name.isEmpty()) {
			err = control(ReaderExtra.CONNECT, new ByteArrayInputStream("sound".getBytes()));
		} else {
			err = picc_open(name, 1);
		}
		
		CException.throwException(err);
	}
	 


	public void close() throws Exception {
		int err = picc_close();
		
		CException.throwException(err);
	}
	 
	private native int picc_read(byte[] buffer, int block_address);
	/**
	 * Sizes the array from the native block length of this address, so blocks of different sizes
	 * each get an exact array.
	 */
	public byte[] readBlock(int block_address) throws Exception {
		byte buffer[] = new byte[picc_blklen(block_address)];
		int err = picc_read(buffer, block_address);
		CException.throwException(err);
		return buffer;
	}
	
	private native int picc_write(byte[] buffer, int block_address);
	public void writeBlock(int block_address, byte[] buffer) throws Exception {
		int err = picc_write(buffer,block_address);
		CException.throwException(err);
	}
	
	private native int picc_readdata(int offset, int size, byte[] buffer);
	/**
	 * Allocates size bytes for the native side to fill; a negative size throws
	 * NegativeArraySizeException before any native call.
	 */
	public byte[] readData(int offset, int size) throws Exception {
		byte[] buffer = new byte[size];
		int err = picc_readdata(offset, size, buffer);
		CException.throwException(err);
		return buffer;
	}
	
	private native int picc_writedata(int offset, int size, byte[] buffer);
	public void writeData(int offset, int size, byte[] buffer) throws Exception {
		int err = picc_writedata(offset, size, buffer);
		CException.throwException(err);
	}

	private native int picc_readdata_enc(int offset, int size, byte[] buffer);
	public byte[] readDataEnc(int offset, int size) throws Exception {
		byte[] buffer = new byte[size];
		int err = picc_readdata_enc(offset, size, buffer);
		CException.throwException(err);
		return buffer;
	}
	
	private native int picc_writedata_enc(int offset, int size, byte[] buffer);
	public void writeDataEnc(int offset, int size, byte[] buffer) throws Exception {
		int err = picc_writedata_enc(offset, size, buffer);
		CException.throwException(err);
	}

	private native int picc_uidlen();

	
	private native  int picc_lock(int block_address);
	public void lockBlock(int block_address) throws Exception {
		int err = picc_lock( block_address);
		CException.throwException(err);
	}

	private native int picc_rdval(int block_address);
	/**
	 * A negative value is a valid reading unless error is also negative; only then is it treated
	 * as an error code. With error at 0, every value is returned.
	 */
	public int readValue(int block_address) throws Exception {
		int value = picc_rdval( block_address);
		if (value < 0 && error < 0)
			CException.throwException(value);
		return value;
	}
	
	private native int picc_wrval(int value, int block_address);
	public void writeValue(int block_address, int value) throws Exception {
		int err = picc_wrval(  value,block_address);
		CException.throwException(err);
	}

	private native int picc_incval(int value, int block_address);
	public void increment( int block_address, int value) throws Exception {
		int err = picc_incval( value, block_address);
		CException.throwException(err);
	}
	
	private native int picc_decval(int value, int block_address);
	public void decrement( int block_address, int value) throws Exception {
		int err = picc_decval(value, block_address);
		CException.throwException(err);
	}

	private native int picc_load(int block_address);
	public void restore(int block_address) throws Exception {
		int err = picc_load( block_address);
		CException.throwException(err);
	}

	private native int picc_transfer(int block_address);
	public void transfer(int block_address) throws Exception {
		int err = picc_transfer( block_address);
		CException.throwException(err);
	}
	private native int picc_auth(byte[] key, int type, int block_address);
	/**
	 * The argument order differs from the native call: block comes first here, key first for
	 * picc_auth. type is one of the PICC_KEY_ codes.
	 */
	public void authBlock( int block_address, byte[] key, int type) throws Exception {
		int err = picc_auth(key, type, block_address);
		CException.throwException(err);
	}
	public void authBlockWithKeyA( int block_address, byte[] key) throws Exception {
		int err = picc_auth(key, RFIDReader.PICC_KEY_A, block_address);
		CException.throwException(err);
	}

	public void authBlockWithKeyB( int block_address, byte[] key) throws Exception {
		int err = picc_auth(key, RFIDReader.PICC_KEY_B, block_address);
		CException.throwException(err);
	}
	private native int picc_chpw(byte[] key, int type, int block_address);
	public void changeKey( int block_address, byte[] key, int type) throws Exception {
		int err = picc_chpw(key, type, block_address);
		CException.throwException(err);
	}

	public void changeKeyA( int block_address, byte[] key) throws Exception {
		int err = picc_chpw(key, RFIDReader.PICC_KEY_A, block_address);
		CException.throwException(err);
	}

	public void changeKeyB( int block_address, byte[] key) throws Exception {
		int err = picc_chpw(key, RFIDReader.PICC_KEY_B, block_address);
		CException.throwException(err);
	}

	private native int picc_chaccess(byte[] access, int block_address);
	private native int picc_status();
	/**
	 * Returns the native status itself once CException.throwException has let it through.
	 */
	public int status() throws Exception {
		int err = picc_status();
		CException.throwException(err);
		return err;
	}
	private native int picc_sign(byte[] signature);
	public int signature(byte[] signature) throws Exception {
		int err = picc_sign(signature);
		CException.throwException(err);
		return err;
	}
	
	/**
	 * Encodes the flags as ints for SET_BUZZER_EX. play and success map true to 0 and false to
	 * 0xff; videoEn maps the other way. For example, configBuzz(true, false, 10, true) sends {0,
	 * 255, 10, 255}. Any control failure returns -1 instead of throwing, and a null Boolean throws
	 * on unboxing.
	 */
	public int configBuzz(Boolean play, Boolean success, int maxlen, Boolean videoEn) {
		int p = play ?     0 : 0xff;
		int s = success ?  0 : 0xff;
		int v = videoEn ?  0xff : 0;
		int[] func = {p, s, maxlen, v};
		
		try {
			control(ReaderExtra.SET_BUZZER_EX, func);
		} catch (Exception e) {
			  return -1;
		} 
		 
		return 0;
	}
	
	private native  int picc_getcid();
	public int getCid() throws Exception {
		int cid = picc_getcid();
		CException.throwException(cid);
		return cid;
	}

	private native int picc_getuid(byte[] skey);
	public byte[] getUid() throws Exception {
		// Asks the native side for the UID length first, so the array matches the current card's
		// UID size.
		int len = picc_uidlen();
		byte[] uid = new byte[len];
		int err = picc_getuid(uid);
		CException.throwException(err);
		return uid;
	}
	private native int picc_getatqa(byte[] atqa);
	public byte[] getAtqa() throws Exception {
		// ATQA is sized directly at 2 bytes, and SAK below at 1 byte.
		byte[] atqa = new byte[2];
		int err = picc_getatqa(atqa);
		CException.throwException(err);
		return atqa;
	}
	
	private native int picc_getsak(byte[] atqa);
	public byte[] getSak() throws Exception {
		byte[] sak = new byte[1];
		int err = picc_getsak(sak);
		CException.throwException(err);
		return sak;
	}
	
	private native int picc_getats(byte[] ats);
	private native int picc_atslen();
	public byte[] getAts() throws Exception {
		// picc_atslen is called before picc_getats fills the array, so the array matches the
		// reported ATS length.
		byte[] ats = new byte[picc_atslen()];
		int err = picc_getats(ats);
		CException.throwException(err);
		return ats;
	}
	
	private native String picc_type();
	
	public String type() {
		return picc_type();
	}
	
	private native String picc_vendor();
	public String vendor() {
		return picc_vendor();
	}
	
	private native String picc_protocol();
	public String protocol() {
		return picc_protocol();
	}
	private native int picc_blklen(int block_address);
	public int blockLength(int block_address) {
		return picc_blklen(block_address);
	}

	private native int picc_blkcnt();
	public int blockCount() {
		return picc_blkcnt();
	}

	private native int picc_seccnt();
	public int sectorCount() {
		return picc_seccnt();
	}

	private native int picc_secblk(int sector_address);
	public int sectorBlocks(int sector_address) {
		return picc_secblk(sector_address);
	}
	private native int picc_count(byte[] param);

	private native int picc_ctrl(int addr, int ... params) ;
	private native int picc_ctrl_ex2(int reg, byte[] data, int ... params) ;
	private native int picc_ctrl_ex1(int reg, byte[] data) ;
	private native int picc_chantest(int addr, int data);
	 
	
	/**
	 * For DISCONNECT on a usb or ch9326 reader, the Java USB connection is closed and usbFd reset
	 * before the native call, so the next getInstance for those types runs usbInitialize again.
	 * The varargs reach picc_ctrl as one int array.
	 */
	public int control(int op, int ... pdata) throws Exception {
		if (op == ReaderExtra.DISCONNECT) {
			if (comType == "usb" || comType == "ch9326") {
				if (usbChannel != null) {
					usbChannel.close();
				}
				usbFd = -1;
			}
		}
		int err = picc_ctrl(op, pdata);
		CException.throwException(err);
		return err;
	}
	 
	
	/**
	 * Drains the rest of request into an array (ByteArrayInputStream.available reports what is
	 * left) and sends it along with pdata.
	 */
	public int control(int op, ByteArrayInputStream request, int ... pdata) throws Exception {
		byte[] data = new byte[request.available()];
		request.read(data, 0, request.available());
		int err = picc_ctrl_ex2(op, data , pdata);
		CException.throwException(err);
		return err;
	}
	
	/**
	 * After the native side accepts the call, response is reset and then filled from buffer; an
	 * empty buffer leaves response untouched.
	 */
	public int control(int op, ByteArrayOutputStream response, int ... pdata) throws Exception {
		int err = picc_ctrl(op, pdata);
		CException.throwException(err);
		LogUtil.println("buffer.length: "+buffer.length);
		if (buffer.length > 0) {
			response.reset();
			response.write(buffer);
			LogUtil.println("buffer:"+Ulitily.byteArrayToHexString(buffer));
		}
		return err;
	}
	
	/**
	 * Request-only form with no params and no response; the native result is logged before it is
	 * checked.
	 */
	public int control(int op, ByteArrayInputStream request) throws Exception {
		byte[] data = new byte[request.available()];
		
		request.read(data, 0, request.available());
		int err = picc_ctrl_ex1(op, data );
		LogUtil.println("control.."+err);
		CException.throwException(err);
		return err;

	}
	
	public int control(int op, ByteArrayOutputStream response) throws Exception  {
		int err = picc_ctrl(op);
		CException.throwException(err);
		if (buffer.length > 0) {
			response.reset();
			response.write(buffer);
		}
		return err;
	}
	
	/**
	 * Used by apdu, transceive and ping: sends request bytes through picc_ctrl_ex1, then replaces
	 * response with buffer.
	 */
	public int control(int op, ByteArrayInputStream request, ByteArrayOutputStream response) throws Exception   {
		byte[] data = new byte[request.available()];

		request.read(data, 0, request.available());
		int err = picc_ctrl_ex1(op, data);
		CException.throwException(err);
		if (buffer.length > 0) {
			response.reset();
			response.write(buffer);
		}
		return err;
	}
	
	/**
	 * Single-parameter form of the response overload above.
	 */
	public int control(int op, int pdata, ByteArrayOutputStream response) throws Exception  {
		int err = picc_ctrl(op, pdata);
		CException.throwException(err);
		LogUtil.println("buffer.length: "+buffer.length);
		if (buffer.length > 0) {
			response.reset();
			response.write(buffer);
			LogUtil.println("buffer:"+Ulitily.byteArrayToHexString(buffer));
		}
		return err;
	}


	private synchronized native int picc_open(String n, int m) ;
	/**
	 * Unlike open(String), an empty name sends CONNECT with no payload, and mode is passed through
	 * to picc_open.
	 */
	public void open(String name, int mode) throws Exception {
		int err = 0;
		if (name.isEmpty()) { 
			err = picc_ctrl(ReaderExtra.CONNECT);
		} else {
			err = picc_open(name, mode);
		}
		
		CException.throwException(err);
	}

	private native String picc_hard_model() ;
	private native static int system_init() ;
	
	/**
	 * Returns 0 when CONNECT with the "sound" payload succeeds, and 1 on any exception, which is
	 * swallowed.
	 */
	public int connect()
	{
		int res=0;
		LogUtil.println("jar connect...");
		try {
			this.control(ReaderExtra.CONNECT, new ByteArrayInputStream("sound".getBytes()));
			}catch (Exception e1) {
			res = 1;
			}
		return res;
	}
	
	/**
	 * Same 0-or-1 result for DISCONNECT; for usb or ch9326 readers, control also closes the shared
	 * USB connection.
	 */
	public int disconnect() {
		LogUtil.println("jar disconnect...");
		int res=0;
		try {
			this.control(ReaderExtra.DISCONNECT);
		} catch (Exception e) {
			res = 1;
		}
		return res;
	}

	/**
	 * A negative control result becomes a generic exception; the reply is whatever control copied
	 * into response.
	 */
	public byte[] apdu(byte[] command) throws Exception {

		ByteArrayInputStream request = new ByteArrayInputStream(command);
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		if (this.control(ReaderExtra.APDU_BYTES, request, response) < 0)
			throw new Exception("command err!!");
		return response.toByteArray();
	}

	/**
	 * Encodes the command and decodes the reply with the platform default charset.
	 */
	public String apdu(String command) throws Exception {
		ByteArrayInputStream request = new ByteArrayInputStream(command.getBytes());
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		this.control(ReaderExtra.APDU_STRING, request, response);
		return response.toString();
	}

	 
	public byte[] transceive(byte[] command) throws Exception {
		ByteArrayInputStream request = new ByteArrayInputStream(command);
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		LogUtil.println("transceive"+Ulitily.byteArrayToHexString(command));
		if (this.control(ReaderExtra.EXEC_BYTES, request, response) < 0)
		throw new Exception("command err!!");
		LogUtil.println("transceive end");
		return response.toByteArray();
	}

	public String transceive(String command) throws Exception {
		// Hex in, hex out: the string is converted to bytes, sent through the byte overload, and
		// the reply converted back to hex.
		return Ulitily.byteArrayToHexString(transceive(Ulitily.hexStringToByteArray(command)));
	}

	
	/**
	 * Any exception leaves rc at 0, so a failing STATUS query reads as disconnected instead of
	 * throwing.
	 */
	public boolean isConnected()
	{
		int rc = 0;
		try {
			rc = control(ReaderExtra.STATUS);
		} catch (Exception e) {
		}
		if(rc==COM_ON)
			return true;
		else
            return false;
	}

    public void ping() throws Exception {
		// Sends a fixed frame through EXEC_BYTES and discards the reply; only the status code is
		// checked.
		int err = this.control(ReaderExtra.EXEC_BYTES, new ByteArrayInputStream(new byte[]{2, 15, 17, 34, 51} ), new ByteArrayOutputStream());
		CException.throwException(err);
	}
    
	public  void search() throws Exception{
		// Opens the ISO 14443-A card type with mode 1, the same native call open(name) makes for a
		// non-empty name.
		int err = picc_open(CardType.iso14443A_card, 1);
		
		CException.throwException(err);
	}

	protected int uidLength() {
		return picc_uidlen();
	}
	
	public String getUidS() throws Exception {
		int len = picc_uidlen();
		byte[] uid = new byte[len];
		int err = picc_getuid(uid);
		CException.throwException(err);
		return Ulitily.byteArrayToHexString(uid);
	}
	
	private static int openSessionAndGetFd(Context cx) throws ExecutionException, InterruptedException {
		// Blocks on the future until the permission request resolves; a null connection becomes a
		// RuntimeException.
		UsbDeviceConnection connection = UsbPermissionObtainer.obtainFdFor(cx, usbDevice).get();
		if ( connection == null) {
			throw new RuntimeException(("Could not get a connection"));
		}
		usbChannel = connection;
		return connection.getFileDescriptor();
		
	}

	/**
	 * Scans every attached device and keeps the last one whose vendor and product IDs match the
	 * pair tested for cType; with no match it throws EUSBENUM. usbDevice is not cleared first, so
	 * a device kept by an earlier call still counts. It then opens a session and stores the file
	 * descriptor in usbFd and the device name in usbpath.
	 */
	public static void usbInitialize(Context cx, String cType) throws Exception {
		
		usbManager = (UsbManager) cx.getSystemService(Context.USB_SERVICE);
		if (usbManager == null) {
			// EGETUM (-86) means no USB service is available, and EUSBENUM (-87) below means no device matched.
			CException.throwException(CException.EGETUM);
		}
		
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		LogUtil.println("enumUsbDevice: "+ Integer.toHexString(deviceList.size()));
		while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();
            LogUtil.println("enumUsbDevice: vid: "+device.getVendorId()+"  pid:"+device.getProductId() + cType);
            
            if ("ch9326".equals(cType)) {
            	if (device.getVendorId() ==6790 && device.getProductId() ==57360)
            		usbDevice = device;
            }
            // This if/else is separate from the ch9326 test above, so for every cType except
            // pdiusbd12 the else pair is also tested and can set usbDevice.
            if ("pdiusbd12".equals(cType)) {
            	if (device.getVendorId() == 0x0471 && device.getProductId() == 0xa132)
            		usbDevice = device;            	
            } else {            
            	if (device.getVendorId() ==264 && device.getProductId() ==256)
            		usbDevice = device;
            }
            
        }	
		
		if (usbDevice == null) {
	          CException.throwException(CException.EUSBENUM);
	    }	
		usbFd = openSessionAndGetFd(cx);
		LogUtil.println("usb device file descriptor: "+Integer.toString(usbFd));
		usbpath = usbDevice.getDeviceName();
		LogUtil.println("usb device name: "+ usbpath);		
		
	}

	/**
	 * Loads usb1.0, then "reader" below SDK 21 or "reader.art" from SDK 21 on. A link failure
	 * throws ECOMOPEN; other errors are only logged before loaded is set. Any type outside the six
	 * names throws EARG; otherwise that type's singleton is returned after its setup.
	 */
	public static RFIDReader getInstance(Context cx, String type, int... pdata) throws Exception {
		
		audioManager = (AudioManager) cx.getSystemService(Context.AUDIO_SERVICE);
		if (!loaded) {
			try {
				System.loadLibrary("usb1.0");
				if (Integer.parseInt(Build.VERSION.SDK)<21){
					LogUtil.println("sysVersion: "+ Integer.parseInt(Build.VERSION.SDK));
					System.loadLibrary("reader");
				}else{
					LogUtil.println("sysVersion: "+ Integer.parseInt(Build.VERSION.SDK));
					System.loadLibrary("reader.art");
					LogUtil.println("sysVersion: "+ Integer.parseInt(Build.VERSION.SDK));
				}
			} catch (UnsatisfiedLinkError e) {
				LogUtil.println("Could not load library:"+e.getMessage());
			    CException.throwException(CException.ECOMOPEN);
			} catch (Throwable e) {
				LogUtil.println("Load Library  error: "+e.toString());
				}
			loaded = true;
		}
		
		if ("sound".equals(type) || "usb".equals(type) || "bluetooth".equals(type) || "uart".equals(type) || "ch9326".equals(type) || "pdiusbd12".equals(type)) {
			; 
		} else { 
			LogUtil.println("invalid comType  error: "+type);
			CException.throwException(CException.EARG);
		}

		if ("sound".equals(type)) {
			// For sound, system_init runs and the music stream is set to its maximum volume with
			// no UI flags.
			RFIDReader reader = SingletonClassHanlder.instance;

			system_init();
			int vol, max;
			AudioManager am = (AudioManager) cx.getSystemService(Context.AUDIO_SERVICE);
			vol = am.getStreamVolume (AudioManager.STREAM_MUSIC);
			max = am.getStreamMaxVolume (AudioManager.STREAM_MUSIC);
			am.setStreamVolume (AudioManager.STREAM_MUSIC, max, 0);
			
			return reader;
		} else if ("bluetooth".equals(type)) {

			// If the adapter is off, it is enabled on a separate thread, then this thread sleeps
			// 1000 ms. No socket is opened here; bluetoothUartOpen does that.
			RFIDReader reader = SingletonClassHanlderBluetooth.instance;
			BluetoothAdapter localBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			  
			final Thread thread = new Thread() {
				public void run() {
					BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
					if (!ba.isEnabled()) {
						ba.enable();
					}
				}
			};
		      thread.start();

		    try{
					Thread.sleep(1000);
				}catch(InterruptedException e){
					e.printStackTrace();
		   }
		    
		    
			localBluetoothAdapter.isEnabled();
			
			return reader;
		} else if ("ch9326".equals(type)) {
			RFIDReader reader = SingletonClassHanlderCh9326.instance;
			// A session is opened only while usbFd is -1, so later calls reuse the open one.
			if (usbFd == -1) {
				usbInitialize(cx, type);
			}
			return reader;
		} else if ("pdiusbd12".equals(type)) {
			RFIDReader reader = SingletonClassHanlderPdiusbd12.instance;
			if (usbFd == -1) {
				usbInitialize(cx, type);
			}
			return reader;
		} else if ("uart".equals(type)) {
			RFIDReader reader = SingletonClassHanlderUart.instance;

			return reader;
		}else {
			// Only "usb" reaches this branch, since the type was checked above.
			RFIDReader reader = SingletonClassHanlderUsb.instance;
			if (usbFd == -1) {
				usbInitialize(cx, type);
			}
			return reader; 
		} 

	}
	
	/**
	 * Loads usb1.0 and "reader" whatever the SDK level, and accepts only the sound type. It
	 * returns that singleton without running system_init or changing the volume.
	 */
	public static RFIDReader getInstance(String type, int... pdata) throws Exception {
		if (!loaded) {
			try {
				System.loadLibrary("usb1.0");
				System.loadLibrary("reader");
			} catch (UnsatisfiedLinkError e) {
				// If we can't do this, we can't call native methods; give up.
				LogUtil.println("Could not load library err:"+e.getMessage());
				CException.throwException(CException.ECOMOPEN);
			} catch (Throwable e) {
				LogUtil.println("Load Library  error: "+e.toString());
				}
			loaded = true;
		}
		
		if ("sound".equals(type)) {  
			; 
		} else { 
			CException.throwException(CException.EARG);
		}		
		
		return SingletonClassHanlder.instance;	
	}
	

	/**
	 * Returns null instead of throwing when loading or the type check fails.
	 */
	public static RFIDReader getInstance() {
		try {
			return getInstance("sound");
		} catch (Exception e) {
		}
		
		return  null;
	}

	/**
	 * These setters write static fields through this, so the streams change for every instance.
	 */
	public void SetBluetoothWriteIO(InputStream readio){
		this.bluetoothWriteIO = readio;
	}
	public void SetBluetoothReadIO(OutputStream writeio){
		this.bluetoothReadIO = writeio;
	}
	public InputStream GetBluetoothWriteIO( ){
		return this.bluetoothWriteIO;
	}
	public OutputStream GetBluetoothReadIO( ){
		return this.bluetoothReadIO;
	}
		
	/**
	 * Returns 0 once a reader answers and -1 otherwise. Each candidate gets an insecure RFCOMM
	 * socket to MY_UUID, and a connect failure moves on to the next. Once connected, the probe is
	 * written and input is polled for up to 5000 ms. The first bytes to arrive make that device
	 * the reader: its streams are stored, and the listener gets readerConnectted.
	 */
	public int bluetoothUartOpen() {

  
		int ret = 0;
		bluetoothConnected = false;
		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		Log.d(tag, "bluetoothUartOpen");
		BluetoothDevice[] blueDevices = null;
		BluetoothDevice chosen = _device;
		// With no device chosen, only bonded devices whose lower-cased name contains "hc",
		// "xishua" or "bt" are tried. _device keeps the device that answered after this method
		// returns, so later calls try only that device; when none answered it goes back to the
		// device chosen before.
		if(_device==null){
			Set<BluetoothDevice> pairedDevices = ba.getBondedDevices();
			
			blueDevices = pairedDevices.toArray(new BluetoothDevice[pairedDevices.size()]);

		}else{
			blueDevices = new BluetoothDevice[]{_device};
		}

		for (int i = 0; i < blueDevices.length; i++) {
			// The name filter applies only when no device was chosen before the call; a device
			// with a null name is skipped.
			if (chosen==null &&(blueDevices[i].getName()==null || !((blueDevices[i].getName().toLowerCase().contains("HC".toLowerCase()))||(blueDevices[i].getName().toLowerCase().contains("xishua"))||(blueDevices[i].getName().toLowerCase().contains("bt"))))) {
				continue;
			}
			_device = blueDevices[i];
			Log.d(tag, "pairedDevices"+_device.getName());
		
	        try {  
	        	
	        	Log.d(tag, "connect..begin"+_device.getName());
	            _socket = _device.createInsecureRfcommSocketToServiceRecord(UUID.fromString(MY_UUID));
	            _socket.connect();  
	            Log.d(tag, "connect..ok"+_device.getName());
	            
	        } catch (IOException e) {  
	        	
	            Log.e(tag,"pairedDevices err:"+_device.getName());  
	            e.printStackTrace();  
	            try {  
	                _socket.close();  
	                _socket = null;  
	            } catch (IOException e2) {  
	            	Log.e(tag,"pairedDevices socket close err:"+_device.getName());  
	                e2.printStackTrace();  
	            } 
	            
	            continue;  
	        }  
	        try {      
    			Log.d(tag, "try if reader..begin"+_device.getName());
    			InputStream socketInput = _socket.getInputStream();
	            OutputStream socketOutput = _socket.getOutputStream();
	            
		        // probe command; any reply within 5 s marks the device as a reader
		        byte[] probe = new byte[9];		        
		        probe[0] = 0x02;
		        probe[1] = 0x02;
		        probe[2] = 0x03;
		        probe[4] = 0x08;
		        probe[5] = 0x01;
		        probe[6] = 'A';
		        probe[7] = ' ';
		        probe[8] = 'b';
		        

		        String hexData=Ulitily.byteArrayToHexString(probe);
				Log.d("baudTest", "-->"+hexData);		
    			
	            socketOutput.write(probe);
	            // available() is busy-polled with no sleep. A reply is read into a 1024-byte array
	            // only for logging, and just the first realyReadSize bytes (two hex characters
	            // each) are logged.
	            byte[] readResult = new byte[1024];
    			long first = System.currentTimeMillis();
    		    long now = first;
    		    while (now - first < 10*500) {
    		        now = System.currentTimeMillis();
    		        int available = socketInput.available();
		            if(available>0){
		            	int realyReadSize = socketInput.read(readResult); 
		            	if (realyReadSize!=0) {
			            	hexData=Ulitily.byteArrayToHexString(readResult);
							Log.d("baudTest", "<--"+hexData.substring(0, realyReadSize*2));
						}
		        			            	
		                SetBluetoothWriteIO(socketInput);  
		    	        SetBluetoothReadIO(socketOutput); 
		    	        
		    			bluetoothConnected = true;
			            break;
		            }
    		    }
    		    // Leaves the device loop with the socket still open, because its streams are now
    		    // stored for reads and writes.
    		    if (bluetoothConnected)
                    break;
	        } catch (IOException e) {  
	            e.printStackTrace();  
	        }catch (Exception e) {  
	            e.printStackTrace();  
	        }  
	        // Reached when the probe got no reply or threw, so the socket is closed before the
	        // next candidate is tried.
	        try {
	            _socket.close();
	            _socket = null;
	        } catch (IOException e2) {
	            e2.printStackTrace();
	        }
			
        }
        if(bluetoothConnected == false){
        	_device = chosen;
        	Log.v(tag, "You have not turned on your device");
	        return -1;  
        }else{
        	if(readListener!=null){
        		readListener.readerConnectted();
        	}
        }
		return ret;
	}
	

	/**
	 * Clears the connected flag and both streams before closing the socket, and calls
	 * readerDisconnected every time, even if nothing was open.
	 */
	public int bluetoothUartClose() {
		bluetoothConnected = false;
		SetBluetoothReadIO(null);
		SetBluetoothWriteIO(null);
		if (_socket != null) {
			try {
				_socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}  
	        _socket = null;  
		}
		
        if(readListener!=null){
        	readListener.readerDisconnected();
        }
		return 0;
	}

	public int bluetoothUartFlush() {
		return 0;
	}

	/**
	 * Looks up removeBond by name through reflection; any failure is logged and otherwise ignored.
	 */
	private void unpairDevice(BluetoothDevice device) {
	    try {
	        Method m = device.getClass()
	                .getMethod("removeBond", (Class[]) null);
	        m.invoke(device, (Object[]) null);
	    } catch (Exception e) {
	    	Log.e("", e.getMessage());
	    }
	}
	
	public static String getBluetoothDeviceName() {
		return bluetoothDeviceName;
	}

	public static void setBluetoothDeviceName(String bluetoothDeviceName) {
		RFIDReader.bluetoothDeviceName = bluetoothDeviceName;
	}
	
	/**
	 * All-or-nothing read: unless at least size bytes are available, it returns 0 without
	 * consuming any. For example, with size 8 and 5 bytes waiting, it returns 0 and leaves them
	 * queued. A missing stream or an IOException closes the link and also returns 0, so the result
	 * cannot tell a failure from no data.
	 */
	public int bluetoothUartRead(byte[] buff, int size) {
		if(bluetoothWriteIO==null){
			bluetoothUartClose();
			return 0;
		}
		try {
			int available = bluetoothWriteIO.available();
        	if(available<size){
        		return 0;
        	}
			int realyReadSize = bluetoothWriteIO.read(buff, 0, size);
			if(realyReadSize <0 || realyReadSize>size){
				return 0;
			}
			return realyReadSize;
		} catch (IOException e) {
			bluetoothWriteIO = null;
			Log.e(tag,"bluetoothUartRead err, bluetoothWriteIO set to null");
			e.printStackTrace();
	        bluetoothUartClose();  
			return 0;
		}
	}

	/**
	 * Returns 0 once all size bytes are handed to the stream, and -1 when there is no stream or
	 * the write throws; either failure closes the link first.
	 */
	public int bluetoothUartWrite(byte[] buff, int size) {
		if(bluetoothReadIO==null){
			bluetoothUartClose();
			return -1;
		}
		try {

			bluetoothReadIO.write(buff, 0, size);
			return 0;
		} catch (IOException e) {
			bluetoothReadIO = null;
			Log.e(tag,"bluetoothUartWrite err, bluetoothReadIO set to null");
			e.printStackTrace();
	        bluetoothUartClose();  
			return -1;
		}
	}
	/**
	 * Set only by bluetoothUartOpen when a probe gets a reply, and cleared by bluetoothUartClose.
	 */
	private static boolean bluetoothConnected = false;
	private static String bluetoothDeviceName=null;

	/**
	 * Service UUID passed to createInsecureRfcommSocketToServiceRecord for every candidate device.
	 */
	private static final String MY_UUID = "00001101-0000-1000-8000-00805F9B34FB";
	
	public void setReadListener(ReaderStatusListener readListener) {
		this.readListener = readListener;
	}

	public BluetoothDevice get_device() {
		return _device;
	}

	/**
	 * A device set before bluetoothUartOpen makes that method try only this device and skip the
	 * name filter.
	 */
	public void set_device(BluetoothDevice _device) {
		this._device = _device;
	}

}
