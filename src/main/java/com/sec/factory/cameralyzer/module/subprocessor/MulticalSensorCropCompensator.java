/*
 * Derives sensor crop offsets px and py from the disparity parameters and measured shifts, then
 * has native code convert the calibration map and copies it into the per-pair blocks of mCalMap.
 * processUpdateCalResult drives the flow. It reads mx and my from the EEPROM bytes at
 * version-dependent offsets, then calls computePxPy, which also sets mirrorMode. It then uses
 * mirrorMode to sign the native arguments, so that order must hold. printCalResult only logs
 * values and sums a difference measure.
 */
package com.sec.factory.cameralyzer.module.subprocessor;

import com.sec.factory.cameralyzer.CameraUtils;
import com.sec.factory.cameralyzer.CameralyzerLog;

public class MulticalSensorCropCompensator extends MulticalDisparityCompensator {
    private static final String TAG = "CZR/MulticalSensorCropCompensator";

    /**
     * Mirror flags: 1 flips x, 2 flips y, 3 flips both. computePxPy sets it only for EEPROM
     * versions above 1, so otherwise it keeps its previous value.
     */
    protected int mirrorMode = 0;

    public MulticalSensorCropCompensator(int eepromVersion) {
        super(eepromVersion);
    }

    /**
     * Returns {px, py} clamped to the offset range, or {0, 0} when both disparity terms are zero.
     */
    private int[] computePxPy(int px, int py, float shiftX, float shiftY, float resultDist) {
        int pxPy[] = {0, 0};

        CameralyzerLog.info(TAG, "computePxPy");

        float disX = mDisparityParams[0];
        float disY = mDisparityParams[1];

        // With AS center on and version 1 the x term is fixed and nonzero, so the early return
        // below is never taken.
        if (mAsCenterEnabled && mEepRomVersion == 1) {
            disX = 222.25f;
        }

        if (disX == 0 && disY == 0) {
            return pxPy;
        }

        float disParamDist = 0;
        float relDisX = 0;
        float relDisY = 0;

        // Version 1 and below use the disparity terms as they are. Later versions scale them by
        // distance as d × (D − r) / (D × r); for example, d = 2, D = 100, r = 50 gives 2 × 50 /
        // 5000 = 0.02.
        if (mEepRomVersion <= 1) {
            relDisX = disX;
            relDisY = disY;
        } else {
            disParamDist = mDisparityParams[2];
            relDisX = disX * (disParamDist - resultDist) / (disParamDist * resultDist);
            relDisY = disY * (disParamDist - resultDist) / (disParamDist * resultDist);
            mirrorMode = (int) mDisparityParams[3];
        }

        float factor = mDisparityParams[4];
        float factorY = mDisparityParams[5];

        float xOffSetMin = mDisparityParams[6];
        float xOffSetMax = mDisparityParams[7];
        float yOffSetMin = mDisparityParams[8];
        float yOffSetMax = mDisparityParams[9];

        float calXOffSetMin = mDisparityParams[10];
        float calXOffSetMax = mDisparityParams[11];

        float calYOffSetMin = mDisparityParams[12];
        float calYOffSetMax = mDisparityParams[13];

        // Example with relDisX 10, shiftX 3 and factor 2: 7 / 2 = 3.5 rounds to 4, times factor
        // gives 8, which is then clamped to the cal range.
        float relativeDisplacementX_div_factor_x = (relDisX - shiftX) / factor;
        float relativeDisplacementY_div_factor_y = (relDisY - shiftY) / factorY;

        // round half away from zero
        int tempX = (int) (relativeDisplacementX_div_factor_x < 0
                ? relativeDisplacementX_div_factor_x - 0.5f : relativeDisplacementX_div_factor_x + 0.5f);
        int tempY = (int) (relativeDisplacementY_div_factor_y < 0
                ? relativeDisplacementY_div_factor_y - 0.5f : relativeDisplacementY_div_factor_y + 0.5f);

        tempY = (int) (tempY * factorY);
        tempX = (int) (tempX * factor);

        tempX = (int) (Math.max((Math.min(tempX, calXOffSetMax)), calXOffSetMin));
        tempY = (int) (Math.max((Math.min(tempY, calYOffSetMax)), calYOffSetMin));

        // Mirroring negates px before the add and negates the sum after it, so the result is px
        // minus the computed offset. With offset 8, px 5 and mode 1, -5 + 8 = 3 becomes -3.
        if (mirrorMode == 1 || mirrorMode == 3) {
            px = px * (-1);
        }

        if (mirrorMode == 2 || mirrorMode == 3) {
            py = py * (-1);
        }

        tempX = tempX + px;
        tempY = tempY + py;

        if (mirrorMode == 2 || mirrorMode == 3) {
            tempY = tempY * (-1);
        }

        if (mirrorMode == 1 || mirrorMode == 3) {
            tempX = tempX * (-1);
        }

        // The final clamp uses the offset range, separate from the cal range applied before px was
        // added.
        pxPy[0] = (int) Math.max((Math.min(tempX, xOffSetMax)), xOffSetMin);
        pxPy[1] = (int) Math.max((Math.min(tempY, yOffSetMax)), yOffSetMin);

        return pxPy;
    }

