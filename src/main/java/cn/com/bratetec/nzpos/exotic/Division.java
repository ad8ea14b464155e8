/*
 * Maps a free-text place name to a province-level administrative code. DivisionIds holds the code
 * of each province, municipality, autonomous region and special region, and getDivisionId returns
 * the first code whose short name appears inside the given text.
 */
package cn.com.bratetec.nzpos.exotic;

import android.util.SparseArray;

import cn.com.bratetec.nzpos.tool.Strings;

/**
 * 行政区划
 */
public class Division {

    /**
     * Keys are six-digit codes ending in 0000; SparseArray keeps them sorted ascending, which
     * fixes the scan order in getDivisionId.
     */
    private static final SparseArray<String> DivisionIds = new SparseArray<String>() {
        {
            put(110000, "北京");
            put(120000, "天津");
            put(130000, "河北");
            put(140000, "山西");
            put(150000, "内蒙古");
            put(210000, "辽宁");
            put(220000, "吉林");
            put(230000, "黑龙江");
            put(310000, "上海");
            put(320000, "江苏");
            put(330000, "浙江");
            put(340000, "安徽");
            put(350000, "福建");
            put(360000, "江西");
            put(370000, "山东");
            put(410000, "河南");
            put(420000, "湖北");
            put(430000, "湖南");
            put(440000, "广东");
            put(450000, "广西");
            put(460000, "海南");
            put(500000, "重庆");
            put(510000, "四川");
            put(520000, "贵州");
            put(530000, "云南");
            put(540000, "西藏");
            put(610000, "陕西");
            put(620000, "甘肃");
            put(630000, "青海");
            put(640000, "宁夏");
            put(650000, "新疆");
            put(710000, "台湾");
            put(810000, "香港");
            put(820000, "澳门");
        }
    };

    /**
     * Matches by substring, not equality, so "广东省深圳市" contains "广东" and yields 440000. The scan
     * runs from the smallest code up and stops at the first hit.
     */
    public static int getDivisionId(String divisionName) {
        // Empty input and text that matches no name both return -1.
        if (Strings.empty(divisionName)) return -1;
        int size = DivisionIds.size();
        for (int i = 0; i < size; i++) {
            if (divisionName.contains(DivisionIds.valueAt(i))) {
                return DivisionIds.keyAt(i);
            }
        }
        return -1;
    }
}
