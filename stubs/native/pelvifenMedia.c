/*
 * Stand-in for the native media engine libpelvifenMedia (see README): the WebRTC natives that the
 * SDK's own paths reach on this host. It encodes and decodes nothing: the video factories are empty
 * handles and the capturer's source only keeps its state, dropping every frame.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#include "source.h"

/* Factory handles that DefaultVideoEncoderFactory/DefaultVideoDecoderFactory keep */
JNIEXPORT jlong JNICALL Java_org_webrtc_SoftwareVideoEncoderFactory_nativeCreateFactory(JNIEnv *env, jclass cls) {
    return (jlong)(intptr_t)calloc(1, 1);
}

JNIEXPORT jlong JNICALL Java_org_webrtc_SoftwareVideoDecoderFactory_nativeCreateFactory(JNIEnv *env, jclass cls) {
    return (jlong)(intptr_t)calloc(1, 1);
}

/* NativeAndroidVideoTrackSource, behind the NativeCapturerObserver that libpelvifen creates */
JNIEXPORT void JNICALL Java_org_webrtc_NativeAndroidVideoTrackSource_nativeSetState(JNIEnv *env, jclass cls, jlong source,
                                                                                     jboolean started) {
    ((VideoSource *)(intptr_t)source)->started = started;
}

/* No frame is encoded: a null result tells the observer to drop the frame */
JNIEXPORT jobject JNICALL Java_org_webrtc_NativeAndroidVideoTrackSource_nativeAdaptFrame(JNIEnv *env, jclass cls, jlong source,
                                                                                          jint width, jint height,
                                                                                          jint rotation, jlong timestampNs) {
    return NULL;
}

/* Histogram: the camera session's metrics, each kept as a count of its samples */
static jlong new_histogram(void) { return (jlong)(intptr_t)calloc(1, sizeof(long)); }

JNIEXPORT jlong JNICALL Java_org_webrtc_Histogram_nativeCreateCounts(JNIEnv *env, jclass cls, jstring name, jint min,
                                                                      jint max, jint bucketCount) {
    return new_histogram();
}

JNIEXPORT jlong JNICALL Java_org_webrtc_Histogram_nativeCreateEnumeration(JNIEnv *env, jclass cls, jstring name, jint max) {
    return new_histogram();
}

JNIEXPORT void JNICALL Java_org_webrtc_Histogram_nativeAddSample(JNIEnv *env, jclass cls, jlong histogram, jint sample) {
    (*(long *)(intptr_t)histogram)++;
}
