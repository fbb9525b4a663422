package com.ixlalor.escpos;

/**
 * 响应回调接口
 */
public interface ResponseCallback {

    /**
     * 数据包响应回调
     *
     * @param transport 传输通道
     * @param packet 数据包
     */
    void onResponse(Transport transport, DataPacket packet);
}
