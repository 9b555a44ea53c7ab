/*
 * Resolves helper methods by reflection from a system framework jar and wraps them, so callers can
 * create camera metadata keys by name and push a parameter string to an open CameraDevice. A
 * static initializer looks up each Method once, depending on the API level, and leaves it null
 * when the class or method is absent. The key factories use the platform constructors on API 31
 * and later and the reflected helper below that. Failures are logged, and key creation can either
 * return null or throw, depending on which path fails.
 */
package camera.samsung.pdk;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.util.Log;
import android.view.Surface;

import dalvik.system.PathClassLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SamsungPdkUtil {

	/**
	 * Set only on API 23 to 30. On 31 and later it stays null.
	 */
	private static Method createKeyMethod;

	private static Method isKeyExistMethod;

	private static Method setSamsungParameterMethod;

	private static Method createOutputConfigMethod;

	private static Method getAvailableKeyListMethod;

	/**
	 * Sent as the first argument of every createKey call.
	 */
	private static int keyMakerVersion = 1;

	/**
	 * The jar is loaded with a framework class's loader as parent, so the helper's parameter types
	 * such as CameraDevice resolve to the same classes the getMethod lookups pass.
	 */
	private static ClassLoader jarLoader = new PathClassLoader("/system/framework/scamera_sdk_util.jar",
			Log.class.getClassLoader());

	static {
		// The range is API 23 inclusive to 31 exclusive; outside it createKeyMethod stays null.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
				&& android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
			try {
				createKeyMethod = Class.forName("com.samsung.android.sdk.camera.impl.internal.KeyMaker", true, jarLoader)
						.getMethod("createKey", int.class, Object[].class);
				Log.v("FACAM/PdkUtil", "Key Maker createKey Impl. from preloaded jar.");
			} catch (NoSuchMethodException | ClassNotFoundException e) {
				Log.v("FACAM/PdkUtil", "No Key Maker createKey Impl. Fallback to embedded one.");
				createKeyMethod = null;
			}
		}

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
				&& android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
			try {
				isKeyExistMethod = Class.forName("com.samsung.android.sdk.camera.impl.internal.KeyMaker", true, jarLoader)
						.getMethod("isKeyExist", int.class, Object[].class);
				Log.v("FACAM/PdkUtil", "Key Maker isKeyExist Impl. from preloaded jar.");
			} catch (NoSuchMethodException | ClassNotFoundException e) {
				Log.v("FACAM/PdkUtil", "No Key Maker isKeyExist Impl. Fallback to embedded one.");
				isKeyExistMethod = null;
			}
		}

		// Each of the three helper methods is looked up in its own try, so one missing method
		// leaves only its own field null.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
			try {
				setSamsungParameterMethod = Class
						.forName("com.samsung.android.sdk.camera.impl.internal.CustomInterfaceHelper", true, jarLoader)
						.getMethod("setSamsungParameter", CameraDevice.class, String.class);
				Log.v("FACAM/PdkUtil", "Custom interface setSamsungParameter Impl. from preloaded jar.");
			} catch (NoSuchMethodException | ClassNotFoundException e) {
				setSamsungParameterMethod = null;
			}
			try {
				createOutputConfigMethod = Class
						.forName("com.samsung.android.sdk.camera.impl.internal.CustomInterfaceHelper", true, jarLoader)
						.getMethod("createOutputConfiguration", int.class, Surface.class, int.class, int.class);
				Log.v("FACAM/PdkUtil", "Custom interface createOutputConfiguration Impl. from preloaded jar.");
			} catch (NoSuchMethodException | ClassNotFoundException e) {
				createOutputConfigMethod = null;
			}
			try {
				getAvailableKeyListMethod = Class
						.forName("com.samsung.android.sdk.camera.impl.internal.CustomInterfaceHelper", true, jarLoader)
						.getMethod("getAvailableSamsungKeyList", CameraCharacteristics.class, Class.class, Class.class,
								CameraCharacteristics.Key.class);
				Log.v("FACAM/PdkUtil", "Custom interface getAvailableSamsungKeyList Impl. from preloaded jar.");
			} catch (NoSuchMethodException | ClassNotFoundException e) {
				getAvailableKeyListMethod = null;
			}
		}
	}

	/**
	 * On API 31 and later, a throwing constructor is logged, and because createKeyMethod is null
	 * there the call ends in RuntimeException; below API 23 it throws at once. A reflective
	 * failure on API 23 to 30 logs and returns null, so callers must handle both outcomes.
	 */
	public static <T> CameraCharacteristics.Key<T> createCameraKey(String key, TypeTokens<T> type) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
			try {
				return new CameraCharacteristics.Key<T>(key, type.getType());
			} catch (Throwable t) {
				Log.e("FACAM/PdkUtil", "Failed to create Camera Key for " + key + " : " + t);
			}
		}

		if (createKeyMethod != null) {
			try {
				// The trailing 0 marks a characteristics key; the request and result factories
				// pass 1 and 2, with the name and raw type in between.
				return (CameraCharacteristics.Key<T>) createKeyMethod.invoke(null, keyMakerVersion,
						new Object[] { key, type.getRawType(), 0 });
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				Log.e("FACAM/PdkUtil", "Fail to create Camera Key.", e);
			}
		} else {
			throw new RuntimeException("Fail to create key.");
		}
		return null;
	}

	/**
	 * Uses the same fallback order as createCameraKey, but produces a request key.
	 */
	public static <T> CaptureRequest.Key<T> createCaptureRequestKey(String key, TypeTokens<T> type) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
			try {
				return new CaptureRequest.Key<T>(key, type.getType());
			} catch (Throwable t) {
				Log.e("FACAM/PdkUtil", "Failed to create Capture Request Key for " + key + " : " + t);
			}
		}

		if (createKeyMethod != null) {
			try {
				return (CaptureRequest.Key<T>) createKeyMethod.invoke(null, keyMakerVersion,
						new Object[] { key, type.getRawType(), 1 });
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				Log.e("FACAM/PdkUtil", "Fail to create Camera Key.", e);
			}
		} else {
			throw new RuntimeException("Fail to create key.");
		}
		return null;
	}

	public static <T> CaptureResult.Key<T> createCaptureResultKey(String key, TypeTokens<T> type) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
			try {
				return new CaptureResult.Key<T>(key, type.getType());
			} catch (Throwable t) {
				Log.e("FACAM/PdkUtil", "Failed to create Capture Result Key for " + key + " : " + t);
			}
		}

		if (createKeyMethod != null) {
			try {
				return (CaptureResult.Key<T>) createKeyMethod.invoke(null, keyMakerVersion,
						new Object[] { key, type.getRawType(), 2 });
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				Log.e("FACAM/PdkUtil", "Fail to create Camera Key.", e);
			}
		} else {
			throw new RuntimeException("Fail to create key.");
		}
		return null;
	}

	/**
	 * Never throws when the helper is missing or the reflective call fails; both cases are only
	 * logged, and the parameters stay unapplied. The helper is looked up only on API 28 and later.
	 */
	public static void applySamsungParameter(CameraDevice camera, String param) {
		if (setSamsungParameterMethod != null) {
			try {
				// The helper is static, so the receiver is null.
				setSamsungParameterMethod.invoke(null, camera, param);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				Log.e("FACAM/PdkUtil", "Fail to set samsung parameter to camera device.", e);
			}
		} else {
			Log.e("FACAM/PdkUtil", "Fail to set samsung parameter to camera device. (No implementation)");
		}
	}

}
