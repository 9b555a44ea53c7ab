package app.camera.vendor;

/**
 * Base type for vendor key containers.
 */
public abstract class VendorKeyBase {
}
