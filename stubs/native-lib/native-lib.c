/*
 * Stand-in for libnative-lib.so, the device's proprietary calibration library (multi-camera tilt
 * calibration and verification, the multical disparity / sensor-crop / self-repair routines and
 * the UDC calibration library). No registry serves it, so this plain C stand-in holds every
 * native method that the Java side declares, under the JNI names of its classes, and returns
 * results of the sizes and layouts that the callers read. It computes no real calibration; each
 * result is made of what was given to it:
 * - tilt frames: per camera code, the last frame pushed (an OpenCV Mat, read through the start of
 *   its header: int flags, dims, rows, cols, then the data pointer; continuous 8-bit frames only,
 *   a pixel being the mean of its channels) is kept as a plain measure: the centroid and the
 *   principal-axis angle (from the second moments) of its dark pixels, those below the frame's
 *   mean, in coordinates normalised to the frame's size (pixel centres); a frame with no dark
 *   pixel measures the centre and angle 0. Calibration and verification keep their own frames.
 * - tilt calibration: 316 bytes a pair (camera 1, camera 2 from the init's three ints a pair),
 *   zero but for sx (220) and sy (224), the second camera's centroid minus the first's in pixels
 *   of the first frame, rz (192), the second angle minus the first in degrees (wrapped to
 *   (-90, 90], an axis having no direction), and rvz (180) and the second rotation-vector slot
 *   (300), the same in radians; verification: 12 bytes a pair, the three floats x shift, y shift
 *   (pixels) and roll (degrees) made the same way from the verification frames. With no init, or
 *   a camera of a pair that got no frame, a 4-byte little-endian error code instead;
 * - convert calibration map: the input, with each pair's principal point cx2_s / cy2_s (shorts at
 *   288 / 290 of its 316 bytes) moved by px - otpMx, py - otpMy, and the crop position px, py
 *   written as shorts at 670 / 672 where CalItem reads them (when it is a whole map, not pair
 *   blocks of 316 bytes);
 * - compensate (nativeSensorCropCompensation) and simple cal (nativeCalibrationSimpleCal): the
 *   input returned unchanged; rv to ra: radians to degrees;
 * - need-pair query: one 4-int record {pair, rvFlag, sxsyFlag, fpk} per sxsy pair;
 * - UDC: 1921-byte results; the calibration result carries the captured G value given to the
 *   calibration (its third float) in its four AWB channels (R, Gr, Gb, B at 0x34..0x3a), the
 *   verification result the captured G given to the verification; master cal: {R/G, B/G} of the
 *   colour data given; verification score: the captured G given (third float) against the
 *   calibration's G, (Gr + Gb) / 2 of the colour data given first (R, Gr, Gb, B), the smaller over
 *   the larger, 1.0 when equal (a negative code, as the library gives, with no init or no image
 *   pushed).
 * Library codes: 0 is success, negative is an error (-1 not initialised, -2 no image pushed, -3
 * an image it can't read).
 * Byte order: little-endian, as the Java side reads the results.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <string.h>

#define TILT_BYTES_PER_PAIR 316
#define TILT_VERI_BYTES_PER_PAIR 12
#define UDC_RESULT_SIZE 1921
#define UDC_AWB_R_POSITION 0x34

#define RADIANS_TO_DEGREES 57.29577951308232

/* offsets in a pair's 316 bytes (CalItem) and in the whole map */
#define TILT_RVZ 180
#define TILT_RZ 192
#define TILT_SX 220
#define TILT_SY 224
#define TILT_CX2_S 288
#define TILT_CY2_S 290
#define TILT_RV2 300
#define MAP_PX 670
#define MAP_PY 672

#define ERR_NOT_INITIALISED (-1)
#define ERR_NO_IMAGE (-2)
#define ERR_BAD_IMAGE (-3)

/* the start of OpenCV's cv::Mat */
typedef struct {
    int flags;
    int dims;
    int rows;
    int cols;
    unsigned char *data;
} MatHead;

