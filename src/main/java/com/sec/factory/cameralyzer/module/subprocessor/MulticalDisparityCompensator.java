/*
 * Reads calibration data for camera pairs. Static helpers take three floats from one pair's record
 * in a tilt calibration file and convert them through a native routine. prepareE2pItem builds an
 * E2pItem from an EEPROM image. Callers must first supply the image pair indices with
 * setImagePairs and the flat parameter array with setDisparityParam. prepareE2pItemV4 then reads
 * the set-cal header at byte 760, copies those injected values into the item and reads crop
 * positions from each pair record. It also replaces mEepRomVersion with the version byte it finds,
 * so the constructor's value holds only until a parse gets past its null checks.
 */
package com.sec.factory.cameralyzer.module.subprocessor;

import com.sec.factory.cameralyzer.CameralyzerLog;
import com.sec.factory.cameralyzer.CameraUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

/**
 * MulticalOisCenterCompensator extends this class and reads its protected fields directly.
 */
public class MulticalDisparityCompensator {
    // 26 ea float 104 bytes
    protected static final int DISPARITY_PARAMETER_ITEM_COUNT_PER_PAIR = 26;
    /**
     * DisparityParams has one field per item of this count, so both must change together.
     */
    protected static final int DISPARITY_PARAMETER_SIZE = DISPARITY_PARAMETER_ITEM_COUNT_PER_PAIR * 4;
    /**
     * Absolute offset in the EEPROM image where the set-cal header begins. prepareE2pItemV4
     * wraps the buffer from here.
     */
    protected static final int SET_CAL_INFO_START_POSITION_IN_E2PROM = 760;

    /**
     * Offsets of the crop X and Y shorts from the start of each pair record. Pair n's X short is
     * read at startPosOfPairData + n * mSecOutputSizePerPair + 81.
     */
    protected static final int SEC_OUTPUT_SENSOR_CROP_X_POSITION = 81;
    protected static final int SEC_OUTPUT_SENSOR_CROP_Y_POSITION = 83;

    /**
     * MAX_PAIR_COUNT sizes PairTable.pairIndices and the crop array. MAX_COMPENSATION_PAIR_COUNT
     * sizes the DisparityParams array. So mPairsFromE2p may hold at most 4 entries and
     * mDisparityParams at most 2 * 26 = 52 floats, or prepareE2pItemV4 throws
     * ArrayIndexOutOfBoundsException.
     */
    protected static final int MAX_PAIR_COUNT = 4;
    protected static final int MAX_COMPENSATION_PAIR_COUNT = 2;

    /**
     * The subclass rejects a tilt calibration file shorter than 760 bytes. convertRvToRa steps
     * through that file in 316-byte records, one per pair.
     */
    protected static final int EFS_CAL_FILE_SIZE = 760;
    protected static final int ARCCAL_BYTES_PER_PAIR = 316;

    private static final String TAG = "CZR/MulticalDisparityCompensator";
    /**
     * Flat array with 26 values per pair. Slots 19 and 25 of each pair hold int bit patterns
     * stored as floats, which are recovered with Float.floatToIntBits.
     */
    protected float[] mDisparityParams = null;
    /**
     * Set by the constructor and later replaced by the version byte read in prepareE2pItemV4. The
     * subclass uses it to decide whether to run and which parameter group to use.
     */
    protected int mEepRomVersion = 0;
    protected boolean mAsCenterEnabled = false;

    protected int[] mPairs = null;

    /**
     * Camera indices for each image pair. They are copied into PairTable.pairIndices, and their
     * count becomes pairCount.
     */
    protected int[] mPairsFromE2p = null;

    /**
     * Stride between pair records, read from the header. It keeps its previous value, 0 at first,
     * until prepareE2pItemV4 runs.
     */
    protected int mSecOutputSizePerPair; // int, 4 byte

    protected HashMap<Integer, byte[]> mCalMap = null;

    protected MulticalDisparityCompensator(int eepromVersion) {
        mEepRomVersion = eepromVersion;
    }

