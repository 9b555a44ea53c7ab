/*
 * Launches the activity on the host's fake cameras and checks, through page script, how $$ids
 * names each camera and how $$info finds a camera by id or by type code.
 */
package com.sec.factory.cameralyzer;

import static org.junit.Assert.assertEquals;

import com.sec.factory.cameralyzer.host.HostSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CameraIdTest {

    @Test
    public void hostCamerasGetTypeOrderAndBaseCodes() {
        // the host's cameras: 0 rear wide, 1 front wide, 2 rear ultra wide, 3 rear tele, 20 logical of 0 and 2
        ActivityController<CzrV2Activity> controller = HostSetup.launch(null);
        try {
            // Each entry is id/order/type followed by a comma. Logical camera 20 is absent here,
            // but it shows up in getSupportedTypes_js with its physical codes joined by an
            // underscore.
            assertEquals("\"0/R1/RW1,1/F1/FW1,2/R2/RS1,3/R3/RT1,\"", HostSetup.eval("$$ids.getCameraInfo()"));
            assertEquals("\"['RW1','FW1','RS1','RT1','RW1_RS1']\"", HostSetup.eval("$$ids.getSupportedTypes_js()"));
            assertEquals("\"['RW1','FW1','RS1','RT1']\"", HostSetup.eval("$$ids.getPhysicalTypes_js()"));
            // getBaseType gives a physical camera its own code and the logical one an empty
            // string. isPhysical accepts a type code as well as an id.
            assertEquals("[\"3\",\"20\",\"R3\",\"rear/rear2\",\"RS1\",\"\",true,false]",
                    HostSetup.eval("[$$ids.getId('RT1'), $$ids.getId('RW1_RS1'), $$ids.getOrder('RT1'), $$ids.getOrderPrefix('RS1'),"
                            + " $$ids.getBaseType('2'), $$ids.getBaseType('20'), $$ids.isPhysical('FW1'), $$ids.isPhysical('20')]"));
            assertEquals("[\"FRONT WIDE\",\"REAR (WIDE_ULTRA WIDE)\"]",
                    HostSetup.eval("[$$ids.getCameraTypeDescription('FW1'), $$ids.getCameraTypeDescription('20')]"));

            assertEquals("[\"0\",\"20\",\"RT1\",true,false]", HostSetup.eval("[$$info.get('RW1').getCameraId(),"
                    + " $$info.get('RW1_RS1').getCameraId(), $$info.getType('3'), $$info.hasCamera('RW1_RS1'), $$info.hasCamera('RT2')]"));
            // After the change, camera 3 answers only to RT2, and get finds the same entry by code
            // or by id. setOrder on the unknown id '99' does not stop the script. The type goes
            // back to RT1 before the script ends.
            assertEquals("[\"RT2\",true,false,true]", HostSetup.eval("$$info.setCameraType('3', 'RT2'); $$info.setOrder('3', 4);"
                    + " $$info.setOrder('99', 1); var types = [$$info.getType('3'), $$info.hasCamera('RT2'), $$info.hasCamera('RT1'),"
                    + " $$info.get('RT2') == $$info.get('3')]; $$info.setCameraType('3', 'RT1'); types"));
        } finally {
            // Pausing in finally, then settling, runs the pause steps even when an assertion has
            // failed.
            controller.pause();
            HostSetup.settle();
        }
    }
}
