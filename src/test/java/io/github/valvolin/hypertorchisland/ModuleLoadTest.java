/*
 * Loads the module in two processes through XposedFramework. The system UI process logs one line
 * naming the API version and process, and system_server logs nothing.
 */
package io.github.valvolin.hypertorchisland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.xposed.XposedFramework;

@RunWith(RobolectricTestRunner.class)
public class ModuleLoadTest {
    @Test
    public void logsLoadOutsideSystemServerOnly() {
        XposedFramework systemUi = new XposedFramework(getClass().getClassLoader());
        systemUi.loadModule("com.android.systemui", false);
        assertEquals(List.of("I/HyperTorchIsland: loaded API " + XposedFramework.API_VERSION + " in com.android.systemui"), systemUi.logLines());

        XposedFramework systemServer = new XposedFramework(getClass().getClassLoader());
        // The true flag marks this load as system_server.
        systemServer.loadModule("system_server", true);
        assertTrue(systemServer.logLines().isEmpty());
    }
}
