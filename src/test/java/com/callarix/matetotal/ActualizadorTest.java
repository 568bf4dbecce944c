/*
 * Tests the Actualizador plugin end to end under Robolectric, with no real device or network. A
 * local HTTP server on a free loopback port serves byte arrays from a map keyed by request path.
 * Each call goes in as a bridge message, and the test runs the main looper until a recorded script
 * carries that call's callback id. Three shadows make this work: one records every script, one
 * feeds APK signature digests from heap buffers, and one keeps Android's real signing getters.
 * arrancar gives each test a fresh server, script list, activity, installed certificate and
 * install permission.
 */
package com.callarix.matetotal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.res.android.ApkAssetsCache;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

// Calls the plugin the way the web layer does: a message to the bridge's "androidBridge"
// interface, with the answer read from the scripts that the bridge runs in the web view.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ActualizadorTest.Guion.class, ActualizadorTest.Trozos.class, ActualizadorTest.Firmas.class})
public class ActualizadorTest {

  // Android maps the APK to check its signature; the mapped buffer is out of reach under
  // Robolectric, so the piece is read into a heap buffer.
  @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
  public static class Trozos {
    /**
     * The mapped data source itself; its mFd and mFilePosition fields give the open file and where
     * the mapped region starts in it.
     */
    @RealObject Object real;

