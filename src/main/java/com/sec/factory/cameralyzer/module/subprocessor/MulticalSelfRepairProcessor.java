/*
 * Rewrites per-pair calibration blocks in mCalMap using results from native simple-calibration and
 * sensor-crop routines. getSimpleCalNeedPair must run first. It builds e2pItem from the EEPROM
 * bytes, records each sxsy pair's fpk value in pairValueMap, and asks the native side which pairs
 * need repair, keeping the answer in simpleCalPairs. updateAllResult then flattens every recorded
 * pair's block to floats, runs crop compensation and writes each pair's slice back, while
 * updateCalibrationResult does the same for the primary pair alone. Both update paths log an error
 * and stop unless mAsCenterEnabled is set.
 */
package com.sec.factory.cameralyzer.module.subprocessor;

import android.text.TextUtils;

import com.sec.factory.cameralyzer.AppState;
import com.sec.factory.cameralyzer.CameraUtils;
import com.sec.factory.cameralyzer.CameralyzerLog;
import com.sec.factory.cameralyzer.Tokens;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MulticalSelfRepairProcessor extends CropCompensatorV4 {
    private static final String TAG = "CZR/MulticalSelfRepairProcessor";

    /**
     * Maps each sxsy pair number to the fpk value at the same position. Insertion order fixes the
     * order of blocks and fpk values sent to the native crop routine. It is never cleared, so
     * repeated getSimpleCalNeedPair calls add to or overwrite entries.
     */
    private Map<Integer, Integer> pairValueMap = new LinkedHashMap<>();
    /**
     * Pairs the native check reported, keyed by the decimal string of the pair number, which is
     * how isSimpleCalNeedPair looks them up.
     */
    private Map<String, SimpleCalPair> simpleCalPairs = new LinkedHashMap<>();
    /**
     * Set by getSimpleCalNeedPair and read by copyE2PData, so it must be set before that runs.
     */
    private MulticalDisparityCompensator.E2pItem e2pItem;

    public MulticalSelfRepairProcessor(int eepromVersion) {
        super(eepromVersion);
    }

    /**
     * mPairs[0] is treated as the primary pair throughout.
     */
    private List<Float> copyPrimaryCalData() {
        return copyCalData(mPairs[0]);
    }

    /**
     * Flattens the pair's stored block into one float per CalItem, in enum declaration order.
     * Short items are widened to float so the list holds a single type. The block must exist in
     * mCalMap and cover every item's offset.
     */
    private List<Float> copyCalData(int rearCamera) {
        CameralyzerLog.info(TAG, "copyCalData E " + rearCamera);
        List<Float> floatList = new ArrayList<>();
        byte[] calData = mCalMap.get(rearCamera);

        for (CalItem item: CalItem.values()) {
            if (item.getValueType().equals(Float.class)) {
                float value = CameraUtils.readFloatLE(calData, item.getOffset());
                floatList.add(value);
                logCalValue("copyCalData " + item.name() + " " + item.getOffset(), value);
            } else { //Short
                float value = CameraUtils.readShortLE(calData, item.getOffset());
                floatList.add(value);
                logCalValue("copyCalData " + item.name() + " " + item.getOffset(), value);
            }
        }
        CameralyzerLog.info(TAG, "copyCalData X " + floatList.size() + " items");
        return floatList;
    }

    /**
     * Builds the flat array passed to nativeGetSimpleCalNeedPair: ten header values (version, two
     * offsets, pair count, data offset, pair size, four pair indices), then the per-pair
     * parameters. With two pairs the result holds 10 + 2 × 26 = 62 floats.
     */
    private float[] copyE2PData() {
        CameralyzerLog.info(TAG, "copyE2PData E");
        List<Float> floatList = new ArrayList<>();
        floatList.add((float)e2pItem.eepromVersion);
        logCalValue("copyE2PData version ", (float)e2pItem.eepromVersion);
        floatList.add((float)e2pItem.itemOffsetA);
        logCalValue("copyE2PData header_size ", (float)e2pItem.itemOffsetA);
        floatList.add((float)e2pItem.itemOffsetB);
        logCalValue("copyE2PData param_size ", (float)e2pItem.itemOffsetB);
        floatList.add((float)e2pItem.pairTable.pairCount);
        logCalValue("copyE2PData pair_num ", (float)e2pItem.pairTable.pairCount);
        floatList.add((float)e2pItem.pairTable.dataOffset);
        logCalValue("copyE2PData sec_offset ", (float)e2pItem.pairTable.dataOffset);
        floatList.add((float)e2pItem.pairTable.pairSize);
        logCalValue("copyE2PData sec_size ", (float)e2pItem.pairTable.pairSize);
        floatList.add((float)e2pItem.pairTable.pairIndices[0]);
        logCalValue("copyE2PData pair[0] ", (float)e2pItem.pairTable.pairIndices[0]);
        floatList.add((float)e2pItem.pairTable.pairIndices[1]);
        logCalValue("copyE2PData pair[1] ", (float)e2pItem.pairTable.pairIndices[1]);
        floatList.add((float)e2pItem.pairTable.pairIndices[2]);
        logCalValue("copyE2PData pair[2] ", (float)e2pItem.pairTable.pairIndices[2]);
        floatList.add((float)e2pItem.pairTable.pairIndices[3]);
        logCalValue("copyE2PData pair[3] ", (float)e2pItem.pairTable.pairIndices[3]);

        // 26 disparity params per pair
        for (int i = 0; i < mDisparityParams.length / DISPARITY_PARAMETER_ITEM_COUNT_PER_PAIR; i++) {
            // The loop count comes from the inherited mDisparityParams length, not from e2pItem,
            // so e2pItem.disparityParams must hold at least that many entries.
            CameralyzerLog.info(TAG, "Pair " + i);
            floatList.add(e2pItem.disparityParams[i].coefficient0);
            logCalValue("copyE2PData ", e2pItem.disparityParams[i].coefficient0);
            floatList.add(e2pItem.disparityParams[i].coefficient1);
            logCalValue("copyE2PData ", e2pItem.disparityParams[i].coefficient1);
            floatList.add(e2pItem.disparityParams[i].coefficient2);
            logCalValue("copyE2PData ", e2pItem.disparityParams[i].coefficient2);
            floatList.add(e2pItem.disparityParams[i].coefficient3);
            logCalValue("copyE2PData ", e2pItem.disparityParams[i].coefficient3);
            floatList.add(e2pItem.disparityParams[i].coefficient4);
            logCalValue("copyE2PData ", e2pItem.disparityParams[i].coefficient4);
            floatList.add(e2pItem.disparityParams[i].coefficient5);
            logCalValue("copyE2PData ", e2pItem.disparityParams[i].coefficient5);
            floatList.add(e2pItem.disparityParams[i].coefficient6);
            logCalValue("copyE2PData ", e2pItem.disparityParams[i].coefficient6);
            floatList.add(e2pItem.disparityParams[i].coefficient7);
            logCalValue("copyE2PData ", e2pItem.disparityParams[i].coefficient7);
            floatList.add(e2pItem.disparityParams[i].coefficient8);
            logCalValue("copyE2PData ", e2pItem.disparityParams[i].coefficient8);
            floatList.add(e2pItem.disparityParams[i].coefficient9);
            logCalValue("copyE2PData ", e2pItem.disparityParams[i].coefficient9);
            floatList.add(e2pItem.disparityParams[i].coefficient10);
            logCalValue("copyE2PData ", e2pItem.disparityParams[i].coefficient10);
            floatList.add(e2pItem.disparityParams[i].coefficient11);
            logCalValue("copyE2PData ", e2pItem.disparityParams[i].coefficient11);
            floatList.add(e2pItem.disparityParams[i].coefficient12);
            logCalValue("copyE2PData ", e2pItem.disparityParams[i].coefficient12);
            floatList.add(e2pItem.disparityParams[i].coefficient13);
            logCalValue("copyE2PData ", e2pItem.disparityParams[i].coefficient13);
            floatList.add(e2pItem.disparityParams[i].coefficient14);
            logCalValue("copyE2PData ", e2pItem.disparityParams[i].coefficient14);
            floatList.add(e2pItem.disparityParams[i].coefficient15);
            logCalValue("copyE2PData ", e2pItem.disparityParams[i].coefficient15);
            floatList.add(e2pItem.disparityParams[i].coefficient16);
            logCalValue("copyE2PData ", e2pItem.disparityParams[i].coefficient16);
            floatList.add(e2pItem.disparityParams[i].coefficient17);
            logCalValue("copyE2PData ", e2pItem.disparityParams[i].coefficient17);
            floatList.add(e2pItem.disparityParams[i].coefficient18);
            logCalValue("copyE2PData ", e2pItem.disparityParams[i].coefficient18);
            // The two address fields are cast to float so they fit the same stream; they fill each
            // pair's 20th and 26th slots.
            floatList.add((float)e2pItem.disparityParams[i].eepromAddress1);
            logCalValue("copyE2PData ", (float)e2pItem.disparityParams[i].eepromAddress1);
            floatList.add(e2pItem.disparityParams[i].coefficient20);
            logCalValue("copyE2PData ", e2pItem.disparityParams[i].coefficient20);
            floatList.add(e2pItem.disparityParams[i].coefficient21);
            logCalValue("copyE2PData ", e2pItem.disparityParams[i].coefficient21);
            floatList.add(e2pItem.disparityParams[i].coefficient22);
            logCalValue("copyE2PData ", e2pItem.disparityParams[i].coefficient22);
            floatList.add(e2pItem.disparityParams[i].coefficient23);
            logCalValue("copyE2PData ", e2pItem.disparityParams[i].coefficient23);
            floatList.add(e2pItem.disparityParams[i].coefficient24);
            logCalValue("copyE2PData ", e2pItem.disparityParams[i].coefficient24);
            floatList.add((float)e2pItem.disparityParams[i].eepromAddress2);
            logCalValue("copyE2PData ", (float)e2pItem.disparityParams[i].eepromAddress2);
        }

        // Unboxes the list into the primitive array the native call expects.
        int idx = 0;
        float[] e2pData = new float[floatList.size()];
        for (float e : floatList) {
            e2pData[idx] = e;
            idx++;
        }
        CameralyzerLog.info(TAG, "copyE2PData X");
        return e2pData;
    }

    private boolean isSimpleCalNeedPair(int rearCamera) {
        CameralyzerLog.info(TAG, "isSimpleCalNeedPair: " + simpleCalPairs.containsKey(String.valueOf(rearCamera)) + " " + rearCamera);
        return simpleCalPairs.containsKey(String.valueOf(rearCamera));
    }

    /**
     * A pair may have its rotation and error items rewritten only if it was reported and at least
     * one of its two flags is set. For example, rvFlag 0 with sxsyFlag 1 sums to 1 and passes,
     * while both 0 fails.
     */
    private boolean isWritable(int rearCamera) {
        if (!isSimpleCalNeedPair(rearCamera)) {
            return false;
        }

        SimpleCalPair calPair = simpleCalPairs.get(String.valueOf(rearCamera));
        CameralyzerLog.info(TAG, "isWritable: " + rearCamera + " " + calPair.pair + " " + (calPair.rvFlag + calPair.sxsyFlag >= 1));
        return (calPair.rvFlag + calPair.sxsyFlag >= 1);
    }

    /**
     * Logs a value together with the hex form of its bytes. Non-numbers are ignored, and any
     * Number other than Float is cast to Short, so callers pass only Float or Short.
     */
    private <T> void logCalValue(String caller, T tData) {
        if (!(tData instanceof Number)) {
            return;
        }

        if (tData instanceof Float) {
            CameralyzerLog.info(TAG, caller + " : " + tData
                + " : " + CameraUtils.toHexDigits(CameraUtils.floatToBytes((Float)tData)));
        } else {
            CameralyzerLog.info(TAG, caller + " : " + tData
                + " : " + CameraUtils.toHexDigits(CameraUtils.shortToBytes((Short)tData)));
        }
    }

    /**
     * Writes a converted float stream back into the pair's block in mCalMap, in place. sx, sy, the
     * master and slave cx/cy items and px/py are always written. Rotation, rotation-vector and
     * error items are written only when isWritable holds, and then the three rotation-vector
     * values are also copied to a second slot at 292, 296 and 300. Byte 755 records which case
     * applied.
     */
    private void writeCalData(int rearCamera, float[] floatStream) {
        CameralyzerLog.info(TAG, "writeCalData E " + rearCamera);
        CalData data = new CalData(floatStream);
        byte[] calData = mCalMap.get(rearCamera);

        writeCalDataItem(data, calData, CalItem.sx);
        writeCalDataItem(data, calData, CalItem.sy);

        if (isWritable(rearCamera)) {
            writeCalDataItem(data, calData, CalItem.rx);
            writeCalDataItem(data, calData, CalItem.ry);
            writeCalDataItem(data, calData, CalItem.rz);
            writeCalDataItem(data, calData, CalItem.rvx);
            writeCalDataItem(data, calData, CalItem.rvy);
            writeCalDataItem(data, calData, CalItem.rvz);

            Float rvx = data.getValue(CalItem.rvx.name());
            CameraUtils.writeFloat(calData, 292, rvx);
            logCalValue("writeCalData " + "rvx_2" + " : " + 292, rvx);

            Float rvy = data.getValue(CalItem.rvy.name());
            CameraUtils.writeFloat(calData, 296, rvy);
            logCalValue("writeCalData " + "rvy_2" + " : " + 296, rvy);

            Float rvz = data.getValue(CalItem.rvz.name());
            CameraUtils.writeFloat(calData, 300, rvz);
            logCalValue("writeCalData " + "rvz_2" + " : " + 300, rvz);
        }

        writeCalDataItem(data, calData, CalItem.cx_m);
        writeCalDataItem(data, calData, CalItem.cx2_m);
        writeCalDataItem(data, calData, CalItem.cy_m);
        writeCalDataItem(data, calData, CalItem.cy2_m);

        writeCalDataItem(data, calData, CalItem.cx_s);
        writeCalDataItem(data, calData, CalItem.cx2_s);
        writeCalDataItem(data, calData, CalItem.cy_s);
        writeCalDataItem(data, calData, CalItem.cy2_s);

        writeCalDataItem(data, calData, CalItem.px);
        writeCalDataItem(data, calData, CalItem.py);

        if (isWritable(rearCamera)) {
            writeCalDataItem(data, calData, CalItem.re_avg);
            writeCalDataItem(data, calData, CalItem.re_avg2);
            writeCalDataItem(data, calData, CalItem.re_max);
            writeCalDataItem(data, calData, CalItem.re_max2);

            // simple cal flag: 1 when the rotation and error items were rewritten
            CameraUtils.writeByte(calData, 755, (byte)1);
        } else {
            // simple cal flag: 2 when only the shift items were rewritten
            CameraUtils.writeByte(calData, 755, (byte)2);
        }

        CameralyzerLog.info(TAG, "writeCalData X");
    }

    /**
     * Writes one named value from data at the item's offset, as a float or, for short items,
     * narrowed with shortValue. That truncates toward zero, so 12.7 is stored as 12 and -3.9 as
     * -3.
     */
    private void writeCalDataItem(CalData data, byte[] calData, CalItem calItem) {
        String name = calItem.name();
        int offset = calItem.getOffset();

        if (calItem.getValueType().equals(Float.class)) {
            Float value = data.getValue(name);
            CameraUtils.writeFloat(calData, offset, value);
            logCalValue("writeCalData " + name + " : " + offset, value);
        } else {
            Short value = data.getValue(name).shortValue();
            CameraUtils.writeShort(calData, offset, value);
            logCalValue("writeCalData " + name + " : " + offset, value);
        }
    }

    private void writePrimaryCalData(float[] floatStream) {
        writeCalData(mPairs[0], floatStream);
    }

    /**
     * Native entry points. A null result from either conversion call is treated as failure by the
     * update methods.
     */
    public static native float[] nativeCalibrationSimpleCal(float[] calResult);
    /**
     * Returns a flat int array that getSimpleCalNeedPair consumes four values at a time.
     */
    public static native int[] nativeGetSimpleCalNeedPair(float[] floatStream, int[] rvCalPair, int[] sxsyCalPair
        , int pairCount, int[] fpkList);
    public static native float[] nativeSensorCropCompensation(float[] calResult, int calPairCount, int[] pkList);

    /**
     * Returns null when any input is empty, when the EEPROM bytes cannot be parsed, or when the
     * native check returns nothing; otherwise it returns one string per reported pair. Calling it
     * fills pairValueMap and simpleCalPairs, which both update methods depend on.
     */
    public List<String> getSimpleCalNeedPair(byte[] e2pData, String rvCalPair, String sxsyCalPair, String fpkList) {
        if (e2pData == null || e2pData.length == 0 || TextUtils.isEmpty(rvCalPair)
                || TextUtils.isEmpty(sxsyCalPair) || TextUtils.isEmpty(fpkList)) {
            return null;
        }

        e2pItem = prepareE2pItem(e2pData);
        if (e2pItem == null) {
            CameralyzerLog.error(TAG, "getSimpleCalNeedPair: failed to initiate prepare E2pItemV4");
            return null;
        }

        int[] rvCalPairs = CameraUtils.parseIntArray(rvCalPair);
        int[] sxsyCalPairs = CameraUtils.parseIntArray(sxsyCalPair);
        int[] fpkPairs = CameraUtils.parseIntArray(fpkList);

        // Pairs each sxsy entry with the fpk entry at the same index, so fpkList needs at least as
        // many entries as sxsyCalPair. For example, sxsy [2, 5] with fpk [100, 200] maps 2 to 100
        // and 5 to 200.
        int i = 0;
        for (int pk : sxsyCalPairs) {
            pairValueMap.put(pk, fpkPairs[i]);
            i++;
        }

        int[] calPairs = nativeGetSimpleCalNeedPair(copyE2PData(), rvCalPairs, sxsyCalPairs, sxsyCalPairs.length, fpkPairs);
        List<String> pairList = null;
        if (calPairs == null || calPairs.length == 0) {
            CameralyzerLog.info(TAG, "getSimpleCalNeedPair: fail");
        } else {
            pairList = new ArrayList<>();
            // Each reported pair occupies four consecutive ints, consumed in order because Java
            // evaluates constructor arguments left to right. A result of 8 ints yields two pairs,
            // and the length must be a multiple of four.
            for (i = 0; i < calPairs.length;) {
                SimpleCalPair calPair = new SimpleCalPair(calPairs[i++], calPairs[i++], calPairs[i++], calPairs[i++]);
                // A pair reported twice keeps only its last entry in the map but appears twice in
                // the returned list.
                simpleCalPairs.put(String.valueOf(calPair.pair), calPair);

                pairList.add(calPair.toString());
                CameralyzerLog.info(TAG, "getSimpleCalNeedPair: " + calPair);
            }
            CameralyzerLog.info(TAG, "getSimpleCalNeedPair: cal pair count " + simpleCalPairs.size());
        }
        return pairList;
    }

    /**
     * Runs crop compensation over every pair in pairValueMap at once and writes the results back.
     * It returns false without writing anything if AS mode is off or the native call returns null.
     */
    public boolean updateAllResult() {
        if (!mAsCenterEnabled) {
            CameralyzerLog.error(TAG, "updateAllResult no AS mode enabled");
            return false;
        }

        List<List<Float>> allPairList = new ArrayList<>();
        int total = 0;

        // Blocks are concatenated in the map's insertion order. The fpk array below comes from the
        // same map, so the n-th block and the n-th fpk value belong to the same pair.
        for (Integer pk: pairValueMap.keySet()) {
            CameralyzerLog.info(TAG, "updateAllResult pair : " + pk);
            List<Float> calList = copyCalData(pk);
            total += calList.size();
            allPairList.add(calList);
        }

        int idx = 0;
        float[] calResult = new float[total];

        for (List<Float> pairList: allPairList) {
            for (float p : pairList) {
                calResult[idx] = p;
                idx++;
            }
        }

        int[] fpkList = Arrays.stream(pairValueMap.values().toArray(new Integer[]{})).mapToInt(Integer::intValue).toArray();
        float[] convertedResult = nativeSensorCropCompensation(calResult, pairValueMap.size(), fpkList);
        if (convertedResult == null) {
            CameralyzerLog.error(TAG, "updateAllResult simple cal error");

            AppState.error(Tokens.tokenE, 10111);
            return false;
        }

        // The result is split evenly: with three pairs and 90 floats each pair gets 30, and the
        // second pair reads indices 30 to 59. pairValueMap must not be empty here.
        int flatLen = convertedResult.length / pairValueMap.size();
        idx = 0;

        for (Integer pk: pairValueMap.keySet()) {
            byte[] calData = mCalMap.get(pk);

            float[] pairConvertedResult = new float[flatLen];
            System.arraycopy(convertedResult, idx * flatLen, pairConvertedResult, 0, pairConvertedResult.length);
            idx++;

            // Only pairs the native check reported are rewritten, but every pair still gets its
            // fpk value stored as a float at 582.
            if (isSimpleCalNeedPair(pk)) {
                writeCalData(pk, pairConvertedResult);
            }

            CameraUtils.writeFloat(calData, 582, (float) pairValueMap.get(pk));
            mCalMap.put(pk, calData);
        }

        return true;
    }

    /**
     * Single-pair variant for the primary pair. It flattens that block, runs the native simple
     * calibration, writes the result back, then stores the caller's result at 582. On native
     * failure it reports error 10111 and leaves the block untouched.
     */
    public void updateCalibrationResult(float result) {
        if (!mAsCenterEnabled) {
            CameralyzerLog.error(TAG, "updateCalibrationResult no AS mode enabled");
            return;
        }

        byte[] calData = mCalMap.get(mPairs[0]);
        CameralyzerLog.info(TAG, "updateCalibrationResult mPairs[0] : " + mPairs[0]);

        List<Float> calList = copyPrimaryCalData();
        float[] calResult = new float[calList.size()];

        int idx = 0;
        for (float r : calList) {
            calResult[idx] = r;
            idx++;
        }

        float[] convertedResult = nativeCalibrationSimpleCal(calResult);
        if (convertedResult == null) {
            CameralyzerLog.error(TAG, "updateCalibrationResult simple cal error");

            AppState.error(Tokens.tokenE, 10111);
            return;
        }

        writePrimaryCalData(convertedResult);
        CameraUtils.writeFloat(calData, 582, result);

        mCalMap.put(mPairs[0], calData);
    }
}
