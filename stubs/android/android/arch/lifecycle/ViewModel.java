package android.arch.lifecycle;

/**
 * Stand-in for the lifecycle library's ViewModel (its AAR of the version the support library
 * names is not served): an object kept across configuration changes, told when it is dropped.
 */
public abstract class ViewModel {
    protected void onCleared() {
    }
}