#define MAT_DEPTH(flags) ((flags) & 7)
#define MAT_CHANNELS(flags) ((((flags) >> 3) & 511) + 1)
#define MAT_CONTINUOUS (1 << 14)
#define CV_8U 0

/* the measure of a camera's last frame */
typedef struct {
    int pushed;
    int width;
    int height;
    double x; /* centroid of the dark pixels, 0..1 */
    double y;
    double angle; /* principal axis, radians */
} Frame;

#define MAX_CAMERAS 8
#define MAX_PAIRS 16

static int tiltPairCount = 0;
static jint tiltPairs[MAX_PAIRS][2];
static int tiltCalInit = 0;
static int tiltVeriInit = 0;
static Frame tiltCalFrames[MAX_CAMERAS];
static Frame tiltVeriFrames[MAX_CAMERAS];

static int udcCalInit = 0;
static int udcVeriInit = 0;
static int udcCalImages = 0;
static int udcVeriImages = 0;
static float udcGValue = 0;
static float udcVeriGValue = 0;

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

static void putShort(jbyte *data, int offset, jint value) {
    data[offset] = (jbyte) (value & 0xff);
    data[offset + 1] = (jbyte) ((value >> 8) & 0xff);
}

static jint getShort(const jbyte *data, int offset) {
    return (jshort) ((data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8));
}

