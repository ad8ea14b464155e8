/*
 * Drives a serial customer display. connect opens the port and sends the init command, and on any
 * failure it resets the fields so the display counts as disconnected. doAction needs a prior
 * successful connect. It writes the first body element as the display text, and every outcome goes
 * to the listener as a Response, apart from the disconnected case, which throws.
 */
package cn.com.bratetec.nzpos.hardware.led;

import cn.com.bratetec.nzpos.hardware.DisconnectedException;
import cn.com.bratetec.nzpos.hardware.HD;
import cn.com.bratetec.nzpos.hardware.Request;
import cn.com.bratetec.nzpos.hardware.Response;
import cn.com.bratetec.nzpos.tool.L;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;

/**
 * 客显（LED 顾客显示屏），串口 /dev/ttyS1，2400 波特率。
 * 请求数组的第一个元素是要显示的金额，以客显指令 ESC Q A 金额 CR 发送。
 */
public class DuoxiLed implements HD<JSONArray, Boolean> {
    private static final String LED_SERIAL_PORT = "/dev/ttyS1";
    private static final int LED_BAUD_RATE = 2400;
    private static final byte ESC = 0x1B;

    private SerialPort mSerialPort;
    private OutputStream mOutputStream;

    @Override
    public boolean connect() {
        try {
            // The trailing 0 is the flags argument passed to SerialPort.
            mSerialPort = new SerialPort(new File(LED_SERIAL_PORT), LED_BAUD_RATE, 0);
            mOutputStream = mSerialPort.getOutputStream();
            // 初始化客显
            mOutputStream.write(new byte[]{ESC, '@'});
            mOutputStream.flush();
            return true;
        } catch (IOException | SecurityException e) {
            L.e("====客显连接失败 " + e);
            disconnect();
            return false;
        }
    }

    @Override
    public void disconnect() {
        if (mSerialPort != null) {
            // Closing the port also ends its stream, so both fields are cleared.
            mSerialPort.close();
        }
        mSerialPort = null;
        mOutputStream = null;
    }

    @Override
    public void doAction(int action, Request<JSONArray> r, ResponseListener<Boolean> responseListener) throws DisconnectedException {
        // A null stream means connect was never called or failed, so the caller gets an exception,
        // not a Response.
        if (mOutputStream == null) {
            throw new DisconnectedException("客显未连接");
        }
        JSONArray body = r == null ? null : r.getBody();
        // A missing request or an empty array reports an IllegalArgumentException through the
        // listener and writes nothing.
        if (body == null || body.length() == 0) {
            responseListener.response(new Response<>(name(), new IllegalArgumentException("无显示内容")));
            return;
        }
        try {
            mOutputStream.write(new byte[]{ESC, 'Q', 'A'});
            // ["12.50"] sends ESC Q A, the bytes of 12.50, then CR. A number element goes through
            // its string form, and characters outside ASCII are replaced when encoded.
            mOutputStream.write(body.optString(0).getBytes(StandardCharsets.US_ASCII));
            mOutputStream.write('\r');
            mOutputStream.flush();
            responseListener.response(new Response<>(name(), true));
        } catch (IOException e) {
            // Write errors are reported as a failed Response and the port stays open.
            responseListener.response(new Response<>(name(), e));
        }
    }

    @Override
    public void inject(Object... args) {
    }

    @Override
    public String name() {
        return "DuoxiLed";
    }
}
