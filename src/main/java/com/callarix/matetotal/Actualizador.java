/*
 * Gives the web layer an in-app updater that reads the installed version code, downloads a new
 * APK, checks it and passes it to the system installer. The only state shared between calls is the
 * file at archivo(). descargar writes that file on a background thread and deletes it if any check
 * fails, and instalar later opens whatever file is there. A caller is expected to check estado,
 * send the user to abrirPermiso when installing is not allowed, run descargar while listening to
 * "progreso" events, and only then call instalar.
 */
package com.callarix.matetotal;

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

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

// Baja, verifica e instala el APK de una versión nueva.
@CapacitorPlugin(name = "Actualizador")
public class Actualizador extends Plugin {

    /**
     * MIME type the system installer needs on the view intent built in instalar.
     */
    private static final String TIPO = "application/vnd.android.package-archive";

    // Donde queda el APK bajado. El caché alcanza y no hay que pedir
    // permiso de almacenamiento.
    private File archivo() {
        // mkdirs runs on every call, so the folder exists before descargar opens its output
        // stream; it does nothing when the folder is already there.
        File carpeta = new File(getContext().getCacheDir(), "actualizacion");
        carpeta.mkdirs();
        return new File(carpeta, "MateTotal.apk");
    }

    // Qué versión tengo puesta ahora. Desde Android 9 el número viene
    // de getLongVersionCode(), que es el que manda.
    @SuppressWarnings("deprecation")
    private long codigoInstalado() throws Exception {
        PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
        // Below API 28 only the int versionCode exists; it is widened to long so both branches
        // compare the same way.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    // Desde Android 8, cada app que quiera instalar APKs tiene que
    // tener el permiso concedido a mano.
    private boolean puedeInstalar() {
        // Below API 26 this returns true without asking the PackageManager, because the per-app
        // install permission does not exist there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getContext().getPackageManager().canRequestPackageInstalls();
    }

    // Informa la versión instalada y si se puede instalar.
    @PluginMethod
    public void estado(PluginCall call) {
        try {
            JSObject datos = new JSObject();
            datos.put("codigo", codigoInstalado());
            datos.put("puedeInstalar", puedeInstalar());
            call.resolve(datos);
        } catch (Exception e) {
            call.reject("No pude leer la versión instalada", e);
        }
    }

    // Huellas SHA-256 de las firmas de la app instalada o de un APK.
    @SuppressWarnings("deprecation")
    private static Set<String> firmas(PackageManager pm, String paquete, String rutaApk) throws Exception {
        // Only one source is read: a null rutaApk means the installed package named paquete,
        // otherwise the archive at rutaApk. The set is empty when nothing can be read, and callers
        // treat that as no match.
        Set<String> hallados = new HashSet<>();
        Signature[] firmas = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo info = rutaApk == null
                ? pm.getPackageInfo(paquete, PackageManager.GET_SIGNING_CERTIFICATES)
                : pm.getPackageArchiveInfo(rutaApk, PackageManager.GET_SIGNING_CERTIFICATES);
            // The certificate history includes earlier, rotated keys, so an APK signed with a
            // newer key can still share an entry with the installed app.
            if (info != null && info.signingInfo != null) {
                // Con varias firmas no hay historial de rotación; se
                // toman las del contenido.
                firmas = info.signingInfo.hasMultipleSigners()
                    ? info.signingInfo.getApkContentsSigners()
                    : info.signingInfo.getSigningCertificateHistory();
            }
        }
        // Runs below API 28, and also when the newer query returns no signing info; it falls back
        // to the legacy signatures field.
        if (firmas == null) {
            PackageInfo info = rutaApk == null
                ? pm.getPackageInfo(paquete, PackageManager.GET_SIGNATURES)
                : pm.getPackageArchiveInfo(rutaApk, PackageManager.GET_SIGNATURES);
            if (info != null) firmas = info.signatures;
        }
        if (firmas != null) {
            for (Signature firma : firmas) {
                // A fresh digest is made for each certificate, and the set drops duplicate
                // fingerprints.
                byte[] huella = MessageDigest.getInstance("SHA-256").digest(firma.toByteArray());
                hallados.add(hex(huella));
            }
        }
        return hallados;
    }

    private static String hex(byte[] bytes) {
        StringBuilder res = new StringBuilder();
        // "%02x" keeps leading zeros and prints negative bytes as unsigned, so 0x0a gives "0a" and
        // -1 gives "ff". A SHA-256 digest therefore becomes 64 lowercase characters.
        for (byte b : bytes) res.append(String.format("%02x", b));
        return res.toString();
    }

