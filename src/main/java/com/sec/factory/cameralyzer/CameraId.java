/*
 * Builds lookup tables, held in one shared instance, that give each camera reported by the factory
 * service a readable name: a type code of facing, category and index such as "RW1", an order label
 * such as "R1", and a base type. initialize fetches the id list through IFactoryCamera and reads
 * each camera's characteristics from CameraManager. It classifies each single-sensor camera by
 * computed field of view, id range and vendor keys, links cameras that share a sensor, and then
 * composes codes for logical multi-camera ids from their members. The @JavascriptInterface getters
 * resolve any known key (raw id, type code, order label or joined logical code) to a camera id
 * through mIdMap, and from there to its type, order or base type, returning "" for unknown keys.
 * Only initialize fills the maps, so the getters return empty results until it has succeeded.
 */
package com.sec.factory.cameralyzer;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Build;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.SizeF;
import android.webkit.JavascriptInterface;

import app.camera.vendor.VendorCharacteristicKeys;
import camera.factory.ipc.IFactoryCamera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

public class CameraId {
    private static final String TAG = "CZR/CameraId";
    private static final String SHARED_PREFERENCE_NAME = "CameraIds";
    /**
     * Compared with the SDK level the device first shipped with, to choose between the plain and
     * adjusted field-of-view thresholds; the two pairs are equal here, so both branches give 59
     * and 100 degrees.
     */
    private static final int OS_VERSION_TO_GET_TYPE_CHAR2_BY_ADJUST_FOV = 31;
    public static final int MIN_WIDE_CAMERA_FOV = 59;
    public static final int MIN_ULTRA_WIDE_CAMERA_FOV = 100;
    public static final int MIN_ADJUST_WIDE_CAMERA_FOV = MIN_WIDE_CAMERA_FOV;
    public static final int MIN_ADJUST_ULTRA_WIDE_CAMERA_FOV = MIN_ULTRA_WIDE_CAMERA_FOV;
    /**
     * Ids from 80 up to but not including 90 are categorized as depth ('D') before any
     * field-of-view test.
     */
    private static final int MIN_TOF_CAMERA_ID = 80;
    private static final int MAX_TOF_CAMERA_ID = 90;

    /**
     * Camera id to diagonal field of view in degrees, for every camera whose characteristics could
     * be read; it is only logged.
     */
    private HashMap<String, Float> mFov = new HashMap<String, Float>();
    /**
     * Maps every accepted lookup key (camera id, type code, facing plus order index, joined
     * logical codes) to the camera id.
     */
    private HashMap<String, String> mIdMap = new HashMap<String, String>();
    private HashMap<String, String> mTypeMap = new HashMap<String, String>();
    /**
     * Camera id to order label such as "F1"; only cameras given an order index appear here.
     */
    private HashMap<String, String> mOrderMap = new HashMap<String, String>();
    private HashMap<String, String> mBaseTypeMap = new HashMap<String, String>();
    /**
     * Type codes of base cameras in service id order; being non-empty is what marks initialize as
     * done.
     */
    private ArrayList<String> mPhysicalTypes = new ArrayList<>();

    private static final CameraId mInstance = new CameraId();
    private CameraCapability mCameraCapability;
    private String mSupportedIds;

    /**
     * Scratch record for one camera id, built and cross-linked during initialize and then copied
     * into the maps.
     */
    static class CameraInfo {
        public String cameraId = "";
        public int cameraNumber = -1;
        /**
         * Stays 0 for cameras that are not base, and 0 means no order label is published.
         */
        public int orderIndex;
        public int typeIndex = 0;
        public boolean isBase = true;
        public char facing = ' ';
        public char category = ' ';
        public int physicalCount = -1;
        public String primaryId = "";
        public Set<String> physicalIds;
        public String typeCode = "";
        public String baseType = "";
        public String sensorName = "";
        public float fov;

