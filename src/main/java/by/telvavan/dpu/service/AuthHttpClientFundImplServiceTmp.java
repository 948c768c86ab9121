/*
 * Performs a multi-step certificate login against a portal and an external authentication service,
 * and returns a bearer token string. Both public flows follow the same path. They ask the portal
 * for a uuid keyed by the certificate serial in upper-case hex, scrape an auth_session value from
 * the authorize page, and submit the Base64-encoded attribute certificate to the auth service for
 * that session. They then complete the session and exchange the serial plus uuid for a token. All
 * requests go through one caller-supplied HTTP client. Only the service flow stores that client,
 * and getAuthCloseableHttpClientFund throws until it does.
 */
package by.telvavan.dpu.service;

import by.peltelin.crypto.x509.X509AttributeCertificate;
import by.telvavan.dpu.exception.PortalException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class AuthHttpClientFundImplServiceTmp {

    private static final Logger log = LoggerFactory.getLogger(AuthHttpClientFundImplServiceTmp.class);

    /**
     * Set only by initAuthHttpClientForFundService once the token response has been read; null
     * until then.
     */
    private CloseableHttpClient client;

    /**
     * Both hosts are defaulted lazily inside initAuthHttpClientForFundService when still null; the
     * browser flow does not read them.
     */
    private String hostUsd; // "https://usd.nces.by"
    private String hostPortal; // "https://portal2.ssf.gov.by/fund-app"

    private ObjectMapper objectMapper = new ObjectMapper();

    public AuthHttpClientFundImplServiceTmp() {
        log.trace("create class AuthHttpClientFundImplServiceTmp()");
    }

    /**
     * Callers must run initAuthHttpClientForFundService successfully up to the token step first,
     * otherwise this throws NullPointerException.
     */
    public CloseableHttpClient getAuthCloseableHttpClientFund() throws NullPointerException {
        if (Objects.isNull(client)) {
            throw new NullPointerException("CloseableHttpClient is not init! Get method initCloseableHttpClientForFund()");
        } else
            return client;
    }

    /**
     * Login with fixed portal and auth-service addresses; authUrl is not read. Returns the token,
     * or null when the JSON lacks a token or when any step throws. It rethrows PortalException
     * when the token endpoint answers 401.
     */
    @SneakyThrows
    public String initAuthHttpClientForFundBrowser(String authUrl, CloseableHttpClient closeableHttpClient, X509Certificate certificate, X509AttributeCertificate attributeCertificate) {
        try {

            Map<String, String> request = new HashMap<String, String>();
            HttpPost httpPost = new HttpPost("https://portal2.ssf.gov.by/fund-app/api/auth/ws_generate_uuid");
            request = new HashMap<String, String>();
            // The serial is rendered as upper-case hex, e.g. serial 255 becomes "FF"; the token
            // request later sends the same string.
            request.put("serial", certificate.getSerialNumber().toString(16).toUpperCase());
            StringEntity requestEntity = new StringEntity(objectMapper.writeValueAsString(request), ContentType.APPLICATION_JSON);
            httpPost.setEntity(requestEntity);
            CloseableHttpResponse httpResponse = closeableHttpClient.execute(httpPost);
            String response = EntityUtils.toString(httpResponse.getEntity());
            log.trace(response);
            log.trace("===========================================");
            Map map = objectMapper.readValue(response, Map.class);
            // String.valueOf turns a missing uuid key into the text "null" rather than failing
            // here.
            String uuid = String.valueOf(map.get("uuid"));


            HttpGet httpGet = new HttpGet("https://portal2.ssf.gov.by/fund-app/api/auth/ws_authorize?uuid="+uuid+"&scope=sign&authentication=attribute");
            httpResponse = closeableHttpClient.execute(httpGet);
            response = EntityUtils.toString(httpResponse.getEntity());
            log.trace(response);
            log.trace("===========================================");

            // Captures the word characters after auth_session= with an optional leading '!'; e.g.
            // "auth_session=ab12&x=1" yields ab12.
            Pattern pattern = Pattern.compile("!?auth_session=([\\w\\d]+)");
            Matcher matcher = pattern.matcher(response);
            // If nothing matches, group(1) throws IllegalStateException, which the generic catch
            // turns into a null result.
            matcher.find();
            String auth_session = matcher.group(1);


            httpPost = new HttpPost("https://usd.nces.by/oauth/module/auth/attrcert/clientcertauth?auth_session=" + auth_session);
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // The attribute certificate travels as a Base64 form field named attrCertBlob in a
            // URL-encoded body.
            params.add(new BasicNameValuePair("attrCertBlob", Base64.getEncoder().encodeToString(attributeCertificate.getEncoded())));
            httpPost.setEntity(new UrlEncodedFormEntity(params));
            response = EntityUtils.toString(closeableHttpClient.execute(httpPost).getEntity());
            log.trace(response);
            log.trace("===========================================");

            // The session is finished on the auth service before the portal is asked for the token
            // with the same serial and uuid.
            httpGet = new HttpGet("https://usd.nces.by/oauth/finish?auth_session=" + auth_session);
            response = EntityUtils.toString(closeableHttpClient.execute(httpGet).getEntity());
            log.trace(response);
            log.trace("===========================================");

            httpPost = new HttpPost("https://portal2.ssf.gov.by/fund-app/api/auth/ws_token");
            request = new HashMap<String, String>();
            request.put("serial", certificate.getSerialNumber().toString(16).toUpperCase());
            request.put("uuid", uuid);
            requestEntity = new StringEntity(objectMapper.writeValueAsString(request), ContentType.APPLICATION_JSON);
            httpPost.setEntity(requestEntity);
            httpResponse = closeableHttpClient.execute(httpPost);
            response = EntityUtils.toString(httpResponse.getEntity());
            log.trace("token response received");
            log.trace("===========================================");

            // The status is checked only after the body is read. A 401 becomes
            // PortalException("ACCESS_DENIED"), which the first catch rethrows instead of
            // collapsing to null.
            if (httpResponse.getStatusLine().getStatusCode() == 401) {
                throw new PortalException("ACCESS_DENIED");
            }

            // A missing "token" key yields null.
            Map objectToken = new ObjectMapper().readValue(response, Map.class);
            return (String) objectToken.get("token");
        } catch (PortalException p) {
            throw p;
        } catch (Exception e) {
            log.trace(e.getMessage(), e);
            return null;
        }
    }
    /**
     * authUrl must already contain a query string, because the uuid is appended with '&'. For
     * example, "path?scope=sign" becomes "path?scope=sign&uuid=42". Returns the token text, or
     * null after logging any exception.
     */
    public String initAuthHttpClientForFundService(String authUrl, CloseableHttpClient closeableHttpClient, X509Certificate x509Certificate, X509AttributeCertificate x509AttributeCertificate) {
        log.trace("run method initAuthHttpClientForFundService");

        try {

            if (hostPortal == null) {
                hostPortal = "https://portal2.ssf.gov.by/fund-app";
            }
            log.trace("==== 0 getUUID ===================================");

            Map<String, String> request = new HashMap<String, String>();
            request.put("serial", x509Certificate.getSerialNumber().toString(16).toUpperCase());
            StringEntity requestEntity = new StringEntity(objectMapper.writeValueAsString(request), ContentType.APPLICATION_JSON);
            HttpPost httpPost = new HttpPost(hostPortal + "/api/auth/ws_generate_uuid");
            httpPost.setEntity(requestEntity);
            CloseableHttpResponse response = closeableHttpClient.execute(httpPost);
            String reponseRaw, uuid;
            JsonNode jsonNode;
            try {
                reponseRaw = EntityUtils.toString(response.getEntity());
                jsonNode = objectMapper.readTree(reponseRaw);
                // A missing uuid field makes get return null and asText throw, so the method ends
                // with null.
                uuid = jsonNode.get("uuid").asText();
                log.debug("uuid:" + uuid);

                log.trace("==== 1 getAuthTokenFund ===================================");

                log.debug(authUrl + "&uuid=" + uuid);
                HttpGet httpGet = new HttpGet(authUrl + "&uuid=" + uuid);
                response = closeableHttpClient.execute(httpGet);
                String auth_session = EntityUtils.toString(response.getEntity());
                if (log.isDebugEnabled()) {
                    // At debug level the raw authorize page is written to the temp directory as
                    // auth_session.html, overwriting any earlier dump.
                    saveFile(System.getProperty("java.io.tmpdir"), "auth_session.html", auth_session.getBytes());
                }
                Pattern pattern = Pattern.compile("!?auth_session=([\\w\\d]+)");
                Matcher matcher = pattern.matcher(auth_session);

                // Here a missing session is reported as an IOException carrying the page text,
                // which the outer catch logs.
                if (!matcher.find())
                    throw new IOException("auth_session not found! \n" + auth_session);

                auth_session = matcher.group(1);
                log.trace("====================================================");
                log.debug("auth_session: " + auth_session);
                log.trace("====================================================");

                if (log.isTraceEnabled()) {
                    Header[] headers = response.getAllHeaders();
                    for (Header header : headers)
                        log.trace("1 response header: " + header.getName() + "=" + header.getValue());
                }

                if (hostUsd == null) hostUsd = "https://usd.nces.by";
                log.trace("==== 2 getAuthTokenFund =================================== " + hostUsd);

                // A GET to the certificate endpoint precedes the POST to the same address; its
                // body is only logged.
                httpGet = new HttpGet(hostUsd + "/oauth/module/auth/attrcert/clientcertauth?auth_session=" + auth_session);
                log.trace("httpGet="+httpGet.toString());
                response = closeableHttpClient.execute(httpGet);
                reponseRaw = EntityUtils.toString(response.getEntity());
                log.trace(reponseRaw);

                log.trace("==== 3 getAuthTokenFund ===================================");
                byte[] attrCertByte = x509AttributeCertificate.getEncoded();
                httpPost = new HttpPost(hostUsd + "/oauth/module/auth/attrcert/clientcertauth?auth_session=" + auth_session);
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("attrCertBlob", Base64.getEncoder().encodeToString(attrCertByte)));
                httpPost.setEntity(new UrlEncodedFormEntity(params));
                response = closeableHttpClient.execute(httpPost);

                log.trace("==== 4 getAuthTokenFund ===================================");
                jsonNode = objectMapper.readTree(EntityUtils.toString(response.getEntity()));
                // The POST answers with JSON whose returnUrl is a path relative to hostUsd,
                // fetched next to complete the session.
                String returnUrl = jsonNode.get("returnUrl").asText();
                log.trace("returnUrl: " + returnUrl);

                httpGet = new HttpGet(hostUsd + returnUrl);
                response = closeableHttpClient.execute(httpGet);
                String returnUrlResponse = EntityUtils.toString(response.getEntity());
                log.trace("Response4: " + returnUrlResponse);

                // The request map from the uuid step is reused, cleared and refilled with serial
                // and uuid.
                request.clear();
                request.put("serial", x509Certificate.getSerialNumber().toString(16).toUpperCase());
                request.put("uuid", uuid);
                requestEntity = new StringEntity(objectMapper.writeValueAsString(request), ContentType.APPLICATION_JSON);
                httpPost = new HttpPost(hostPortal + "/api/auth/ws_token");
                httpPost.setEntity(requestEntity);
                response = closeableHttpClient.execute(httpPost);
                String tokenResponse = EntityUtils.toString(response.getEntity());

                log.trace("token response received");

                // Stored before the token is parsed, so a malformed token body still leaves the
                // client available while the method returns null.
                client = closeableHttpClient;
                jsonNode = objectMapper.readTree(tokenResponse);

                return jsonNode.get("token").asText();
            } finally {
                // Closes whichever response the variable last held, which is the token response on
                // success.
                response.close();
                log.debug("CloseableHttpResponse closed.");
            }

        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Writes the bytes to filePath/fileName, creating or truncating the file; an IOException is
     * swallowed so a failed debug dump never interrupts login.
     */
    private void saveFile(String filePath, String fileName, byte[] content) {
        try {
            Path path = Paths.get(filePath, fileName);
            Files.write(path, content);
        } catch (IOException e) {
        }
    }
}
