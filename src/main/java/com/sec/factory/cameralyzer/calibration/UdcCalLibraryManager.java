/*
 * Exposes a set of native UDC calibration and verification entry points, declared static native so
 * their bodies are bound through JNI at run time, and pairs each with an instance method that
 * takes the same arguments, forwards the call and returns the native result unchanged. The two
 * flows mirror each other: each has an init taking afmode, an image push with timestamp and lens
 * position, a run step taking aperture, focal length, pixel pitch, unit and output path, a result
 * read by path, and an uninit. The wrappers add no checks or state, so argument validity and call
 * order rest with the native side.
 */
package com.sec.factory.cameralyzer.calibration;

public class UdcCalLibraryManager {

    public static native float[] nativeGetMasterCalResult(int[] in_output, String path);

    public static native byte[] nativeGetUDCCalibrationResult(String path);

    public static native byte[] nativeGetUDCVerificationResult(String path);

    public static native int nativeInitUDCCalibration(int afmode);

    public static native int nativeInitUDCVerification(int afmode);

    public static native int nativePushUDCCalibrationImage(long timestamp, int lens_pos, byte[] image);

    public static native int nativePushUDCVerificationImage(long timestamp, int lens_pos, byte[] image);

    public static native int nativeUDCCalibration(float aperture, float focalLength, float pixelPitch, double unit, String outputPath);

    public static native float nativeUDCVerification(int[] in_output, float aperture, float focalLength, float pixelPitch, double unit, String outputPath);

    public static native int nativeUninitUDCCalibration();

    public static native int nativeUninitUDCVerification();

    public float[] getMasterCalResult(int[] in_output, String path) {
        return nativeGetMasterCalResult(in_output, path);
    }

    public byte[] getCalibrationResult(String path) {
        return nativeGetUDCCalibrationResult(path);
    }

    public byte[] getVerificationResult(String path) {
        return nativeGetUDCVerificationResult(path);
    }

    public int initCalibration(int afmode) {
        return nativeInitUDCCalibration(afmode);
    }

    public int initVerification(int afmode) {
        return nativeInitUDCVerification(afmode);
    }

    /**
     * Hands over the image array as given; no size or null check happens on the Java side.
     */
    public int pushCalibrationImage(long timestamp, int lens_pos, byte[] image) {
        return nativePushUDCCalibrationImage(timestamp, lens_pos, image);
    }

    public int pushVerificationImage(long timestamp, int lens_pos, byte[] image) {
        return nativePushUDCVerificationImage(timestamp, lens_pos, image);
    }

    public int calibrate(float aperture, float focalLength, float pixelPitch, double unit, String outputPath) {
        return nativeUDCCalibration(aperture, focalLength, pixelPitch, unit, outputPath);
    }

    public float verify(int[] in_output, float aperture, float focalLength, float pixelPitch, double unit, String outputPath) {
        return nativeUDCVerification(in_output, aperture, focalLength, pixelPitch, unit, outputPath);
    }

    public int uninitCalibration() {
        return nativeUninitUDCCalibration();
    }

    public int uninitVerification() {
        return nativeUninitUDCVerification();
    }
}
