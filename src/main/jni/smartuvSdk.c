/*
 * The SDK's native image routine for com.selraria.smartuv.sdk.ImageUtils.
 *
 * Process turns one device frame (width*height grey bytes, row after row) into RGBA bytes for an
 * ARGB_8888 bitmap that is height wide and width tall: every pixel opaque grey, the frame turned a
 * quarter turn clockwise, so source pixel (x, y) lands at column height-1-y of row x.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_com_selraria_smartuv_sdk_ImageUtils_Process(JNIEnv *env, jclass clazz, jbyteArray i_sourceArray,
                                                 jbyteArray o_rgbaArray, jint width, jint height)
{
    jbyte *src = (*env)->GetPrimitiveArrayCritical(env, i_sourceArray, NULL);
    if (src == NULL)
        return;
    jbyte *dst = (*env)->GetPrimitiveArrayCritical(env, o_rgbaArray, NULL);
    if (dst == NULL) {
        (*env)->ReleasePrimitiveArrayCritical(env, i_sourceArray, src, JNI_ABORT);
        return;
    }

    for (jint y = 0; y < height; y++) {
        const jbyte *row = src + (long) y * width;
        for (jint x = 0; x < width; x++) {
            jbyte *out = dst + ((long) x * height + (height - 1 - y)) * 4;
            out[0] = out[1] = out[2] = row[x];
            out[3] = (jbyte) 0xFF;
        }
    }

    (*env)->ReleasePrimitiveArrayCritical(env, o_rgbaArray, dst, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, i_sourceArray, src, JNI_ABORT);
}
