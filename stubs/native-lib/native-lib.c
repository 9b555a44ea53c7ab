/*
 * Stand-in for libnative-lib.so, the device's proprietary calibration library (multi-camera tilt
 * calibration and verification, the multical disparity / sensor-crop / self-repair routines and
 * the UDC calibration library). No registry serves it, so this plain C stand-in holds every
 * native method that the Java side declares, under the JNI names of its classes, and returns
 * results of the sizes and layouts that the callers read. It computes no real calibration:
 * - tilt calibration: 316 bytes a pair (zeros); verification: 12 bytes a pair (three floats, each
 *   the count of verification images pushed); with no init or no image pushed, a 4-byte
 *   little-endian error code instead;
 * - convert / compensate / simple cal: the input returned unchanged; rv to ra: radians to degrees;
 * - need-pair query: one 4-int record {pair, rvFlag, sxsyFlag, fpk} per sxsy pair;
 * - UDC: 1921-byte results; the calibration result carries the captured G value in its four AWB
 *   channels (R, Gr, Gb, B at 0x34..0x3a); master cal: {R/G, B/G}; verification score: 1.0
 *   (a negative code, as the library gives, with no init or no image pushed).
 * Library codes: 0 is success, negative is an error (-1 not initialised, -2 no image pushed).
 */
#include <jni.h>
#include <string.h>

#define TILT_BYTES_PER_PAIR 316
#define TILT_VERI_BYTES_PER_PAIR 12
#define UDC_RESULT_SIZE 1921
#define UDC_AWB_R_POSITION 0x34

#define RADIANS_TO_DEGREES 57.29577951308232

#define ERR_NOT_INITIALISED (-1)
#define ERR_NO_IMAGE (-2)

static int tiltPairCount = 0;
static int tiltCalInit = 0;
static int tiltVeriInit = 0;
static int tiltCalImages = 0;
static int tiltVeriImages = 0;

static int udcCalInit = 0;
static int udcVeriInit = 0;
static int udcCalImages = 0;
static int udcVeriImages = 0;
static float udcGValue = 0;

static jbyteArray newByteArray(JNIEnv *env, const jbyte *data, jsize length) {
    jbyteArray array = (*env)->NewByteArray(env, length);
    if (array != NULL && data != NULL) {
        (*env)->SetByteArrayRegion(env, array, 0, length, data);
    }
    return array;
}

static jbyteArray errorCode(JNIEnv *env, jint code) {
    jbyte le[4] = {(jbyte) (code & 0xff), (jbyte) ((code >> 8) & 0xff),
                   (jbyte) ((code >> 16) & 0xff), (jbyte) ((code >> 24) & 0xff)};
    return newByteArray(env, le, 4);
}

static jbyteArray copyByteArray(JNIEnv *env, jbyteArray source) {
    if (source == NULL) {
        return NULL;
    }
    jsize length = (*env)->GetArrayLength(env, source);
    jbyteArray array = (*env)->NewByteArray(env, length);
    if (array == NULL) {
        return NULL;
    }
    jbyte *data = (*env)->GetByteArrayElements(env, source, NULL);
    (*env)->SetByteArrayRegion(env, array, 0, length, data);
    (*env)->ReleaseByteArrayElements(env, source, data, JNI_ABORT);
    return array;
}

static jfloatArray copyFloatArray(JNIEnv *env, jfloatArray source) {
    if (source == NULL) {
        return NULL;
    }
    jsize length = (*env)->GetArrayLength(env, source);
    jfloatArray array = (*env)->NewFloatArray(env, length);
    if (array == NULL) {
        return NULL;
    }
    jfloat *data = (*env)->GetFloatArrayElements(env, source, NULL);
    (*env)->SetFloatArrayRegion(env, array, 0, length, data);
    (*env)->ReleaseFloatArrayElements(env, source, data, JNI_ABORT);
    return array;
}

/* ---- com.sec.factory.cameralyzer.module.MultiCameraTiltCal ---- */

