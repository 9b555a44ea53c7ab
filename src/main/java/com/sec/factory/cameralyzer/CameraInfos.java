/*
 * Builds a process-wide table of camera entries keyed both by camera id and by a derived type code
 * such as "RW1" or "RW1_RT1", and exposes it to a web page through JavaScript-interface methods.
 * getInstance(context, list) refreshes the capability object and calls initCameraInfo.
 * initCameraInfo reads the characteristics of each comma-separated id, then calls
 * defineCameraType. defineCameraType gives single cameras their codes in a first pass and gives
 * logical cameras composite codes in a second pass, which reads the codes of the member cameras.
 * The page then reads ids, types and entries, and may change type codes and orders.
 */
package com.sec.factory.cameralyzer;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Log;
import android.webkit.JavascriptInterface;

import app.camera.vendor.VendorCharacteristicKeys;

import com.sec.factory.cameralyzer.module.StringArray;
import com.sec.factory.cameralyzer.module.CameraEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class CameraInfos {



    public static final String TAG = "CZR/CameraInfos";
    /**
     * Singleton returned by both getInstance overloads; only the two-argument overload fills it.
     */
    private static final CameraInfos ourInstance = new CameraInfos();
    /**
     * Static and shared: each entry is stored under its id and under every type code given to it,
     * so one CameraEntry can sit under several keys; null means the table was never built.
     */
    private static HashMap<String, CameraEntry> mCameraInfos = null;
    /**
     * Set only by the page through setInitialized; this class only reports it back.
     */
    boolean mInitialized = false;
    private String[] mCameraIds;
    /**
     * Parallel to mCameraIds by index: slot i holds the code of id i, "" for a logical camera that
     * got no composite code, or null for a skipped or untyped id.
     */
    private String[] mCameraTypes;
    private CameraCapability mCameraCapability;
    /**
     * Order counters only grow; they are never reset because the table is built once.
     */
    private int mFrontCount = 0;
    private int mRearCount = 0;
    private int mMultiCount = 0;

    private CameraInfos() {
    }

    /**
     * The capability is recomputed on every call, but initCameraInfo returns early once the table
     * exists, so a later camList does not change the table.
     */
    public static CameraInfos getInstance(Context context, String camList) {
        ourInstance.mCameraCapability = CameraCapability.initialize(context, camList);
        ourInstance.initCameraInfo(context, camList);
        return ourInstance;
    }

    /**
     * Does not initialize; get, hasCamera and setCameraType throw NullPointerException if the
     * two-argument overload never ran.
     */
    public static CameraInfos getInstance() {
        return ourInstance;
    }

    public boolean isNu() {
        return true;
    }

    /**
     * Needs mCameraInfos filled by initCameraInfo and mCameraCapability set by getInstance.
     */
    private void defineCameraType() {
        mCameraTypes = new String[mCameraIds.length];

        for (int i = 0; i < mCameraIds.length; i++) {
            String id = mCameraIds[i];
            // Blank ids and ids whose characteristics could not be read are skipped, leaving their
            // slot null.
            if (id.trim().isEmpty() || !mCameraInfos.containsKey(id)) continue;

            // Ids must be plain decimal integers; any other id present in the map makes parseInt
            // throw.
            int nId = Integer.parseInt(id);
            CameraEntry camera = mCameraInfos.get(id);
            char face;
            int sub;

            // Upper cameras are tested first and share the front counter, so the orders of U and F
            // cameras interleave in list order.
            if (isUpperCamera(id, camera.getCharacteristics())) {
                camera.setOrder(++mFrontCount);
                face = 'U';
            } else if (nId / 10 == 2 || nId / 10 == 4) {
                mCameraTypes[i] = "";
                continue;
            } else if (camera.getCharacteristic(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
                camera.setOrder(++mFrontCount);
                face = 'F';
            } else {
                camera.setOrder(++mRearCount);
                face = 'R';
            }

            int physicalType = -1;
            // An unsupported vendor key is caught and gives -1, which falls through to the
            // field-of-view rule.
            try {
                physicalType = camera.getCharacteristic(VendorCharacteristicKeys.physicalType);

            } catch (Exception ex) {
                physicalType = -1;
                // not supported
            }

            char type;
            // Ids 80–89 get 'D', a physical type of 1 gives 'M', and otherwise the field of view
            // picks the letter.
            if (nId / 10 == 8) {
                type = 'D';
            } else if (nId / 10 == 2 || nId / 10 == 4) {
                type = 'X';
            } else if (physicalType == 1) {
                type = 'M';
            } else {
                float fov = camera.getProperty(CameraEntry.FOV);
                // At or below the minimum wide FOV gives 'T', below the minimum ultra-wide FOV
                // gives 'W' or 'B', and otherwise 'S'. For example, two rear wide cameras become
                // RW1, then RB1 once "RW1" is registered, and a third becomes RB2.
                if (fov <= CameraId.getMinWideCameraFov()) {
                    type = 'T';
                } else if (fov < CameraId.getMinUltraWideCameraFov()) {
                    type = mCameraInfos.containsKey(face + "W1") ? 'B' : 'W';
                } else {
                    type = 'S';
                }
            }

            // assign camera-type
            for (sub = 1; sub < 100; sub++) {
                if (mCameraInfos.containsKey(face + "" + type + sub)
                        || (camera.getTypeCode() != null)) continue;

                String camType = face + "" + type + sub;

                camera.setTypeCode(camType);
                // The code is added as an extra key, and the id key stays.
                mCameraInfos.put(camType, camera);
                mCameraTypes[i] = camType;
                CameralyzerLog.i(TAG, "defineCameraType: " + camera.getCameraId() + " - " + camType);
                break;
            }

        }

    //Second define camera type
        for (int i = 0; i < mCameraIds.length; i++) {
            String id = mCameraIds[i];
            CameralyzerLog.d(TAG, "defineCameraType: define dual type for cameraId " + id);
            if (id.trim().isEmpty() || !mCameraInfos.containsKey(id)) continue;

            if (Integer.parseInt(id)/10 == 2 || Integer.parseInt(id)/10 == 4) {
                CameraEntry multiview = mCameraInfos.get(id);
                String masterType, secondType;

                // The physical ids are copied into a mutable list so the master can be removed
                // from it.
                ArrayList<String> physical = new ArrayList<String>(multiview.getCharacteristics().getPhysicalCameraIds());
                CameralyzerLog.d(TAG, "defineCameraType: physical ids of " + id + " is " + physical.size() + physical);
                String masterId = multiview.getProperty(CameraEntry.MASTER_ID);
                // When the master is "2" but only "50" is in the id list, "50" is used instead;
                // member ids get the same substitution below.
                if ("2".equals(masterId) && !Arrays.asList(mCameraIds).contains("2") && Arrays.asList(mCameraIds).contains("50")) {
                    CameralyzerLog.i(TAG,"temporal master id change from 2 to 50");
                    masterId = "50";
                }
                // After removal, the size counts only the non-master members, and that count picks
                // the branch below.
                physical.remove(masterId);

                CameralyzerLog.d(TAG, "defineCameraType: master id of " + id + " is " + masterId);

                // A logical camera whose physical cameras could not be read gets no type.
                if (!mCameraInfos.containsKey(masterId)) continue;
                masterType = mCameraInfos.get(masterId).getTypeCode();
                CameralyzerLog.d(TAG, "defineCameraType: master id is " + masterId );

                // With no other members, only ids 40–49 get a code: the master code plus "_RD1"
                // for even ids or "_FD1" for odd ones, e.g. id 40 with master RW1 gives RW1_RD1.
                // Ids 20–29 keep "".
                if (physical.size() == 0) {
                    int nid = Integer.parseInt(id);
                    if (nid/10 == 4) {
                        String depthType = (nid%2 == 0)? "RD1" : "FD1";
                        String multiviewType = masterType + "_" + depthType;
                        CameralyzerLog.e(TAG, "defineCameraType: physical ids are not defined for id " + id);
                        CameralyzerLog.i(TAG, "defineCameraType: physical ids of " + id + " is force defined as " + multiviewType);
                        multiview.setOrder(++mMultiCount);
                        multiview.setTypeCode(multiviewType);
                        mCameraInfos.put(multiviewType, multiview);
                        mCameraTypes[i] = multiviewType;
                    }

                } else if (physical.size() == 1) {
                    // One member gives master + "_" + member code, e.g. RW1_RT1; masterId is
                    // reused here to hold the member id.
                    String memberId = physical.get(0);
                    if (memberId.equals("2") && !Arrays.asList(mCameraIds).contains("2") && Arrays.asList(mCameraIds).contains("50")) {
                        CameralyzerLog.i(TAG, "temporal id change from 2 to 50");
                        masterId = "50";
                    } else {
                        masterId = memberId;
                    }
                    CameraEntry physicalEntry = mCameraInfos.get(masterId);
                    // A member without an entry leaves this slot at "".
                    if (physicalEntry == null) continue;
                    secondType = physicalEntry.getTypeCode();
                    String multiviewType = masterType + "_" + secondType;

                    CameralyzerLog.i(TAG, "defineCameraType: physical ids of " + id + " is " + multiviewType);

                    mCameraInfos.put(multiviewType, multiview);
                    multiview.setOrder(++mMultiCount);
                    multiview.setTypeCode(multiviewType);
                    mCameraTypes[i] = multiviewType;
                } else if (physical.size() == 2) {
                    // Two members register both orders, e.g. RW1_RT1_RS1 and RW1_RS1_RT1, so the
                    // page can find the camera either way; only the first becomes its type code
                    // and its mCameraTypes slot.
                    String physicalId1 = physical.get(0);
                    String physicalId2 = physical.get(1);
                        if (physicalId1.equals("2") && !Arrays.asList(mCameraIds).contains("2") && Arrays.asList(mCameraIds).contains("50")){
                        CameralyzerLog.i(TAG,"temporal s1 id change from 2 to 50");
                        physicalId1 = "50";
                    }
                    if (physicalId2.equals("2") && !Arrays.asList(mCameraIds).contains("2") && Arrays.asList(mCameraIds).contains("50")){
                        CameralyzerLog.i(TAG,"temporal s2 id change from 2 to 50");
                        physicalId2 = "50";
                    }
                    CameralyzerLog.i(TAG, "defineCameraType: ids " + id + " " + physicalId1 + " " + physicalId2);
                    if (!mCameraInfos.containsKey(physicalId1) || !mCameraInfos.containsKey(physicalId2)) continue;

                    secondType = mCameraInfos.get(physicalId1).getTypeCode();
                    String thirdType = mCameraInfos.get(physicalId2).getTypeCode();

                    String multiviewType = masterType + "_" + secondType + "_" + thirdType;
                    CameralyzerLog.i(TAG, "defineCameraType: " + id + " - " + multiviewType);
                    mCameraInfos.put(multiviewType, multiview);
                    multiview.setOrder(++mMultiCount);
                    mCameraTypes[i] = multiviewType;
                    multiview.setTypeCode(multiviewType);

                    String reverseType = masterType + "_" + thirdType + "_" + secondType;
                    CameralyzerLog.i(TAG, "defineCameraType: " + id + " - " + reverseType);
                    mCameraInfos.put(reverseType, multiview);

                } else {
                    // Three or more non-master members get no code.
                    CameralyzerLog.e(TAG, "defineCameraType: NOT IMPLEMENTED FOR 4 or more cameras. " + id + " - " + masterType + " , " +physical.toString());
                }
            }

        }
    }

    /**
     * With both new-type and physical-type support, the camera counts as upper when its vendor
     * physical type is 7, and a failed read is logged and counts as false; otherwise ids 70–79
     * count as upper.
     */
    private boolean isUpperCamera(String id, CameraCharacteristics props) {
        boolean result = false;
        if (mCameraCapability.supportsNewType() && mCameraCapability.supportsPhysicalType()) {
            // new type
            try {
                int type = props.get(VendorCharacteristicKeys.physicalType);
                result = type == 7;
            } catch (Throwable t) {
                Log.e(TAG, "isUpperCamera: SENSOR_INFO_PHYSICAL_TYPE is not supported " + t);
            }
        } else {
            // old type
            int nId = Integer.parseInt(id);
            result = (nId >= 70 && nId < 80);
        }
        if (result) {
            Log.i(TAG, "isUpperCamera: " + id );
        }
        return result;
    }

    @JavascriptInterface
    public CameraEntry get(String id) {
        return mCameraInfos.get(id);
    }

    @JavascriptInterface
    public String getGetterSetter() {
        String getter = "[";
        for (String c :
                mCameraTypes) {
            getter += "['" + c + "',\"get('" + c + "')\"],";
        }
        getter += "['types', 'getTypes()'],";
        getter += "['ids' , 'getIds()']]";
        return getter;
    }

    @JavascriptInterface
    public StringArray getIds() {
        return new StringArray(mCameraIds);
    }

    @JavascriptInterface
    public String getType(String id) {
        // Throws NullPointerException for an unknown id or code.
        return mCameraInfos.get(id).getType();
    }

    @JavascriptInterface
    public StringArray getTypes() {
        return new StringArray(mCameraTypes);
    }

    @JavascriptInterface
    public boolean hasCamera(String cam) {
        // Returns true for ids and type codes alike.
        return mCameraInfos.containsKey(cam);
    }

    public void initCameraInfo(Context context, String cameraIds) {
        // Runs once per process: an existing table returns at once, even if it is empty or was
        // built from another list.
        if (mCameraInfos != null)
            return;

        mCameraInfos = new HashMap<>();
        CameralyzerLog.i(TAG,"initCameraInfo: ");

        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

        // Pieces keep any surrounding spaces as map keys; only fully blank pieces are skipped.
        mCameraIds = cameraIds.split(",");
        for (String id : mCameraIds) {
            if (id.trim().isEmpty()) continue;
            CameralyzerLog.d(TAG, "initCameraInfo: -" + id + "-");
            try {
                mCameraInfos.put(id, new CameraEntry(id, cameraManager.getCameraCharacteristics(id)));
            } catch (CameraAccessException e) {
                // The camera is left out; the others still get their types.
                e.printStackTrace();
                CameralyzerLog.e(TAG, "initCameraInfo: No Camera Characteristics " + id);
            }
        }

        // Runs only after every entry is loaded, so logical cameras can find their members.
        defineCameraType();
    }

    @JavascriptInterface
    public boolean isInitialized() {
        return mInitialized;
    }

    @JavascriptInterface
    public void setCameraType(String id, String type) {

        CameralyzerLog.d(TAG, "setCameraType: " + id +  " -> " + type);
        CameraEntry entry = mCameraInfos.get(id);
        String oldtype = entry.getTypeCode();
        if (mCameraInfos.get(oldtype) == entry)
            mCameraInfos.remove(oldtype);
        entry.setTypeCode(type);
        mCameraInfos.put(id, entry);
        mCameraInfos.put(type, entry);
    }

    @JavascriptInterface
    public void setInitialized() {
        mInitialized = true;
    }

    @JavascriptInterface
    public void setOrder(String id, int order) {
            CameralyzerLog.d(TAG, "setOrder: " + id +  " -> " + order);
            CameraEntry entry = mCameraInfos.get(id);
            if (entry != null) {
                entry.setOrder(order);
        }
    }
}
