package org.dorvirix.id;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.Build;

import ble.HexUtils;

import nullchecks.NullChecks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    Application app = RuntimeEnvironment.getApplication();

    @Test
    public void nativeHelpersAnswer() {
        Native.loadQtLibs();
        assertEquals(2, Native.getCardData().length);
        assertEquals("Qt6Core_x86_64", Native.findQtCoreLibrary(app, "x86_64"));
        assertNull(Native.findQtCoreLibrary(app, "mips"));
        assertNotNull(Native.getCpuAbi(app));
        assertEquals("1.0", Native.getVersion(app));
    }

    @Test
    public void hexAndNullChecks() {
        assertEquals("00AB9000", HexUtils.toHex(HexUtils.concat(HexUtils.fromHex("00ab"), HexUtils.STATUS_OK_BYTES)));
        try {
            NullChecks.checkParameterNotNull(null, "context");
            fail();
        } catch (NullPointerException e) {
            assertEquals("Parameter specified as non-null is null: method " + getClass().getName()
                    + ".hexAndNullChecks, parameter context", e.getMessage());
            assertEquals("hexAndNullChecks", e.getStackTrace()[0].getMethodName());
        }
    }

    @Test
    public void emptyImageIsNotSaved() {
        assertNull(PathUtil.saveImageToGallery(app, new byte[0], "card.png", "image/png", null));
    }
}
