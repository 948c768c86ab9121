/*
 * Opens HTTP connections and returns their response body streams. makeGetRequest reads the proxy
 * and proxy-login settings from PreferencesService on each call. When the proxy is enabled it
 * routes the request through an HTTP proxy and sets JVM-wide proxy credential properties.
 * makePostRequest sends a JSON body directly over HTTPS, with optional extra headers. Callers own
 * the returned stream and read the response from it.
 */
package by.telvavan.dpu.service;

import by.telvavan.dpu.util.DpuVersionService;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Base64;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpService {
  private static final Logger log = LoggerFactory.getLogger(HttpService.class);

  public InputStream makeGetRequest(URL url) throws IOException {
    HttpURLConnection conn = null;
    // Only the exact text "true", in any letter case, turns on the proxy; any other value,
    // including a missing one, makes a direct connection.
    if ("true".equalsIgnoreCase(PreferencesService.getInstance().getConfiguration().getPreferences().get("DpuGuiPreferences.proxyUse"))) {
      String proxyHost = PreferencesService.getInstance().getConfiguration().getPreferences().get("DpuGuiPreferences.proxyHost");
      String proxyPort = PreferencesService.getInstance().getConfiguration().getPreferences().get("DpuGuiPreferences.proxyPort");


      if ("true".equalsIgnoreCase(PreferencesService.getInstance().getConfiguration().getPreferences().get("DpuGuiPreferences.auth.enable"))) {
        // These are System properties, so the login and password stay set for the whole JVM after
        // this call, not just for this connection.
        System.setProperty("http.proxyUser", PreferencesService.getInstance().getConfiguration().getPreferences().get("DpuGuiPreferences.auth.login"));
        try {
          // The stored password is first decoded as Base64; if decoding throws, the raw stored
          // text is used as the password instead.
          String proxyPassword = new String(Base64.getDecoder().decode(PreferencesService.getInstance().getConfiguration().getPreferences().get("DpuGuiPreferences.auth.password")));
          System.setProperty("http.proxyPassword", proxyPassword);
        } catch (NullPointerException | IllegalArgumentException e) {
          System.setProperty("http.proxyPassword", PreferencesService.getInstance().getConfiguration().getPreferences().get("DpuGuiPreferences.auth.password"));
        }
      }
      // A port that is not a decimal integer makes parseInt throw NumberFormatException out of
      // this method.
      InetSocketAddress inetSocketAddress = new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort));
      Proxy proxyConfig = new Proxy(Proxy.Type.HTTP, inetSocketAddress);
      conn = (HttpURLConnection) url.openConnection(proxyConfig);
    } else {
      conn = (HttpURLConnection) url.openConnection();
    }
    conn.addRequestProperty("User-Agent", DpuVersionService.getInstance().getUserAgent());
    conn.setRequestMethod("GET");
    conn.setReadTimeout(5000);
    conn.setConnectTimeout(5000);
    conn.setInstanceFollowRedirects(true);
    // setFollowRedirects is static and changes the default for every HttpURLConnection created
    // later in the JVM.
    conn.setFollowRedirects(true);
    return conn.getInputStream();
  }

  public InputStream makePostRequest(URL url, byte[] body) throws IOException {
    return makePostRequest(url, body, null);
  }

  public InputStream makePostRequest(URL url, byte[] body, Map<String, String> headers) throws IOException {
    log.debug("Request: {}", url.toString());
    // The cast requires an https URL; any other scheme gives a connection that is not an
    // HttpsURLConnection and throws ClassCastException.
    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
    if (headers != null) {
      for (Map.Entry<String, String> header : headers.entrySet()) {
        connection.addRequestProperty(header.getKey(), header.getValue());
      }
    }
    connection.addRequestProperty("User-Agent", "VvodDPU " + DpuVersionService.getInstance().getVersion() + ", " + SystemUtils.OS_NAME + " " + SystemUtils.OS_VERSION);
    connection.setRequestMethod("POST");
    connection.addRequestProperty("Content-Type", "application/json");
    connection.setRequestProperty("Content-Length", Integer.toString(body.length));
    connection.getOutputStream().write(body);
    return connection.getInputStream();
  }
}
