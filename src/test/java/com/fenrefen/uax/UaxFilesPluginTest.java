/*
 * Exercises the UaxFiles plugin through the web layer. Saving writes base64 data under the app's
 * uax_downloads folder and makes a public copy in Downloads. The other methods look saved files up
 * or hand them to a viewer or a share sheet. Every method takes a filename and cleans it the same
 * way, so a name given raw finds the file stored under its cleaned form. Open and share hand out
 * content URIs from the app's FileProvider with a read grant. Each test starts with a new WebLayer
 * and new app folders.
 */
package com.fenrefen.uax;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class UaxFilesPluginTest {
    private static final byte[] PDF = "%PDF-1.4 informe".getBytes(StandardCharsets.US_ASCII);
    /**
     * Expected URI of a saved file: the provider's uax_downloads root followed by the cleaned
     * name.
     */
    private static final String FILE_URI = "content://com.fenrefen.uax.fileprovider/uax_downloads/informe_final.pdf";

    private WebLayer web;

    @Before
    public void setUp() throws Exception {
        web = new WebLayer();
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        return web.call("UaxFiles", method, options);
    }

    private JSONObject save(byte[] bytes, String mimeType) throws Exception {
        return call("saveFile", new JSONObject()
            .put("base64", "data:application/pdf;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP))
            .put("filename", "../docs/informe final.pdf")
            .put("mimeType", mimeType));
    }

    @Test
    public void saveFileStoresTheSanitisedFileAndAPublicCopy() throws Exception {
        // A first save under the same name, with 1000 bytes and another type, which the second
        // save must overwrite; it also puts the second save's resolver statements at index 1.
        save(new byte[1000], "text/plain");
        // An empty mimeType still yields application/pdf in the answer, so the type comes from
        // somewhere other than this argument.
        JSONObject data = save(PDF, "").getJSONObject("data");

        assertTrue(data.getBoolean("ok"));
        assertEquals("informe_final.pdf", data.getString("filename"));
        assertEquals(PDF.length, data.getInt("sizeBytes"));
        assertEquals("application/pdf", data.getString("mimeType"));
        File stored = new File(web.activity.getFilesDir(), "uax_downloads/informe_final.pdf");
        assertEquals(stored.getAbsolutePath(), data.getString("localPath"));
        assertArrayEquals(PDF, Files.readAllBytes(stored.toPath()));

        ContentResolver resolver = web.activity.getContentResolver();
        // Index 1 is the insert from the second save, into Download/UAX of shared storage.
        ShadowContentResolver.InsertStatement insert = shadowOf(resolver).getInsertStatements().get(1);
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, insert.getUri());
        ContentValues values = insert.getContentValues();
        assertEquals("Download/UAX", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("informe_final.pdf", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // The second update's URI is the public copy, read back through the resolver to compare
        // its bytes.
        Uri copy = shadowOf(resolver).getUpdateStatements().get(1).getUri();
        try (InputStream in = resolver.openInputStream(copy)) {
            assertArrayEquals(PDF, in.readAllBytes());
        }
    }

    @Test
    public void saveFileRejectsMissingOrInvalidBase64() throws Exception {
        assertFalse(call("saveFile", new JSONObject().put("filename", "a.pdf")).getBoolean("success"));
        // This string has a padding character before its last one, so it is not valid base64.
        assertFalse(call("saveFile", new JSONObject().put("base64", "QQ=A").put("filename", "a.pdf")).getBoolean("success"));
        // Neither rejected call leaves a file behind.
        assertFalse(new File(web.activity.getFilesDir(), "uax_downloads/a.pdf").exists());
    }

    @Test
    public void hasLocalFileAnswersForASavedFileOnly() throws Exception {
        save(PDF, "application/pdf");
        JSONObject data = call("hasLocalFile", new JSONObject()
            .put("filename", "informe final.pdf").put("includeBase64", true)).getJSONObject("data");

        assertTrue(data.getBoolean("exists"));
        assertEquals("informe_final.pdf", data.getString("filename"));
        assertEquals(PDF.length, data.getLong("sizeBytes"));
        assertEquals("application/pdf", data.getString("mimeType"));
        assertArrayEquals(PDF, Base64.decode(data.getString("base64"), Base64.DEFAULT));

        // A zero-byte file in the folder must be reported as absent, like one that was never
        // written.
        new File(web.activity.getFilesDir(), "uax_downloads/empty.txt").createNewFile();
        for (String name : new String[] {"empty.txt", "never.pdf"}) {
            JSONObject absent = call("hasLocalFile", new JSONObject().put("filename", name)).getJSONObject("data");
            assertFalse(name, absent.getBoolean("exists"));
        }
    }

    @Test
    public void openFileStartsAViewerWithTheReadGrant() throws Exception {
        save(PDF, "application/pdf");
        JSONObject data = call("openFile", new JSONObject()
            .put("filename", "informe_final.pdf").put("mimeType", "application/pdf")).getJSONObject("data");

        assertTrue(data.getBoolean("opened"));
        Intent view = shadowOf(web.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewer gets a content URI, not the file path returned in localPath.
        assertEquals(FILE_URI, view.getDataString());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void shareFileStartsAChooserAroundSend() throws Exception {
        save(PDF, "application/pdf");
        JSONObject data = call("shareFile", new JSONObject()
            .put("filename", "informe_final.pdf").put("title", "Informe")).getJSONObject("data");

        assertTrue(data.getBoolean("shared"));
        Intent chooser = shadowOf(web.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent, which carries the file URI and the title.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        assertEquals(FILE_URI, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).toString());
        assertEquals("Informe", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void openAndShareRejectAFileNotDownloaded() throws Exception {
        for (String method : new String[] {"openFile", "shareFile"}) {
            JSONObject answer = call(method, new JSONObject().put("filename", "never.pdf"));
            assertFalse(method, answer.getBoolean("success"));
        }
        // Null means neither refused call started any activity.
        assertEquals(null, shadowOf(web.activity).getNextStartedActivity());
    }
}
