/*
 * Exposes two Capacitor plugin methods to the web layer: one reports the installed app's version
 * name and code, the other downloads an APK from a caller-supplied URL and hands it to the system
 * installer. The download runs on one background thread, makes at most five requests while
 * following redirects by hand, and streams the body into a fixed cache file while emitting
 * downloadProgress events. Before launching the install intent it checks that the archive has this
 * app's package name and contains every current signer of the installed app. If the
 * install-unknown-apps permission is missing, it opens that settings screen and resolves with
 * permission_required, so the caller has to call again once it is granted.
 */
package com.fenrefen.uax;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "ApkUpdater")
public class ApkUpdaterPlugin extends Plugin {
    /**
     * A single worker thread, so overlapping download calls queue and run one after another
     * instead of writing the shared cache file at the same time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * On API 28+ with signingInfo present, returns the certificate lineage when asked and there is
     * a single signer, otherwise the current APK contents signers; older releases fall back to the
     * signatures array.
     */
    private static Signature[] signersOf(PackageInfo info, boolean withHistory) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null) {
            // Rotation history is only read for single-signer APKs; multi-signer APKs always use
            // their current content signers.
            if (withHistory && !info.signingInfo.hasMultipleSigners()) {
                return info.signingInfo.getSigningCertificateHistory();
            }
            return info.signingInfo.getApkContentsSigners();
        }
        return info.signatures;
    }

    /**
     * Parses the downloaded file without installing it and accepts it only when its package name
     * equals this app's and each signer of the installed app appears among the archive's signers.
     * For example, an archive signed with a rotated key whose history still holds the installed
     * certificate passes, while a different package name or an empty signer set fails.
     */
    private static boolean matchesInstalledApp(Context context, File apkFile) throws Exception {
        PackageManager pm = context.getPackageManager();
        // GET_SIGNING_CERTIFICATES fills signingInfo, which signersOf reads on API 28+; older
        // releases need GET_SIGNATURES to fill the signatures array.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
        PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), flags);
        // A null result means the file could not be parsed as an APK, for example a truncated
        // download.
        if (archive == null || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        PackageInfo installed = pm.getPackageInfo(context.getPackageName(), flags);
        // The archive side includes certificate history and the installed side only current
        // signers, so an update signed with a newer rotated key can still match the older
        // installed certificate.
        Signature[] archiveSigners = signersOf(archive, true);
        Signature[] installedSigners = signersOf(installed, false);
        // Missing or empty signer sets count as a mismatch, so the loop below can never pass with
        // nothing to compare.
        if (archiveSigners == null || archiveSigners.length == 0
            || installedSigners == null || installedSigners.length == 0) {
            return false;
        }
        // Signature.equals compares the encoded certificate bytes, so contains matches
        // certificates by content.
        List<Signature> archiveList = Arrays.asList(archiveSigners);
        for (Signature signer : installedSigners) {
            if (!archiveList.contains(signer)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Resolves with versionName, or "1.0.0" when the manifest sets none, and versionCode as a
     * long; getLongVersionCode on API 28+ includes the major part, older releases only have the
     * int field.
     */
    @PluginMethod
    public void getAppVersion(PluginCall call) {
        try {
            Context context = getContext();
            PackageInfo packageInfo =
                context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? packageInfo.getLongVersionCode()
                : packageInfo.versionCode;
            JSObject response = new JSObject();
            response.put("versionName", packageInfo.versionName != null ? packageInfo.versionName : "1.0.0");
            response.put("versionCode", versionCode);
            call.resolve(response);
        } catch (Exception error) {
            call.reject("No se pudo leer la versión instalada", error);
        }
    }

    /**
     * Checks the url argument and the install permission on the calling thread, then does the
     * network, file and verification work on the executor, from which the call is later resolved
     * or rejected.
     */
    @PluginMethod
    public void downloadAndInstall(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.trim().isEmpty()) {
            call.reject("Falta la URL del APK");
            return;
        }

        Context context = getContext();

        // canRequestPackageInstalls only exists from API 26, so below that the permission step is
        // skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !context.getPackageManager().canRequestPackageInstalls()) {
            Intent intent = new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + context.getPackageName())
            );
            // The flag lets startActivity work when the context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            JSObject permission = new JSObject();
            permission.put("status", "permission_required");
            // Resolved rather than rejected and nothing is downloaded; the caller checks status
            // and retries after the user allows installs.
            call.resolve(permission);
            return;
        }

        executor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                URL source = new URL(url);
                // Automatic following is turned off and each 301, 302, 307 or 308 is resolved
                // here, which also covers scheme changes such as http to https that
                // HttpURLConnection does not follow by itself.
                for (int redirect = 0; redirect < 5; redirect++) {
                    connection = (HttpURLConnection) source.openConnection();
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    connection.setRequestProperty("User-Agent", "UAX-Android-Updater/1.0");
                    int code = connection.getResponseCode();
                    if (code == HttpURLConnection.HTTP_MOVED_PERM
                        || code == HttpURLConnection.HTTP_MOVED_TEMP
                        || code == 307
                        || code == 308) {
                        String location = connection.getHeaderField("Location");
                        connection.disconnect();
                        if (location == null || location.isEmpty()) {
                            throw new RuntimeException("Redirección sin destino");
                        }
                        // Resolving against the current URL handles relative Location values, e.g.
                        // "/v2/app.apk" keeps the current scheme and host.
                        source = new URL(source, location);
                        continue;
                    }
                    break;
                }

                if (connection == null) {
                    throw new RuntimeException("No se pudo abrir conexión HTTP");
                }

                // Reads the status of the last connection opened by the loop; only a 2xx response
                // goes on to the download.
                int status = connection.getResponseCode();
                if (status < 200 || status >= 300) {
                    throw new RuntimeException("Error HTTP " + status + " al descargar APK");
                }

                // Content length is -1 when the server sends none; progress then stays at 0.
                long total = connection.getContentLengthLong();
                File apkFile = new File(context.getCacheDir(), "uax-update.apk");
                // Deleting the previous update first keeps an APK from an earlier run from being
                // left in place if this download fails.
                if (apkFile.exists()) {
                    apkFile.delete();
                }

                try (BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
                     FileOutputStream output = new FileOutputStream(apkFile)) {
                    byte[] buffer = new byte[16 * 1024];
                    long downloaded = 0;
                    int lastPercent = -1;
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                        downloaded += read;
                        // Unknown content length reports 0 percent
                        int percent = total > 0 ? (int) Math.min(100, downloaded * 100 / total) : 0;
                        // Events fire only when the whole-number percent changes, so a known
                        // length gives at most 101 events, e.g. a 10 MB file sends one per roughly
                        // 100 KB instead of one per 16 KB read; an unknown length sends just one.
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            JSObject progress = new JSObject();
                            progress.put("percent", percent);
                            progress.put("downloadedBytes", downloaded);
                            progress.put("totalBytes", total);
                            notifyListeners("downloadProgress", progress);
                        }
                    }
                    output.flush();
                }

                // Runs after the streams are closed so the parser sees the complete file; a
                // mismatching file is deleted before the rejection.
                if (!matchesInstalledApp(context, apkFile)) {
                    apkFile.delete();
                    throw new RuntimeException("El APK descargado no corresponde a esta aplicación o no tiene la misma firma");
                }

                // The authority must match a FileProvider declared for this package whose paths
                // include the cache directory, otherwise getUriForFile throws and the call is
                // rejected.
                Uri apkUri = FileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".fileprovider",
                    apkFile
                );
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(apkUri, "application/vnd.android.package-archive");
                install.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION
                );
                context.startActivity(install);

                JSObject response = new JSObject();
                response.put("status", "installing");
                // "installing" only means the installer screen was started; the user still has to
                // confirm the install.
                call.resolve(response);
            } catch (Exception error) {
                call.reject(
                    "Error al descargar o instalar actualización: " + error.getMessage(),
                    error
                );
            } finally {
                // Also covers the success path, so the final connection is released however the
                // task ends.
                if (connection != null) connection.disconnect();
            }
        });
    }
}
