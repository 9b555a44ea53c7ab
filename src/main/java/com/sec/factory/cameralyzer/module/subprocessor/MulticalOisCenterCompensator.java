/*
 * Checks calibration results for each camera pair against spec ranges and, when a result is out of
 * range, writes correction codes into that pair's tilt calibration file. updateOisCompensation
 * splits a comma-separated spec into groups of 11 and reads each pair's file from efs. It derives
 * five rounded results, compares them with five min/max bands and, on a violation, gets X and Y
 * codes from getOisCompensationCode, which calls computeOisCompensationCode. The codes go to byte
 * addresses stored as int bits in the inherited mDisparityParams, so setDisparityParam must be
 * called first. When the version is above 3, the last parameter group is used.
 */
package com.sec.factory.cameralyzer.module.subprocessor;

import com.sec.factory.cameralyzer.CameralyzerLog;
import com.sec.factory.cameralyzer.CameraUtils;
import com.sec.factory.cameralyzer.WebApp;

import java.util.Arrays;

public class MulticalOisCenterCompensator extends MulticalDisparityCompensator {
    private static final String TAG = "CZR/MulticalOisCenterCompensator";
    private static final int SPEC_SIZE_PER_PAIR = 11;
    private static final int DEPTH = 0;
    private static final int WIDE = 1;
    private static final int UW = 2;
    private static final int TELE = 3;
    private static final int SUB = 4;
    private static final int TELE2 = 5;

    public MulticalOisCenterCompensator(int eepromVersion) {
        super(eepromVersion);
    }

    /**
     * With a version above 3 it picks the last whole group of 26: 52 floats give (52 - 1) / 26 =
     * 1, and 26 floats give 0. Otherwise it returns group 0.
     */
    private int getDisparityPairIndex() {
        if (mEepRomVersion > 3 && mDisparityParams != null) {
            return (mDisparityParams.length - 1) / DISPARITY_PARAMETER_ITEM_COUNT_PER_PAIR;
        }

        return 0;
    }

    /**
     * The X code uses results 0 and 4, spec pairs 5/0 and 9/4 and parameters 14 to 18. A zero in
     * slot 14 turns it off.
     */
    private short [] getOisCompensationCode(float[] calResult, String[] specs) {
        int cur = getDisparityPairIndex() * DISPARITY_PARAMETER_ITEM_COUNT_PER_PAIR;

        CameralyzerLog.info(TAG, "getOisCompensationCode: calResult " + Arrays.toString(calResult) + ", " + "spec " + Arrays.toString(specs));

        // Spec values are parsed before the disparity parameter is checked
        float spec5 = Float.parseFloat(specs[5]);
        float spec0 = Float.parseFloat(specs[0]);
        float spec9 = Float.parseFloat(specs[9]);
        float spec4 = Float.parseFloat(specs[4]);
        short depthXCode = mDisparityParams[cur + 14] == 0 ? 0 : computeOisCompensationCode(calResult[DEPTH], calResult[SUB],
                spec5, spec0, spec9, spec4,
                mDisparityParams[cur + 14], mDisparityParams[cur + 15], mDisparityParams[cur + 16], mDisparityParams[cur + 17], mDisparityParams[cur + 18]);

        float spec6 = Float.parseFloat(specs[6]);
        float spec1 = Float.parseFloat(specs[1]);
        float spec8 = Float.parseFloat(specs[8]);
        float spec3 = Float.parseFloat(specs[3]);
        float spec7 = Float.parseFloat(specs[7]);
        float spec2 = Float.parseFloat(specs[2]);

        short depthYCode;
        if (mDisparityParams[cur + 20] == 0) { // Y Code will be 0 if (cur + 20) == 0
            depthYCode = 0;
        } else {
            // The first Y attempt uses results 1 and 3, spec pairs 6/1 and 8/3 and parameters 20
            // to 24.
            depthYCode = computeOisCompensationCode(calResult[WIDE], calResult[TELE], spec6,
                    spec1, spec8, spec3,
                    mDisparityParams[cur + 20], mDisparityParams[cur + 21], mDisparityParams[cur + 22], mDisparityParams[cur + 23], mDisparityParams[cur + 24]);

            // Fallback when the first Y attempt returns 0: result 2 against spec 7/2, with
            // parameter 21 negated and oib_max set to 0. With oib_max 0 the start_result branches
            // never pick a step, so only result 2's band can produce a code.
            if (depthYCode == 0) {
                depthYCode = computeOisCompensationCode(calResult[UW], calResult[TELE], spec7,
                        spec2, spec8, spec3,
                        mDisparityParams[cur + 20], mDisparityParams[cur + 21] * -1, mDisparityParams[cur + 22], mDisparityParams[cur + 23], 0.0f);
            }
        }

        return new short [] { depthXCode, depthYCode };
    }

