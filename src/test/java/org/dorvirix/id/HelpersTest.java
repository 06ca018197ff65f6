package org.dorvirix.id;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.IContentProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import ble.BleConstants;
import ble.HexUtils;

import nullchecks.NullChecks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    Application app = RuntimeEnvironment.getApplication();

    @Test
    public void nativeHelpersAnswer() {
        Native.loadQtLibs();
        assertEquals(2, Native.getCardData().length);
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        assertEquals(List.of("libDorviRixId.so"), Native.listLoadedLibraries());
        assertEquals("Qt6Core_x86_64", Native.findQtCoreLibrary(app, "x86_64"));
        assertNull(Native.findQtCoreLibrary(app, "mips"));
        assertNotNull(Native.getCpuAbi(app));
        assertEquals("1.0", Native.getVersion(app));
    }

    @Test
    public void hexAndNullChecks() {
        assertEquals("00AB9000", HexUtils.toHex(HexUtils.concat(HexUtils.fromHex("00ab"), BleConstants.STATUS_OK)));
        try {
            NullChecks.checkParameterNotNull(null, "context");
            fail();
        } catch (NullPointerException e) {
            assertEquals("Parameter specified as non-null is null: method " + getClass().getName()
                    + ".hexAndNullChecks, parameter context", e.getMessage());
            assertEquals("hexAndNullChecks", e.getStackTrace()[0].getMethodName());
        }
    }

    public static class Documents extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[] { uri.getLastPathSegment() });
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void filesForQtPart() throws Exception {
        Robolectric.setupContentProvider(Documents.class, "documents");
        assertEquals("card 1.png", PathUtil.getFileNameWithExt(Uri.parse("content://documents/tree/card 1.png"), app));
        ContentResolver shared = new ContentResolver(app) { // a uri from a share or get-content grant can't be persisted
            public void takePersistableUriPermission(Uri uri, int flags) { throw new SecurityException("No persistable grant"); }
            protected IContentProvider acquireProvider(Context context, String name) { return null; }
            public boolean releaseProvider(IContentProvider provider) { return false; }
            protected IContentProvider acquireUnstableProvider(Context context, String name) { return null; }
            public boolean releaseUnstableProvider(IContentProvider provider) { return false; }
            public void unstableProviderDied(IContentProvider provider) { }
        };
        Context sharing = new ContextWrapper(app) { public ContentResolver getContentResolver() { return shared; } };
        assertEquals("card.png", PathUtil.getFileNameWithExt(Uri.parse("content://documents/document/card.png"), sharing));

        assertEquals("Pictures/Cards/card.png", PathUtil.saveImageToGallery(app, new byte[] { 1, 2 }, "card.png", "image/png", " Cards "));
        Uri saved = Uri.parse("content://media/external/images/media/1");
        assertArrayEquals(new byte[] { 1, 2 }, app.getContentResolver().openInputStream(saved).readAllBytes());
        assertNull(PathUtil.saveImageToGallery(app, new byte[0], "card.png", "image/png", null));
    }
}