    /**
     * Reads three floats at offsets 292, 296 and 300 of the pair's 316-byte record and passes them
     * to the native routine with a new 3-element array. For pairIndex 1 the base is 316, so the
     * reads start at 608, 612 and 616.
     */
    public static float[] convertRvToRa(byte[] wholeEfsFileData, int pairIndex) {
        int base = ARCCAL_BYTES_PER_PAIR * pairIndex;
        float rv0 = CameraUtils.readFloatLE(wholeEfsFileData, base + 292);
        float rv1 = CameraUtils.readFloatLE(wholeEfsFileData, base + 296);
        float rv2 = CameraUtils.readFloatLE(wholeEfsFileData, base + 300);
        CameralyzerLog.info(TAG, "convertRvToRa rv = " + rv0 + "," + rv1 + "," + rv2);

        float[] ra = new float[3];
        nativeConvertRvToRa(rv0, rv1, rv2, ra);

        CameralyzerLog.info(TAG, "convertRvToRa ra = " + ra[0] + "," + ra[1] + "," + ra[2]);
        return ra;
    }

    /**
     * Uses pair 0 only and joins the three values with commas and no spaces.
     */
    public static String convertRvToRaValue(byte[] wholeEfsFileData) {
        float[] ra = convertRvToRa(wholeEfsFileData, 0);
        return ra[0] + "," + ra[1] + "," + ra[2];
    }

    /**
     * Takes its output array from the caller. convertRvToRa passes a new float[3] and reads back
     * all three slots.
     */
    public static native void nativeConvertRvToRa(float rv0, float rv1, float rv2, float[] ra);

    /**
     * In-memory form of the set-cal header, pair table, per-pair parameters and crop positions.
     * The constructor allocates every nested object, so prepareE2pItemV4 can assign fields without
     * null checks.
     */
    class E2pItem {
        char eepromVersion; // A
        short itemOffsetA; // B2
        short itemOffsetB; // B4
        PairTable pairTable;
        DisparityParams disparityParams[];
        CropPosition cropPositions[];

        E2pItem() {
            pairTable = new PairTable();
            disparityParams = new DisparityParams[MAX_COMPENSATION_PAIR_COUNT];
            for (int i = 0; i < MAX_COMPENSATION_PAIR_COUNT; i++) {
                disparityParams[i] = new DisparityParams();
            }

            cropPositions = new CropPosition[MAX_PAIR_COUNT];
            for (int i = 0; i < MAX_PAIR_COUNT; i++) {
                cropPositions[i] = new CropPosition();
            }
        }
    }

    class PairTable {
        char pairCount; // B
        short dataOffset; // B2
        short pairSize; // B2
        char pairIndices[];

        PairTable() {
            this.pairIndices = new char[MAX_PAIR_COUNT];
        }
    }

    /**
     * Fields follow the 26 slots of one pair in mDisparityParams in order. Slots 19 and 25 are the
     * two int fields.
     */
    class DisparityParams {
        float coefficient0; // 4
        float coefficient1; // 4
        float coefficient2; // 4
        float coefficient3; // 4
        float coefficient4; // 4
        float coefficient5; // 4
        float coefficient6; // 4
        float coefficient7; // 4
        float coefficient8; // 4
        float coefficient9; // 4
        float coefficient10; // 4
        float coefficient11; // 4
        float coefficient12; // 4
        float coefficient13; // 4
        float coefficient14; // 4
        float coefficient15; // 4
        float coefficient16; // 4
        float coefficient17; // 4
        float coefficient18; // 4
        int eepromAddress1; // 4
        float coefficient20; // 4
        float coefficient21; // 4
        float coefficient22; // 4
        float coefficient23; // 4
        float coefficient24; // 4
        int eepromAddress2; // 4
    } // 26 * 4 = 104 bytes

    class CropPosition {
        short cropX; // B2
        short cropY; // B2
    }