    /**
     * Orders two camera indices by their rank in CalIndex. For wide (1) and tele (3) the ranks are
     * 2 and 1, giving {3, 1}; for depth (0) and sub (4) it gives {0, 4}. Equal ranks, such as
     * depth and tele2 (both 0), put index2 first.
     */
    private int[] reorderCameraCalType(int index1, int index2){
        // depth - 0, wide - 1, uw - 2, tele - 3, sub - 4, tele2 - 5
        int CalIndex[] = {0, 2, 4, 1, 3, 0};

        if (CalIndex[index1] < CalIndex[index2]) {
            return new int[] { index1, index2 };
        } else {
            return new int[] { index2, index1 };
        }
    }

    /**
     * Returns false if the version is below 3, the parameters are missing, a pair token is numeric
     * or a spec value is not numeric. Skipped files and write results do not change the result.
     */
    public boolean updateOisCompensation(String spec) {
        String[] splitSpec = spec.split(",");
        CameralyzerLog.info(TAG, "updateOisCompensation: " + Arrays.toString(splitSpec));

        if (mEepRomVersion < 3) {
            CameralyzerLog.info(TAG, "updateOisCompensation: eeprom version : " + mEepRomVersion);
            return false;
        }

        if (mDisparityParams == null || mDisparityParams.length == 0) {
            CameralyzerLog.error(TAG, "updateOisCompensation: mDisparityParams is not initiated");
            return false;
        }

        // Each group is a pair token such as RW1_RT1 followed by ten values. Value i and value i +
        // 5 form the band for result i.
        for (int cur = 0; cur < splitSpec.length; cur += SPEC_SIZE_PER_PAIR) {
            String pair = splitSpec[cur];

            if (CameraUtils.isNumeric(pair)) {
                CameralyzerLog.error(TAG, "updateOisCompensation: spec data is not valid pair - " + pair + ", spec - " + Arrays.toString(splitSpec));
                return false;
            }

            // If the string ends early, copyOfRange pads the slice with null up to ten entries.
            String[] element = Arrays.copyOfRange(splitSpec, cur + 1, cur + SPEC_SIZE_PER_PAIR);
            int sections = element.length / 2;
            CameralyzerLog.info(TAG, "updateOisCompensation: " + pair + " : " + Arrays.toString(element));
            // RW1_RT1 becomes 1_3, giving indices 1 and 3. The file name then becomes
            // camera_tilt_calibration_info_3_1 after reordering.
            String[] camIndex = pair.replace("RD1", "0").replace("RW1", "1").replace("RS1", "2").replace("RT1", "3").replace("RB1", "4").replace("RT2", "5").split("_");

            // wide is upper than tele
            int[] reorderedPair = reorderCameraCalType(Integer.parseInt(camIndex[0]), Integer.parseInt(camIndex[1]));
            String calFileName = "camera_tilt_calibration_info_" + reorderedPair[0] + "_" + reorderedPair[1];
            byte[] wholeCalFileData = WebApp.getInstance().readByteFromSystem("efs", calFileName);

            // A missing file, one shorter than 760 bytes, or one of exactly 0x1000 bytes is
            // skipped, and the loop moves to the next group.
            if (wholeCalFileData == null || wholeCalFileData.length < EFS_CAL_FILE_SIZE || wholeCalFileData.length == 0x1000) {
                CameralyzerLog.error(TAG, "updateOisCompensation: efs file is not valid : " + calFileName);
                continue;
            }

            // The three converted values are rounded to three decimals (1.23456 gives 1235 / 1000
            // = 1.235). The floats at bytes 220 and 224 are rounded to two decimals.
            float[] rawCalData = convertRvToRa(wholeCalFileData, 0);
            float[] calResult = {
                (float) Math.round(rawCalData[0] * 1000) / 1000,
                (float) Math.round(rawCalData[1] * 1000) / 1000,
                (float) Math.round(rawCalData[2] * 1000) / 1000,
                (float) Math.round(CameraUtils.readFloatLE(wholeCalFileData, 220) * 100) / 100,
                (float) Math.round(CameraUtils.readFloatLE(wholeCalFileData, 224) * 100) / 100,
            };

            boolean outOfRange = false;
            // Each result is checked against the min and max of its two values, so the order of
            // the bounds does not matter. For example, bounds 0.5 and -0.5 with a result of 0.7
            // flag a violation, and the loop stops at the first one.
            for (int i = 0; i < sections; i++) {
                int j = i + sections;
                // every bound of the pair is checked, as all of them are read once one is out of range
                if (!Arrays.stream(element).allMatch(CameraUtils::isNumeric)) {
                    CameralyzerLog.error(TAG, "updateOisCompensation: spec data is not valid spec - " + Arrays.toString(element));
                    return false;
                }

                float min = Math.min(Float.parseFloat(element[i]), Float.parseFloat(element[j]));
                float max = Math.max(Float.parseFloat(element[i]), Float.parseFloat(element[j]));
                outOfRange = calResult[i] < min || calResult[i] > max;
                CameralyzerLog.info(TAG,"updateOisCompensation: cal result[" + i + "] : " + calResult[i] + ", " + min + " ~ " + max);
                if (outOfRange) {
                    break;
                }
            }

            // Only a violation leads to a write. The addresses come from slots 19 and 25 of the
            // selected group, and the two codes replace shorts in the file bytes before the whole
            // file is written back.
            if (outOfRange) {
                short[] oisCompensationCode = getOisCompensationCode(calResult, element);
                int paramOffset = getDisparityPairIndex() * DISPARITY_PARAMETER_ITEM_COUNT_PER_PAIR;
                int dst_addrX = Float.floatToIntBits(mDisparityParams[paramOffset + 19]);
                int dst_addrY = Float.floatToIntBits(mDisparityParams[paramOffset + 25]);
                CameralyzerLog.info(TAG, "updateOisCompensation: eeprom addr " + dst_addrX + ", " + dst_addrY);
                CameralyzerLog.info(TAG, "updateOisCompensation: values " + oisCompensationCode[0] + ", " + oisCompensationCode[1] );
                CameraUtils.writeShort(wholeCalFileData, dst_addrX, oisCompensationCode[0]);
                CameraUtils.writeShort(wholeCalFileData, dst_addrY, oisCompensationCode[1]);

                boolean isWriteSuccess = WebApp.getInstance().writeCalibrationFile(calFileName, wholeCalFileData);
                CameralyzerLog.info(TAG, "updateOisCompensation isWriteSuccess = " + isWriteSuccess);
            }
        }

        // if succeeded or there is no need to change OIS compensation, it returns true.
        return true;
    }

