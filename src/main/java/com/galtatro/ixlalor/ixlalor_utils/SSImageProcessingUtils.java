package com.galtatro.ixlalor.ixlalor_utils;

/**
 * The native library is loaded once, when the class is first used. If libixlalor is absent, that
 * first use fails with UnsatisfiedLinkError.
 */
public class SSImageProcessingUtils {

    static {
        // 加载名为ixlalor的共享库
        System.loadLibrary("ixlalor");
    }

    /**
    * 使用误差扩散方法将灰度图像数据转换为单色图像数据
    *
    *Get the single color image horizontal MSB data from the grayscale image data using the error diffusion method
    */
    public static native boolean GetMonoImageHorizontalMSBDataFromGrayImageUseErrorDiffusionMethod(byte[] pDatBuffer,int width,int height,int greyBytesPerLine,byte[] pMonoDatBuff,int monoBytesPerLine);
}
