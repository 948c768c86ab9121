/*
 * Logs in to fixed portal and authorization-server URLs with a caller-supplied HTTP client, then
 * returns the portal token and keeps that client. The seven requests must run in order. The portal
 * issues a session uuid (1), and its authorize page yields an auth_session and a CSRF token
 * scraped by regex (2). The authorization server then checks the client and lists attribute
 * certificates (3, 4), a hash of the attribute certificate is posted with the CSRF token to get a
 * return URL (5), and that URL is visited (6). Finally the portal exchanges serial and uuid for
 * the token (7). reset and getAuthCloseableHttpClientFund let callers drop or reuse the stored
 * client.
 */
package by.telvavan.dpu.service;

import by.peltelin.crypto.x509.X509AttributeCertificate;
import by.telvavan.dpu.model.usd.ResponseUsd;
import by.telvavan.jce.utl.JceUtil;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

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

public class AuthUsdService {
    private static final Logger log = LoggerFactory.getLogger(AuthUsdService.class);
    /**
     * Null until a login completes and after reset; it is assigned only after all seven requests
     * succeed, so a failed login leaves the earlier value in place.
     */
    private CloseableHttpClient client;
    /**
     * These names serve both as map keys between request2 and later steps and, for KEY_TOKEN, as
     * the text searched for in the authorize page.
     */
    private final String KEY_AUTH_SESSION = "auth_session";
    private final String KEY_TOKEN = "__token";

    private final ObjectMapper objectMapper = new ObjectMapper().
            configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public void reset() {
        client = null;
    }

    public CloseableHttpClient getAuthCloseableHttpClientFund() {
        return client;
    }

    @SneakyThrows
    public String initAuthHttpClientForFundService(CloseableHttpClient closeableHttpClient, X509Certificate x509Certificate, X509AttributeCertificate x509AttributeCertificate) {
        log.trace("==== begin auth in USD ===================================");
        // BigInteger.toString(16) gives hex without leading zeros, then upper-cased, e.g. serial
        // 2587 becomes "A1B".
        String serialCertificate = x509Certificate.getSerialNumber().toString(16).toUpperCase();
        String uuid = request1(closeableHttpClient, serialCertificate);
        Map<String, String> keys = request2(closeableHttpClient, uuid);
        // request3 returns nothing; it only throws when the certificate check does not report the
        // expected status.
        request3(closeableHttpClient, keys.get(KEY_AUTH_SESSION));
        String hashAttrCert = request4(closeableHttpClient, keys.get(KEY_AUTH_SESSION), x509AttributeCertificate);
        String returnUrl = request5(closeableHttpClient, keys.get(KEY_AUTH_SESSION), hashAttrCert, keys.get(KEY_TOKEN));
        request6(closeableHttpClient, returnUrl);
        String token = request7(closeableHttpClient, serialCertificate, uuid);
        // Stored only here, after the token is obtained, so getAuthCloseableHttpClientFund never
        // returns a client from a half-finished login.
        client = closeableHttpClient;
        log.trace("==== end auth in USD ===================================");
        return token;
    }

    private String request1(CloseableHttpClient closeableHttpClient, String serialCertificate) throws IOException {
        Map<String, String> request = new HashMap<>();
        request.put("serial", serialCertificate);

        StringEntity requestEntity = new StringEntity(objectMapper.writeValueAsString(request), ContentType.APPLICATION_JSON);
        // No HTTP status check: any body is parsed as JSON, and a missing "uuid" field causes a
        // NullPointerException.
        HttpPost httpPost = new HttpPost("https://lk-portal2.ssf.gov.by/fund-app/api/auth/ws_generate_uuid");
        httpPost.setEntity(requestEntity);
        log.debug("1 request: {}", httpPost);
        try (CloseableHttpResponse response = closeableHttpClient.execute(httpPost)) {
            String responseRaw = EntityUtils.toString(response.getEntity());
            log.info("1 response: {}", responseRaw);
            String uuid = objectMapper.readTree(responseRaw).get("uuid").asText();
            log.debug("response uuid: {}", uuid);
            return uuid;
        }
    }

    private Map<String, String> request2(CloseableHttpClient closeableHttpClient, String uuid) throws IOException {
        // The uuid is appended to the query string as is, without URL encoding.
        HttpGet httpGet = new HttpGet("https://lk-portal2.ssf.gov.by/fund-app/api/auth/ws_authorize?scope=sign&authentication=attribute&uuid=" + uuid);
        log.debug("2 request: {}", httpGet);
        try (CloseableHttpResponse response = closeableHttpClient.execute(httpGet)) {
            String auth_html = EntityUtils.toString(response.getEntity());
            // With debug or trace logging on, the page is written to tmp under the working
            // directory; saveFile logs write errors instead of throwing, so login continues.
            if (log.isDebugEnabled() | log.isTraceEnabled())
                saveFile(System.getProperty("user.dir") + File.separator + "tmp", "auth.html", auth_html.getBytes());

            // Takes the first run of word characters after "auth_session=" in the page as the
            // session id.
            Matcher matcher_session = Pattern.compile("!?auth_session=([\\w\\d]+)").matcher(auth_html);
            if (!matcher_session.find()) {
                throw new IOException("Error! Value for [" + KEY_AUTH_SESSION + "] not found!");
            }
            String auth_session = matcher_session.group(1);

            // Matches the text __token" content=" followed by word characters, capturing that
            // value as the CSRF token used in request5.
            Matcher matcher_token = Pattern.compile("!?" + KEY_TOKEN + "\" content=\"([\\w\\d]+)").matcher(auth_html);

            if (!matcher_token.find()) {
                throw new IOException("Error! Value for [" + KEY_TOKEN + "] not found!");
            }
            String __token = matcher_token.group(1);

            Map<String, String> keys = new HashMap<>();
            keys.put(KEY_AUTH_SESSION, auth_session);
            keys.put(KEY_TOKEN, __token);
            log.info("2 response. auth_session: {}, __token: {}", auth_session, __token);
            return keys;
        }
    }

