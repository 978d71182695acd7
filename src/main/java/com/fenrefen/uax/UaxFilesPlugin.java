/*
 * Lets the web layer save base64 payloads as files in an app-private uax_downloads folder, check
 * for and read them back, and open or share them with other apps. Every method passes the supplied
 * name through sanitizeFileName, so the same raw name always maps to the same flat file in that
 * folder and callers must reuse it across saveFile and later calls. The MIME type comes from the
 * caller unless it is blank or generic, else from the file extension. On Android 10 and up
 * saveFile also writes a best-effort copy into the public Downloads/UAX collection, while openFile
 * and shareFile hand files to other apps through the app's FileProvider with read grants.
 */
package com.fenrefen.uax;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Locale;

@CapacitorPlugin(name = "UaxFiles")
public class UaxFilesPlugin extends Plugin {

    /**
     * Keeps only the last path segment, replaces anything other than letters, digits, dot,
     * underscore and hyphen with an underscore, and cuts the result to 150 characters; e.g.
     * "../docs/Informe final.pdf" becomes "Informe_final.pdf". Blank input, an empty last segment
     * and names that reduce to "." or ".." fall back to "archivo_uax", so the result always names
     * an entry directly inside the download folder.
     */
    private static String sanitizeFileName(String raw) {
        if (raw == null || raw.trim().isEmpty()) return "archivo_uax";
        String safe = new File(raw.trim()).getName();
        safe = safe.replaceAll("[^A-Za-z0-9._-]", "_");
        if (safe.isEmpty() || ".".equals(safe) || "..".equals(safe)) return "archivo_uax";
        if (safe.length() > 150) {
            return safe.substring(0, 150);
        }
        return safe;
    }

    private static String resolveMimeType(String filename, String mimeType) {
        if (mimeType != null && !mimeType.trim().isEmpty() && !"application/octet-stream".equalsIgnoreCase(mimeType.trim())) {
            return mimeType.trim();
        }
        String safe = sanitizeFileName(filename).toLowerCase(Locale.US);
        int dot = safe.lastIndexOf('.');
        if (dot < 0 || dot >= safe.length() - 1) {
            return "*/*";
        }
        String ext = safe.substring(dot + 1);
        String resolved = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (resolved != null && !resolved.isEmpty()) {
            return resolved;
        }
        return "*/*";
    }

