/*
 * Callback that receives one full barcode string built from scanner key events.
 */
package cn.com.bratetec.nzpos.hardware.scan;

/**
 * 扫码数据处理接口
 */
public interface OnScanSuccessListener {
    void onScanSuccess(String barcode);
}