    /**
     * Gives the byte offsets of mx and my in the EEPROM data for each supported version, or null
     * for any other version, which stops processUpdateCalResult.
     */
    private int[] getSensorCropIndex() {
        int mxmy[] = {0, 0};

        switch (mEepRomVersion) {
            case 1:
            case 2:
                mxmy[0] = 911;
                mxmy[1] = 913;
                break;
            case 3:
                mxmy[0] = 959;
                mxmy[1] = 961;
                break;
            default:
                CameralyzerLog.error(TAG, "getSensorCropIndex unsupported eep rom version : " + mEepRomVersion);
                return null;
        }

        return mxmy;
    }

    /**
     * Logs each 4-byte word of calData beside calResult and returns the sum of absolute
     * differences of the first byte of each word. calResult must be at least as long as calData.
     * When it is null, only calData is logged and 0 is returned.
     */
    protected float printCalResult(byte[] calData, byte[] calResult) {
        float conv;
        int convShort;
        int ax = 0, ay = 0;
        float conv2;
        float distDiff = 0;

        for (int i = 0; i < calData.length; i = i + 4) {
            if (calResult != null) {
                ax = CameraUtils.readShortLE(calResult, i);
                ay = CameraUtils.readShortLE(calResult, i + 2);
                conv2 = CameraUtils.readFloatLE(calResult, i);
                distDiff += Math.abs(calResult[i] - calData[i]);
            } else {
                CameralyzerLog.info(TAG, "printCalResult: convertedResult is null");
                ax = ay = 0;
                conv2 = 0f;
            }

            // 316-byte block per pair; offsets 276..291 hold pairs of shorts
            int idx = i % ARCCAL_BYTES_PER_PAIR;
            // For example, i = 592 gives 592 % 316 = 276, so that word is read as two shorts.
            if (idx >= 276 && idx < 292) {
                convShort = CameraUtils.readShortLE(calData, i);
                CameralyzerLog.info(TAG, "printCalResult: XX" + i + "  " + convShort + "  " + ax + " " + Math.abs(ax - convShort));
                convShort = CameraUtils.readShortLE(calData, i + 2);
                CameralyzerLog.info(TAG, "printCalResult: XX" + (i + 2) + "  " + convShort + "  " + ay + " " + Math.abs(ay - convShort));
            } else {
                conv = CameraUtils.readFloatLE(calData, i);
                CameralyzerLog.info(TAG, "printCalResult: XX" + i + "  " + conv + "  " + conv2 + "  " + Math.abs(conv2 - conv));
            }
        }
        return distDiff;
    }

