/*
 * Binds to the factory camera's background service through an explicit component and exposes the
 * service's IFactoryCamera interface. Call bindFacam with a listener first; on connection the
 * callback sets mFactoryService and notifies the listener, while binding death, null binding and
 * disconnection clear it. getFactoryService returns null before the connection and after it is
 * lost, so callers must check it.
 */
package com.sec.factory.cameralyzer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import camera.factory.ipc.IFactoryCamera;

public class Facam {

    private static String TAG = "CZR/Facam";

    private Context mContext = null;
    /**
     * Volatile so that a thread calling getFactoryService sees the latest value written by the
     * connection callbacks.
     */
    private volatile IFactoryCamera mFactoryService;

    ConnectionListener mFacamConnection;
    private int mCompoentHashCode = 0;

    public Facam(Context context) {
        mContext = context;
    }

    public void bindFacam(ConnectionListener listener) {

        mFacamConnection = listener;

        Intent intent = new Intent("com.sec.android.app.camera.BackgroundCameraService");
        intent.setPackage("com.sec.factory.camera");
        intent.putExtra("from", "CAMERALZER");

        ComponentName component = new ComponentName("com.sec.factory.camera", "com.sec.android.app.camera.BackgroundCameraService");
        // Kept so it can be compared with the component the system reports on connect.
        mCompoentHashCode = component.hashCode();
        intent.setComponent(component);

        mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public IFactoryCamera getFactoryService() {
        return mFactoryService;
    }

    public void unbindFacam() {
        // Call only after bindFacam; unbinding a connection that was never bound makes
        // unbindService throw IllegalArgumentException.
        mContext.unbindService(mServiceConnection);
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {



        @Override
        public void onBindingDied(ComponentName name) {
            Log.d(TAG, "onBindingDied: " + name);
            mFactoryService = null;
        }

        @Override
        public void onNullBinding(ComponentName name) {
            Log.d(TAG, "onNullBinding: " + name);
            mFactoryService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected: " + name);

            if(name != null) {
                // A component whose hash does not match is refused unless WebApp reports a factory
                // binary on a non-user build; a null name is accepted.
                if (name.hashCode() == mCompoentHashCode) {
                    Log.d(TAG, "onServiceConnected: done ");
                } else {
                    Log.e(TAG, "onServiceConnected: invalid service hash : " + name.hashCode() + ", " + mCompoentHashCode);
                    if(WebApp.getInstance().isFactoryBinary() && !"user".equals(android.os.Build.TYPE)) {
                     Log.e(TAG, "onServiceConnected: keep going for factory binary");
                    } else {
                     return;
                    }
                }
            } else {
                Log.e(TAG, "onServiceConnected no caller returned");
            }



            mFactoryService = IFactoryCamera.FactoryCameraStub.asInterface(service);

            // The listener is told only on connect and on disconnect, not on binding death or null
            // binding.
            if (mFacamConnection != null)
                mFacamConnection.onConnected();
        }


        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected: " + name);
            mFactoryService = null;
            if (mFacamConnection != null)
                mFacamConnection.onDisconnected();
        }
    };

    public interface ConnectionListener {
        void onDisconnected();

        void onConnected();
    }
}
