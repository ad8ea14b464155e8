/*
 * Single null check: true for every object except null.
 */
package cn.com.bratetec.nzpos.tool;

public class Objects extends NoInstance {

    public static boolean nonNull(Object o) {
        return o != null;
    }
}
