package android.arch.lifecycle;

/**
 * Stand-in for the lifecycle library's ViewModelStoreOwner (see ViewModel).
 */
public interface ViewModelStoreOwner {
    ViewModelStore getViewModelStore();
}
