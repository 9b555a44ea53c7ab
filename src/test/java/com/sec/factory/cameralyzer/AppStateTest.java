/*
 * Checks the format of AppState's error codes and that a less serious call leaves a more serious
 * code in place. AppState is static, so setUp clears it and sets process 7 before each test;
 * without this, one test's code would show up in the next.
 */
package com.sec.factory.cameralyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStateTest {

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // as CzrV2Activity.onCreate sets it: the version name ends in "100" (camera 10, order 0)
        WebApp.versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        AppState.clear();
        AppState.setProcess(7);
    }

    @Test
    public void errorCodesCarryPhaseProcessModuleAndSlot() {
        assertFalse(AppState.hasError());
        // Phase W, process 7 as 007, code 42 padded to 00042, then 30, which ends every code in
        // this class.
        assertEquals("W0070004230", AppState.warning("W", 42));
        assertTrue(AppState.hasError());
        AppState.clear();
        assertFalse(AppState.hasError());
        assertEquals("", AppState.getErrorCode());
    }

    @Test
    public void aLesserErrorKeepsTheMoreSeriousCode() {
        assertEquals("E0070000530", AppState.error("E", 5, "open failed"));
        // The warning returns the error's code unchanged, while the serious call below replaces
        // it.
        assertEquals("E0070000530", AppState.warning("W", 6));
        assertEquals("E0070000530", AppState.getErrorCode());
        assertEquals("S0070000730", AppState.serious("S", 7));
    }
}
