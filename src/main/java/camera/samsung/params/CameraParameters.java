/*
 * Builds a semicolon-separated name=value string for the camera device and hands it over. Callers
 * take a builder pre-filled by defaults(), override entries through set with typed keys, and call
 * build to turn them into a CameraParameters that holds the text. apply then passes that text
 * unchanged to SamsungPdkUtil.applySamsungParameter.
 */
package camera.samsung.params;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.util.Pair;

import camera.samsung.pdk.SamsungPdkUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class CameraParameters {

	/**
	 * Set once at construction and returned by toString, which apply uses as the payload.
	 */
	private String parameterString;

	/**
	 * T only constrains the value type accepted by set. ParamKey does not override equals, so
	 * builder entries match by key instance, which is why the keys are shared static constants.
	 */
	public static class ParamKey<T> {
		private String name;

		private ParamKey(String n) {
			name = n;
		}

		public String getName() {
			return name;
		}
	}

	public static class ParametersBuilder {
		/**
		 * Insertion order is the order of the output text. Putting an existing key again replaces
		 * its value but keeps its first position.
		 */
		private final Map<ParamKey<?>, Object> entries;

		/**
		 * Private, so defaults() is the only way to get a builder, and every builder starts with
		 * the default entries.
		 */
		private ParametersBuilder() {
			entries = new LinkedHashMap<>();
		}

		public synchronized <T> void set(ParamKey<T> key, T value) {
			entries.put(key, value);
		}

		public synchronized CameraParameters build() {
			StringBuilder builder = new StringBuilder();
			for (ParamKey<?> key : entries.keySet()) {
				Object value = entries.get(key);
				// A null value drops the key from the text entirely, so setting null removes an
				// entry instead of writing an empty value; deviceSwitching is left out this way by
				// default.
				if (value == null)
					continue; // Skip null value.
				// A Pair is written as its two parts joined by a comma, e.g. Pair("a","b") under
				// deviceSwitching gives device-switching=a,b;.
				if (value instanceof Pair) {
					builder.append(String.format("%s=%s,%s;", key.getName(), ((Pair<?, ?>) value).first,
							((Pair<?, ?>) value).second));
					continue;
				}
				// Everything else is written with toString, e.g. recordingFps set to 30 gives
				// recording-fps=30;.
				builder.append(String.format("%s=%s;", key.getName(), Objects.toString(value)));
			}
			return new CameraParameters(builder.toString());
		}
	}

	public static void apply(CameraDevice camera, CameraParameters param) throws IllegalAccessException, CameraAccessException {
		if (camera == null)
			throw new IllegalArgumentException("device must not be null");
		if (param == null)
			throw new IllegalArgumentException("parameters must not be null");
		SamsungPdkUtil.applySamsungParameter(camera, param.toString());
	}

	public static ParametersBuilder defaults() {
		return buildDefaults();
	}

	private static ParametersBuilder buildDefaults() {
		ParametersBuilder paramBuilder = new ParametersBuilder();
		// The default text starts
		// first-entrance=false;samsungcamera=false;factorytest=false;shootingmode=0; and keeps
		// this order.
		paramBuilder.set(firstEntrance, false);
		paramBuilder.set(samsungCamera, false);
		paramBuilder.set(factoryTest, false);
		paramBuilder.set(shootingMode, 0);
		paramBuilder.set(recordingFps, 0);
		paramBuilder.set(swVdis, false);
		paramBuilder.set(videoBeautyFace, false);
		paramBuilder.set(deviceSwitching, null);
		paramBuilder.set(vtMode, 0);
		paramBuilder.set(operationMode, "none");
		paramBuilder.set(ssmShotMode, 0);
		paramBuilder.set(recordingDrMode, "sdr");
		paramBuilder.set(swSuperVdis, false);
		paramBuilder.set(streamType, streamTypeNormal);
		return paramBuilder;
	}

	@Override
	public String toString() {
		return parameterString;
	}

	private CameraParameters(String param) {
		parameterString = param;
	}

	public static final Integer ssmShotModeMulti = Integer.valueOf(1);

	public static final Integer ssmShotModeSingle = Integer.valueOf(2);

	public static final Integer ssmShotModeMultiFrc = Integer.valueOf(3);

	public static final Integer ssmShotModeSingleFrc = Integer.valueOf(4);

	public static final Integer streamTypeNormal = Integer.valueOf(0);

	public static final ParamKey<Boolean> firstEntrance = new ParamKey<>("first-entrance");
	public static final ParamKey<Boolean> samsungCamera = new ParamKey<>("samsungcamera");
	public static final ParamKey<Boolean> factoryTest = new ParamKey<>("factorytest");
	public static final ParamKey<Integer> shootingMode = new ParamKey<>("shootingmode");
	public static final ParamKey<Integer> recordingFps = new ParamKey<>("recording-fps");
	public static final ParamKey<Boolean> swVdis = new ParamKey<>("sw-vdis");
	public static final ParamKey<Boolean> videoBeautyFace = new ParamKey<>("video-beautyface");
	public static final ParamKey<Pair<String, String>> deviceSwitching = new ParamKey<>("device-switching");
	public static final ParamKey<Integer> vtMode = new ParamKey<>("vtmode");
	public static final ParamKey<String> operationMode = new ParamKey<>("operation_mode");

	public static final ParamKey<Integer> ssmShotMode = new ParamKey<>("ssm_shot_mode");

	public static final ParamKey<String> recordingDrMode = new ParamKey<>("recording_dr_mode");

	public static final ParamKey<Boolean> swSuperVdis = new ParamKey<>("sw-super_vdis");
	/**
	 * This is the same value, 1, as ssmShotModeMulti. It must stay below that field, because
	 * static fields initialize in text order and would otherwise read null.
	 */
	public static final Integer streamTypeCrop = ssmShotModeMulti;
	public static final ParamKey<Integer> streamType = new ParamKey<>("stream_type");
}