    @Implementation
    protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digestor, long desde, int cuanto)
        throws Exception {
      // Positional reads on this channel leave the descriptor's own position alone, so other
      // readers of the same file are not disturbed.
      FileChannel canal = new FileInputStream((FileDescriptor) ReflectionHelpers.getField(real, "mFd")).getChannel();
      ByteBuffer trozo = ByteBuffer.allocate(cuanto);
      // desde is relative to the region, so a region at offset 4096 asked for desde 100 reads from
      // byte 4196 of the file.
      long inicio = ReflectionHelpers.<Long>getField(real, "mFilePosition") + desde;
      while (trozo.hasRemaining()) canal.read(trozo, inicio + trozo.position());
      // Flipping sets the limit to the bytes read and the position to zero, so consume sees the
      // whole piece.
      trozo.flip();
      ReflectionHelpers.callInstanceMethod(digestor, "consume", ClassParameter.from(ByteBuffer.class, trozo));
    }
  }

  // Keeps every script the bridge runs, since Robolectric's web view keeps only the last one.
  @Implements(WebView.class)
  public static class Guion extends ShadowWebView {
    /**
     * Static so it outlives each web view; arrancar clears it before every test, and respuestas
     * scans it in the order the scripts ran.
     */
    static final List<String> corridos = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> resultado) {
      corridos.add(script);
      // Passing on to the shadow keeps Robolectric's usual handling of the script.
      super.evaluateJavascript(script, resultado);
    }
  }

  // Robolectric's SigningInfo has no certificate history; this one keeps Android's own getters.
  @Implements(SigningInfo.class)
  public static class Firmas {}

  // Request path to response body; any path missing from the map is answered with 404.
  private final Map<String, byte[]> archivos = new HashMap<>();
  private HttpServer servidor;
  private MainActivity actividad;
  private int llamadas;

  @Before
  public void arrancar() throws Exception {
    // Port 0 lets the system pick a free port, which the tests read back from getAddress to build
    // their links.
    servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    servidor.createContext("/", intercambio -> {
      byte[] cuerpo = archivos.get(intercambio.getRequestURI().getPath());
      // A length of -1 sends no body for a 404, while a 200 announces exactly the bytes written
      // next.
      intercambio.sendResponseHeaders(cuerpo == null ? 404 : 200, cuerpo == null ? -1 : cuerpo.length);
      if (cuerpo != null) intercambio.getResponseBody().write(cuerpo);
      intercambio.close();
    });
    servidor.start();
    // Cleared before the activity exists, because callback ids restart at llamada1 in every test
    // and stale scripts would otherwise answer new calls.
    Guion.corridos.clear();
    actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The installed app carries the certificate of the key that signs the update.
    shadowOf(actividad.getPackageManager()).getInternalMutablePackageInfo(actividad.getPackageName())
        .signingInfo = new SigningInfo(3, List.of(new Signature(leer("target/app.cer"))), List.of(), null);
    // Granted by default; the estado and instalar tests switch it off to check the refusal.
    shadowOf(actividad.getPackageManager()).setCanRequestPackageInstalls(true);
  }

  @After
  public void parar() {
    servidor.stop(0);
  }

  // The message is built by plain concatenation, so opciones must already be JSON object text and
  // id and metodo go in unescaped.
  private void enviar(String id, String metodo, String opciones) {
    ((MessageHandler) shadowOf(actividad.getBridge().getWebView()).getJavascriptInterface("androidBridge")).postMessage(
        "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"Actualizador\",\"methodName\":\""
            + metodo + "\",\"options\":" + opciones + "}");
  }

  // Posts a call and waits for its answer, the object passed to window.Capacitor.fromNative.
  private JSONObject llamar(String metodo, String opciones) throws Exception {
    // Pre-increment, so the first call in a test gets the id llamada1.
    String id = "llamada" + ++llamadas;
    enviar(id, metodo, opciones);
    // Up to 600 rounds with 50 ms pauses allow about 30 seconds; idling the main looper runs the
    // tasks through which the bridge posts its scripts.
    for (int espera = 0; espera < 600; espera++) {
      shadowOf(Looper.getMainLooper()).idle();
      // Returns the first matching answer as soon as one exists.
      for (JSONObject respuesta : respuestas(id)) return respuesta;
      Thread.sleep(50);
    }
    throw new AssertionError("Sin respuesta a " + metodo);
  }

  private List<JSONObject> respuestas(String id) throws Exception {
    List<JSONObject> halladas = new ArrayList<>();
    for (String script : Guion.corridos) {
      // Each script is taken as a call with one argument: the text between the first '(' and the
      // final character must be a JSON object carrying callbackId, or JSONObject throws.
      JSONObject datos = new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
      // One id can match several scripts, as a listener gets one per event.
      if (datos.getString("callbackId").equals(id)) halladas.add(datos);
    }
    return halladas;
  }

  // Serves contenido at ruta and asks descargar for it with its true fingerprint.
  private JSONObject descargar(String ruta, byte[] contenido) throws Exception {
    // The body stays in the map for the rest of the test, so later calls to the same path get it
    // too.
    archivos.put(ruta, contenido);
    // Robolectric keeps each parsed APK by path, and every download lands on the same path.
    ReflectionHelpers.<Map<?, ?>>getStaticField(ApkAssetsCache.class, "cachedApkAssetsPtrs").clear();
    // BigInteger with signum 1 reads the digest as positive, and %064X pads to 64 upper-case hex
    // digits, so a digest that starts with bytes 00 1F still begins 001F.
    String huella = String.format("%064X", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(contenido)));
    return llamar("descargar", "{\"url\":\"http://127.0.0.1:" + servidor.getAddress().getPort() + ruta
        + "\",\"sha256\":\"" + huella + "\"}");
  }

  // The place where the tests expect the plugin to keep the downloaded APK.
  private File bajado() {
    return new File(actividad.getCacheDir(), "actualizacion/MateTotal.apk");
  }

  private static byte[] leer(String ruta) throws Exception {
    return Files.readAllBytes(Paths.get(ruta));
  }

  @Test
  public void estadoDaLaVersionYElPermiso() throws Exception {
    JSONObject datos = llamar("estado", "{}").getJSONObject("data");
    assertEquals(1, datos.getLong("codigo"));
    assertTrue(datos.getBoolean("puedeInstalar"));
    shadowOf(actividad.getPackageManager()).setCanRequestPackageInstalls(false);
    assertFalse(llamar("estado", "{}").getJSONObject("data").getBoolean("puedeInstalar"));
  }

  @Test
  public void abrirPermisoAbreLaPantallaDeLaApp() throws Exception {
    assertTrue(llamar("abrirPermiso", "{}").getBoolean("success"));
    Intent intento = shadowOf(actividad).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intento.getAction());
    assertEquals("package:com.callarix.matetotal", intento.getDataString());
    assertTrue((intento.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }

  @Test
  public void descargarBajaYVerificaLaVersionNueva() throws Exception {
    // Registers a listener under the id oyente, so progress events come back as answers to that
    // id.
    enviar("oyente", "addListener", "{\"eventName\":\"progreso\"}");
    byte[] apk = leer("target/v2-app.apk");

    JSONObject respuesta = descargar("/v2.apk", apk);

    assertTrue(respuesta.toString(), respuesta.getBoolean("success"));
    assertEquals(2, respuesta.getJSONObject("data").getLong("codigo"));
    assertEquals(apk.length, respuesta.getJSONObject("data").getLong("bytes"));
    assertEquals(apk.length, bajado().length());
    // The first progress event; it must report 327680 bytes received and the full file size as
    // total.
    JSONObject aviso = respuestas("oyente").get(0).getJSONObject("data");
    assertEquals(327680, aviso.getLong("bytes"));
    assertEquals(apk.length, aviso.getLong("total"));
  }

  @Test
  public void descargarRechazaLoQueNoSirve() throws Exception {
    // A well-formed fingerprint that matches no served file; it also closes the JSON object.
    String otraHuella = "\",\"sha256\":\"" + "a".repeat(64) + "\"}";
    String enlace = "{\"url\":\"http://127.0.0.1:" + servidor.getAddress().getPort();
    // The first two calls lack the link or carry a three-character fingerprint, and both must be
    // refused.
    assertEquals("Falta el enlace o la huella", error(llamar("descargar", "{\"sha256\":\"" + "a".repeat(64) + "\"}")));
    assertEquals("Falta el enlace o la huella", error(llamar("descargar", enlace + "/v2.apk\",\"sha256\":\"abc\"}")));
    archivos.put("/v2.apk", leer("target/v2-app.apk"));
    assertEquals("La huella del archivo no coincide", error(llamar("descargar", enlace + "/v2.apk" + otraHuella)));
    // A download whose fingerprint fails must leave no file behind.
    assertFalse(bajado().exists());
    assertEquals("El servidor respondió 404", error(llamar("descargar", enlace + "/falta.apk" + otraHuella)));
    // These three go through descargar, so their fingerprints are correct and the refusal must
    // come from checks on the content.
    assertEquals("El archivo no es Mate Total", error(descargar("/texto", "hola".getBytes())));
    assertEquals("El archivo no es más nuevo que la app instalada", error(descargar("/v1.apk", leer("target/resources.ap_"))));
    assertEquals("El archivo no está firmado con la llave de Mate Total", error(descargar("/ajena.apk", leer("target/v2-otra.apk"))));
    assertFalse(bajado().exists());
  }

  private static String error(JSONObject respuesta) throws Exception {
    return respuesta.getJSONObject("error").getString("message");
  }

  @Test
  public void instalarAbreElInstaladorConElApkBajado() throws Exception {
    descargar("/v2.apk", leer("target/v2-app.apk"));

    // Depends on the APK that descargar just stored in the cache.
    assertTrue(llamar("instalar", "{}").getBoolean("success"));

    Intent intento = shadowOf(actividad).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intento.getAction());
    assertTrue(intento.getDataString().startsWith("content://com.callarix.matetotal.fileprovider/"));
    assertEquals("application/vnd.android.package-archive", intento.getType());
    assertTrue((intento.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  @Test
  public void instalarPideElArchivoYElPermiso() throws Exception {
    assertEquals("Primero hay que descargar la versión nueva", error(llamar("instalar", "{}")));
    // Writes the file directly, bypassing descargar, so that only the missing permission can cause
    // the refusal.
    bajado().getParentFile().mkdirs();
    Files.write(bajado().toPath(), leer("target/v2-app.apk"));
    shadowOf(actividad.getPackageManager()).setCanRequestPackageInstalls(false);
    // This refusal is checked by its error code, not by its message.
    assertEquals("SIN_PERMISO", llamar("instalar", "{}").getJSONObject("error").getString("code"));
  }
}
