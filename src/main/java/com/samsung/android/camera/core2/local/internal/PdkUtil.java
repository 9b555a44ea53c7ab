/*
 * Looks up optional helper methods by reflection in a system framework jar once, when the class
 * loads. It then exposes static wrappers that create or find camera2 metadata keys, check whether
 * a key is known, push a parameter string to a CameraDevice, build OutputConfigurations and list
 * available keys. Each reflected Method sits in a static field that stays null when its class or
 * method cannot be found or the SDK level is too low. The wrappers test that field first and then
 * either throw, return null or false, log, or fall back to a framework constructor.
 */
package com.samsung.android.camera.core2.local.internal;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import dalvik.system.PathClassLoader;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class PdkUtil {
    private static final String TAG = "PdkUtil";

    private static final String CUSTOM_INTERFACE_HELPER_NAME = "com.samsung.android.sdk.camera.impl.internal.CustomInterfaceHelper";

    private static final String KEY_MAKER_NAME = "com.samsung.android.sdk.camera.impl.internal.KeyMaker";

    /**
     * Kind selector passed as the third element of the key maker's argument array, so one
     * reflected createKey serves characteristics, request and result keys.
     */
    private static final int KEY_CHARACTERISTIC = 0;
    private static final int KEY_CAPTURE_REQUEST = 1;
    private static final int KEY_CAPTURE_RESULT = 2;

    private static Method mKeyMakerMethod; // Reflect Key Maker
    private static Method mKeyExistMethod; // Reflect Key Checker
    private static Method mSetParameterMethods; // Reflect samsung parameter setting method
    private static Method mCreateOutputConfiguration; // Reflect custom output configuration creation method
    private static Method mGetAvailableSamsungKeyList; // Reflect available samsung key list
    private static int VERSION_CODE = 1; // Version code of Key Maker // Hard-coded value

    /**
     * Parented to the loader of the framework's Log class, so framework types named in the
     * reflected signatures, such as CameraDevice and Surface, resolve through that parent; it is
     * declared before the static block, so it is set when the lookups below run.
     */
    private static ClassLoader mClassLoader = new PathClassLoader(
            "/system/framework/scamera_sdk_util.jar", Log.class.getClassLoader());

    private PdkUtil() {

    }

    static {
        // Each lookup has its own try, so a missing method leaves only its own field null. The key
        // maker methods need API 23 and the helper methods API 28; below those levels the fields
        // keep their default null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // Class.forName with initialize true runs the helper class's static initializer
                // here; only a missing class or method is caught, which leaves the field null.
                Class clazz = Class.forName(KEY_MAKER_NAME, true, mClassLoader);
                mKeyMakerMethod = clazz.getMethod("createKey", int.class, Object[].class);
                Log.v(TAG, "Key Maker createKey Impl. from preloaded jar.");
            } catch (NoSuchMethodException | ClassNotFoundException e) {
                // ignore
                Log.v(TAG, "No Key Maker createKey Impl. Fallback to embedded one.");
                mKeyMakerMethod = null;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Class clazz = Class.forName(KEY_MAKER_NAME, true, mClassLoader);
                mKeyExistMethod = clazz.getMethod("isKeyExist", int.class, Object[].class);
                Log.v(TAG, "Key Maker isKeyExist Impl. from preloaded jar.");
            } catch (NoSuchMethodException | ClassNotFoundException e) {
                // ignore
                Log.v(TAG, "No Key Maker isKeyExist Impl. Fallback to embedded one.");
                mKeyExistMethod = null;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                Class clazz = Class.forName(CUSTOM_INTERFACE_HELPER_NAME, true, mClassLoader);
                mSetParameterMethods = clazz.getMethod("setSamsungParameter", CameraDevice.class, String.class);
                Log.v(TAG, "Custom interface setSamsungParameter Impl. from preloaded jar.");
            } catch (NoSuchMethodException | ClassNotFoundException e) {
                //ignore
                mSetParameterMethods = null;
            }

            try {
                Class clazz = Class.forName(CUSTOM_INTERFACE_HELPER_NAME, true, mClassLoader);
                mCreateOutputConfiguration = clazz.getMethod("createOutputConfiguration",
                        int.class, Surface.class, int.class, int.class);
                Log.v(TAG, "Custom interface createOutputConfiguration Impl. from preloaded jar.");
            } catch (NoSuchMethodException | ClassNotFoundException e) {
                //ignore
                mCreateOutputConfiguration = null;
            }

            try {
                Class clazz = Class.forName(CUSTOM_INTERFACE_HELPER_NAME, true, mClassLoader);
                mGetAvailableSamsungKeyList = clazz.getMethod("getAvailableSamsungKeyList",
                        CameraCharacteristics.class, Class.class, Class.class, CameraCharacteristics.Key.class);
                Log.v(TAG, "Custom interface getAvailableSamsungKeyList Impl. from preloaded jar.");
            } catch (NoSuchMethodException | ClassNotFoundException e) {
                //ignore
                mGetAvailableSamsungKeyList = null;
            }
        }
    }

    /**
     * True only when all five reflected methods were found, so it is always false below API 28,
     * where the three helper lookups are skipped.
     */
    public static boolean isInitialized() {
        return mKeyExistMethod != null && mKeyMakerMethod != null && mSetParameterMethods != null
                && mCreateOutputConfiguration != null && mGetAvailableSamsungKeyList != null;
    }

    /**
     * Reads an existing static key constant of CameraCharacteristics by its Java field name and
     * creates nothing. It returns null when no such field is declared directly on the class, or
     * when the field cannot be read because it is not accessible.
     */
    public static <T> CameraCharacteristics.Key<T> acquireCameraCharacteristicsKey(String name) {
        Field f;
        try {
            f = CameraCharacteristics.class.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            Log.v(TAG, "No CameraCharacteristics.Key defined with name : " + name);
            return null;
        }
        CameraCharacteristics.Key key;
        try {
            key = (CameraCharacteristics.Key) f.get(null);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            Log.v(TAG, "Unable to access CameraCharacteristics.Key defined with name : " + name);
            return null;
        }
        return key;
    }

    /**
     * Unlike the acquire variant, a missing key maker throws here, while a failed invocation is
     * only logged and returns null. The maker receives VERSION_CODE plus an array of the name, the
     * Type from typeReference and KEY_CHARACTERISTIC; typeReference must be non-null, because
     * getType runs before invoke and a NullPointerException is not caught.
     */
    public static <T> CameraCharacteristics.Key<T> createCameraCharacteristicsKey(String name, TypeReference<T> typeReference) {
        String keyName = name;
        TypeReference<T> ref = typeReference;
        CameraCharacteristics.Key key = null;
        if (mKeyMakerMethod == null) {
            throw new RuntimeException("Fail to create key.");
        }

        try {
            key = (CameraCharacteristics.Key) mKeyMakerMethod.invoke(null,
                    VERSION_CODE, new Object[]{keyName, ref.getType(), KEY_CHARACTERISTIC});
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            Log.e(TAG, "Fail to create Camera Key.", e);
        }

        return key;
    }

    /**
     * Same declared-field lookup as acquireCameraCharacteristicsKey, run against CaptureRequest;
     * it returns null on a missing or unreadable field.
     */
    public static <T> CaptureRequest.Key<T> acquireCaptureRequestKey(String name) {
        Field f;
        try {
            f = CaptureRequest.class.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            Log.v(TAG, "No CaptureRequest.Key defined with name : " + name);
            return null;
        }
        CaptureRequest.Key key;
        try {
            key = (CaptureRequest.Key) f.get(null);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            Log.v(TAG, "Unable to access CaptureRequest.Key defined with name : " + name);
            return null;
        }
        return key;
    }

    /**
     * Same path as createCameraCharacteristicsKey, but the array carries KEY_CAPTURE_REQUEST and
     * the result is cast to CaptureRequest.Key.
     */
    public static <T> CaptureRequest.Key<T> createCaptureRequestKey(String name, TypeReference<T> typeReference) {
        String keyName = name;
        TypeReference<T> ref = typeReference;
        CaptureRequest.Key key = null;
        if (mKeyMakerMethod == null) {
            throw new RuntimeException("Fail to create key.");
        }

        try {
            key = (CaptureRequest.Key) mKeyMakerMethod.invoke(null,
                    VERSION_CODE, new Object[]{keyName, ref.getType(), KEY_CAPTURE_REQUEST});
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            Log.e(TAG, "Fail to create Camera Key.", e);
        }
        return key;
    }

    /**
     * Same declared-field lookup, run against CaptureResult.
     */
    public static <T> CaptureResult.Key<T> acquireCaptureResultKey(String name) {
        Field f;
        try {
            f = CaptureResult.class.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            Log.v(TAG, "No CaptureResult.Key defined with name : " + name);
            return null;
        }
        CaptureResult.Key key;
        try {
            key = (CaptureResult.Key) f.get(null);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            Log.v(TAG, "Unable to access CaptureResult.Key defined with name : " + name);
            return null;
        }
        return key;
    }

    /**
     * Same path again, tagged with KEY_CAPTURE_RESULT for CaptureResult keys.
     */
    public static <T> CaptureResult.Key<T> createCaptureResultKey(String name, TypeReference<T> typeReference) {
        String keyName = name;
        TypeReference<T> ref = typeReference;
        CaptureResult.Key key = null;
        if (mKeyMakerMethod == null) {
            throw new RuntimeException("Fail to create key.");
        }

        try {
            key = (CaptureResult.Key) mKeyMakerMethod.invoke(null,
                    VERSION_CODE, new Object[]{keyName, ref.getType(), KEY_CAPTURE_RESULT});
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            Log.e(TAG, "Fail to create Camera Key.", e);
        }
        return key;
    }

    /**
     * Returns false both when the checker is absent and when invoking it fails, so false does not
     * separate an unknown key from an unavailable checker. The key is wrapped in an Object[] to
     * match the reflected (int, Object[]) signature.
     */
    public static boolean isVendorTagExist(Object key) {
        if (mKeyExistMethod == null) {
            return false;
        }
        boolean result = false;
        try {
            result = (boolean) mKeyExistMethod.invoke(null, VERSION_CODE, new Object[]{key});
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            Log.e(TAG, "Fail to check Camera Key.", e);
        }
        return result;
    }

    /**
     * A missing implementation or a failed invocation is only logged and the call returns
     * normally, so callers get no signal that the parameters were not applied.
     */
    public static void setSamsungParameter(CameraDevice device, String parameters) {
        if (mSetParameterMethods == null) {
            Log.e(TAG, "Fail to set samsung parameter to camera device. (No implementation)");
            return;
        }
        try {
            mSetParameterMethods.invoke(null, device, parameters);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e){
            Log.e(TAG, "Fail to set samsung parameter to camera device.", e);
        }
    }
    /**
     * Falls back to the public OutputConfiguration(int surfaceGroupId, Surface) constructor when
     * the helper is missing or its invocation fails. In that case the first argument becomes the
     * surface group id, and rotationValue and orientation are dropped; for example, (3, s, 90, 1)
     * without the helper yields a configuration for s in surface group 3.
     */
    public static OutputConfiguration createOutputConfiguration(int samsungValue, Surface surface, int rotationValue, int orientation) {
        if (mCreateOutputConfiguration == null) {
            Log.e(TAG, "Fail to create custom output configuration. (No implementation)");
            return new OutputConfiguration(samsungValue, surface);
        }

        OutputConfiguration outputConfiguration = null;
        try {
            outputConfiguration = (OutputConfiguration) mCreateOutputConfiguration
                    .invoke(null, samsungValue, surface, rotationValue, orientation);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e){
            Log.e(TAG, "Fail to create custom output configuration.", e);
            outputConfiguration = new OutputConfiguration(samsungValue , surface);
        }
        return outputConfiguration;
    }

    /**
     * Returns null, not an empty list, when the helper is missing or fails, so callers must check
     * for null. The list is an unchecked cast whose element type is not checked against keyClass.
     */
    public static <TKey> List<TKey> getAvailableSamsungKeyList(
            CameraCharacteristics characteristic, Class<?> clazz, Class<TKey> keyClass, CameraCharacteristics.Key<int[]> key) {
        if (mGetAvailableSamsungKeyList == null) {
            Log.e(TAG, "Fail to acquire available samsung key list. (No implementation)");
            return null;
        }

        List<TKey> result = null;
        try {
            result = (List<TKey>) mGetAvailableSamsungKeyList
                    .invoke(null, characteristic, clazz, keyClass, key);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            Log.e(TAG, "Fail to acquire available samsung key list.", e);
        }

        return result;
    }
}
