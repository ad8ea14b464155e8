/*
 * Array helper in which a null array counts as empty.
 */
package cn.com.bratetec.nzpos.tool;

public class Lists extends NoInstance {

    public static boolean empty(Object[] array) {
        return array == null || array.length == 0;
    }
}
