/*
 * Rewrites per-pair camera calibration blocks using disparity parameters parsed from an EEPROM
 * image. processUpdateCalResult parses and validates that data, loads each requested pair's block
 * from the shared cal buffer into a CropCalData record, and seeds each record's offset from the
 * matching EEPROM crop position. When one of the first two EEPROM entries matches a requested
 * pair, applyCompensation gives each such master pair a snapped, clamped pixel offset and shifts
 * the principal points and sx/sy of the related pairs; writeCalData then puts the shifted values
 * back into cal. Each pair's block is then copied into the byte array held in mCalMap under its
 * pair code, together with extra fields. A failed step reports one error code through AppState and
 * returns before cal or mCalMap is touched.
 */
package com.sec.factory.cameralyzer.module.subprocessor;

import com.sec.factory.cameralyzer.AppState;
import com.sec.factory.cameralyzer.CameraUtils;
import com.sec.factory.cameralyzer.CameralyzerLog;
import com.sec.factory.cameralyzer.Tokens;

public class CropCompensatorV4 extends MulticalSensorCropCompensator {

    /**
     * Working record for one requested pair. Fields ending in Ori keep the values as read from
     * cal, their unsuffixed twins start equal and are shifted by applyCompensation, and modes
     * holds one mode code (0 to 3) per master slot, so at most two masters are tracked.
     */
    class CropCalData {
        /**
         * pixelX/pixelY stay zero unless computePixelOffset runs for this pair as a master;
         * offsetX/offsetY come from the EEPROM crop position and can be sign-flipped by
         * computePixelOffset.
         */
        short  pixelX;
        short  pixelY;
        short  offsetX;
        short  offsetY;
        float cxSlave;
        float cySlave;
        float cx2Slave;
        float cy2Slave;
        float fxMeasured;
        float fyMeasured;
        float fxSlave;
        float fySlave;
        float sxOri;
        float syOri;
        float cxMeasuredOri;
        float cyMeasuredOri;
        float cx2MeasuredOri;
        float cy2MeasuredOri;
        float cxSlaveOri;
        float cySlaveOri;
        float cx2SlaveOri;
        float cy2SlaveOri;
        float sx;
        float sy;
        float cxMeasured;
        float cyMeasured;
        float cx2Measured;
        float cy2Measured;
        /**
         * Java zero-fills this array, so a slot applyCompensation never visits reads as mode 0.
         */
        int[] modes = new int[2];
    }

    public CropCompensatorV4(int eepromVersion) {
        super(eepromVersion);
    }