JNIEXPORT jint JNICALL Java_com_sec_factory_cameralyzer_module_MultiCameraTiltCal_nativeInitCalibration(
        JNIEnv *env, jclass clazz, jint mode, jintArray carTypes, jfloatArray chartInfo, jbyteArray logTag) {
    /* carTypes holds three ints a pair: camera 1, camera 2 and a type */
    tiltPairCount = carTypes == NULL ? 0 : (*env)->GetArrayLength(env, carTypes) / 3;
    tiltCalInit = 1;
    tiltCalImages = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_sec_factory_cameralyzer_module_MultiCameraTiltCal_nativeInitVerification(
        JNIEnv *env, jclass clazz, jint mode, jintArray pairs, jfloatArray chartInfo, jbyteArray calResult,
        jbyteArray logTag) {
    tiltPairCount = pairs == NULL ? 0 : (*env)->GetArrayLength(env, pairs) / 3;
    tiltVeriInit = 1;
    tiltVeriImages = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_sec_factory_cameralyzer_module_MultiCameraTiltCal_nativePushCalibrationImage(
        JNIEnv *env, jclass clazz, jlong addr, jint camType) {
    if (!tiltCalInit) {
        return ERR_NOT_INITIALISED;
    }
    tiltCalImages++;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_sec_factory_cameralyzer_module_MultiCameraTiltCal_nativePushVerificaionImage(
        JNIEnv *env, jclass clazz, jlong addr, jint camType) {
    if (!tiltVeriInit) {
        return ERR_NOT_INITIALISED;
    }
    tiltVeriImages++;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_sec_factory_cameralyzer_module_MultiCameraTiltCal_nativeUninitCalibration(
        JNIEnv *env, jclass clazz) {
    tiltCalInit = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_sec_factory_cameralyzer_module_MultiCameraTiltCal_nativeUninitVerification(
        JNIEnv *env, jclass clazz) {
    tiltVeriInit = 0;
    return 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_sec_factory_cameralyzer_module_MultiCameraTiltCal_nativeGetCalibrationResult(
        JNIEnv *env, jclass clazz) {
    if (!tiltCalInit || tiltPairCount <= 0) {
        return errorCode(env, ERR_NOT_INITIALISED);
    }
    if (tiltCalImages == 0) {
        return errorCode(env, ERR_NO_IMAGE);
    }
    return (*env)->NewByteArray(env, tiltPairCount * TILT_BYTES_PER_PAIR);
}

JNIEXPORT jbyteArray JNICALL Java_com_sec_factory_cameralyzer_module_MultiCameraTiltCal_nativeGetVerificationResult(
        JNIEnv *env, jclass clazz) {
    if (!tiltVeriInit || tiltPairCount <= 0) {
        return errorCode(env, ERR_NOT_INITIALISED);
    }
    if (tiltVeriImages == 0) {
        return errorCode(env, ERR_NO_IMAGE);
    }
    jsize length = tiltPairCount * TILT_VERI_BYTES_PER_PAIR;
    jbyteArray result = (*env)->NewByteArray(env, length);
    jfloat value = (jfloat) tiltVeriImages;
    /* the hosts (x86-64, ARMv8) are little-endian, as the Java side reads the floats */
    for (jsize i = 0; result != NULL && i < length; i += 4) {
        (*env)->SetByteArrayRegion(env, result, i, 4, (const jbyte *) &value);
    }
    return result;
}

JNIEXPORT void JNICALL Java_com_sec_factory_cameralyzer_module_MultiCameraTiltCal_nativeSetGuideBoxPoints(
        JNIEnv *env, jclass clazz, jint position, jint sub, jfloatArray guidePoints, jint length) {
}

JNIEXPORT void JNICALL Java_com_sec_factory_cameralyzer_module_MultiCameraTiltCal_nativeSetMulticalMode(
        JNIEnv *env, jclass clazz, jint mode) {
}

/* ---- com.sec.factory.cameralyzer.module.subprocessor.MulticalDisparityCompensator ---- */

JNIEXPORT void JNICALL Java_com_sec_factory_cameralyzer_module_subprocessor_MulticalDisparityCompensator_nativeConvertRvToRa(
        JNIEnv *env, jclass clazz, jfloat rv0, jfloat rv1, jfloat rv2, jfloatArray ra) {
    if (ra == NULL || (*env)->GetArrayLength(env, ra) < 3) {
        return;
    }
    jfloat out[3] = {(jfloat) (rv0 * RADIANS_TO_DEGREES), (jfloat) (rv1 * RADIANS_TO_DEGREES),
                     (jfloat) (rv2 * RADIANS_TO_DEGREES)};
    (*env)->SetFloatArrayRegion(env, ra, 0, 3, out);
}

/* ---- com.sec.factory.cameralyzer.module.subprocessor.MulticalSensorCropCompensator ---- */

JNIEXPORT jbyteArray JNICALL Java_com_sec_factory_cameralyzer_module_subprocessor_MulticalSensorCropCompensator_nativeConvertCalibrationMap(
        JNIEnv *env, jclass clazz, jint otpMx, jint otpMy, jint px, jint py, jbyteArray calResult) {
    return copyByteArray(env, calResult);
}

/* ---- com.sec.factory.cameralyzer.module.subprocessor.MulticalSelfRepairProcessor ---- */

JNIEXPORT jfloatArray JNICALL Java_com_sec_factory_cameralyzer_module_subprocessor_MulticalSelfRepairProcessor_nativeCalibrationSimpleCal(
        JNIEnv *env, jclass clazz, jfloatArray calResult) {
    return copyFloatArray(env, calResult);
}

JNIEXPORT jintArray JNICALL Java_com_sec_factory_cameralyzer_module_subprocessor_MulticalSelfRepairProcessor_nativeGetSimpleCalNeedPair(
        JNIEnv *env, jclass clazz, jfloatArray floatStream, jintArray rvCalPair, jintArray sxsyCalPair,
        jint pairCount, jintArray fpkList) {
    jsize sxsyLength = sxsyCalPair == NULL ? 0 : (*env)->GetArrayLength(env, sxsyCalPair);
    jsize rvLength = rvCalPair == NULL ? 0 : (*env)->GetArrayLength(env, rvCalPair);
    jsize fpkLength = fpkList == NULL ? 0 : (*env)->GetArrayLength(env, fpkList);
    jsize count = pairCount < sxsyLength ? pairCount : sxsyLength;
    if (count < 0) {
        count = 0;
    }

    jintArray records = (*env)->NewIntArray(env, count * 4);
    if (records == NULL || count == 0) {
        return records;
    }

    jint *sxsy = (*env)->GetIntArrayElements(env, sxsyCalPair, NULL);
    jint *rv = rvLength > 0 ? (*env)->GetIntArrayElements(env, rvCalPair, NULL) : NULL;
    jint *fpk = fpkLength > 0 ? (*env)->GetIntArrayElements(env, fpkList, NULL) : NULL;
    for (jsize i = 0; i < count; i++) {
        jint rvFlag = 0;
        for (jsize j = 0; j < rvLength; j++) {
            if (rv[j] == sxsy[i]) {
                rvFlag = 1;
            }
        }
        jint record[4] = {sxsy[i], rvFlag, 1, i < fpkLength ? fpk[i] : 0};
        (*env)->SetIntArrayRegion(env, records, i * 4, 4, record);
    }
    if (fpk != NULL) {
        (*env)->ReleaseIntArrayElements(env, fpkList, fpk, JNI_ABORT);
    }
    if (rv != NULL) {
        (*env)->ReleaseIntArrayElements(env, rvCalPair, rv, JNI_ABORT);
    }
    (*env)->ReleaseIntArrayElements(env, sxsyCalPair, sxsy, JNI_ABORT);
    return records;
}

JNIEXPORT jfloatArray JNICALL Java_com_sec_factory_cameralyzer_module_subprocessor_MulticalSelfRepairProcessor_nativeSensorCropCompensation(
        JNIEnv *env, jclass clazz, jfloatArray calResult, jint calPairCount, jintArray pkList) {
    return copyFloatArray(env, calResult);
}

/* ---- com.sec.factory.cameralyzer.calibration.UdcCalLibraryManager ---- */

JNIEXPORT jfloatArray JNICALL Java_com_sec_factory_cameralyzer_calibration_UdcCalLibraryManager_nativeGetMasterCalResult(
        JNIEnv *env, jclass clazz, jintArray in_output, jstring path) {
    jfloat ratios[2] = {0, 0};
    if (in_output != NULL && (*env)->GetArrayLength(env, in_output) >= 4) {
        jint color[4]; /* R, Gr, Gb, B */
        (*env)->GetIntArrayRegion(env, in_output, 0, 4, color);
        float g = (color[1] + color[2]) / 2.0f;
        if (g > 0) {
            ratios[0] = color[0] / g;
            ratios[1] = color[3] / g;
        }
    }
    jfloatArray result = (*env)->NewFloatArray(env, 2);
    if (result != NULL) {
        (*env)->SetFloatArrayRegion(env, result, 0, 2, ratios);
    }
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_sec_factory_cameralyzer_calibration_UdcCalLibraryManager_nativeGetUDCCalibrationResult(
        JNIEnv *env, jclass clazz, jstring path) {
    jbyte result[UDC_RESULT_SIZE];
    memset(result, 0, sizeof(result));
    /* AWB R, Gr, Gb, B: little-endian shorts */
    jint g = (jint) (udcGValue + 0.5f);
    for (int i = 0; i < 4; i++) {
        result[UDC_AWB_R_POSITION + i * 2] = (jbyte) (g & 0xff);
        result[UDC_AWB_R_POSITION + i * 2 + 1] = (jbyte) ((g >> 8) & 0xff);
    }
    return newByteArray(env, result, UDC_RESULT_SIZE);
}

JNIEXPORT jbyteArray JNICALL Java_com_sec_factory_cameralyzer_calibration_UdcCalLibraryManager_nativeGetUDCVerificationResult(
        JNIEnv *env, jclass clazz, jstring path) {
    return (*env)->NewByteArray(env, UDC_RESULT_SIZE);
}

JNIEXPORT jint JNICALL Java_com_sec_factory_cameralyzer_calibration_UdcCalLibraryManager_nativeInitUDCCalibration(
        JNIEnv *env, jclass clazz, jint afmode) {
    udcCalInit = 1;
    udcCalImages = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_sec_factory_cameralyzer_calibration_UdcCalLibraryManager_nativeInitUDCVerification(
        JNIEnv *env, jclass clazz, jint afmode) {
    udcVeriInit = 1;
    udcVeriImages = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_sec_factory_cameralyzer_calibration_UdcCalLibraryManager_nativePushUDCCalibrationImage(
        JNIEnv *env, jclass clazz, jlong timestamp, jint lens_pos, jbyteArray image) {
    if (!udcCalInit) {
        return ERR_NOT_INITIALISED;
    }
    udcCalImages++;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_sec_factory_cameralyzer_calibration_UdcCalLibraryManager_nativePushUDCVerificationImage(
        JNIEnv *env, jclass clazz, jlong timestamp, jint lens_pos, jbyteArray image) {
    if (!udcVeriInit) {
        return ERR_NOT_INITIALISED;
    }
    udcVeriImages++;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_sec_factory_cameralyzer_calibration_UdcCalLibraryManager_nativeUDCCalibration(
        JNIEnv *env, jclass clazz, jfloat aperture, jfloat focalLength, jfloat pixelPitch, jdouble unit,
        jstring outputPath) {
    if (!udcCalInit) {
        return ERR_NOT_INITIALISED;
    }
    if (udcCalImages == 0) {
        return ERR_NO_IMAGE;
    }
    /* the caller passes the captured G value third */
    udcGValue = pixelPitch;
    return 0;
}

JNIEXPORT jfloat JNICALL Java_com_sec_factory_cameralyzer_calibration_UdcCalLibraryManager_nativeUDCVerification(
        JNIEnv *env, jclass clazz, jintArray in_output, jfloat aperture, jfloat focalLength, jfloat pixelPitch,
        jdouble unit, jstring outputPath) {
    if (!udcVeriInit) {
        return ERR_NOT_INITIALISED;
    }
    if (udcVeriImages == 0) {
        return ERR_NO_IMAGE;
    }
    return 1.0f;
}

JNIEXPORT jint JNICALL Java_com_sec_factory_cameralyzer_calibration_UdcCalLibraryManager_nativeUninitUDCCalibration(
        JNIEnv *env, jclass clazz) {
    udcCalInit = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_sec_factory_cameralyzer_calibration_UdcCalLibraryManager_nativeUninitUDCVerification(
        JNIEnv *env, jclass clazz) {
    udcVeriInit = 0;
    return 0;
}
