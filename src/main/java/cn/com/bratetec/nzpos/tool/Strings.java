/*
 * Null-tolerant string checks: null counts as empty, contains is false if either side is null, and
 * equals treats two nulls as equal.
 */
package cn.com.bratetec.nzpos.tool;

public class Strings extends NoInstance {

    public static boolean empty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean nonEmpty(String s) {
        return !empty(s);
    }

    public static boolean contains(String s, String part) {
        return s != null && part != null && s.contains(part);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
