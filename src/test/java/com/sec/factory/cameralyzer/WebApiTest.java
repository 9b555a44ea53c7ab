/*
 * Exercises the $$$ object. module(name, id) keeps one module per name and id, and releaseModule
 * drops it, given either the 'name.id' string or the module itself. The test also covers the array
 * helper, readAsset, the version getters and each finish form.
 */
package com.sec.factory.cameralyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.SensorManager;

import com.sec.factory.cameralyzer.host.HostSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WebApiTest {

    @Test
    public void modulesAreCachedByNameAndIdUntilReleased() {
        ActivityController<CzrV2Activity> controller = HostSetup.launch(null);
        try {
            // The same name and id give the same object, and another id gives a new one. Two calls
            // with an empty id give different objects, so an empty id is not cached. An unknown
            // class name gives null.
            assertEquals("[\"QrReader\",true,false,false,null]", HostSetup.eval("var qr = $$$.module('QrReader', 'a');"
                    + " ['' + qr.className(), qr === $$$.module('QrReader', 'a'), qr === $$$.module('QrReader', 'b'),"
                    + " $$$.module('QrReader', '') === $$$.module('QrReader', ''), $$$.module('NoSuchModule', 'a')]"));
            // Releasing by 'QrReader.a' makes the next call build a new module. Releasing by the
            // module object does the same, so both checks are false.
            assertEquals("[false,false]", HostSetup.eval("$$$.releaseModule('QrReader.a'); var qr2 = $$$.module('QrReader', 'a');"
                    + " var same = [qr === qr2]; $$$.releaseModule(qr2); same.push(qr2 === $$$.module('QrReader', 'a')); same"));
            // A path climbing out of the asset root gives null, while a plain asset name is found.
            // The version is '100' and the version code '200100'.
            assertEquals("[\"QrReader\",null,true,\"100\",\"200100\"]", HostSetup.eval("var list = $$$.array(); list.add(qr);"
                    + " ['' + list.get(0).className(),"
                    + " $$$.readAsset('/../index.html'), $$$.readAsset('index.html').indexOf('Cameralyzer') > 0,"
                    + " '' + $$$.getVersion(), '' + $$$.getVersionCode()]"));

            // The shadow keeps only the last result code set, so each finish form is checked right
            // after its call.
            ShadowActivity activity = shadowOf(controller.get());
            HostSetup.eval("$$$.finish()");
            assertTrue(controller.get().isFinishing());
            HostSetup.eval("$$$.finishWithValue(3)");
            assertEquals(3, activity.getResultCode());
            // finishWithFactoryResult(true) maps to RESULT_OK, and finish(false) below maps to
            // RESULT_CANCELED.
            HostSetup.eval("$$$.finishWithFactoryResult(true)");
            assertEquals(Activity.RESULT_OK, activity.getResultCode());
            HostSetup.eval("$$$.finish(false)");
            assertEquals(Activity.RESULT_CANCELED, activity.getResultCode());
        } finally {
            controller.pause();
            HostSetup.settle();
        }
    }

    @Test
    public void aModuleMadeAgainUnderItsNameAndIdClosesTheOldOne() {
        ActivityController<CzrV2Activity> controller = HostSetup.launch(null);
        try {
            SensorManager manager = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
            // a page without ids: each call makes a new module, and the one it replaces stops listening
            HostSetup.eval("var s1 = $$$.module('ShockDetector', undefined); s1.start();"
                    + " var s2 = $$$.module('ShockDetector', undefined); s2.start()");
            // If s1 had stayed registered, the shadow SensorManager would hold two listeners.
            assertEquals(1, shadowOf(manager).getListeners().size());
        } finally {
            controller.pause();
            HostSetup.settle();
        }
    }
}