        /**
         * Integer.parseInt throws NumberFormatException for a non-numeric id, so every id the
         * service reports must be numeric.
         */
        public CameraInfo(String id, CameraCharacteristics characteristics) {
            cameraId = id;
            cameraNumber = Integer.parseInt(id);
            fov = computeFov(characteristics);

            if (isUpperCamera(id, characteristics)) {
                facing = 'U';
            } else {
                facing = characteristics.get(CameraCharacteristics.LENS_FACING)
                        == CameraMetadata.LENS_FACING_FRONT ? 'F' : 'R';
            }

            physicalIds = characteristics.getPhysicalCameraIds();
            physicalCount = physicalIds.size();
            // A plain physical camera reports an empty physical-id set, which counts as one
            // sensor.
            physicalCount = (physicalCount == 0) ? 1 : physicalCount;
            isBase = (physicalCount == 1);

            primaryId = characteristics.get(VendorCharacteristicKeys.masterPhysicalId);
            // Base only if the camera has a single sensor and names no other camera as its
            // primary.
            isBase = (primaryId == null || primaryId.equals(id)) && isBase;
        }

        private boolean isUpperCamera(String id, CameraCharacteristics characteristics) {
            boolean result;
            CameraCapability cameraCapability = CameraCapability.getInstance();
            if (cameraCapability == null
                    || !cameraCapability.hasCameraIds()
                    || !cameraCapability.isUpperSensorSupported()) {
                // without capability info, upper cameras are identified by their id range
                int nId = Integer.parseInt(id);
                // Without capability data, ids 70 through 79 are treated as upper-facing.
                result = (70 <= nId) && (nId < 80);
            } else {
                try {
                    // With capability data, a vendor physical type of 7 marks the camera as upper;
                    // a missing key fails on unboxing and is caught below as not upper.
                    result = (characteristics.get(VendorCharacteristicKeys.physicalType) == 7);
                } catch (Throwable ignored) {
                    result = false;
                    Log.e(TAG, "isUpperCamera: SENSOR_INFO_PHYSICAL_TYPE is not supported "
                            + ignored);
                }
            }
            if (result) {
                Log.i(TAG, "isUpperCamera: " + id);
            }
            return result;
        }
    }

    private CameraId() {
    }