    private void request3(CloseableHttpClient closeableHttpClient, String auth_session) throws IOException {
        HttpGet httpGet = new HttpGet("https://certauth.uas.nces.by/oauth/module/auth/attrcert/clientcertauth?auth_session=" + auth_session);
        log.debug("3 request: {}", httpGet);
        try (CloseableHttpResponse response = closeableHttpClient.execute(httpGet)) {
            String responseRaw = EntityUtils.toString(response.getEntity());
            log.info("3 response: {}", responseRaw);
            ResponseUsd responseUsd = objectMapper.readValue(responseRaw, ResponseUsd.class);
            log.info("{}", responseUsd);
            // Only status 4 is accepted here; any other value aborts the login with the server's
            // error text.
            if (responseUsd.getStatus() != 4) {
                throw new IOException(responseUsd.getError());
            }
        }

    }

    private String request4(CloseableHttpClient closeableHttpClient, String auth_session, X509AttributeCertificate x509AttributeCertificate) throws IOException, CertificateEncodingException {
        // The list response is only checked for status 4; its content is not used, and the hash
        // comes from the certificate passed in.
        HttpGet httpGet = new HttpGet("https://oauth.uas.nces.by/oauth/attributeCertificates/list?auth_session=" + auth_session);
        log.debug("4 request: {}", httpGet);
        try (CloseableHttpResponse response = closeableHttpClient.execute(httpGet)) {
            String responseRaw = EntityUtils.toString(response.getEntity());
            log.info("4 response: {}", responseRaw);
            ResponseUsd responseUsd = objectMapper.readValue(responseRaw, ResponseUsd.class);
            log.debug("{}", responseUsd);
            if (responseUsd.getStatus() != 4) {
                throw new IOException(responseUsd.getError());
            }
            // Hashes the encoded attribute certificate with the "Belt" algorithm and upper-cases
            // the result, which request5 posts as the selected certificate.
            String hashAttrCert = JceUtil.getHash(x509AttributeCertificate.getEncoded(), "Belt").toUpperCase();
            log.debug("hashAttrCert: {}", hashAttrCert);
            return hashAttrCert;
        }
    }

    private String request5(CloseableHttpClient closeableHttpClient, String auth_session, String hashAttrCert, String __token) throws IOException {
        HttpPost httpPost = new HttpPost("https://oauth.uas.nces.by/oauth/module/auth/attrcert/login/attrCert?auth_session=" + auth_session);
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("hash", hashAttrCert));

        // Sends the token scraped in request2 as the CSRF header; without it the form post has no
        // matching token.
        httpPost.setHeader("X-CSRF-TOKEN", __token);
        httpPost.setEntity(new UrlEncodedFormEntity(params));
        log.debug("5 request: {}", httpPost);

        try (CloseableHttpResponse response = closeableHttpClient.execute(httpPost)) {
            String responseRaw = EntityUtils.toString(response.getEntity());
            log.info("5 response: {}", responseRaw);
            ResponseUsd responseUsd = objectMapper.readValue(responseRaw, ResponseUsd.class);
            log.debug("{}", responseUsd);
            // This step expects status 0, unlike the status 4 required by request3 and request4.
            if (responseUsd.getStatus() != 0) {
                throw new IOException(responseUsd.getError());
            }
            return responseUsd.getReturnUrl();
        }
    }

    private void request6(CloseableHttpClient closeableHttpClient, String returnUrl) throws IOException {
        // The return URL from request5 is appended to the authorization host, so it is expected to
        // be a path.
        HttpGet httpGet = new HttpGet("https://oauth.uas.nces.by" + returnUrl);
        log.debug("6 request: {}", httpGet);
        try (CloseableHttpResponse response = closeableHttpClient.execute(httpGet)) {
            // The body is read only to log it on one line; nothing from it is checked.
            String responseRaw = EntityUtils.toString(response.getEntity());
            log.info("6 response: {}", responseRaw.replaceAll("\n", ""));
        }
    }

    private String request7(CloseableHttpClient closeableHttpClient, String serialCertificate, String uuid) throws IOException {
        Map<String, String> request = new HashMap<>();
        // Sends the same serial and uuid as request1 so the portal issues the token for that
        // session.
        request.put("serial", serialCertificate);
        request.put("uuid", uuid);

        StringEntity requestEntity = new StringEntity(objectMapper.writeValueAsString(request), ContentType.APPLICATION_JSON);
        HttpPost httpPost = new HttpPost("https://lk-portal2.ssf.gov.by/fund-app/api/auth/ws_token");
        httpPost.setEntity(requestEntity);
        log.debug("7 request: {}", httpPost);
        try (CloseableHttpResponse response = closeableHttpClient.execute(httpPost)) {
            String tokenEntity = EntityUtils.toString(response.getEntity());
            log.info("7 response received");
            // A missing "token" field in the reply gives a NullPointerException; there is no HTTP
            // status check.
            return objectMapper.readTree(tokenEntity).get("token").asText();
        }
    }

    private void saveFile(String filePath, String fileName, byte[] content) {
        try {
            Path path = Paths.get(filePath, fileName);
            // Files.write with no options creates the file or truncates an existing one, so each
            // debug run overwrites auth.html.
            Files.write(path, content);
        } catch (IOException e) {
            log.error("Error save file!", e);
        }
    }
}
