/*
 * Obtains a bearer token for the backend REST JSON API through a certificate-based login that
 * spans two hosts, the portal and the authorization server, both read from ContextConfig.
 * createToken builds a fresh HTTP client carrying the personal certificate, optionally through a
 * proxy. It then calls initSession, authSession, performAuth and getToken in that order, each
 * feeding the next: the certificate serial and session uuid go to the first and last calls, and
 * the client_id and redirect_uri parsed from the authorize redirect go to performAuth. The client
 * sits in a static field and is replaced on every token request.
 */
package by.telvavan.dpu.service;

import by.peltelin.util.Base64;
import by.peltelin.util.Utilities;
import by.telvavan.dpu.util.DpuVersionService;
import by.telvavan.dpu.util.ContextConfig;
import by.telvavan.dpu.view.MainView;
import by.telvavan.jce.cert.AvOIDS;
import by.telvavan.jce.init.JceInitService;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthMTLSService {
    private static final Logger log = LoggerFactory.getLogger(AuthMTLSService.class);
    /**
     * Shared by every call in the class; createToken closes the previous value before assigning a
     * new one, so only one client built here is open at a time.
     */
    private static CloseableHttpClient client;

    /**
     * Unknown-property failures are disabled so that binding responses to classes does not fail on
     * extra fields; request bodies are written and responses read as trees with this same mapper.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper().
            configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);


    /**
     * Create token for REST JSON API backend.
     *
     * @throws Exception errors
     */
    public static String createToken(JceInitService jceInitService) throws Exception {
        // The client of the previous call is closed before it is replaced.
        HttpClientUtils.closeQuietly(client);
        // The proxy is used only when the preference is exactly the string "true"; any other
        // value, or a missing key, gives a direct connection.
        if ("true".equals(PreferencesService.getInstance().getConfiguration().getPreferences().get("DpuGuiPreferences.proxyUse"))) {
            String proxyHost = PreferencesService.getInstance().getConfiguration().getPreferences().get("DpuGuiPreferences.proxyHost");
            String proxyPort = PreferencesService.getInstance().getConfiguration().getPreferences().get("DpuGuiPreferences.proxyPort");
            // Integer.parseInt throws if the port preference is missing or not numeric, which
            // aborts the login after the old client has already been closed.
            HttpHost proxy = new HttpHost(proxyHost, Integer.parseInt(proxyPort));
            log.debug("proxy: {}", proxy);
            client = jceInitService.getCloseableHttpClientWithPersonalCertificate(
                    DpuVersionService.getInstance().getUserAgent(), proxy);
        } else
            client = jceInitService.getCloseableHttpClientWithPersonalCertificate(
                    DpuVersionService.getInstance().getUserAgent(), null);
        // BigInteger.toByteArray yields minimal two's-complement bytes, so a serial with its top
        // bit set gains a leading zero byte, e.g. 128 becomes {0x00, 0x80} before array2hex
        // converts it.
        String serial = Utilities.array2hex(jceInitService.getX509Certificate().getSerialNumber().toByteArray());
        // The uuid created here is the session key for the rest of the flow: authSession, the
        // state parameter in performAuth, and getToken all reuse it.
        String uuid = initSession(client, serial);
        log.trace("Created session: " + uuid);
        String location = authSession(client, uuid);
        log.trace("Auth session uri: " + location);
        URIBuilder builder = new URIBuilder(location);
        // Reads a named query parameter from the redirect Location; findAny().get() throws
        // NoSuchElementException if the server omitted that parameter.
        Function<String, String> getParam = (name) -> builder.getQueryParams().stream().filter((nvp) -> nvp.getName().equals(name)).findAny().get().getValue();
        String clientId = getParam.apply("client_id");
        String redirectUri = getParam.apply("redirect_uri");
        // The attribute certificate is sent DER-encoded, and the OID key selects which attribute
        // the authorization server should check.
        String authResp = performAuth(client, null, AvOIDS.FSZN_PAYER_REGISTRATION_NUMBER.getKey(), jceInitService.getX509AttributeCertificate().getEncoded(), uuid, clientId, redirectUri);
        log.info("Got auth response: " + authResp.replaceAll("\n", ""));
        // The same serial and uuid as in initSession are sent, so the portal can match the token
        // request to the session authorized above.
        String token = getToken(client, serial, uuid);
        log.trace("Token received");
        return token;
    }

    /**
     * Methods for getting session identifier.
     *
     * @param client closeable http client
     * @param serial certificate serial
     * @return session uuid
     * @throws Exception errors
     */
    private static String initSession(CloseableHttpClient client, String serial) throws Exception {
        // Posts {"serial": serial} as JSON to the portal to open a new session.
        HttpPost request = new HttpPost(MainView.getApplicationContext().getBean(ContextConfig.class).getConfigHostPortal() + "/fund-app/api/auth/ws_generate_uuid");

        Map<String, String> params = new HashMap<>();
        params.put("serial", serial);

        StringEntity requestEntity = new StringEntity(objectMapper.writeValueAsString(params), ContentType.APPLICATION_JSON);
        request.setEntity(requestEntity);

        try (CloseableHttpResponse response = client.execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            String body = EntityUtils.toString(response.getEntity());

            if (status != 200) {
                throw new Exception("Init session failed, HTTP " + status + ": " + body);
            }
            // JsonNode.get returns null for a missing field, so a 200 answer without "uuid" ends
            // in a NullPointerException rather than the status exception above.
            return objectMapper.readTree(body).get("uuid").asText();
        }
    }


    /**
     * Authentication method.
     *
     * @param client closeable http client
     * @param uuid   session uuid
     * @return redirect location
     * @throws Exception errors
     */
    private static String authSession(CloseableHttpClient client, String uuid) throws Exception {
        // Asks the portal to start attribute-based authorization with scope "sign" for the given
        // session.
        URIBuilder builder = new URIBuilder(MainView.getApplicationContext().getBean(ContextConfig.class).getConfigHostPortal() + "/fund-app/api/auth/ws_authorize");
        builder.addParameter("uuid", uuid);
        builder.addParameter("scope", "sign");
        builder.addParameter("authentication", "attribute");
        HttpGet request = new HttpGet(builder.build());
        // Redirects are disabled so the 302 reaches this code and its Location can be read, rather
        // than being followed by the client.
        RequestConfig config = RequestConfig.custom()
                .setRedirectsEnabled(false)
                .build();
        request.setConfig(config);
        try (CloseableHttpResponse response = client.execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            String body = EntityUtils.toString(response.getEntity());

            if (status != 302) {
                throw new Exception("Init session failed, HTTP " + status + ": " + body);
            }
            // getFirstHeader returns null when no Location header is present, which would raise a
            // NullPointerException here.
            return response.getFirstHeader("Location").getValue();
        }
    }

    /**
     * Accreditation on server.
     *
     * @param client   closeable http client
     * @param duzAgent unused
     * @param attrOid  attribute OID
     * @param attrCert attribute certificate
     * @param uuid     session uuid
     * @param clientId client uuid
     * @param redirUri redirect path
     * @return response from server
     * @throws Exception errors
     */
    private static String performAuth(CloseableHttpClient client, Object duzAgent, String attrOid, byte[] attrCert, String uuid, String clientId, String redirUri) throws Exception {
        // Unlike the other steps, this request goes to the authorization host, not the portal.
        URIBuilder builder = new URIBuilder(MainView.getApplicationContext().getBean(ContextConfig.class).getConfigHostUsd() + "/oauth/authorize/v2");
        // The attribute parameter is added only for a non-empty OID; null or "" sends the request
        // without it.
        if (attrOid != null && !attrOid.isEmpty()) {
            builder.addParameter("attribute", attrOid);
        }
        builder.addParameter("response_type", "code");
        builder.addParameter("job_uri", "urn:peltelin:oauth:job:mtls");
        builder.addParameter("scope", "sign");
        // The session uuid travels as the OAuth state, tying this authorization to the portal
        // session.
        builder.addParameter("state", uuid);
        builder.addParameter("client_id", clientId);
        builder.addParameter("redirect_uri", redirUri);

        HttpGet get = new HttpGet(builder.build());
        get.addHeader("Accept", "application/json, *");
        // The attribute certificate goes in a Base64 header only when bytes are present; null or
        // an empty array sends no header.
        if (attrCert != null && attrCert.length > 0) {
            get.addHeader("x-attr-cer-base64", Base64.encodeBytes(attrCert));
        }

        try (CloseableHttpResponse response = client.execute(get)) {
            int status = response.getStatusLine().getStatusCode();
            String body = EntityUtils.toString(response.getEntity());

            if (status != 200) {
                throw new Exception("Auth failed, HTTP " + status + ": " + body);
            }

            // The raw body is returned unparsed; createToken only logs it.
            return body;
        }
    }

    /**
     * Method use to get token
     *
     * @param client closeable http client
     * @param serial certificate serial
     * @param uuid   session uuid
     * @return bearer token
     * @throws Exception errors
     */
    private static String getToken(CloseableHttpClient client, String serial, String uuid) throws Exception {
        // Posts the serial and session uuid as JSON to exchange the authorized session for a
        // token.
        HttpPost req = new HttpPost(MainView.getApplicationContext().getBean(ContextConfig.class).getConfigHostPortal() + "/fund-app/api/auth/ws_token");
        Map<String, String> params = new HashMap<>();
        params.put("serial", serial);
        params.put("uuid", uuid);
        req.setEntity(new StringEntity(objectMapper.writeValueAsString(params), ContentType.APPLICATION_JSON));
        try (CloseableHttpResponse response = client.execute(req)) {
            int status = response.getStatusLine().getStatusCode();
            String body = EntityUtils.toString(response.getEntity());
            if (status != 200) {
                throw new Exception("Init session failed, HTTP " + status + ": " + body);
            }
            // As in initSession, a missing "token" field surfaces as a NullPointerException.
            return objectMapper.readTree(body).get("token").asText();
        }
    }


    /**
     * Method use to get the list of allowance recipients
     *
     * @param client closeable http client
     * @param token  bearer token
     * @return response body
     * @throws Exception errors
     */
    private static String getAllowance(CloseableHttpClient client, String token) throws Exception {
        // Calls the portal's recipients list with the token from getToken as a Bearer header and
        // returns the body only on HTTP 200.
        HttpGet get = new HttpGet(MainView.getApplicationContext().getBean(ContextConfig.class).getConfigHostPortal() + "/fund-app/api/ws/allowance/recipients/list");
        get.addHeader("Authorization", "Bearer " + token);
        try (CloseableHttpResponse response = client.execute(get)) {
            int status = response.getStatusLine().getStatusCode();
            String body = EntityUtils.toString(response.getEntity());
            if (status != 200) {
                throw new Exception("Init session failed, HTTP " + status + ": " + body);
            }
            return body;
        }
    }


}