    /**
     * Diagonal field of view from the pinhole relation 2*atan(d/2f). Example: a 6.4 x 4.8 mm
     * sensor has diagonal 8.0; with a 4.0 mm focal length, atan(8/8) is 45 degrees, giving 90,
     * which categorizes as wide.
     */
    public static float computeFov(CameraCharacteristics pCharacteristics) {
        SizeF sensorSize = pCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        double diagonal = Math.hypot(sensorSize.getWidth(), sensorSize.getHeight());
        // Only the first listed focal length is used, so a zoom lens is judged at that length.
        double focal = pCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0];
        double fov = 2 * Math.toDegrees(Math.atan(diagonal / (2 * focal)));
        CameralyzerLog.d(TAG, "computeFov: diagonal " + diagonal + " fov " + fov);
        return (float) fov;
    }

    public static CameraId getInstance() {
        return mInstance;
    }

    public static int getMinUltraWideCameraFov() {
        return (Build.VERSION.DEVICE_INITIAL_SDK_INT >= OS_VERSION_TO_GET_TYPE_CHAR2_BY_ADJUST_FOV) ?
                MIN_ADJUST_ULTRA_WIDE_CAMERA_FOV : MIN_ULTRA_WIDE_CAMERA_FOV;
    }

    public static int getMinWideCameraFov() {
        return (Build.VERSION.DEVICE_INITIAL_SDK_INT >= OS_VERSION_TO_GET_TYPE_CHAR2_BY_ADJUST_FOV ?
                MIN_ADJUST_WIDE_CAMERA_FOV : MIN_WIDE_CAMERA_FOV);
    }

    private int getPhysicalType(CameraCharacteristics pCharacteristics) {
        int result = -1;
        try {
            // Unboxing a missing value throws, which is caught so callers get -1.
            result = pCharacteristics.get(VendorCharacteristicKeys.physicalType);
        }catch (Exception e) {
            CameralyzerLog.e(TAG, "getPhysicalType : SENSOR_INFO_PHYSICAL_TYPE is not supported camera  " + e);
        }
        return result;
    }

    /**
     * @param characteristics characteristics of the camera
     * @return whether the camera reports the macro physical type
     */
    private boolean isMacroCamera(CameraCharacteristics characteristics) {
        try {
            if (1 == getPhysicalType(characteristics))
                return true;
        } catch (Exception e) {
            CameralyzerLog.e(TAG, "isMacroCamera: PHYSICAL_TYPE is not supported camera  " + e);
        }
        return false;
    }

    @JavascriptInterface
    public String getBaseType(String pId) {
        // Two-step lookup: any key becomes a camera id through mIdMap, then that id becomes a base
        // type; a miss at either step yields "".
        return mBaseTypeMap.getOrDefault(mIdMap.getOrDefault(pId, ""), "").trim();
    }

    @JavascriptInterface
    public String getCameraInfo() {
        StringBuffer result = new StringBuffer();
        // HashMap iteration order is unspecified, so entries such as "0/R1/RW1," come in no fixed
        // order and the string ends with a comma.
        mOrderMap.forEach((id, value) -> {
            result.append(id + "/" + value + "/" + mTypeMap.get(id) + ",");
        });
        return result.toString();
    }

    @JavascriptInterface
    public String getCameraTypeDescription(String pTypeCode) {
        // Logical cameras have joined codes such as "RW1_RT1", so the split passes each member
        // code to the private overload.
        return getCameraTypeDescription(getTypeCode(pTypeCode).split("_")).toUpperCase();
    }

    @JavascriptInterface
    public String getId(String pOrder) {
        return mIdMap.getOrDefault(pOrder, "").trim();
    }


    @JavascriptInterface
    public String getOrder(String pId) {
        return mOrderMap.getOrDefault(mIdMap.getOrDefault(pId, ""), "").trim();
    }

    @JavascriptInterface
    public String getOrderPrefix(String pId) {
        String orientation;
        String value = mOrderMap.getOrDefault(mIdMap.getOrDefault(pId, ""), "").trim();
        // Only two-character labels are handled, so an order of 10 or more ("R10") yields "".
        if (value.length() != 2) {
            return "";
        }
        // Anything not rear, including upper, maps to the front prefix; e.g. "R1" gives
        // "rear/rear" and "F2" gives "front/front2".
        orientation = value.charAt(0) == 'R' ? "rear/rear" : "front/front";
        if (value.charAt(1) == '1') {
            return orientation;
        } else {
            return orientation + value.charAt(1);
        }
    }

    @JavascriptInterface
    public String getPhysicalTypes_js() {
        StringBuffer result = new StringBuffer();
        for (String type : mPhysicalTypes) {
            result.append(",'");
            result.append(type);
            result.append("'");
        }
        result.append("]");
        result.setCharAt(0, '[');
        return result.toString();
    }

    public List<String> getSupportedIds() {
        return Arrays.asList(mSupportedIds.split(","));
    }

    @JavascriptInterface
    public String getSupportedTypes_js() {
        StringBuffer result = new StringBuffer();
        // An id that was never mapped, such as one whose characteristics failed, contributes an
        // empty entry ''.
        String[] ids = mSupportedIds.split(",");
        for (String id : ids) {
            result.append(",'");
            result.append(getTypeCode(id));
            result.append("'");
        }
        result.append("]");
        result.setCharAt(0, '[');
        return result.toString();
    }

    @JavascriptInterface
    public String getTypeCode(String pId) {
        return mTypeMap.getOrDefault(mIdMap.getOrDefault(pId, ""), "").trim();
    }

    /**
     * Runs once; a non-empty physical list marks it done. If the service call fails, nothing is
     * built and a later call tries again.
     */
    public void initialize(Context pContext, IFactoryCamera pFactoryCamera) {
        final char Category_Macro = 'M';
        final char Category_Bokeh = 'B';
        final char Facing_Front = 'F';
        final char Facing_Rear = 'R';
        final char Facing_Upper = 'U';

        if (mPhysicalTypes.size() > 0) {
            CameralyzerLog.i(TAG, "already initialized");
            return;
        }

        try {
            // The service returns the ids as one comma-separated string.
            mSupportedIds = pFactoryCamera.getCameraIds();
            CameralyzerLog.i(TAG, "initialize: supported ids are " + mSupportedIds);
        } catch (RemoteException e) {
            e.printStackTrace();
            return;
        }

        // Must come before any CameraInfo is built, because isUpperCamera reads
        // CameraCapability.getInstance().
        mCameraCapability = CameraCapability.initialize(pContext, mSupportedIds);

        CameraManager cameraManager = (CameraManager) pContext.getSystemService(Context.CAMERA_SERVICE);
        String[] splitIds = mSupportedIds.split(",");
        // Indexed in step with splitIds; a slot stays null when that camera's characteristics
        // cannot be read.
        CameraInfo[] cameraInfo = new CameraInfo[splitIds.length];

        // Order counters start at 1, because an orderIndex of 0 means no order label.
        int countFront = 1, countRear = 1, countUpper = 1;

        for (int i = 0; i < splitIds.length; i++) {
            String camId = splitIds[i];
            CameraCharacteristics chars = null;
            try {
                chars = cameraManager.getCameraCharacteristics(camId);
            } catch (CameraAccessException e) {
                CameralyzerLog.e(TAG, "initialize: CameraAccessException for " + camId);
                e.printStackTrace();
                // A skipped id leaves a null slot in cameraInfo, which the later loops pass over.
                continue;
            }
            if (chars == null) {
                CameralyzerLog.e(TAG, "initialize: CameraCharacteristics for " + camId + " is null");
                continue;
            }
            cameraInfo[i] = new CameraInfo(splitIds[i], chars);
            CameraInfo info1 = cameraInfo[i];
            mFov.put(camId, info1.fov);

            // Logical cameras skip classification here; their codes are built from their members
            // in the last pass.
            if (info1.physicalCount > 1) {
                continue;
            }

            try {
                info1.sensorName = chars.get(VendorCharacteristicKeys.sensorName)[0];
            } catch (Exception e) {
                CameralyzerLog.e(TAG, "Sensor name is not valid");
            }
            CameralyzerLog.d(TAG, "initialize: sensor name : " + info1.sensorName);
            int nCamId = info1.cameraNumber;
            // Categories are tried in order: depth id range, macro physical type, fov at or below
            // 59 (tele), fov below 100 (wide), otherwise 'S', which the description renders as
            // ultra wide.
            if (MIN_TOF_CAMERA_ID <= nCamId && nCamId < MAX_TOF_CAMERA_ID) {
                info1.category = 'D';
            } else if (isMacroCamera(chars)) {
                info1.category = Category_Macro;
            } else if (info1.fov <= getMinWideCameraFov()) {
                info1.category = 'T';
            } else if (info1.fov < getMinUltraWideCameraFov()) {
                info1.category = 'W';

                boolean isAFSupported = IntStream.of(chars.get
                        (CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)).anyMatch(x -> x == CameraMetadata.CONTROL_AF_MODE_AUTO);
                // A wide camera without AUTO focus becomes bokeh when an earlier camera with the
                // same facing is already wide.
                if (!isAFSupported) {
                    for (int j = i - 1; j >= 0; j--) {
                        CameraInfo info2 = cameraInfo[j];
                        if (info2 == null) continue;
                        if (info2.facing == info1.facing && info2.category == 'W') {
                            info1.category = Category_Bokeh;
                        }
                    }
                }
            } else {
                info1.category = 'S';
            }

            info1.typeIndex = 1;
            // Index is one more than the last earlier camera with the same facing and category,
            // e.g. the second rear tele is "RT2" and the third "RT3".
            for (int j = i - 1; j >= 0; j--) {
                CameraInfo info2 = cameraInfo[j];
                if (info2 == null) continue;
                if (info2.facing == info1.facing && info2.category == info1.category) {
                    info1.typeIndex = info2.typeIndex + 1;
                    break;
                }
            }
            // For example, facing 'R', category 'W' and index 1 give "RW1"; the base type starts
            // as the camera's own code.
            info1.baseType = info1.typeCode = info1.facing + "" + info1.category + info1.typeIndex;

            int physicalType1 = getPhysicalType(chars);

            for (int j = 0; j < i; j++) {
                CameraInfo info2 = cameraInfo[j];
                if (info2 == null) continue;
                CameraCharacteristics otherChars = null;
                try {
                    otherChars = cameraManager.getCameraCharacteristics(info2.cameraId);
                } catch (CameraAccessException e) {
                    CameralyzerLog.e(TAG, "initialize: CameraAccessException for info2.id " + info2.cameraId);
                    continue;
                }


                // Cameras sharing a non-empty sensor name, facing and physical type are the same
                // sensor; the narrower one takes the wider one's code as base type and stops being
                // base. With fov 80 and 85, the 80-degree camera is rebased.
                if (!info1.sensorName.isEmpty() && info1.sensorName.equals(info2.sensorName)
                        && info1.facing == info2.facing && physicalType1 == getPhysicalType(otherChars)) {
                    if (info1.fov > info2.fov) {
                        info2.baseType = info1.typeCode;
                        info2.isBase = false;
                        CameralyzerLog.d(TAG, "initialize: rebase " + info2.cameraId + " -> " + info2.baseType);
                    } else {
                        info1.baseType = info2.typeCode;
                        info1.isBase = false;
                        CameralyzerLog.d(TAG, "initialize: rebase " + info1.cameraId + " -> " + info1.baseType);
                    }
                }
                if (info2.facing == info1.facing && info2.category == info1.category) {
                    info1.typeIndex = info2.typeIndex + 1;
                }
            }
            CameralyzerLog.d(TAG, "initialize: " + info1.facing + info1.isBase);
            char facing = info1.facing;
            // Only base cameras are numbered, per facing and in service id order; rear, front,
            // rear gives R1, F1, R2.
            if (facing == Facing_Upper && info1.isBase) {
                CameralyzerLog.d(TAG, "initialize: U");
                info1.orderIndex = countUpper++;
            } else if (facing == Facing_Front && info1.isBase) {
                CameralyzerLog.d(TAG, "initialize: F");
                info1.orderIndex = countFront++;
            } else if (facing == Facing_Rear && info1.isBase) {
                CameralyzerLog.d(TAG, "initialize: R");
                info1.orderIndex = countRear++;
            }
        }

        for (int i = 0; i < splitIds.length; i++) {
            CameraInfo info = cameraInfo[i];
            if (info == null) continue;
            CameralyzerLog.d(TAG, "initialize: " + info.cameraId + " SN " + info.sensorName);
            mIdMap.put(info.cameraId, info.cameraId);
            mIdMap.put(info.typeCode, info.cameraId);
            // The facing-plus-index key is added for every camera; cameras without an order share
            // keys such as "R0", so the last one written wins.
            mIdMap.put((info.facing + "" + (info.orderIndex)).trim(), info.cameraId);
            mTypeMap.put(info.cameraId, info.typeCode);
            // Cameras left with orderIndex 0 get no order label.
            if (!(info.orderIndex == 0)) {
                mOrderMap.put(info.cameraId, (info.facing + "" + (info.orderIndex)).trim());
            }
            if (!info.baseType.isEmpty()) {
                mBaseTypeMap.put(info.cameraId, info.baseType);
            }
        }

        for (int i = 0; i < splitIds.length; i++) {
            CameraInfo info = cameraInfo[i];
            if (info == null || info.physicalCount <= 1) {
                continue;
            }

            // A copy, so removing the primary does not alter the set held in CameraInfo.
            Set<String> physicalIds = new HashSet<>(info.physicalIds);
            physicalIds.remove(info.primaryId);
            // The primary's code comes from mTypeMap, which the previous pass filled; this is why
            // logical cameras are handled in a separate, later loop.
            String primaryTypeCode = mTypeMap.get(info.primaryId);

            mBaseTypeMap.put(info.cameraId, primaryTypeCode);

            Object[] physicalIdsArr = physicalIds.toArray();

            // Three slots; unused ones stay "", so a camera with fewer members adds nothing extra
            // to the joined code.
            String[] memberTypeSuffixes = {"", "", ""};

            for (int j = 0; j < physicalIdsArr.length; j++) {
                String otherId = (String) physicalIdsArr[j];
                memberTypeSuffixes[j] = "_" + mTypeMap.get(otherId);
            }
            // Every ordering of member codes is registered, so a lookup such as "RW1_RT1_RS1" or
            // "RW1_RS1_RT1" finds the camera whatever order the HashSet yields.
            if (physicalIdsArr.length == 1) {
                mIdMap.put(primaryTypeCode + memberTypeSuffixes[0], info.cameraId);
            } else if (physicalIdsArr.length == 2) {
                mIdMap.put(primaryTypeCode + memberTypeSuffixes[1] + memberTypeSuffixes[0], info.cameraId);
                mIdMap.put(primaryTypeCode + memberTypeSuffixes[0] + memberTypeSuffixes[1], info.cameraId);
            } else if (physicalIdsArr.length == 3) {
                mIdMap.put(primaryTypeCode + memberTypeSuffixes[2] + memberTypeSuffixes[0] + memberTypeSuffixes[1], info.cameraId);
                mIdMap.put(primaryTypeCode + memberTypeSuffixes[2] + memberTypeSuffixes[1] + memberTypeSuffixes[0], info.cameraId);
                mIdMap.put(primaryTypeCode + memberTypeSuffixes[1] + memberTypeSuffixes[0] + memberTypeSuffixes[2], info.cameraId);
                mIdMap.put(primaryTypeCode + memberTypeSuffixes[1] + memberTypeSuffixes[2] + memberTypeSuffixes[0], info.cameraId);
                mIdMap.put(primaryTypeCode + memberTypeSuffixes[0] + memberTypeSuffixes[2] + memberTypeSuffixes[1], info.cameraId);
                mIdMap.put(primaryTypeCode + memberTypeSuffixes[0] + memberTypeSuffixes[1] + memberTypeSuffixes[2], info.cameraId);
            }

            // The published type code uses the set's iteration order, e.g. "RW1_RT1" for a primary
            // RW1 with one tele member.
            mTypeMap.put(info.cameraId, primaryTypeCode + memberTypeSuffixes[0] + memberTypeSuffixes[1] + memberTypeSuffixes[2]);
            mBaseTypeMap.put(info.cameraId, info.baseType);
        }

        // Logical cameras added an empty type code as a key in the map-filling pass; removing it
        // keeps an empty lookup from resolving to one of them.
        mIdMap.remove("");
        for (int i = 0; i < cameraInfo.length; i++) {
            CameraInfo info = cameraInfo[i];
            // Non-base cameras (logical or rebased) are not listed, so isPhysical returns false
            // for them.
            if (info != null && info.isBase) {
                mPhysicalTypes.add(info.typeCode);
            }
        }

        CameralyzerLog.i(TAG, "type : " + mTypeMap);
        CameralyzerLog.i(TAG, "order : " + mOrderMap);
        CameralyzerLog.i(TAG, "base : " + mBaseTypeMap);
        CameralyzerLog.i(TAG, "fov : " + mFov);
    }

    @JavascriptInterface
    public boolean isPhysical(String id) {
        return mPhysicalTypes.contains(getTypeCode(id));
    }

    private String getCameraTypeDescription(String... typeCode) {
        String orientation = "";
        String type = "";

        // An unknown id or code has an empty type code, which adds nothing.
        for (String code : typeCode) {
            // An unknown id or code has an empty type code, which adds nothing.
            if (code.isEmpty()) continue;
            char[] tc = code.toCharArray();
            switch (tc[0]) {
                case 'F':
                    orientation = "Front ";
                    break;
                case 'R':
                    orientation = "Rear ";
                    break;
                case 'U':
                    orientation = "Upper ";
                    break;
            }

            // Member types are joined with "_" in code order.
            if (!TextUtils.isEmpty(type)) type += "_";

            switch (tc[1]) {
                case 'S':
                    type += "ULTRA WIDE";
                    break;
                case 'W':
                    type += "WIDE";
                    break;
                case 'M':
                    type += "MACRO";
                    break;
                case 'B':
                    type += "BOKEH";
                    break;
                case 'T':
                    type += "TELE";
                    break;
                case 'D':
                    type += "TOF";
                    break;
            }

            // The index digit is shown only above 1: "RT1" gives "TELE" and "RT2" gives "TELE2".
            if (Character.getNumericValue(tc[2]) > 1) {
                type = type.concat(String.valueOf(tc[2]));
            }
        }

        // Several codes give an upper-case orientation and parenthesized types, e.g. "RW1_RT1"
        // becomes "REAR (WIDE_TELE)"; the orientation comes from the last code.
        if (typeCode.length > 1) {
            return orientation.toUpperCase() + "(" + type + ")";
        }
        return orientation + "" + type;
    }
}