    /**
     * A result of 0 from prepareE2pItemV4 becomes null. Exceptions from out-of-range reads are not
     * caught here.
     */
    public E2pItem prepareE2pItem(byte[] wholeEepromData) {
        E2pItem e2pItem= new E2pItem();
        // Only V4 is supported.
        if (prepareE2pItemV4(e2pItem, wholeEepromData) == 0) {
            return null;
        }
        return e2pItem;
    }

    /**
     * Returns 1 on success. Returns 0 if the item is null or either injected array is null or
     * empty, and in those cases nothing is read from the image.
     */
    protected int prepareE2pItemV4(E2pItem e2pItem, byte[] wholeEepromData) {
        CameralyzerLog.info(TAG, "prepareE2pItemV4");

        if (e2pItem == null) {
            CameralyzerLog.error(TAG, "prepareE2pItemV4 no e2p data input ");
            return 0;
        }

        if (mPairsFromE2p == null || mPairsFromE2p.length == 0) {
            CameralyzerLog.error(TAG, "prepareE2pItemV4 mPairsFromE2p not initiated");
            return 0;
        }

        if (mDisparityParams == null || mDisparityParams.length == 0) {
            CameralyzerLog.error(TAG, "prepareE2pItemV4 mDisparityParams not initiated");
            return 0;
        }

        // wrap sets the position to absolute index 760, so buffer.position() below is an index
        // into wholeEepromData, not into the header. The image must hold at least 760 + 1300 =
        // 2060 bytes, or wrap throws IndexOutOfBoundsException.
        ByteBuffer buffer = ByteBuffer.wrap(wholeEepromData, SET_CAL_INFO_START_POSITION_IN_E2PROM, 1300 /* length */);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // The 0xff mask reads the version as unsigned, from 0 to 255.
        mEepRomVersion = (buffer.get()) & 0xff;

        // The offset is masked to the range 0 to 65535, while the size keeps its signed short
        // value.
        int disparityParamsOffset = (buffer.getShort()) & 0xffff; // itemOffsetA
        short disparityParamsSize = buffer.getShort(); // itemOffsetB

        // After the 1-byte version and two shorts, this is 765.
        int startPosOfPairTable = buffer.position();

        // The count byte and entry offset are read only to reach the per-pair size. pairCount is
        // taken from mPairsFromE2p instead.
        buffer.get(); // B, skipped
        buffer.getShort(); // entry offset B2, skipped
        mSecOutputSizePerPair = buffer.getShort(); // B2

        // Absolute index of the first pair record: 765 plus the offset plus the size. For an
        // offset of 20 and a size of 208 it is 993.
        int startPosOfPairData = startPosOfPairTable + disparityParamsOffset + disparityParamsSize;

        // init values
        e2pItem.eepromVersion = (char) mEepRomVersion;
        e2pItem.itemOffsetA = (short) disparityParamsOffset;
        e2pItem.itemOffsetB = disparityParamsSize;
        e2pItem.pairTable.pairCount = (char) mPairsFromE2p.length;
        e2pItem.pairTable.dataOffset = (short) startPosOfPairData;
        e2pItem.pairTable.pairSize = (short) mSecOutputSizePerPair;

        CameralyzerLog.info(TAG, "prepareE2pItemV4 pair size : " + mPairsFromE2p.length);

        for (int index = 0; index < mPairsFromE2p.length; index++) {
            e2pItem.pairTable.pairIndices[index] = (char) mPairsFromE2p[index];
        }

        // Integer division copies only whole groups of 26, so extra floats at the end are ignored.
        for (int index = 0; index < mDisparityParams.length / DISPARITY_PARAMETER_ITEM_COUNT_PER_PAIR; index++) {
            int offset = index * DISPARITY_PARAMETER_ITEM_COUNT_PER_PAIR;

            e2pItem.disparityParams[index].coefficient0 = mDisparityParams[offset + 0];
            e2pItem.disparityParams[index].coefficient1 = mDisparityParams[offset + 1];
            e2pItem.disparityParams[index].coefficient2 = mDisparityParams[offset + 2];
            e2pItem.disparityParams[index].coefficient3 = mDisparityParams[offset + 3];
            e2pItem.disparityParams[index].coefficient4 = mDisparityParams[offset + 4];
            e2pItem.disparityParams[index].coefficient5 = mDisparityParams[offset + 5];
            e2pItem.disparityParams[index].coefficient6 = mDisparityParams[offset + 6];
            e2pItem.disparityParams[index].coefficient7 = mDisparityParams[offset + 7];
            e2pItem.disparityParams[index].coefficient8 = mDisparityParams[offset + 8];
            e2pItem.disparityParams[index].coefficient9 = mDisparityParams[offset + 9];
            e2pItem.disparityParams[index].coefficient10 = mDisparityParams[offset + 10];
            e2pItem.disparityParams[index].coefficient11 = mDisparityParams[offset + 11];
            e2pItem.disparityParams[index].coefficient12 = mDisparityParams[offset + 12];
            e2pItem.disparityParams[index].coefficient13 = mDisparityParams[offset + 13];
            e2pItem.disparityParams[index].coefficient14 = mDisparityParams[offset + 14];
            e2pItem.disparityParams[index].coefficient15 = mDisparityParams[offset + 15];
            e2pItem.disparityParams[index].coefficient16 = mDisparityParams[offset + 16];
            e2pItem.disparityParams[index].coefficient17 = mDisparityParams[offset + 17];
            e2pItem.disparityParams[index].coefficient18 = mDisparityParams[offset + 18];
            // The raw bits are kept, so an address stored as float bits comes back as the exact
            // int.
            e2pItem.disparityParams[index].eepromAddress1 = Float.floatToIntBits(mDisparityParams[offset + 19]);
            e2pItem.disparityParams[index].coefficient20 = mDisparityParams[offset + 20];
            e2pItem.disparityParams[index].coefficient21 = mDisparityParams[offset + 21];
            e2pItem.disparityParams[index].coefficient22 = mDisparityParams[offset + 22];
            e2pItem.disparityParams[index].coefficient23 = mDisparityParams[offset + 23];
            e2pItem.disparityParams[index].coefficient24 = mDisparityParams[offset + 24];
            e2pItem.disparityParams[index].eepromAddress2 = Float.floatToIntBits(mDisparityParams[offset + 25]);
        }

        // All four pair records are read, whatever mPairsFromE2p holds. The reads go to
        // wholeEepromData at absolute offsets, not through the bounded buffer.
        for (int index = 0; index < MAX_PAIR_COUNT; index++) {
            int cropX_offset = startPosOfPairData + (index * mSecOutputSizePerPair) + SEC_OUTPUT_SENSOR_CROP_X_POSITION;
            int cropY_offset = startPosOfPairData + (index * mSecOutputSizePerPair) + SEC_OUTPUT_SENSOR_CROP_Y_POSITION;
            e2pItem.cropPositions[index].cropX = (short) CameraUtils.readShortLE(wholeEepromData, cropX_offset);
            e2pItem.cropPositions[index].cropY = (short) CameraUtils.readShortLE(wholeEepromData, cropY_offset);

            CameralyzerLog.info(TAG, "pair " + index + " " + cropX_offset + " mx " + e2pItem.cropPositions[index].cropX + ", " + cropY_offset + " my " + e2pItem.cropPositions[index].cropY);
        }

        return 1;
    }

    public void setAsCenterMode(boolean enable) {
        mAsCenterEnabled = enable;
        CameralyzerLog.info(TAG, "setAsCenterMode " + mAsCenterEnabled);
    }

    public void setCalMap(HashMap<Integer, byte[]> calMap) {
        mCalMap = calMap;
    }

    public void setCalPairs(int[] pairs) {
        mPairs = pairs;
    }

    /**
     * Only the reference is stored, so later changes the caller makes to the array are seen here.
     */
    public void setDisparityParam(float[] params) {
        mDisparityParams = params;
    }

    /**
     * Must be set before prepareE2pItem, which fails if this is null or empty.
     */
    public void setImagePairs(int[] pairs) {
        mPairsFromE2p = pairs;
    }
}
