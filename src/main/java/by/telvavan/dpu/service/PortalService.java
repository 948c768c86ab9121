/*
 * Talks to the portal's HTTP API. It uploads a signed package zip as Base64 JSON, polls processing
 * statuses by portal id and writes them back to the objects and the repository, fetches a yearly
 * sum as XML text, and downloads a result ticket, unpacking it from a zip or a signed container.
 * Every request goes through executeRequest. That method gets an authenticated client, sometimes
 * after a certificate dialog shown behind TaskLoader's modal loader, adds a bearer token, and runs
 * the call on a separate thread with a one-minute limit. URLs are the configured portal host plus
 * a fixed service prefix.
 */
package by.telvavan.dpu.service;

import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.panel.CertificatePanel;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.database.repository.pack.AbstractPackageRepository;
import by.telvavan.dpu.exception.PortalException;
import by.telvavan.dpu.jce.JceService;
import by.telvavan.dpu.model.portal.PackagePortalStatusResponse;
import by.telvavan.dpu.model.portal.UploadResult;
import by.telvavan.dpu.view.MainView;
import by.telvavan.dpu.util.ContextConfig;
import by.telvavan.ssf.flk.constants.PackageType;
import by.telvavan.ssf.flk.constants.PortalStatus;
import by.telvavan.ssf.flk.models.Organization;
import by.telvavan.ssf.flk.models.PortalObject;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.AbstractPu;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

