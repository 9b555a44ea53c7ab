package com.sec.factory.cameralyzer;

/**
 * Phase prefixes that AppState.error/warning/specOut/buildErrorCode put in front of an error code;
 * each is a distinct short code.
 */
public final class Tokens {
    /**
     * Every value is one distinct letter. Reusing a letter would make codes from two phases
     * impossible to tell apart.
     */
    public static final String tokenA = "A";
    public static final String tokenC = "C";
    public static final String tokenE = "E";
    public static final String tokenLibrary = "L";
    public static final String tokenRequest = "R";
    public static final String tokenCalMap = "M";
    public static final String tokenStorage = "S";
    public static final String tokenProcess = "P";
    public static final String tokenImage = "I";
    public static final String general = "G";
    public static final String camera = "K";
    public static final String storage = "F";
    public static final String calibration = "B";
    public static final String errorSource = "X";

    /**
     * Private, so the class only holds constants.
     */
    private Tokens() {
    }
}
