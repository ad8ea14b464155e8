/*
 * Hands out one shared device object per role (printer, card reader and LED display). The concrete
 * class is chosen from AppConfig.MODEL on the first request and cached in a map, so every later
 * call returns the same instance. Printers and readers receive the Context through inject() when
 * created. A model with no match for a role gets an InvalidHD, which is cached as well.
 */
package cn.com.bratetec.nzpos.hardware;

import android.content.Context;

import cn.com.bratetec.nzpos.config.AppConfig;
import cn.com.bratetec.nzpos.hardware.led.DuoxiLed;
import cn.com.bratetec.nzpos.hardware.printer.AiBaoPrinter;
import cn.com.bratetec.nzpos.hardware.printer.DuoXiSerialPrinter;
import cn.com.bratetec.nzpos.hardware.printer.DuoxiPrinter;
import cn.com.bratetec.nzpos.hardware.printer.PaGuHighPrinter;
import cn.com.bratetec.nzpos.hardware.printer.PaGuPrinter;
import cn.com.bratetec.nzpos.hardware.reader.DuoXiSerialCardReader;
import cn.com.bratetec.nzpos.hardware.reader.DuoxiCardReader;
import cn.com.bratetec.nzpos.hardware.reader.PaGuHighCardReader;
import cn.com.bratetec.nzpos.hardware.reader.UsbCardReader;
import cn.com.bratetec.nzpos.model.CardInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class HardwareProvider {
    private static final String PRINTER = "printer";
    private static final String READER = "reader";
    private static final String LED = "led";

    /**
     * Created eagerly at class load; getProvider() always returns this instance.
     */
    private static HardwareProvider sProvider = new HardwareProvider();

    public static HardwareProvider getProvider() {
        return sProvider;
    }

    /**
     * Keyed by the role constants, so it holds at most one device per role.
     */
    private Map<String, HD> hardwares = new HashMap<>();

    private HardwareProvider() {

    }

    /**
     * T is inferred from the caller and cast unchecked, so the caller must ask for a type the
     * chosen printer class actually has. Example: MODEL "S2809" yields PaGuHighPrinter here and
     * PaGuHighCardReader from getReader.
     */
    public <T extends HD<JSONArray, Boolean>> T getPrinter(Context context) {
        HD hd = getHD(PRINTER);
        // A cached device is returned without using this context, so only the context of the first
        // call is injected.
        if (hd != null) {
            return (T) hd;
        }
        switch (AppConfig.MODEL) {
            case "JP762AAAS9":
            case "S2809":
                hd = new PaGuHighPrinter();
                hd.inject(context);
                break;
            case "FH3288A":
                hd = new PaGuPrinter();
                hd.inject(context);
                break;
            case "rk3288":
                hd = new DuoxiPrinter();
                hd.inject(context);
                break;
            case "232.COM":
                hd = new DuoXiSerialPrinter();
                hd.inject(context);
                break;
            case "POS8812Pro":
            case "WT32814":
                hd = new AiBaoPrinter();
                hd.inject(context);
                break;
            default:
                // Unknown models get the placeholder, which is stored like a real device, so the
                // model is not checked again.
                hd = InvalidHD.newIt();
        }
        putHD(PRINTER, hd);
        return (T) hd;
    }

    public HD<Void, CardInfo> getReader(Context context) {
        HD hd = getHD(READER);
        if (hd != null) {
            return hd;
        }
        switch (AppConfig.MODEL) {
            case "FH3288A":
            case "POS8812Pro":
            case "JP762AAAS9":
                hd = new UsbCardReader();
                hd.inject(context);
                break;
            case "S2809":
                hd = new PaGuHighCardReader();
                hd.inject(context);
                break;
            case "rk3288":
                hd = new DuoxiCardReader();
                hd.inject(context);
                break;
            case "232.COM":
                hd = new DuoXiSerialCardReader();
                hd.inject(context);
                break;
            default:
                hd = InvalidHD.newIt();
        }
        putHD(READER, hd);
        return hd;
    }

    /**
     * Unlike the printer and the reader, the LED device is built without inject() and needs no
     * Context.
     */
    public HD<JSONArray, Boolean> getLed() {
        HD hd = getHD(LED);
        if (hd != null) {
            return hd;
        }
        switch (AppConfig.MODEL) {
            case "POS8812Pro":
            case "rk3288":
            case "232.COM":
                hd = new DuoxiLed();
                break;
            default:
                hd = InvalidHD.newIt();
        }
        putHD(LED, hd);
        return hd;
    }

    private void putHD(String flag, HD hd) {
        hardwares.put(flag, hd);
    }

    private <R, T> HD<R, T> getHD(String flag) {
        return hardwares.get(flag);
    }

    /**
     * Placeholder for missing hardware: connect() always returns false, and every action answers
     * its listener with an invalid-hardware error.
     */
    private static class InvalidHD<R, T> implements HD<R, T> {
        public static <R, T> InvalidHD<R, T> newIt() {
            return new InvalidHD<>();
        }

        @Override
        public boolean connect() {
            return false;
        }

        @Override
        public void disconnect() {

        }

        @Override
        public void doAction(int action, Request<R> r, ResponseListener<T> t) {
            t.response(new Response<T>(name(), new IllegalStateException("无效硬件！")));
        }

        @Override
        public void inject(Object... args) {

        }

        @Override
        public String name() {
            return "invalid";
        }
    }
}