    // Baja el APK, comprueba su huella y si el paquete por dentro
    // dice ser nuestro. Si algo no coincide, borra el archivo y
    // no se instala nada.
    @PluginMethod
    public void descargar(PluginCall call) {
        String url = call.getString("url");
        // hex() emits lowercase, so the expected value is lowercased before equals compares them.
        // 64 is 32 digest bytes times 2 hex digits. A missing sha256 defaults to "" and fails the
        // length check.
        String huellaEsperada = call.getString("sha256", "").toLowerCase();
        if (url == null || huellaEsperada.length() != 64) {
            call.reject("Falta el enlace o la huella");
            return;
        }
        // Android does not allow network I/O on the main thread, so the work runs on a new thread
        // and resolves or rejects the call from there.
        new Thread(() -> {
            File archivo = archivo();
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) new URL(url).openConnection();
                con.setConnectTimeout(20000);
                con.setReadTimeout(60000);
                con.setInstanceFollowRedirects(true);
                // Any status other than 200 goes to the catch, which deletes the file and rejects
                // with this message.
                if (con.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("El servidor respondió " + con.getResponseCode());
                // This is -1 when the server sends no length, and that value is passed through in
                // the progress events.
                long total = con.getContentLengthLong();
                MessageDigest hash = MessageDigest.getInstance("SHA-256");
                long bajados = 0;
                long ultimoAviso = 0;
                try (InputStream cuerpo = con.getInputStream(); FileOutputStream salida = new FileOutputStream(archivo)) {
                    byte[] buffer = new byte[65536];
                    int leido;
                    // Each chunk is written and hashed together, so the fingerprint covers exactly
                    // the bytes on disk.
                    while ((leido = cuerpo.read(buffer)) > 0) {
                        salida.write(buffer, 0, leido);
                        hash.update(buffer, 0, leido);
                        bajados += leido;
                        // An event fires once more than 262144 bytes have arrived since the last
                        // one. With full 65536-byte reads, four chunks make exactly 262144 and do
                        // not qualify, so the first event comes at 327680 bytes.
                        if (bajados - ultimoAviso > 262144) {
                            ultimoAviso = bajados;
                            JSObject aviso = new JSObject();
                            aviso.put("bytes", bajados);
                            aviso.put("total", total);
                            notifyListeners("progreso", aviso);
                        }
                    }
                }
                // This runs after the stream is closed, so the digest covers the whole file.
                if (!hex(hash.digest()).equals(huellaEsperada)) throw new Exception("La huella del archivo no coincide");

                PackageManager pm = getContext().getPackageManager();
                // Reads the manifest of the downloaded archive; null means it could not be parsed
                // as a package.
                PackageInfo paquete = pm.getPackageArchiveInfo(archivo.getAbsolutePath(), 0);
                if (paquete == null || !getContext().getPackageName().equals(paquete.packageName)) {
                    throw new Exception("El archivo no es Mate Total");
                }
                @SuppressWarnings("deprecation")
                long codigoNuevo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? paquete.getLongVersionCode() : paquete.versionCode;
                // Android no instala una versión igual o anterior; el
                // chequeo deja el error a la vista.
                if (codigoNuevo <= codigoInstalado()) throw new Exception("El archivo no es más nuevo que la app instalada");

                // Android también exige la misma llave de firma.
                Set<String> esperadas = firmas(pm, getContext().getPackageName(), null);
                Set<String> delArchivo = firmas(pm, null, archivo.getAbsolutePath());
                // retainAll keeps only the fingerprints both sets share. The check also fails when
                // the installed app reports no signatures at all.
                delArchivo.retainAll(esperadas);
                if (esperadas.isEmpty() || delArchivo.isEmpty()) {
                    throw new Exception("El archivo no está firmado con la llave de Mate Total");
                }

                JSObject listo = new JSObject();
                listo.put("codigo", codigoNuevo);
                listo.put("bytes", bajados);
                call.resolve(listo);
            } catch (Exception e) {
                // Any failure deletes the file, so instalar reports it missing instead of offering
                // an unchecked file.
                archivo.delete();
                // Messages from the exceptions thrown above reach the caller; a null message is
                // replaced by the generic text.
                call.reject(e.getMessage() == null ? "No se pudo descargar" : e.getMessage());
            } finally {
                // Runs on success and on failure, so the connection is released either way.
                if (con != null) con.disconnect();
            }
        }).start();
    }

    // La pantalla de Android para dar el permiso de instalar.
    @PluginMethod
    public void abrirPermiso(PluginCall call) {
        Intent intento;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later this opens the unknown-sources screen for this package only.
            // Older versions only have the global security settings.
            intento = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getContext().getPackageName()));
        } else {
            intento = new Intent(Settings.ACTION_SECURITY_SETTINGS);
        }
        // NEW_TASK is needed because the activity is started from the plugin's context, not from
        // an activity.
        intento.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intento);
        // Resolves as soon as the screen opens, not when permission is granted; calling estado
        // again shows the outcome.
        call.resolve();
    }

    // Abre la ventana de instalación del sistema con el APK ya
    // bajado. El usuario la confirma y Android termina el trabajo.
    @PluginMethod
    public void instalar(PluginCall call) {
        File archivo = archivo();
        if (!archivo.exists()) {
            call.reject("Primero hay que descargar la versión nueva");
            return;
        }
        if (!puedeInstalar()) {
            // The "SIN_PERMISO" code lets the caller tell this case apart and open abrirPermiso.
            call.reject("Falta el permiso de instalar desde esta fuente", "SIN_PERMISO");
            return;
        }
        // The installer receives a content URI instead of a cache path. A FileProvider must be
        // declared with this authority and its paths must cover the cache folder, or getUriForFile
        // throws.
        Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", archivo);
        Intent intento = new Intent(Intent.ACTION_VIEW);
        intento.setDataAndType(uri, TIPO);
        // The read grant lets the installer open the content URI.
        intento.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intento);
        // Resolves after the installer opens; the install itself finishes outside the app.
        call.resolve();
    }
}