    /**
     * Returns 0 unless a result breaks its band. A low flc_result selects step 1 and a high one
     * step 2. A start_result violation picks its step by the sign of oib_max, and an oib_max of 0
     * picks none.
     */
    private short computeOisCompensationCode(
            float flc_result, float start_result, float flc_result_min, float flc_result_max,
            float start_result_min, float start_result_max, float worst_coeff1, float worst_coeff2,
            float worst_coeff3, float worst_const, float oib_max) {

        short code = 0;
        int violatedStep = 0;
        /* 0: Do nothing, 1: check for min, 2: check for high */

        if (flc_result < flc_result_min) {
            violatedStep = 1;
        }
        if (violatedStep == 0 && flc_result > flc_result_max) {
            violatedStep = 2;
        }
        if (violatedStep == 0 && start_result < start_result_min) {
            if (oib_max > 0) {
                violatedStep = 1;
            } else if (oib_max < 0) {
                violatedStep = 2;
            }
        }
        if (violatedStep == 0 && start_result > start_result_max) {
            if (oib_max > 0) {
                violatedStep = 2;
            } else if (oib_max < 0) {
                violatedStep = 1;
            }
        }

        // Step 2 uses worst_coeff3 only when it is negative; step 1 uses worst_const only when it
        // is positive; otherwise the center is 0. For example, step 2 with coeff3 -0.5, coeff1 100
        // and coeff2 2 gives -100.
        if (violatedStep != 0) {
            float inputOISCenterX;
            if (violatedStep == 2) {
                if (worst_coeff3 < 0) {
                    inputOISCenterX = worst_coeff3;
                } else {
                    inputOISCenterX = 0.0f;
                }
            } else {
                if (worst_const > 0) {
                    inputOISCenterX = worst_const;
                } else {
                    inputOISCenterX = 0.0f;
                }
            }

            // Narrowing the float to short drops the fraction toward zero, so 74.9 becomes 74.
            code = (short) (inputOISCenterX * worst_coeff1 * worst_coeff2);
        }

        return code;
    }
}
