package com.zentatro.idcardlibrary.utils;

import com.zentatro.idcardlibrary.entity.IDCardInfo;

/**
 * Description: 身份证信息接口
 */
public interface OnIDCardInfoListener {
    /**
     功能介绍: 身份证信息
     传入参数: info 身份证信息, path 头像路径
     返回参数: void
     */
    void onIDCardInfo(IDCardInfo info, String path);
}