@Slf4j
public class PortalService<T extends AbstractPu> {
    /**
     * Used only to persist the raw status code after a status check.
     */
    private final AbstractPackageRepository<T> abstractPackageRepository = new AbstractPackageRepository<>();
    /**
     * Stores the uploaded zip and returns the id kept on the package as fileId.
     */
    private final PortalFileService<T> portalFileService = new PortalFileService<>();
    /**
     * Shared mapper for every request body and response parsed in this class.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Expects the zip to already exist under SIGN_DOC, relative to the working directory and named
     * after the package. It uploads the zip, records the returned portal id and, for ZU1, sets a
     * status at once. The file is saved after the portal id is set, and a failure there is only
     * logged, so the upload still counts.
     */
    public void uploadToPortal(final AbstractPackage<T> abstractPackage) throws Exception {

        final PackageType packageType = abstractPackage.getPackageType();
        final Path pathToZip = Paths.get("SIGN_DOC" + File.separator + abstractPackage.getName() + ".zip");

        if (!pathToZip.toFile().exists()) {
            throw new FileNotFoundException(String.format("Файл [%s] не найден ", pathToZip.toAbsolutePath()));
        }

        // THIRD_EXP_PU gets one document type label and every other type gets the other; for ZU1,
        // send leaves the type out of the request anyway.
        final UploadResult uploadResult = send(pathToZip,
                PackageType.THIRD_EXP_PU == packageType ? "ПЗ(\"Ввод ДПУ 3.0\")" : "ЭДПУ(\"Ввод ДПУ 3.0\")",
                packageType);
        // A parsed reply without an id means the portal did not take the file; throwing here
        // leaves the package's portal id and status untouched.
        if (uploadResult.getId() == null) {
            throw new PortalException("UPLOAD_FAILED");
        }
        abstractPackage.setPortalId(uploadResult.getId());
        if (PackageType.ZU1.equals(packageType)) {
            abstractPackage.setPortalStatus(uploadResult.isSuccess() ? PortalStatus.STATUS_8 : PortalStatus.STATUS_99); //ZU1 сразу проставляем статус обработки
        }

        try {
            abstractPackage.setFileId(portalFileService.saveFile(pathToZip.toFile()));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }


    /**
     * Builds a JSON object with the file name and Base64 content, plus type for non-ZU1, and posts
     * it to the ZU1 endpoint or the general one. The reply body is mapped to UploadResult. The
     * whole file is read into memory, and Base64 grows it by about a third, so a 3 MB zip becomes
     * a 4 MB string. The HTTP status code is not checked, and a body that doesn't match
     * UploadResult makes readValue throw.
     */
    public UploadResult send(final Path pathToFile, final String docType, final PackageType packageType) throws IOException, PortalException, URISyntaxException, InterruptedException {
        final Map<String, String> request = new HashMap<>();
        final boolean isZu1 = PackageType.ZU1.equals(packageType);
        // ZU1 uploads go to the ade endpoint, whose request carries no type field.
        if (!isZu1) {
            request.put("type", docType);
        }
        request.put("name", pathToFile.getFileName().toString());
        request.put("file", Base64.getEncoder().encodeToString(Files.readAllBytes(pathToFile)));
        final StringEntity requestEntity = new StringEntity(objectMapper.writeValueAsString(request), ContentType.APPLICATION_JSON);
        final String relativePath = isZu1 ? "/api/ws/ade/upload_zip" : "/api/ws/upload_zip";
        final HttpPost httpPost = new HttpPost(getFullPathToPortal(relativePath).toURI());

        httpPost.setEntity(requestEntity);

        final CloseableHttpResponse httpResponse = executeRequest(httpPost);
        String response = EntityUtils.toString(httpResponse.getEntity());
        log.trace(response);
        return objectMapper.readValue(response, UploadResult.class);
    }

    /**
     * Fetches statuses for the objects' portal ids, then updates each matching object. A null list
     * still makes checkoutStatuses query every portal id and contact the portal, but the method
     * then returns early because there is nothing to update. Each update sits in its own
     * try/catch, so one failing repository call doesn't stop the rest.
     */
    public <P extends PortalObject>  void checkoutStatusesForPackages(List<P> abstractPackages) throws Exception {
        final List<PackagePortalStatusResponse> packagePortalStatusResponses = checkoutStatuses(abstractPackages);

        if (CollectionUtils.isEmpty(packagePortalStatusResponses) || CollectionUtils.isEmpty(abstractPackages)) {
            return;
        }

        for (PackagePortalStatusResponse packagePortalStatusResponse : packagePortalStatusResponses) {
            // Linear search per response, so n responses over m objects cost up to n*m
            // comparisons. Responses whose id matches no object are skipped. A response with a
            // null id throws here, outside the per-item try.
            P pAbstractPackage = abstractPackages.stream()
                    .filter(pack -> packagePortalStatusResponse.getId().equals(pack.getPortalId()))
                    .findFirst()
                    .orElse(null);

            try {
                if (pAbstractPackage != null) {
                    String status = packagePortalStatusResponse.getStatus();
                    // The object gets the enum that getStatusByCode maps the code to, while the
                    // repository stores the raw string code.
                    pAbstractPackage.setPortalStatus(PortalStatus.getStatusByCode(status));
                    abstractPackageRepository.updatePortalStatus(pAbstractPackage.getId(), status);
                    log.debug("{}", pAbstractPackage);
                    log.info("package name: {}, portal_id: {}, send date: {} statuses updated successfully",
                            new Object[]{pAbstractPackage.getFilename(), pAbstractPackage.getPortalId(), pAbstractPackage.getSendDate()});
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * With a null list it asks the repository for every portal id; otherwise it collects the
     * list's non-null portal ids. An empty id list returns an empty list without contacting the
     * portal. Otherwise it posts ids 12 and 15 as {"ids":[12,15]} to status_list and parses a JSON
     * array of responses. The status code is only logged.
     */
    public <P extends PortalObject>  List<PackagePortalStatusResponse> checkoutStatuses(List<P> packageList) throws Exception {
        List<Integer> ids;
        if (packageList == null) {
            ids = new AbstractPackageRepository<>().getAllPortalIds();
        } else {
            ids = packageList.stream()
                    .map(PortalObject::getPortalId)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }

        if (CollectionUtils.isEmpty(ids)) {
            return new ArrayList<>();
        }
        final HttpPost httpPost = new HttpPost(getFullPathToPortal("/api/ws/status_list").toURI());
        final StringEntity requestEntity = new StringEntity(objectMapper.writeValueAsString(Collections.singletonMap("ids", ids)), ContentType.APPLICATION_JSON);
        httpPost.setEntity(requestEntity);
        log.debug("checkoutStatuses httpPost: {}", httpPost);

        final CloseableHttpResponse httpResponse = executeRequest(httpPost);
        log.debug("getStatusCode: {}", httpResponse.getStatusLine().getStatusCode());
        final String response = EntityUtils.toString(httpResponse.getEntity());
        log.trace("response: {}", response);
        return objectMapper.readValue(response, new TypeReference<List<PackagePortalStatusResponse>>() {
        });
    }

    /**
     * Sends a GET to the extend-sys2 service with the current organization's fund UNP and the year
     * in the query. The reply is JSON whose body.data node holds the XML as text. Parse errors are
     * logged and rethrown. A missing body or data node makes get return null, and the chained call
     * then throws NullPointerException.
     */
    public String getSum(int year) throws Exception {
        final HttpGet httpGet = new HttpGet(getFullPathToSumPzFromPortal("/pu34FondP3?system=PORTAL&typeres=xml&arhiv=false&base64=false&deferred=false"
                + "&unpf=" + CurrentOrganizationService.getInstance().getCurrentOrganization().getUnpFond()
                + "&year=" + year).toURI());

        final CloseableHttpResponse httpResponse = executeRequest(httpGet);
        JsonNode jsonNode = null;
        try {
            final String str = EntityUtils.toString(httpResponse.getEntity());
            log.trace("response: {}", str);
            jsonNode = objectMapper.readTree(str);
        } catch (Exception e) {
            log.error("Error getSum from portal!", e);
            throw e;
        }

        return jsonNode.get("body").get("data").asText();
    }

    /**
     * A null id returns null without a request. Otherwise a one-element id list is posted to
     * result_list, and the raw bytes go to readTicket, which may also return null.
     */
    public String getTicket(final Integer id) throws Exception {
        String response = null;
        if (id != null) {
            final HttpPost httpPost = new HttpPost(getFullPathToPortal("/api/ws/result_list").toURI());
            final StringEntity requestEntity = new StringEntity(objectMapper.writeValueAsString(Collections.singletonMap("ids", Collections.singletonList(id))), ContentType.APPLICATION_JSON);
            httpPost.setEntity(requestEntity);

            final HttpEntity entity = executeRequest(httpPost).getEntity();
            response = readTicket(IOUtils.toByteArray(entity.getContent()));
            log.debug("ticket: {}", response);
        }
        return response;
    }

    /**
     * Parses the body as a JSON array and uses only its first element. The decoded Base64 value is
     * written to a temp file and opened as a zip. If opening fails, the bytes are treated as
     * attached signed data, the content is extracted by JceService and decoded as windows-1251.
     */
    private String readTicket(final byte[] data) throws Exception {

        //достаем протокол
        final String response = new String(data, StandardCharsets.UTF_8);
        
        final List<Map> mapList = objectMapper.readValue(response, new TypeReference<List<Map>>() {
        });
        
        if (CollectionUtils.isEmpty(mapList)) {
            return null;
        }
        // An element with a non-null protocol value uses protocol; if protocol is null or absent
        // it falls back to ticket.
        final String ticketValueName = mapList.get(0).get("protocol") != null ? "protocol" : "ticket";

        final File tmpZip = File.createTempFile("ticket", ".zip");
        final byte[] decode = Base64.getDecoder().decode(String.valueOf(mapList.get(0).get(ticketValueName)));

        FileUtils.writeByteArrayToFile(tmpZip, decode);

        ZipFile zipFile;

        // ZipFile's constructor throws ZipException for bytes that aren't a zip, and that is what
        // routes to the signed-data branch.
        try {
            zipFile = new ZipFile(tmpZip);
        } catch (ZipException ex) {
            Files.deleteIfExists(tmpZip.toPath());
            return new String(JceService.getInstance().getDataFromSignAttached(Base64.getDecoder().decode(String.valueOf(mapList.get(0).get(ticketValueName)))), "windows-1251");
        }

        Enumeration<? extends ZipEntry> entries = zipFile.entries();

        byte[] result = null;

        // Every entry is scanned, and the last one whose lowercased name starts with protocol_ and
        // ends with .txt wins: Protocol_1.TXT matches, result.txt does not.
        while (entries.hasMoreElements()) {
            ZipEntry zipEntry = entries.nextElement();

            BufferedInputStream bufferedInputStream = new BufferedInputStream(zipFile.getInputStream(zipEntry));

            if (zipEntry.getName().toLowerCase().startsWith("protocol_") && zipEntry.getName().toLowerCase().endsWith(".txt")) {
                result = IOUtils.toByteArray(bufferedInputStream);
            }
        }
        zipFile.close();
        Files.deleteIfExists(tmpZip.toPath());

        // No matching entry gives null; otherwise the protocol text is decoded as windows-1251.
        return result != null ? new String(result, "windows-1251") : null;
    }

    /**
     * Reads the host from ContextConfig in the application context on each call; host H with
     * /api/ws/status_list gives H/fund-app/api/ws/status_list.
     */
    private URL getFullPathToPortal(String relativePath) throws MalformedURLException {
        final String url = MainView.getApplicationContext().getBean(ContextConfig.class).getConfigHostPortal() + "/fund-app" + relativePath;
        return new URL(url);
    }

    /**
     * Same construction under /extend-sys2, and it logs the full URL including the query string.
     */
    private URL getFullPathToSumPzFromPortal(String relativePath) throws MalformedURLException {
        final String url = MainView.getApplicationContext().getBean(ContextConfig.class).getConfigHostPortal() + "/extend-sys2" + relativePath;
        log.debug("url: {}", url);
        return new URL(url);
    }

    /**
     * The lookup runs inside TaskLoader.showLoader, whose modal dialog stays up until the runnable
     * ends, so the reference is filled when it returns. If JceService has no client yet, a
     * certificate selection dialog for the current organization is opened and the client is asked
     * for again. The result may still be null, which executeRequest turns into a PortalException.
     */
    private CloseableHttpClient getCloseableHttpClient() {
        // A holder is needed because the lambda runs on a worker thread and cannot assign a local
        // variable.
        AtomicReference<CloseableHttpClient> authHttpClientForFund = new AtomicReference<>();
        TaskLoader.showLoader(MainView.getMain(), () -> {
            CloseableHttpClient client = JceService.getInstance().getAuthHttpClientForFund();
            if (client == null) {
                final Organization currentOrganization = CurrentOrganizationService.getInstance().getCurrentOrganization();
                final CertificatePanel certificatePanel = new CertificatePanel(currentOrganization.getUnpTax(), currentOrganization.getUnpFond(), true);
                new ModalDialog("Выбор сертификата", certificatePanel);

                client = JceService.getInstance().getAuthHttpClientForFund();
            }
            authHttpClientForFund.set(client);
        });
        return authHttpClientForFund.get();
    }

    /**
     * Executes the request on a one-thread executor and waits at most one minute. A timeout shows
     * a dialog with troubleshooting steps and throws PortalException. An IOException from the
     * worker is rethrown on the calling thread. Otherwise the response is returned for the caller
     * to read.
     */
    private CloseableHttpResponse executeRequest(HttpUriRequest request) throws PortalException, InterruptedException, IOException {
        CloseableHttpClient closeableHttpClient = getCloseableHttpClient();
        request.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + JceService.getInstance().getToken());

        if (closeableHttpClient == null) {
            throw new PortalException("Error create CloseableHttpClient! closeableHttpClient == NULL");
        }

        // These references carry the response or the IOException from the worker thread back to
        // this thread.
        AtomicReference<CloseableHttpResponse> response = new AtomicReference<>();
        AtomicReference<IOException> error = new AtomicReference<>();
        Runnable task = () -> {
            try {
                response.set(closeableHttpClient.execute(request));
            } catch (IOException e) {
                log.error(e.getMessage(), e);
                error.set(e);
            }
        };

        ExecutorService service = Executors.newSingleThreadExecutor();
        service.submit(task);

        // shutdown lets the submitted task finish while accepting no more tasks, so
        // awaitTermination returns true once the request is done, or false after 60 seconds.
        service.shutdown();
        boolean complete = service.awaitTermination(1, TimeUnit.MINUTES);

        if (!complete) {
            DpuDialog.showInfoDialog("Внимание", "<html>ЧТО-ТО ПОШЛО НЕ ТАК…<br>" +
                    "1. Обновите СОСы.<br>" +
                    "2. Активируйте ключ в личном кабинете.<br>" +
                    "3. Проверьте настройки прокси-сервера.<br>" +
                    "4. Выключите антивирус.<br>" +
                    "5. Проверьте соединение с интернетом.</html>");

            throw new PortalException("Not authorized");
        }

        if (error.get() != null) {
            throw error.get();
        }

        return response.get();
    }

}
