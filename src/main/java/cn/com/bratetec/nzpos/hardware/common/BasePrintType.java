package cn.com.bratetec.nzpos.hardware.common;

import cn.com.bratetec.nzpos.hardware.Response;

import org.json.JSONArray;

/**
 * 打印的基础控制类<p>
 *
 */
public interface BasePrintType {

    /**
     *<p>打印商品信息</p>
     */
    Response<Boolean> printProductInfo(JSONArray obj);
    /**
     *条形码打印
     */
    Response<Boolean> printBarCodeInfo(JSONArray obj);
    /**
     * 打开钱箱
     */
    void openDrawer();
}
