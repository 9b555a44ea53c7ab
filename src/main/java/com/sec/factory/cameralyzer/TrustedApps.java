package com.sec.factory.cameralyzer;

import android.content.pm.Signature;

import java.util.Collections;
import java.util.List;

/**
 * Packages and signing certificates that CzrV2Activity.checkSignature trusts. None are named, so
 * no package passes the check.
 */
public class TrustedApps {
    /**
     * Immutable empty lists; adding to them at run time throws UnsupportedOperationException.
     */
    public static final List<String> TRUSTED_PACKAGES = Collections.emptyList();
    public static final List<Signature> TRUSTED_SIGNATURES = Collections.emptyList();
}
