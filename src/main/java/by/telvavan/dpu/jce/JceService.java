/*
 * Lazily creates one shared instance that, on construction, checks a configured platform folder
 * for the native crypto libraries, prepends that folder to java.library.path, and takes the
 * initialisation and signing beans from the application context. authenticate loads a private key
 * from a key container and can also build a mutual-TLS HTTP client and a token. resetSession only
 * raises a flag, which getAuthHttpClientForFund acts on later. The other public methods sign a
 * file into a zip, list certificates as wrappers, verify a signature or extract attached data. All
 * methods that use the two beans require init to have succeeded.
 */
package by.telvavan.dpu.jce;

import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.config.PlatformService;
import by.telvavan.dpu.service.AuthMTLSService;
import by.telvavan.dpu.service.PreferencesService;
import by.telvavan.dpu.util.DpuVersionService;
import by.telvavan.dpu.view.MainView;
import by.telvavan.jce.condition.OSValidator;
import by.telvavan.jce.domain.AllMixCertificate;
import by.telvavan.jce.domain.FullAttributeCertificate;
import by.telvavan.jce.domain.SignVerifyResult;
import by.telvavan.jce.init.JceInitService;
import by.telvavan.jce.sgn.JceSgnService;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JceService {
    private static final Logger log = LoggerFactory.getLogger(JceService.class);
    /**
     * Name fragments matched with contains against file names in the platform folder, so "avc" is
     * also satisfied by a file such as avcryptokibign.dll.
     */
    private static final List<String> PELTELIN_FILES = new ArrayList<>();
    private static final String JAVA_LIBRARY_PATH = "java.library.path";
    private CloseableHttpClient client;
    /**
     * Volatile so the double-checked locking in getInstance never sees a partly constructed
     * instance.
     */
    private static volatile JceService instance;
    /**
     * Static and assigned only by init of the single instance; it stays null if the library folder
     * check fails.
     */
    private static JceInitService jceInitService;
    private static JceSgnService jceSgnService;
    private String token;
    /**
     * Set by resetSession and read then cleared by getAuthHttpClientForFund.
     */
    private static boolean reset;

    static {
        if (OSValidator.isWindows()) {
            PELTELIN_FILES.add("avc");
            PELTELIN_FILES.add("avcryptokibign");
            PELTELIN_FILES.add("avcryptokibignmt");
            PELTELIN_FILES.add("AvPass");
            PELTELIN_FILES.add("AvTknCSP");
            PELTELIN_FILES.add("AvTknCSPWrapper");
            PELTELIN_FILES.add("AvToken");
            PELTELIN_FILES.add("AvUniversalJNI");
            PELTELIN_FILES.add("pkcs11wrapper");
        } else {
            PELTELIN_FILES.add("libavc");
            PELTELIN_FILES.add("libavcryptokibign");
            PELTELIN_FILES.add("libavcryptokibignmt");
            PELTELIN_FILES.add("libavcryptokihsm");
            PELTELIN_FILES.add("libAvPolarSSL-avc");
            PELTELIN_FILES.add("libpkcs11wrapper");
        }
        reset = false;
    }

    /**
     * The volatile field is read once into a local on the fast path, and read again under the lock
     * so only the first caller constructs (and runs init).
     */
    public static JceService getInstance() {
        JceService localInstance = instance;
        if (localInstance == null) {
            synchronized(JceService.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new JceService();
                }
            }
        }
        return localInstance;
    }

    /**
     * For example, this gives separator + "win64" on 64-bit Windows and "/linux32" on 32-bit
     * Linux.
     */
    private String getArchPath() {
        return File.separator + (PlatformService.getInstance().isWindows() ? "win" : "linux") + (PlatformService.getInstance().isArch64() ? "64" : "32");
    }

    private JceService() {
        init();
    }

    /**
     * Does nothing before the first getInstance, or when init found no provider. Otherwise it
     * closes the SSL context now, and the client and token are cleared on the next
     * getAuthHttpClientForFund.
     */
    public static void resetSession(){
        if(instance != null && jceInitService != null) {
            reset = true;
            jceInitService.closeSSLContext();
        }
    }

    private void init() {
        // The folder is the configured base path plus the platform suffix, for example
        // <base>\win64.
        File ecpFolder = new File(PreferencesService.getInstance().getConfiguration().getPreferences().get("DpuGuiPreferences.AvJceProvPath") + getArchPath());
        // every required native library must be present in the platform folder
        if (ecpFolder.listFiles() == null || !ecpFolder.isDirectory() || !PELTELIN_FILES.stream().allMatch(dllName -> Arrays.stream(ecpFolder.listFiles()).anyMatch(file -> file.getName().contains(dllName)))) {
            // On failure the dialog shows only the base path, and both bean fields stay null.
            DpuDialog.error("Не установлен AvJCEProv в " + PreferencesService.getInstance().getConfiguration().getPreferences().get("DpuGuiPreferences.AvJceProvPath"));
        } else {
            // The library path is extended before the provider is initialised.
            updateJavaLibraryPath(ecpFolder.getAbsolutePath());
            jceInitService = MainView.getApplicationContext().getBean(JceInitService.class);
            jceInitService.initPeltelinProvider();
            jceSgnService = MainView.getApplicationContext().getBean(JceSgnService.class);
        }
    }

    private void updateJavaLibraryPath(String path) {
        // This is a substring check, so repeated calls do not prepend the same folder again.
        if (!System.getProperty(JAVA_LIBRARY_PATH).contains(path)) {
            System.setProperty(JAVA_LIBRARY_PATH, path + System.getProperty("path.separator") + System.getProperty(JAVA_LIBRARY_PATH));
        }
        log.info("JAVA_LIBRARY_PATH: {}", System.getProperty(JAVA_LIBRARY_PATH));
    }

    /**
     * Returns whether key initialisation succeeded; the client and token are rebuilt only on
     * success and when initAuthHttpClient is true. A non-numeric proxy port makes Integer.parseInt
     * throw out of this method, after the key was already initialised.
     */
    public boolean authenticate(JceCertWrapper jceCertWrapper, String password, boolean initAuthHttpClient) throws Exception {
        log.info("{}", jceCertWrapper.getContainerName());
        boolean isInitSuccess = jceInitService.initPrivateKey(jceCertWrapper.getContainerName(), password, jceCertWrapper.getX509AttributeCertificates());
        if (isInitSuccess && initAuthHttpClient) {
            CloseableHttpClient oldClient = client;
            if("true".equals(PreferencesService.getInstance().getConfiguration().getPreferences().get("DpuGuiPreferences.proxyUse"))) {
                String proxyHost = PreferencesService.getInstance().getConfiguration().getPreferences().get("DpuGuiPreferences.proxyHost");
                String proxyPort = PreferencesService.getInstance().getConfiguration().getPreferences().get("DpuGuiPreferences.proxyPort");
                HttpHost proxy = new HttpHost(proxyHost, Integer.parseInt(proxyPort));
                log.debug("proxy: {}", proxy);
                client = jceInitService.getCloseableHttpClientWithPersonalCertificate(DpuVersionService.getInstance().getUserAgent(), proxy);
            } else {
                client = jceInitService.getCloseableHttpClientWithPersonalCertificate(DpuVersionService.getInstance().getUserAgent(), null);
            }
            // The previous client is closed only when a different instance came back, so a reused
            // client is not closed while it is in use.
            if (oldClient != client) {
                closeClient(oldClient);
            }
            // The token is created after the client, from the same initialisation bean.
            token = AuthMTLSService.createToken(jceInitService);
        }
        return isInitSuccess;
    }

    /**
     * After resetSession this call closes the SSL context again, closes the client and drops
     * client and token. It then returns null until authenticate is called again with
     * initAuthHttpClient set.
     */
    public CloseableHttpClient getAuthHttpClientForFund() {
        if (reset){
            reset = false;
            jceInitService.closeSSLContext();
            closeClient(client);
            client = null;
            token = null;
        }
        return client;
    }

    private void closeClient(CloseableHttpClient httpClient) {
        if (httpClient != null) {
            try {
                httpClient.close();
            } catch (IOException e) {
                log.warn("Error on close http client", e);
            }
        }
    }

    /**
     * Reads the whole file into memory, signs it, and writes a zip relative to the working
     * directory that holds the data and the signature. On any failure it logs, optionally shows an
     * error dialog, and returns null.
     */
    public File sing(File packagedFile, boolean showMessage){
        log.trace("run sign file {}",packagedFile.getName());
        try {
            byte[] data = Files.readAllBytes(packagedFile.toPath());
            byte[] sign = jceSgnService.signWithAttrCert(data, true);

            int lastIndexOf = packagedFile.getName().lastIndexOf(".");
            // Only the last extension is cut: "a.b.xml" becomes "a.b"; a name with no dot is kept
            // whole.
            String packageName = lastIndexOf == -1 ? packagedFile.getName() : packagedFile.getName().substring(0, lastIndexOf);
            // For example, report.xml gives SIGN_DOC/report.zip holding report.xml and report.sgn;
            // an existing zip of that name is overwritten.
            Path pathToZip = Paths.get("SIGN_DOC", packageName + ".zip");

            if (!pathToZip.toFile().getParentFile().exists()) {
                pathToZip.toFile().getParentFile().mkdir();
            }

            try (ZipOutputStream zipOutputStream = new ZipOutputStream(Files.newOutputStream(pathToZip))) {
                ZipEntry packageFile = new ZipEntry(packagedFile.getName());
                zipOutputStream.putNextEntry(packageFile);
                zipOutputStream.write(data);
                zipOutputStream.closeEntry();

                ZipEntry signFileZip = new ZipEntry( packageName + ".sgn");
                zipOutputStream.putNextEntry(signFileZip);
                zipOutputStream.write(sign);
                zipOutputStream.closeEntry();
            }
            if(showMessage){
                DpuDialog.showInfoDialog("Подпись файла.",String.format("Создан архив: [ %s ] \n Архив содержит файл с данными и файл с эцп.", pathToZip));
                try {
                    // Failing to open the folder in the desktop file manager is ignored, so the
                    // zip is still returned.
                    Desktop.getDesktop().open(pathToZip.toFile().getParentFile());
                }catch (Exception ignored){
                }
            }
            return pathToZip.toFile();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            if (showMessage) {
                DpuDialog.error("Возникла ошибка при формировании файла", e);
            }
        }
        return null;
    }

    /**
     * Builds one wrapper per attribute certificate in each container. Any exception ends the scan
     * and returns the wrappers collected so far, possibly an empty list.
     */
    public List<JceCertWrapper> getCertifications() {
        List<JceCertWrapper> result = new ArrayList<>();
        try {
            for (AllMixCertificate allMixCertificate : jceInitService.getListAllMixCertificates()) {
                log.trace("ищем данные для ContainerName: {}", allMixCertificate.getContainerName());
                for (FullAttributeCertificate fullAttributeCertificate : allMixCertificate.getListMixAttributeCertificate()) {
                    JceCertWrapper jceCertWrapper = new JceCertWrapper();
                    jceCertWrapper.setContainerName(allMixCertificate.getContainerName());
                    jceCertWrapper.setX509AttributeCertificates(fullAttributeCertificate.getX509AttributeCertificate());
                    jceCertWrapper.setUnpf(fullAttributeCertificate.getAttributeCertificate().getAttrUnpf());
                    // The user certificate's own UNP takes precedence; the attribute certificate's
                    // UNP is used only when that one is null or empty.
                    if (StringUtils.isEmpty(allMixCertificate.getUserCertificate().getCwunp())) {
                        jceCertWrapper.setUnp(fullAttributeCertificate.getAttributeCertificate().getAttrUnp());
                    } else {
                        jceCertWrapper.setUnp(allMixCertificate.getUserCertificate().getCwunp());
                    }
                    result.add(jceCertWrapper);
                    log.trace("нашли и добавили JceCertWrapper в список: {}", jceCertWrapper);
                }
            }
        } catch (Exception e) {
            log.error("Error on find JceCertWrapper!", e);
        }
        return result;
    }

    /**
     * The array must hold at least two elements; only the first two are passed, in order, and any
     * others are ignored.
     */
    public SignVerifyResult validate(byte[][] data) throws NoSuchAlgorithmException, CertStoreException, InvalidAlgorithmParameterException, CertificateException, SignatureException {
        return jceSgnService.verifySignAttr(data[0], data[1], false);
    }

    public byte[] getDataFromSignAttached(byte[] dataSigned) throws IOException {
        return jceSgnService.getDataFromSignAttached(dataSigned);
    }

    /**
     * This is null until authenticate builds a client, and again after a reset has been applied.
     */
    public String getToken() {
        return token;
    }
}
