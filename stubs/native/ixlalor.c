/*
 * Stand-in for the native library "ixlalor" (a prebuilt binary that can't be had): the one call
 * SSImageProcessingUtils makes, turning grey pixels into a 1-bit raster by error diffusion.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

/*
 * grey: one byte a pixel, greyBytesPerLine bytes a row. mono: one bit a pixel, most significant
 * bit first, monoBytesPerLine bytes a row; a set bit is black. Floyd-Steinberg around 128.
 */
JNIEXPORT jboolean JNICALL
Java_com_galtatro_ixlalor_ixlalor_1utils_SSImageProcessingUtils_GetMonoImageHorizontalMSBDataFromGrayImageUseErrorDiffusionMethod(
        JNIEnv *env, jclass cls, jbyteArray grey, jint width, jint height, jint greyBytesPerLine,
        jbyteArray mono, jint monoBytesPerLine) {
    (void) cls;
    if (grey == NULL || mono == NULL || width <= 0 || height <= 0
            || greyBytesPerLine < width || monoBytesPerLine < (width + 7) / 8
            || (*env)->GetArrayLength(env, grey) < (jsize) greyBytesPerLine * height
            || (*env)->GetArrayLength(env, mono) < (jsize) monoBytesPerLine * height) {
        return JNI_FALSE;
    }
    int *level = malloc(sizeof(int) * (size_t) width * (size_t) height);
    if (level == NULL) {
        return JNI_FALSE;
    }
    jbyte *src = (*env)->GetByteArrayElements(env, grey, NULL);
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            level[y * width + x] = (unsigned char) src[y * greyBytesPerLine + x];
        }
    }
    (*env)->ReleaseByteArrayElements(env, grey, src, JNI_ABORT);

    jbyte *dst = (*env)->GetByteArrayElements(env, mono, NULL);
    memset(dst, 0, (size_t) monoBytesPerLine * (size_t) height);
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            int old = level[y * width + x];
            int new = old < 128 ? 0 : 255;
            if (new == 0) {
                dst[y * monoBytesPerLine + x / 8] |= (jbyte) (0x80 >> (x % 8));
            }
            int err = old - new;
            if (x + 1 < width) level[y * width + x + 1] += err * 7 / 16;
            if (y + 1 < height) {
                if (x > 0) level[(y + 1) * width + x - 1] += err * 3 / 16;
                level[(y + 1) * width + x] += err * 5 / 16;
                if (x + 1 < width) level[(y + 1) * width + x + 1] += err / 16;
            }
        }
    }
    (*env)->ReleaseByteArrayElements(env, mono, dst, 0);
    free(level);
    return JNI_TRUE;
}