    /**
     * Does nothing when e2pData is null or the EEPROM version is unsupported.
     */
    public void processUpdateCalResult(byte[] calData, byte[] e2pData, float result) {
        if (e2pData == null) {
            CameralyzerLog.error(TAG, "processUpdateCalResult no e2p rom data input");
            return;
        }

        int[] mxmyIndexes = getSensorCropIndex();
        if (mxmyIndexes == null) {
            CameralyzerLog.error(TAG, "processUpdateCalResult failed to get mx my index");
            return;
        }

        int mx = CameraUtils.readShortLE(e2pData, mxmyIndexes[0]);
        int my = CameraUtils.readShortLE(e2pData, mxmyIndexes[1]);

        // sx and sy come from the first pair's block of calData.
        float sx = CameraUtils.readFloatLE(calData, 220);
        float sy = CameraUtils.readFloatLE(calData, 224);

        int[] pxPy = computePxPy(mx, my, sx, sy, result);
        short px = (short) pxPy[0];
        short py = (short) pxPy[1];

        // mirrorMode must be read after computePxPy, which sets it. Mirrored axes are passed to
        // the native call negated.
        int sign_mx = 1, sign_my = 1;
        if (mirrorMode == 1 || mirrorMode == 3) {
            sign_mx = -1;
        }

        if (mirrorMode == 2 || mirrorMode == 3) {
            sign_my = -1;
        }

        byte[] calResult = nativeConvertCalibrationMap(mx * sign_mx, my * sign_my, pxPy[0] * sign_mx, pxPy[1] * sign_my, calData);

        float distDiff = printCalResult(calData, calResult);

        CameralyzerLog.info(TAG, "processUpdateCalResult: px,py " + pxPy[0] + " " + pxPy[1] + " " + distDiff);

        // Read only for logging.
        float dist = CameraUtils.readFloatLE(calData, 184);
        CameralyzerLog.info(TAG, "processUpdateCalResult: ----- " + " " + dist);

        // with no converted map from the native call, the blocks are taken unconverted from calData
        byte[] converted = calResult != null ? calResult : calData;
        for (int i = 0; i < mPairs.length; i++) {
            CameralyzerLog.info(TAG, "processUpdateCalResult: get map " + mPairs[i]);
            // calResult must hold 316 bytes for every entry in mPairs.
            byte[] superCal = mCalMap.get(mPairs[i]);

            // each pair owns a 316-byte block of the converted map
            for (int j = 0; j < ARCCAL_BYTES_PER_PAIR; j++) {
                superCal[j] = converted[i * ARCCAL_BYTES_PER_PAIR + j];
            }

            // Pair 31 also gets the raw mx and my, the computed px and py, and two floats copied
            // from the EEPROM data.
            if (mPairs[i] == 31) {
                CameraUtils.writeShort(superCal, 630, (short) mx);
                CameraUtils.writeShort(superCal, 632, (short) my);
                CameraUtils.writeShort(superCal, 670, px);
                CameraUtils.writeShort(superCal, 672, py);
                CameraUtils.writeFloat(superCal, 622, CameraUtils.readFloatLE(e2pData, 220));
                CameraUtils.writeFloat(superCal, 626, CameraUtils.readFloatLE(e2pData, 224));
            }

            CameraUtils.writeFloat(superCal, 722, -1f);
            CameraUtils.writeFloat(superCal, 726, -1f);
            CameraUtils.writeFloat(superCal, 730, -1f);

            // h is this pair's block start in calData, so the reads below use unconverted input.
            // The four shorts are stored widened to floats.
            int h = i * ARCCAL_BYTES_PER_PAIR;
            CameraUtils.writeFloat(superCal, 634, CameraUtils.readShortLE(calData, h + 280));
            CameraUtils.writeFloat(superCal, 638, CameraUtils.readShortLE(calData, h + 282));
            CameraUtils.writeFloat(superCal, 642, CameraUtils.readShortLE(calData, h + 288));
            CameraUtils.writeFloat(superCal, 646, CameraUtils.readShortLE(calData, h + 290));

            CameraUtils.writeFloat(superCal, 650, CameraUtils.readFloatLE(calData, h + 220));
            CameraUtils.writeFloat(superCal, 654, CameraUtils.readFloatLE(calData, h + 224));

            // Rotation terms for this pair come from convertRvToRa and are stored as three floats.
            float[] d = convertRvToRa(calData, i);
            CameraUtils.writeFloat(superCal, 658, d[0]);
            CameraUtils.writeFloat(superCal, 662, d[1]);
            CameraUtils.writeFloat(superCal, 666, d[2]);

            // Every pair's block gets the same result at 582, and the array is put back under its
            // key.
            CameraUtils.writeFloat(superCal, 582, result);
            mCalMap.put(mPairs[i], superCal);
        }
    }

    /**
     * Returns the converted map as bytes, or null, in which case processUpdateCalResult copies the
     * unconverted input instead.
     */
    public static native byte[] nativeConvertCalibrationMap(int otpMx, int otpMy, int px, int py, byte[] calResult);
}