static void putFloat(jbyte *data, int offset, float value) {
    uint32_t bits;
    memcpy(&bits, &value, 4);
    for (int i = 0; i < 4; i++) {
        data[offset + i] = (jbyte) ((bits >> (8 * i)) & 0xff);
    }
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

/* camera 1 and camera 2 of each pair: three ints a pair, camera 1, camera 2 and a type */
static void readPairs(JNIEnv *env, jintArray pairs) {
    jsize length = pairs == NULL ? 0 : (*env)->GetArrayLength(env, pairs);
    tiltPairCount = length / 3 < MAX_PAIRS ? length / 3 : MAX_PAIRS;
    for (int i = 0; i < tiltPairCount; i++) {
        (*env)->GetIntArrayRegion(env, pairs, i * 3, 2, tiltPairs[i]);
    }
}

/* centroid and principal-axis angle of the pixels below the frame's mean */
static jint measureFrame(jlong addr, jint camType, Frame *frames) {
    const MatHead *mat = (const MatHead *) (intptr_t) addr;
    if (camType < 0 || camType >= MAX_CAMERAS) {
        return ERR_BAD_IMAGE;
    }
    if (mat == NULL || mat->data == NULL || mat->dims != 2 || mat->rows <= 0 || mat->cols <= 0
            || MAT_DEPTH(mat->flags) != CV_8U || !(mat->flags & MAT_CONTINUOUS)) {
        return ERR_BAD_IMAGE;
    }
    int channels = MAT_CHANNELS(mat->flags);
    int64_t count = (int64_t) mat->rows * mat->cols;
    int64_t total = 0;
    for (int64_t i = 0; i < count * channels; i++) {
        total += mat->data[i];
    }

    /* a pixel is dark when its channel sum times the pixel count is below the total; sums of
       its column and row (and their products) are kept in integers */
    int64_t n = 0, sc = 0, sr = 0, scc = 0, srr = 0, scr = 0;
    const unsigned char *p = mat->data;
    for (int64_t row = 0; row < mat->rows; row++) {
        for (int64_t col = 0; col < mat->cols; col++) {
            int value = 0;
            for (int c = 0; c < channels; c++) {
                value += *p++;
            }
            if (value * count < total) {
                n++;
                sc += col;
                sr += row;
                scc += col * col;
                srr += row * row;
                scr += col * row;
            }
        }
    }

    Frame *frame = &frames[camType];
    frame->pushed = 1;
    frame->width = mat->cols;
    frame->height = mat->rows;
    frame->x = 0.5;
    frame->y = 0.5;
    frame->angle = 0;
    if (n > 0) {
        double col = (double) sc / n, row = (double) sr / n;
        /* pixel centres, normalised to the frame's size */
        frame->x = (col + 0.5) / mat->cols;
        frame->y = (row + 0.5) / mat->rows;
        double mu20 = ((double) scc / n - col * col) / ((double) mat->cols * mat->cols);
        double mu02 = ((double) srr / n - row * row) / ((double) mat->rows * mat->rows);
        double mu11 = ((double) scr / n - col * row) / ((double) mat->cols * mat->rows);
        frame->angle = 0.5 * atan2(2 * mu11, mu20 - mu02);
    }
    return 0;
}

/* shift (pixels of the first frame) and roll (radians) of camera 2 against camera 1 of a pair */
static int comparePair(const Frame *frames, int pair, float *dx, float *dy, double *roll) {
    jint cam1 = tiltPairs[pair][0];
    jint cam2 = tiltPairs[pair][1];
    if (cam1 < 0 || cam1 >= MAX_CAMERAS || cam2 < 0 || cam2 >= MAX_CAMERAS
            || !frames[cam1].pushed || !frames[cam2].pushed) {
        return ERR_NO_IMAGE;
    }
    const Frame *first = &frames[cam1];
    const Frame *second = &frames[cam2];
    *dx = (float) ((second->x - first->x) * first->width);
    *dy = (float) ((second->y - first->y) * first->height);
    *roll = second->angle - first->angle;
    if (*roll > M_PI / 2) {
        *roll -= M_PI;
    } else if (*roll <= -M_PI / 2) {
        *roll += M_PI;
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_sec_factory_cameralyzer_module_MultiCameraTiltCal_nativeInitCalibration(
        JNIEnv *env, jclass clazz, jint mode, jintArray carTypes, jfloatArray chartInfo, jbyteArray logTag) {
    readPairs(env, carTypes);
    memset(tiltCalFrames, 0, sizeof(tiltCalFrames));
    tiltCalInit = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_sec_factory_cameralyzer_module_MultiCameraTiltCal_nativeInitVerification(
        JNIEnv *env, jclass clazz, jint mode, jintArray pairs, jfloatArray chartInfo, jbyteArray calResult,
        jbyteArray logTag) {
    readPairs(env, pairs);
    memset(tiltVeriFrames, 0, sizeof(tiltVeriFrames));
    tiltVeriInit = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_sec_factory_cameralyzer_module_MultiCameraTiltCal_nativePushCalibrationImage(
        JNIEnv *env, jclass clazz, jlong addr, jint camType) {
    if (!tiltCalInit) {
        return ERR_NOT_INITIALISED;
    }
    return measureFrame(addr, camType, tiltCalFrames);
}

JNIEXPORT jint JNICALL Java_com_sec_factory_cameralyzer_module_MultiCameraTiltCal_nativePushVerificaionImage(
        JNIEnv *env, jclass clazz, jlong addr, jint camType) {
    if (!tiltVeriInit) {
        return ERR_NOT_INITIALISED;
    }
    return measureFrame(addr, camType, tiltVeriFrames);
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
    jbyte result[MAX_PAIRS * TILT_BYTES_PER_PAIR];
    memset(result, 0, sizeof(result));
    for (int i = 0; i < tiltPairCount; i++) {
        float dx, dy;
        double roll;
        if (comparePair(tiltCalFrames, i, &dx, &dy, &roll) < 0) {
            return errorCode(env, ERR_NO_IMAGE);
        }
        jbyte *pair = result + i * TILT_BYTES_PER_PAIR;
        putFloat(pair, TILT_SX, dx);
        putFloat(pair, TILT_SY, dy);
        putFloat(pair, TILT_RZ, (float) (roll * RADIANS_TO_DEGREES));
        putFloat(pair, TILT_RVZ, (float) roll);
        putFloat(pair, TILT_RV2, (float) roll);
    }
    return newByteArray(env, result, tiltPairCount * TILT_BYTES_PER_PAIR);
}

JNIEXPORT jbyteArray JNICALL Java_com_sec_factory_cameralyzer_module_MultiCameraTiltCal_nativeGetVerificationResult(
        JNIEnv *env, jclass clazz) {
    if (!tiltVeriInit || tiltPairCount <= 0) {
        return errorCode(env, ERR_NOT_INITIALISED);
    }
    jbyte result[MAX_PAIRS * TILT_VERI_BYTES_PER_PAIR];
    for (int i = 0; i < tiltPairCount; i++) {
        float dx, dy;
        double roll;
        if (comparePair(tiltVeriFrames, i, &dx, &dy, &roll) < 0) {
            return errorCode(env, ERR_NO_IMAGE);
        }
        putFloat(result, i * TILT_VERI_BYTES_PER_PAIR, dx);
        putFloat(result, i * TILT_VERI_BYTES_PER_PAIR + 4, dy);
        putFloat(result, i * TILT_VERI_BYTES_PER_PAIR + 8, (float) (roll * RADIANS_TO_DEGREES));
    }
    return newByteArray(env, result, tiltPairCount * TILT_VERI_BYTES_PER_PAIR);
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
    jbyteArray map = copyByteArray(env, calResult);
    if (map == NULL) {
        return NULL;
    }
    jsize length = (*env)->GetArrayLength(env, map);
    jbyte *data = (*env)->GetByteArrayElements(env, map, NULL);
    for (jsize pair = 0; pair + TILT_BYTES_PER_PAIR <= length; pair += TILT_BYTES_PER_PAIR) {
        putShort(data, pair + TILT_CX2_S, getShort(data, pair + TILT_CX2_S) + px - otpMx);
        putShort(data, pair + TILT_CY2_S, getShort(data, pair + TILT_CY2_S) + py - otpMy);
    }
    /* a whole map; in pair blocks of 316 bytes, 670 would be inside another pair's */
    if (length >= MAP_PY + 2 && length % TILT_BYTES_PER_PAIR != 0) {
        putShort(data, MAP_PX, px);
        putShort(data, MAP_PY, py);
    }
    (*env)->ReleaseByteArrayElements(env, map, data, 0);
    return map;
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

/* a UDC result whose AWB R, Gr, Gb, B (little-endian shorts) all hold the G value */
static jbyteArray udcResult(JNIEnv *env, float gValue) {
    jbyte result[UDC_RESULT_SIZE];
    memset(result, 0, sizeof(result));
    jint g = (jint) (gValue + 0.5f);
    for (int i = 0; i < 4; i++) {
        putShort(result, UDC_AWB_R_POSITION + i * 2, g);
    }
    return newByteArray(env, result, UDC_RESULT_SIZE);
}

JNIEXPORT jbyteArray JNICALL Java_com_sec_factory_cameralyzer_calibration_UdcCalLibraryManager_nativeGetUDCCalibrationResult(
        JNIEnv *env, jclass clazz, jstring path) {
    return udcResult(env, udcGValue);
}

JNIEXPORT jbyteArray JNICALL Java_com_sec_factory_cameralyzer_calibration_UdcCalLibraryManager_nativeGetUDCVerificationResult(
        JNIEnv *env, jclass clazz, jstring path) {
    return udcResult(env, udcVeriGValue);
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
    /* the caller passes the captured G value third, the calibration's R, Gr, Gb, B first */
    udcVeriGValue = pixelPitch;
    float calG = 0;
    if (in_output != NULL && (*env)->GetArrayLength(env, in_output) >= 4) {
        jint color[4];
        (*env)->GetIntArrayRegion(env, in_output, 0, 4, color);
        calG = (color[1] + color[2]) / 2.0f;
    }
    if (pixelPitch == calG) {
        return 1.0f;
    }
    return pixelPitch < calG ? pixelPitch / calG : calG / pixelPitch;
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