    // Sub-functions for implementing functions that must be implemented by each child class
    private int calcCropCompenFlag(MulticalDisparityCompensator.E2pItem e2pItem, int[] pairs, int pairNum) {
        // Returns 1 when either of the first two EEPROM table entries equals a requested pair code
        // and has a nonzero coefficient0 or coefficient1, else 0. The break leaves only the inner
        // loop, so each entry counts at most once.
        CameralyzerLog.info("CZR/MulticalSensorCropCompensatorV4", "calcCropCompenFlagV4");

        int compenFlag = 0;
        int compenCount = 0;
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < pairNum; ++j) {
                if (e2pItem.pairTable.pairIndices[i] == pairs[j])  {
                    if (e2pItem.disparityParams[i].coefficient0 != 0.0 || e2pItem.disparityParams[i].coefficient1 != 0.0) {
                        compenCount++;
                        break;
                    }
                }
            }
        }

        if (compenCount > 0) {
            compenFlag = 1;
        }

        return compenFlag;
    }
    /**
     * Works on crop in place, where crop[n] belongs to pairs[n]. Returns -1 when no master pair is
     * found, -2 when a mode-3 pair has a zero fxSlave or fySlave, else 0. pairNum must be at most
     * 4, which checkInputParams enforces, because the index tables have four slots.
     */
    private int applyCompensation(MulticalDisparityCompensator.E2pItem e2pItem, int[] pairs, int pairNum, float normalizationCoef, CropCalData[] crop) {
        // compensation
        int pairCompenSlaveIdx = 0;
        // pairCompenPairIdx maps processing order to a position in pairs. pairCompenSlaveIndex
        // maps a master slot to the EEPROM entry (0 or 1) that made it a master and stays -1 for
        // appended non-master pairs.
        int[] pairCompenPairIdx = { -1, -1, -1, -1 };
        int[] pairCompenSlaveIndex = { -1, -1, -1, -1 };
        int[] pairCompenFlag = new int[4];

        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < pairNum; ++j) {
                if (e2pItem.pairTable.pairIndices[i] == pairs[j])  {
                    if (e2pItem.disparityParams[i].coefficient0 != 0.0 || e2pItem.disparityParams[i].coefficient1 != 0.0) {
                        pairCompenFlag[j] = 1;
                        pairCompenPairIdx[pairCompenSlaveIdx] = j;
                        pairCompenSlaveIndex[pairCompenSlaveIdx] = i;
                        pairCompenSlaveIdx++;
                        break;
                    }
                }
            }
        }
        // The loop above adds at most one master per EEPROM entry, so only a count of zero can
        // fail here.
        if (!(1 <= pairCompenSlaveIdx && pairCompenSlaveIdx <= 2)) {
            return -1;
        }
        // Masters come first in processing order and every other pair follows in pairs order.
        // Example: pairs {10, 12, 21} with only entry 0 = 10 active gives order {0, 1, 2} and one
        // master.
        int pairCompenMasterIdx = pairCompenSlaveIdx;
        for (int j = 0; j < pairNum; ++j) {
            if (pairCompenFlag[j] == 0) {
                // the cam is not included in e2p compen list, append it after the compensated ones
                pairCompenPairIdx[pairCompenSlaveIdx] = j;
                pairCompenSlaveIdx++;
                pairCompenFlag[j] = 1;
            }
        }
        // Assigns modes slot by slot. The master's own pair gets 1. A later pair gets 2 when it
        // shares the master's first camera as its first camera, 3 when it has that camera as its
        // second one, and 0 otherwise. Positions before j are never given modes[j].
        for (int j = 0; j < pairCompenMasterIdx; ++j) {
            for (int k = j; k < pairNum; ++k) {
                if (k == j) {
                    // set defualt state mode
                    crop[pairCompenPairIdx[k]].modes[j] = pairCompenSlaveIndex[j] != -1 ? 1 : 0;
                } else {
                    // Pair codes are read as two digits: tens digit is the first camera, units
                    // digit the second.
                    int srcCam = e2pItem.pairTable.pairIndices[pairCompenSlaveIndex[j]] / 10;
                    int toCompenSrcCam = pairs[pairCompenPairIdx[k]] / 10;
                    int toCompenDstCam = pairs[pairCompenPairIdx[k]] % 10;
                    // With srcCam 1, from the example above, pair 12 gets mode 2, pair 21 gets
                    // mode 3, and a pair 32 would get 0. Any nonzero result also needs the
                    // master's own mode for this slot to be 1.
                    crop[pairCompenPairIdx[k]].modes[j] = crop[pairCompenPairIdx[j]].modes[j] == 1 && srcCam == toCompenSrcCam ?
                            2 :
                            crop[pairCompenPairIdx[j]].modes[j] == 1 && srcCam == toCompenDstCam ?
                                    3 : 0;
                }
            }
        }

        // Masters run in order, and their shifts add up. A second master's computePixelOffset
        // reads an sx that the first master's pass may already have shifted.
        for (int j = 0; j < pairCompenMasterIdx; ++j) {
            // Only the master's own pair has mode 1 in its slot, so only it gets a pixel offset
            // computed.
            if (crop[pairCompenPairIdx[j]].modes[j] == 1) {
                // 1. apply S2S compensation to offset
                computePixelOffset(e2pItem.disparityParams[pairCompenSlaveIndex[j]], normalizationCoef, crop[pairCompenPairIdx[j]]);
            }

            // 2. apply S2S compensation to reproject RA with single-compensation
            for (int k = j; k < pairNum; ++k) {
                // Mode 1 and mode 2 pairs move sx/sy by the master's shift and the measured
                // principal points the opposite way. Example: pixelX 52, offsetX 4 gives a shift
                // of 48, so sx grows by 48 and cxMeasured and cx2Measured drop by 48.
                if (crop[pairCompenPairIdx[k]].modes[j] == 1 ||
                        crop[pairCompenPairIdx[k]].modes[j] == 2) {
                    // The shift uses the master's pixel before the step-4 sign flip below, and its
                    // offset after any flip made in computePixelOffset.
                    float targetRaOffsetX = (crop[pairCompenPairIdx[j]].pixelX - crop[pairCompenPairIdx[j]].offsetX);
                    float targetRaOffsetY = (crop[pairCompenPairIdx[j]].pixelY - crop[pairCompenPairIdx[j]].offsetY);
                    crop[pairCompenPairIdx[k]].sx += targetRaOffsetX;
                    crop[pairCompenPairIdx[k]].sy += targetRaOffsetY;
                    crop[pairCompenPairIdx[k]].cxMeasured -= targetRaOffsetX;
                    crop[pairCompenPairIdx[k]].cyMeasured -= targetRaOffsetY;
                    crop[pairCompenPairIdx[k]].cx2Measured -= targetRaOffsetX;
                    crop[pairCompenPairIdx[k]].cy2Measured -= targetRaOffsetY;
                } else if (crop[pairCompenPairIdx[k]].modes[j] == 3) {
                    // 3. apply S2S compensation to reproject RA with mutual-compensation
                    if(crop[pairCompenPairIdx[k]].fxSlave == 0 || crop[pairCompenPairIdx[k]].fySlave == 0) {
                        // Returning here leaves crop partly shifted; the caller discards it
                        // without writing cal.
                        return -2;
                    }
                    // Example: fxMeasured 1000 and fxSlave 500 give scaleX 2, so a shift of 8
                    // lowers sx by 16 while cxSlave and cx2Slave drop by 8.
                    float scaleX = crop[pairCompenPairIdx[k]].fxMeasured / crop[pairCompenPairIdx[k]].fxSlave;
                    float scaleY = crop[pairCompenPairIdx[k]].fyMeasured / crop[pairCompenPairIdx[k]].fySlave;
                    float targetRaOffsetX = (crop[pairCompenPairIdx[j]].pixelX - crop[pairCompenPairIdx[j]].offsetX);
                    float targetRaOffsetY = (crop[pairCompenPairIdx[j]].pixelY - crop[pairCompenPairIdx[j]].offsetY);
                    crop[pairCompenPairIdx[k]].sx -= scaleX * targetRaOffsetX;
                    crop[pairCompenPairIdx[k]].sy -= scaleY * targetRaOffsetY;
                    crop[pairCompenPairIdx[k]].cxSlave -= targetRaOffsetX;
                    crop[pairCompenPairIdx[k]].cySlave -= targetRaOffsetY;
                    crop[pairCompenPairIdx[k]].cx2Slave -= targetRaOffsetX;
                    crop[pairCompenPairIdx[k]].cy2Slave -= targetRaOffsetY;
                }
            }
            // 4. apply pairX direction revision
            int pairCompenFlip = (int)e2pItem.disparityParams[pairCompenSlaveIndex[j]].coefficient3;
            if (crop[pairCompenPairIdx[j]].modes[j] == 1) {
                if (pairCompenFlip == 1 || pairCompenFlip == 3)
                { crop[pairCompenPairIdx[j]].pixelX *= -1; }
                if (pairCompenFlip == 2 || pairCompenFlip == 3)
                { crop[pairCompenPairIdx[j]].pixelY *= -1; }
            }
        }

        return 0;
    }

    /**
     * Sets cropData.pixelX/Y from one EEPROM parameter set and can negate cropData.offsetX/Y.
     * Always returns 0, and the caller ignores it. Worked example: c0 100, c2 2, n 1, sx 10, c4
     * 16, offsetX 4 gives dax 50, then 40, then 2.5, rounded to 3 and snapped to 48, so pixelX is
     * 52 before the final clamp.
     */
    private int computePixelOffset(MulticalDisparityCompensator.DisparityParams inputPairParam, float normalizationCoef, CropCalData cropData) {
        // An inactive parameter set yields a zero pixel and leaves the offset unflipped.
        if (inputPairParam.coefficient0 == 0 && inputPairParam.coefficient1 == 0) {
            cropData.pixelX = 0;
            cropData.pixelY = 0;
            return 0;
        }
        float temp;
        temp = inputPairParam.coefficient2 * normalizationCoef;
        // Equivalent to coefficient * (1/normalizationCoef - 1/coefficient2); float division by
        // zero here gives infinity or NaN instead of throwing.
        float dax = inputPairParam.coefficient0 * (inputPairParam.coefficient2 - normalizationCoef) / temp;
        float day = inputPairParam.coefficient1 * (inputPairParam.coefficient2 - normalizationCoef) / temp;
        dax -= cropData.sx;
        day -= cropData.sy;
        dax = dax / inputPairParam.coefficient4;
        day = day / inputPairParam.coefficient5;
        // Rounds half away from zero: 2.5 becomes 3 and -2.5 becomes -3.
        short iDax = (short) (dax < 0.0f ? (dax - 0.5f) : (dax + 0.5f));
        short iDay = (short) (day < 0.0f ? (day - 0.5f) : (day + 0.5f));
        // Multiplying back snaps the step to a multiple of coefficient4 (3 steps of 16 give 48).
        iDax = (short) (iDax * inputPairParam.coefficient4);
        iDay = (short) (iDay * inputPairParam.coefficient5);
        // Clamps the snapped step to [coefficient10, coefficient11] for X and [coefficient12,
        // coefficient13] for Y.
        iDax = (short) Math.max(Math.min(iDax, inputPairParam.coefficient11),  inputPairParam.coefficient10);
        iDay = (short) Math.max(Math.min(iDay, inputPairParam.coefficient13),  inputPairParam.coefficient12);

        // The flip is written into cropData itself, so the negated offset is what
        // applyCompensation subtracts and what is later stored in the calibration map.
        float flag = inputPairParam.coefficient3;
        if (flag == 1.0f || flag == 3.0f)
        { cropData.offsetX *= -1; }
        if (flag == 2.0f || flag == 3.0f)
        { cropData.offsetY *= -1; }

        // The sum is narrowed to short before clamping, so a sum outside the short range wraps
        // first.
        short pixelX = (short) (cropData.offsetX + iDax);
        short pixelY = (short) (cropData.offsetY + iDay);

        // Final clamp to [coefficient6, coefficient7] for X and [coefficient8, coefficient9] for
        // Y.
        cropData.pixelX = (short) (Math.max(Math.min(pixelX, inputPairParam.coefficient7), inputPairParam.coefficient6));
        cropData.pixelY = (short) (Math.max(Math.min(pixelY, inputPairParam.coefficient9), inputPairParam.coefficient8));
        return 0;
    }

    /**
     * Returns the code of the first failed check, from -1 to -6, or 0 when all pass.
     */
    private int checkInputParams(MulticalDisparityCompensator.E2pItem e2pItem, int[] pairs, int pairNum) {
        // Check input params
        CameralyzerLog.info("CZR/MulticalSensorCropCompensatorV4", "checkInputParamsV4");
        // Four is also the slot count of the CropCalData array and of the index tables in
        // applyCompensation.
        if (!(1 <= pairNum && pairNum <= 4)) {
            return -1;
        }
        for (int i = 0; i < pairNum; i++) {
            // A code whose two digits name the same camera, such as 22, is rejected with -2.
            if (pairs[i] / 10 == pairs[i] % 10) {
                return -2;
            }
        }
        if (!(1 <= e2pItem.pairTable.pairCount && e2pItem.pairTable.pairCount <= 4)) {
            return -3;
        }
        for (int i = 0; i < e2pItem.pairTable.pairCount; i++) {
            if (e2pItem.pairTable.pairIndices[i] / 10 == e2pItem.pairTable.pairIndices[i] % 10) {
                return -4;
            }
        }
        // Both of the first two entries must be active. Because of this, the flag from
        // calcCropCompenFlag only depends on whether a table entry matches a requested pair.
        for (int i = 0; i < 2; ++i) {
            if (e2pItem.disparityParams[i].coefficient0 == 0 && e2pItem.disparityParams[i].coefficient1 == 0) {
                return -5;

            }
        }
        // The EEPROM table must list at least as many pairs as were requested.
        if (e2pItem.pairTable.pairCount < pairNum) {
            return -6;
        }

        return 0;
    }

    /**
     * Fills both the Ori and working fields from cal; fx and fy have no working copy. Always
     * returns 0.
     */
    private int copyCalData(int pairNum, byte[] cal, CropCalData[] cropCalData)  {
        CameralyzerLog.info("CZR/MulticalSensorCropCompensatorV4", "copyCalDataV4");
        int offset = 0;
        for (int idx = 0; idx < pairNum; ++idx)  {
            // Pair idx owns the block starting at ARCCAL_BYTES_PER_PAIR * idx, so cal must hold
            // pairNum consecutive blocks.
            offset = ARCCAL_BYTES_PER_PAIR * idx;
            cropCalData[idx].fxMeasured = CameraUtils.readFloatLE(cal, offset + 76);
            CameralyzerLog.debug("CZR/MulticalSensorCropCompensatorV4", "cal[idx].fx_m " + cropCalData[idx].fxMeasured);
            cropCalData[idx].fyMeasured = CameraUtils.readFloatLE(cal, offset + 80);
            CameralyzerLog.debug("CZR/MulticalSensorCropCompensatorV4", "cal[idx].fy_m " + cropCalData[idx].fyMeasured);
            cropCalData[idx].fxSlave = CameraUtils.readFloatLE(cal, offset + 124);
            CameralyzerLog.debug("CZR/MulticalSensorCropCompensatorV4", "cal[idx].fx_s " + cropCalData[idx].fxSlave);
            cropCalData[idx].fySlave = CameraUtils.readFloatLE(cal, offset + 128);
            CameralyzerLog.debug("CZR/MulticalSensorCropCompensatorV4", "cal[idx].fy_s " + cropCalData[idx].fySlave);
            cropCalData[idx].sxOri = cropCalData[idx].sx = CameraUtils.readFloatLE(cal, offset + 220);
            CameralyzerLog.debug("CZR/MulticalSensorCropCompensatorV4", "cal[idx].sx_ori " + cropCalData[idx].sxOri);
            cropCalData[idx].syOri = cropCalData[idx].sy = CameraUtils.readFloatLE(cal, offset + 224);
            CameralyzerLog.debug("CZR/MulticalSensorCropCompensatorV4", "cal[idx].sy_ori " + cropCalData[idx].syOri);
            cropCalData[idx].cxMeasuredOri = cropCalData[idx].cxMeasured = CameraUtils.readFloatLE(cal, offset + 84);
            CameralyzerLog.debug("CZR/MulticalSensorCropCompensatorV4", "cal[idx].cx_m_ori " + cropCalData[idx].cxMeasuredOri);
            cropCalData[idx].cyMeasuredOri = cropCalData[idx].cyMeasured = CameraUtils.readFloatLE(cal, offset + 88);
            CameralyzerLog.debug("CZR/MulticalSensorCropCompensatorV4", "cal[idx].cy_m_ori " + cropCalData[idx].cyMeasuredOri);
            // The cx2/cy2 values are stored as 16-bit integers and widened to float here; the
            // float ones are read little-endian.
            cropCalData[idx].cx2MeasuredOri = cropCalData[idx].cx2Measured = CameraUtils.readShortLE(cal, offset + 280);
            CameralyzerLog.debug("CZR/MulticalSensorCropCompensatorV4", "cal[idx].cx2_m_ori " + cropCalData[idx].cx2MeasuredOri);
            cropCalData[idx].cy2MeasuredOri = cropCalData[idx].cy2Measured = CameraUtils.readShortLE(cal, offset + 282);
            CameralyzerLog.debug("CZR/MulticalSensorCropCompensatorV4", "cal[idx].cy2_m_ori " + cropCalData[idx].cy2MeasuredOri);
            cropCalData[idx].cxSlaveOri = cropCalData[idx].cxSlave = CameraUtils.readFloatLE(cal, offset + 132);
            CameralyzerLog.debug("CZR/MulticalSensorCropCompensatorV4", "cal[idx].cx_s_ori " + cropCalData[idx].cxSlaveOri);
            cropCalData[idx].cySlaveOri = cropCalData[idx].cySlave = CameraUtils.readFloatLE(cal, offset + 136);
            CameralyzerLog.debug("CZR/MulticalSensorCropCompensatorV4", "cal[idx].cy_s_ori " + cropCalData[idx].cySlaveOri);
            cropCalData[idx].cx2SlaveOri = cropCalData[idx].cx2Slave = CameraUtils.readShortLE(cal, offset + 288);
            CameralyzerLog.debug("CZR/MulticalSensorCropCompensatorV4", "cal[idx].cx2_s_ori " + cropCalData[idx].cx2SlaveOri);
            cropCalData[idx].cy2SlaveOri = cropCalData[idx].cy2Slave = CameraUtils.readShortLE(cal,  offset + 290);
            CameralyzerLog.debug("CZR/MulticalSensorCropCompensatorV4", "cal[idx].cy2_s_ori " + cropCalData[idx].cy2SlaveOri);
        }
        return 0;
    }

    /**
     * Writes only the shifted working fields back to the offsets they were read from; fx/fy and
     * the Ori copies are left alone. Always returns 0.
     */
    private int writeCalData(int pairNum, byte[] cal, CropCalData[] cropCalData) {
        CameralyzerLog.info("CZR/MulticalSensorCropCompensatorV4", "writeCompenCalDataV4");
        int offset = 0;
        for (int idx = 0; idx < pairNum; ++idx)  {
            offset = ARCCAL_BYTES_PER_PAIR * idx;
            CameraUtils.writeFloat(cal, offset + 220, cropCalData[idx].sx);
            CameralyzerLog.debug("CZR/MulticalSensorCropCompensatorV4", "cal[idx].sx " + cropCalData[idx].sx);
            CameraUtils.writeFloat(cal, offset + 224, cropCalData[idx].sy);
            CameralyzerLog.debug("CZR/MulticalSensorCropCompensatorV4", "cal[idx].sy " + cropCalData[idx].sy);
            CameraUtils.writeFloat(cal, offset + 84, cropCalData[idx].cxMeasured);
            CameralyzerLog.debug("CZR/MulticalSensorCropCompensatorV4", "cal[idx].cx_m " + cropCalData[idx].cxMeasured);
            CameraUtils.writeFloat(cal, offset + 88, cropCalData[idx].cyMeasured);
            CameralyzerLog.debug("CZR/MulticalSensorCropCompensatorV4", "cal[idx].cy_m " + cropCalData[idx].cyMeasured);
            // Adding 0.5 and casting truncates toward zero, so 3.6 becomes 4 but -3.7 becomes -3.
            CameraUtils.writeShort(cal, offset + 280, (short)(cropCalData[idx].cx2Measured + 0.5f));
            CameralyzerLog.debug("CZR/MulticalSensorCropCompensatorV4", "(short) (cal[idx].cx2_m + 0.5f) " + (short)(cropCalData[idx].cx2Measured + 0.5f));
            CameraUtils.writeShort(cal, offset + 282, (short)(cropCalData[idx].cy2Measured + 0.5f));
            CameralyzerLog.debug("CZR/MulticalSensorCropCompensatorV4", "(short) (cal[idx].cy2_m + 0.5f) " + (short)(cropCalData[idx].cy2Measured + 0.5f));
            CameraUtils.writeFloat(cal, offset + 132, cropCalData[idx].cxSlave);
            CameralyzerLog.debug("CZR/MulticalSensorCropCompensatorV4", "cal[idx].cx_s " + cropCalData[idx].cxSlave);
            CameraUtils.writeFloat(cal, offset + 136, cropCalData[idx].cySlave);
            CameralyzerLog.debug("CZR/MulticalSensorCropCompensatorV4", "cal[idx].cy_s " + cropCalData[idx].cySlave);
            CameraUtils.writeShort(cal, offset + 288, (short)(cropCalData[idx].cx2Slave + 0.5f));
            CameralyzerLog.debug("CZR/MulticalSensorCropCompensatorV4", "(short) (cal[idx].cx2_s + 0.5f) " + (short)(cropCalData[idx].cx2Slave + 0.5f));
            CameraUtils.writeShort(cal, offset + 290, (short)(cropCalData[idx].cy2Slave + 0.5f));
            CameralyzerLog.debug("CZR/MulticalSensorCropCompensatorV4", "(short) (cal[idx].cy2_s + 0.5f) " + (short)(cropCalData[idx].cy2Slave + 0.5f));
        }
        return 0;
    }

    // Function that must be implemented by each child class
    @Override
    public void processUpdateCalResult(byte[] cal, byte[] e2p, float normalizationCoef) {
        // mPairs supplies the requested pair codes in order; index idx throughout refers to
        // mPairs[idx] and to the idx-th block of cal.
        int pairNum = mPairs.length;
        int ret = 0;
        int[] pairs = mPairs;

        // Init e2pItem
        MulticalDisparityCompensator.E2pItem e2pItem = prepareE2pItem(e2p);
        // prepareE2pItem returns null when it cannot build the item; 10001 is the single error
        // code this method reports.
        if (e2pItem == null) {
            CameralyzerLog.error("CZR/MulticalSensorCropCompensatorV4", "processUpdateCalResult failed to initiate prepare e2pItemV4");
            AppState.error(Tokens.tokenC, 10001);
            return;
        }

        // Check input params
        ret = checkInputParams(e2pItem, pairs, pairNum);
        // Any negative check result stops processing, so later steps can rely on 1 to 4 pairs and
        // two active EEPROM entries.
        if (ret < 0) {
            CameralyzerLog.error("CZR/MulticalSensorCropCompensatorV4", "processUpdateCalResult failed to check Input Params : " + ret);
            AppState.error(Tokens.tokenC, 10001);
            return;
        }

        // Four records are always built. Those past pairNum stay zero-filled and are never read.
        CropCalData[] cropCalData = new CropCalData[4];
        for(int i =0 ; i < 4; ++i) {
            cropCalData[i] = new CropCalData();
        }
        copyCalData(pairNum, cal, cropCalData);
        // each pair's offset is the sensor crop position of its own e2p record
        for (int idx = 0; idx < pairNum; ++idx) {
            // If the table lists a pair code twice, the later entry's crop position wins. With no
            // match the offset stays 0.
            for (int i = 0; i < e2pItem.pairTable.pairCount; ++i) {
                if (e2pItem.pairTable.pairIndices[i] == pairs[idx]) {
                    cropCalData[idx].offsetX = e2pItem.cropPositions[i].cropX;
                    cropCalData[idx].offsetY = e2pItem.cropPositions[i].cropY;
                }
            }
        }

        // calculate compen flag
        int compenFlag = calcCropCompenFlag(e2pItem, pairs, pairNum);

        // Without compensation, cal is left as read and every pixel offset stays 0, yet the
        // calibration map is still updated below.
        if (compenFlag == 1)
        {
            ret = applyCompensation(e2pItem, pairs, pairNum, normalizationCoef, cropCalData);
            if (ret < 0) {
                CameralyzerLog.error("CZR/MulticalSensorCropCompensatorV4", "processUpdateCalResult compensation error : " + ret);
                AppState.error(Tokens.tokenC, 10001);
                return;
            }

            // write compensated result
            writeCalData(pairNum, cal, cropCalData);
            // Debug dump after the write-back: mode labels, offsets and pixels, then the focal,
            // sx/sy and principal-point values read back from cal.
            CameralyzerLog.debug("CZR/MulticalSensorCropCompensatorV4", "------------------- Result -------------------");
            int offset = 0;
            for (int idx = 0; idx < pairNum; ++idx) {
                offset = ARCCAL_BYTES_PER_PAIR * idx;
                int mode0 = cropCalData[idx].modes[0];
                int mode1 = cropCalData[idx].modes[1];
                CameralyzerLog.debug("CZR/MulticalSensorCropCompensatorV4", idx + " " + pairs[idx]);
                // Mode codes 0 to 3 map to their two-letter labels; any other value prints ER.
                String str0 = mode0 == 0 ? "NO" : mode0 == 1 ? "MA" :
                        mode0 == 2 ? "MC" : mode0 == 3 ? "SC" : "ER";
                String str1 = mode1 == 0 ? "NO" : mode1 == 1 ? "MA" :
                        mode1 == 2 ? "MC" : mode1 == 3 ? "SC" : "ER";
                CameralyzerLog.debug("CZR/MulticalSensorCropCompensatorV4", str0 + " " + str1);
                CameralyzerLog.debug("CZR/MulticalSensorCropCompensatorV4", cropCalData[idx].offsetX + " " + cropCalData[idx].offsetY+ " " + cropCalData[idx].pixelX+ " " + cropCalData[idx].pixelY);
                CameralyzerLog.debug("CZR/MulticalSensorCropCompensatorV4", CameraUtils.readFloatLE(cal, offset + 76) + " " +
                        CameraUtils.readFloatLE(cal, offset + 80) + " " +
                        CameraUtils.readFloatLE(cal, offset + 124) + " " +
                        CameraUtils.readFloatLE(cal, offset + 128));
                CameralyzerLog.debug("CZR/MulticalSensorCropCompensatorV4", CameraUtils.readFloatLE(cal, offset + 220) + " " +
                        CameraUtils.readFloatLE(cal, offset + 224));
                CameralyzerLog.debug("CZR/MulticalSensorCropCompensatorV4", CameraUtils.readFloatLE(cal, offset + 84) + " " +
                        CameraUtils.readFloatLE(cal, offset + 88) + " " +
                        CameraUtils.readShortLE(cal, offset + 280) + " " +
                        CameraUtils.readShortLE(cal, offset + 282));
                CameralyzerLog.debug("CZR/MulticalSensorCropCompensatorV4", CameraUtils.readFloatLE(cal, offset + 132) + " " +
                        CameraUtils.readFloatLE(cal, offset + 136) + " " +
                        CameraUtils.readShortLE(cal, offset + 288) + " " +
                        CameraUtils.readShortLE(cal, offset + 290));
            }
            CameralyzerLog.debug("CZR/MulticalSensorCropCompensatorV4", "-------------------------------------------------");
        } else {
            CameralyzerLog.info("CZR/MulticalSensorCropCompensatorV4", "processUpdateCalResult crop compensation is not required");
        }

        // Printed for both branches, so the log shows cal whether or not it was changed.
        printCalResult(cal, null);
        for (int idx = 0; idx < pairNum; ++idx) {
            CameralyzerLog.info("CZR/MulticalSensorCropCompensatorV4", "processUpdateCalResult: pair" + idx + " px, py : " + cropCalData[idx].pixelX + " " + cropCalData[idx].pixelY);
            CameralyzerLog.info("CZR/MulticalSensorCropCompensatorV4", "processUpdateCalResult: -----  " + CameraUtils.readFloatLE(cal, idx * ARCCAL_BYTES_PER_PAIR + 184));
        }

        // Copies each pair's block from cal into the byte array already stored in mCalMap for that
        // pair code, then adds fields past the block. The array is filled in place and put back
        // under the same key.
        for (int idx = 0; idx < pairNum; ++idx) {
            CameralyzerLog.info("CZR/MulticalSensorCropCompensatorV4", "processUpdateCalResult: get map " + mPairs[idx]);
            byte[] curCal = mCalMap.get(mPairs[idx]);
            for(int i = 0; i < ARCCAL_BYTES_PER_PAIR; i++) {
                curCal[i] = cal[idx * ARCCAL_BYTES_PER_PAIR + i];
            }

            // The pixel stored here carries the sign flip from step 4 of applyCompensation.
            CameraUtils.writeShort(curCal, 670, cropCalData[idx].pixelX);
            CameraUtils.writeShort(curCal, 672, cropCalData[idx].pixelY);
            // This offset may have been negated inside computePixelOffset.
            CameraUtils.writeShort(curCal, 630, cropCalData[idx].offsetX);
            CameraUtils.writeShort(curCal, 632, cropCalData[idx].offsetY);
            // The original, uncompensated values are kept next to the shifted ones in the block.
            CameraUtils.writeFloat(curCal, 634, cropCalData[idx].cx2MeasuredOri);
            CameraUtils.writeFloat(curCal, 638, cropCalData[idx].cy2MeasuredOri);
            CameraUtils.writeFloat(curCal, 642, cropCalData[idx].cx2SlaveOri);
            CameraUtils.writeFloat(curCal, 646, cropCalData[idx].cy2SlaveOri);
            CameraUtils.writeFloat(curCal, 650, cropCalData[idx].sxOri);
            CameraUtils.writeFloat(curCal, 654, cropCalData[idx].syOri);
            // These two floats come from the EEPROM image at fixed offsets, so every pair gets the
            // same values.
            CameraUtils.writeFloat(curCal, 622, CameraUtils.readFloatLE(e2p, 220));
            CameraUtils.writeFloat(curCal, 626, CameraUtils.readFloatLE(e2p, 224));
            // Three fixed -1.0 floats are written the same way for every pair.
            CameraUtils.writeFloat(curCal, 722, -1.0f);
            CameraUtils.writeFloat(curCal, 726, -1.0f);
            CameraUtils.writeFloat(curCal, 730, -1.0f);
            // convertRvToRa reads pair idx's block from cal, after the write-back when
            // compensation ran, and returns three angles.
            float eulerAngle[] = MulticalDisparityCompensator.convertRvToRa(cal, idx);
            CameraUtils.writeFloat(curCal, 658, eulerAngle[0]);
            CameraUtils.writeFloat(curCal, 662, eulerAngle[1]);
            CameraUtils.writeFloat(curCal, 666, eulerAngle[2]);
            // The normalization coefficient used for the pixel offsets is stored with each pair.
            CameraUtils.writeFloat(curCal, 582, normalizationCoef);
            mCalMap.put(mPairs[idx], curCal);
        }
    }

}