    /**
     * The folder sits in internal storage, so other apps reach these files only through the
     * FileProvider URIs built in openFile and shareFile; it is created on demand by every caller.
     */
    private static File getDownloadDir(Context context) {
        File d = new File(context.getFilesDir(), "uax_downloads");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /**
     * Best-effort public copy: it does nothing below API 29, where MediaStore.Downloads and
     * RELATIVE_PATH are unavailable, and swallows every failure so saveFile still succeeds with
     * only the private copy. The row is inserted with IS_PENDING set to 1, written, then set back
     * to 0 so other apps do not see a partly written file.
     */
    private static void saveCopyToDownloadsMediaStore(Context context, String filename, String mimeType, byte[] bytes) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        try {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "*/*".equals(mimeType) ? "application/octet-stream" : mimeType);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/UAX");
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) return;
            try (OutputStream os = resolver.openOutputStream(uri)) {
                if (os != null) {
                    os.write(bytes);
                    os.flush();
                }
            }
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
        } catch (Exception ignored) {
        }
    }

    /**
     * Accepts raw base64 or a data URL, dropping everything up to the first comma, e.g.
     * "data:application/pdf;base64,<payload>" keeps only the payload. The response reports the
     * sanitized name, which is the name the other methods look up.
     */
    @PluginMethod
    public void saveFile(PluginCall call) {
        String base64Raw = call.getString("base64");
        String filename = call.getString("filename", "archivo_uax");
        String mimeType = call.getString("mimeType", "");

        if (base64Raw == null || base64Raw.isEmpty()) {
            call.reject("Falta contenido base64 del archivo");
            return;
        }

        try {
            String base64 = base64Raw;
            int comma = base64.indexOf(',');
            if (comma >= 0) {
                base64 = base64.substring(comma + 1);
            }
            // Invalid base64 throws IllegalArgumentException, which the catch turns into a
            // rejection before any file is written.
            byte[] data = Base64.decode(base64, Base64.DEFAULT);

            Context context = getContext();
            String safeName = sanitizeFileName(filename);
            String effectiveMime = resolveMimeType(safeName, mimeType);

            // Opened with append set to false, so saving under an existing sanitized name replaces
            // the previous contents.
            File outFile = new File(getDownloadDir(context), safeName);
            try (FileOutputStream fos = new FileOutputStream(outFile, false)) {
                fos.write(data);
                fos.flush();
            }

            saveCopyToDownloadsMediaStore(context, safeName, effectiveMime, data);

            JSObject out = new JSObject();
            out.put("ok", true);
            out.put("filename", safeName);
            out.put("sizeBytes", data.length);
            out.put("mimeType", effectiveMime);
            out.put("localPath", outFile.getAbsolutePath());
            call.resolve(out);
        } catch (Exception error) {
            call.reject("No se pudo guardar el archivo en el dispositivo", error);
        }
    }

    @PluginMethod
    public void hasLocalFile(PluginCall call) {
        String filename = call.getString("filename", "");
        // getBoolean returns a boxed value; comparing it with TRUE avoids unboxing a null.
        boolean includeBase64 = Boolean.TRUE.equals(call.getBoolean("includeBase64", false));
        if (filename == null || filename.trim().isEmpty()) {
            JSObject out = new JSObject();
            out.put("exists", false);
            call.resolve(out);
            return;
        }
        Context context = getContext();
        String safeName = sanitizeFileName(filename);
        File dir = getDownloadDir(context);
        File file = new File(dir, safeName);
        // A zero-length file counts as absent, e.g. one left behind by a write that stopped before
        // any bytes arrived.
        boolean exists = file.exists() && file.isFile() && file.length() > 0;

        JSObject out = new JSObject();
        out.put("exists", exists);
        out.put("filename", safeName);
        if (exists) {
            out.put("sizeBytes", file.length());
            out.put("mimeType", resolveMimeType(safeName, null));
            // Inline content is capped at MAX_INLINE_BASE64_BYTES to bound the byte array plus its
            // roughly 4/3 larger base64 string; larger files report exists and size without a
            // base64 field, and read errors are swallowed so the call still resolves.
            if (includeBase64 && file.length() <= MAX_INLINE_BASE64_BYTES) {
                try (FileInputStream fis = new FileInputStream(file)) {
                    int len = (int) file.length();
                    byte[] data = new byte[len];
                    int offset = 0;
                    // read may return fewer bytes than requested, so it loops until the buffer is
                    // full or the stream ends.
                    while (offset < len) {
                        int read = fis.read(data, offset, len - offset);
                        if (read == -1) break;
                        offset += read;
                    }
                    out.put("base64", Base64.encodeToString(data, Base64.NO_WRAP));
                } catch (Exception ignored) {
                }
            }
        }
        call.resolve(out);
    }

    /**
     * Rejects before building a URI when the sanitized file does not exist. When no app handles
     * the exact MIME type it retries through a chooser; any other failure from URI creation or
     * launch becomes a rejection.
     */
    @PluginMethod
    public void openFile(PluginCall call) {
        String filename = call.getString("filename", "");
        String safeName = sanitizeFileName(filename);
        String mimeType = call.getString("mimeType", "");
        String effectiveMime = resolveMimeType(safeName, mimeType);
        Context context = getContext();
        File file = new File(getDownloadDir(context), safeName);
        if (!file.exists()) {
            call.reject("El archivo aún no está descargado en el dispositivo.");
            return;
        }
        try {
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, effectiveMime);
            // Putting the URI in ClipData lets the read grant flag cover it as well as the
            // intent's data.
            intent.setClipData(ClipData.newRawUri(safeName, uri));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
                Intent chooser = Intent.createChooser(intent, "Abrir con...");
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(chooser);
            }
            JSObject out = new JSObject();
            out.put("ok", true);
            out.put("opened", true);
            call.resolve(out);
        } catch (Exception ex) {
            call.reject("No hay una aplicación compatible para abrir este archivo o falló la apertura.", ex);
        }
    }

    /**
     * Sends the file as EXTRA_STREAM inside a chooser; the title, which defaults to the sanitized
     * name, serves as both subject and clip label. Resolves once the chooser is started, not when
     * the user picks a target.
     */
    @PluginMethod
    public void shareFile(PluginCall call) {
        String filename = call.getString("filename", "");
        String safeName = sanitizeFileName(filename);
        String mimeType = call.getString("mimeType", "");
        String effectiveMime = resolveMimeType(safeName, mimeType);
        String title = call.getString("title", safeName);
        Context context = getContext();
        File file = new File(getDownloadDir(context), safeName);
        if (!file.exists()) {
            call.reject("Descarga primero el archivo para poder compartirlo.");
            return;
        }
        try {
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType(effectiveMime);
            send.putExtra(Intent.EXTRA_STREAM, uri);
            send.putExtra(Intent.EXTRA_SUBJECT, title);
            // The ClipData copy of the URI lets the read grant on this inner intent reach
            // whichever target is picked from the chooser.
            send.setClipData(ClipData.newRawUri(title, uri));
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(send, "Compartir archivo");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(chooser);
            JSObject out = new JSObject();
            out.put("ok", true);
            out.put("shared", true);
            call.resolve(out);
        } catch (Exception ex) {
            call.reject("No se pudo abrir el menú de compartir.", ex);
        }
    }

    /**
     * Limit in bytes, 12 MiB, for returning a file's contents inline from hasLocalFile.
     */
    private static final int MAX_INLINE_BASE64_BYTES = 12 * 1024 * 1024;
}
