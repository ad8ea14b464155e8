/*
 * Formats error-level log messages and sends them to logcat, a daily file, or both, as set by one
 * shared static Config. eTag builds the text from an optional call-stack header and each formatted
 * item, optionally boxes it, then checks each output's switch and level filter; file output goes
 * through a synchronized append. Config setters return the same instance so they chain, and any
 * change applies from the next eTag call.
 */
package com.zentatro.baselibrary.utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.RequestBody;
import okio.Buffer;

/**
 * 日志工具：总开关、控制台开关和文件开关由 {@link Config} 设置
 */
public class LogUtils {
    /**
     * One instance shared by every caller; getConfig hands out this instance itself for changes,
     * not a copy.
     */
    private static final Config CONFIG = new Config();

    public static Config getConfig() {
        return CONFIG;
    }

    public static void eTag(String tag, Object... contents) {
        // Returning here skips the stack walk and all formatting when nothing would be written.
        if (!CONFIG.logSwitch || (!CONFIG.consoleSwitch && !CONFIG.log2FileSwitch)) {
            return;
        }
        String fullTag = CONFIG.globalTag + (tag == null ? "" : tag);
        StringBuilder sb = new StringBuilder();
        if (CONFIG.logHeadSwitch) {
            StackTraceElement[] stack = new Throwable().getStackTrace();
            // Index 0 is eTag itself, so printing starts at 1. The default stackDeep of 1 prints
            // only eTag's direct caller, and 0 or less prints none.
            for (int i = 1; i < stack.length && i <= CONFIG.stackDeep; i++) {
                sb.append(stack[i]).append('\n');
            }
        }
        // A null varargs array is skipped, while a null element prints as "null".
        if (contents != null) {
            for (Object content : contents) {
                sb.append(format(content)).append('\n');
            }
        }
        String msg = CONFIG.borderSwitch ? "┌────\n" + sb + "└────" : sb.toString();
        // ERROR passes any filter up to its own level. The default VERBOSE filter lets it through,
        // while a filter set to ASSERT blocks it.
        if (CONFIG.consoleSwitch && Log.ERROR >= CONFIG.consoleFilter) {
            Log.e(fullTag, msg);
        }
        if (CONFIG.log2FileSwitch && Log.ERROR >= CONFIG.fileFilter) {
            write(fullTag, msg);
        }
    }

    /**
     * Turns one item into text: null becomes "null", throwables become full stack traces, and an
     * okhttp RequestBody becomes its written body.
     */
    private static String format(Object content) {
        if (content == null) {
            return "null";
        }
        if (content instanceof Throwable) {
            return Log.getStackTraceString((Throwable) content);
        }
        if (content instanceof RequestBody) {
            Buffer buffer = new Buffer();
            try {
                ((RequestBody) content).writeTo(buffer);
                // Reads the body as UTF-8 whatever its content type; if writing fails, toString is
                // used instead.
                return buffer.readUtf8();
            } catch (IOException e) {
                return content.toString();
            }
        }
        return content.toString();
    }

    /**
     * Synchronized so that concurrent eTag calls append whole entries one after another.
     */
    private static synchronized void write(String tag, String msg) {
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
        // The name is filePrefix plus the current yyyy-MM-dd day plus .txt, so each day starts a
        // new file under dir.
        File file = new File(CONFIG.dir, CONFIG.filePrefix + day + ".txt");
        file.getParentFile().mkdirs();
        // Append mode keeps earlier entries, and try-with-resources closes the writer after each
        // entry.
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.CHINA).format(new Date()) + " E/" + tag + "\n" + msg + "\n");
        } catch (IOException e) {
            // A failure goes only to logcat and never reaches the caller.
            Log.e(tag, "log to file failed", e);
        }
    }

    public static class Config {
        private boolean logSwitch = true;
        private boolean consoleSwitch = true;
        private String globalTag = "";
        private boolean logHeadSwitch = true;
        /**
         * Off by default, so nothing is written to files until it is switched on.
         */
        private boolean log2FileSwitch;
        private String dir = "";
        private String filePrefix = "util";
        private boolean borderSwitch = true;
        private int consoleFilter = Log.VERBOSE;
        private int fileFilter = Log.VERBOSE;
        /**
         * Number of caller frames printed in the header, counted from eTag's caller.
         */
        private int stackDeep = 1;

        public Config setLogSwitch(boolean logSwitch) {
            this.logSwitch = logSwitch;
            return this;
        }

        public Config setConsoleSwitch(boolean consoleSwitch) {
            this.consoleSwitch = consoleSwitch;
            return this;
        }

        public Config setGlobalTag(String globalTag) {
            this.globalTag = globalTag;
            return this;
        }

        public Config setLogHeadSwitch(boolean logHeadSwitch) {
            this.logHeadSwitch = logHeadSwitch;
            return this;
        }

        public Config setLog2FileSwitch(boolean log2FileSwitch) {
            this.log2FileSwitch = log2FileSwitch;
            return this;
        }

        public Config setDir(String dir) {
            this.dir = dir;
            return this;
        }

        public Config setFilePrefix(String filePrefix) {
            this.filePrefix = filePrefix;
            return this;
        }

        public Config setBorderSwitch(boolean borderSwitch) {
            this.borderSwitch = borderSwitch;
            return this;
        }

        public Config setConsoleFilter(int consoleFilter) {
            this.consoleFilter = consoleFilter;
            return this;
        }

        public Config setFileFilter(int fileFilter) {
            this.fileFilter = fileFilter;
            return this;
        }

        public Config setStackDeep(int stackDeep) {
            this.stackDeep = stackDeep;
            return this;
        }

        @Override
        public String toString() {
            return "switch: " + logSwitch + "\nconsole: " + consoleSwitch + "\ntag: " + globalTag
                    + "\nhead: " + logHeadSwitch + "\nfile: " + log2FileSwitch + "\ndir: " + dir
                    + "\nfilePrefix: " + filePrefix + "\nborder: " + borderSwitch
                    + "\nconsoleFilter: " + consoleFilter + "\nfileFilter: " + fileFilter
                    + "\nstackDeep: " + stackDeep;
        }
    }
}
