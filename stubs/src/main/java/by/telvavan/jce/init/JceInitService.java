// Stand-in for the crypto wrapper's provider and key access (by.telvavan.jce.init.JceInitService), which on
// a real system talks to a hardware token. This one keeps software keys (JDK EC P-256, certificates built
// with BouncyCastle) in the stand-in provider folder (stubs/avjceprov): its containers.properties lists the
// containers, and at first use their keys and certificates are made under <folder>/containers:
// ca.cer (the stand-in's certification authority), and for each container <name>.p12 (key and chain,
// protected by the container password), <name>.cer (user certificate) and <name>.acr (attribute certificate
// with УНП/УНПФ). Delete that folder to make them anew from the list.
package by.telvavan.jce.init;

import by.peltelin.crypto.x509.X509AttributeCertificate;
import by.telvavan.jce.cert.AvOIDS;
import by.telvavan.jce.domain.AllMixCertificate;
import by.telvavan.jce.domain.AttributeCertificate;
import by.telvavan.jce.domain.FullAttributeCertificate;
import by.telvavan.jce.domain.UserCertificate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import lombok.Getter;

import org.apache.http.HttpHost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.AttributeCertificateHolder;
import org.bouncycastle.cert.AttributeCertificateIssuer;
import org.bouncycastle.cert.X509v2AttributeCertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JceInitService {
    private static final Logger log = LoggerFactory.getLogger(JceInitService.class);
    public static final String SIGNATURE_ALGORITHM = "SHA256withECDSA";
    private static final String CONTAINER_LIST = "containers.properties";
    private static final SecureRandom RANDOM = new SecureRandom();

    private Path containers;
    @Getter
    private X509Certificate caCertificate;
    @Getter
    private PrivateKey privateKey;
    @Getter
    private X509Certificate x509Certificate;
    @Getter
    private X509AttributeCertificate x509AttributeCertificate;
    private SSLContext sslContext;

    /**
     * Finds the provider folder: the parent of the first java.library.path entry (JceService puts
     * <folder>/<arch> first) that holds the container list. Makes the containers if they are not there yet.
     */
    public void initPeltelinProvider() {
        Path folder = Arrays.stream(System.getProperty("java.library.path").split(File.pathSeparator))
                .map(entry -> Paths.get(entry).toAbsolutePath().getParent())
                .filter(parent -> parent != null && Files.isRegularFile(parent.resolve(CONTAINER_LIST)))
                .findFirst().orElseThrow(() -> new IllegalStateException("Не найден " + CONTAINER_LIST + " в java.library.path"));
        containers = folder.resolve("containers");
        try {
            if (!Files.isDirectory(containers)) {
                createContainers(folder.resolve(CONTAINER_LIST));
            }
            caCertificate = readCertificate(containers.resolve("ca.cer"));
        } catch (Exception e) {
            throw new IllegalStateException("Ошибка инициализации провайдера в " + folder, e);
        }
        log.info("provider folder: {}", folder);
    }

    public List<AllMixCertificate> getListAllMixCertificates() throws IOException, CertificateException {
        List<AllMixCertificate> result = new ArrayList<>();
        List<String> names;
        try (Stream<Path> files = Files.list(containers)) {
            names = files.map(f -> f.getFileName().toString()).filter(f -> f.endsWith(".p12"))
                    .map(f -> f.substring(0, f.length() - 4)).sorted().collect(Collectors.toList());
        }
        for (String name : names) {
            X509AttributeCertificate attribute = new X509AttributeCertificate(Files.readAllBytes(containers.resolve(name + ".acr")));
            result.add(new AllMixCertificate(name, UserCertificate.of(readCertificate(containers.resolve(name + ".cer"))),
                    List.of(new FullAttributeCertificate(attribute, AttributeCertificate.of(attribute)))));
        }
        return result;
    }

    /**
     * Opens the container's key with the password. Returns false when the password is wrong; otherwise keeps the
     * key, the user and attribute certificates, and an SSL context that presents the key.
     */
    public boolean initPrivateKey(String container, String password, X509AttributeCertificate attributeCertificate) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(containers.resolve(container + ".p12"))) {
            keyStore.load(in, password.toCharArray());
        } catch (IOException e) {
            if (e.getCause() instanceof UnrecoverableKeyException) {
                log.warn("wrong password for container {}", container);
                return false;
            }
            throw e;
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, password.toCharArray());
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
        privateKey = (PrivateKey) keyStore.getKey(container, password.toCharArray());
        x509Certificate = (X509Certificate) keyStore.getCertificate(container);
        x509AttributeCertificate = attributeCertificate;
        return true;
    }

    /**
     * A client that presents the opened key for TLS client authentication; plain http works as well.
     */
    public CloseableHttpClient getCloseableHttpClientWithPersonalCertificate(String userAgent, HttpHost proxy) {
        if (sslContext == null) {
            throw new IllegalStateException("Ключ не открыт");
        }
        return HttpClients.custom().setSSLContext(sslContext).setUserAgent(userAgent).setProxy(proxy).build();
    }

    /**
     * Drops the SSL context: clients made afterwards need a key opened again.
     */
    public void closeSSLContext() {
        sslContext = null;
    }

    private static X509Certificate readCertificate(Path path) throws IOException, CertificateException {
        try (InputStream in = Files.newInputStream(path)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /**
     * Makes the stand-in's certification authority and, for each container in the list, a key, a user
     * certificate and an attribute certificate issued by it.
     */
    private void createContainers(Path list) throws Exception {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(list, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        Path created = Files.createDirectories(containers);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        Date from = Date.from(Instant.now().minus(Duration.ofDays(1)));
        Date to = Date.from(Instant.now().plus(Duration.ofDays(Long.parseLong(properties.getProperty("days", "730")))));

        KeyPair caKeys = generator.generateKeyPair();
        X500Name caName = new X500Name("CN=Удостоверяющий центр (заглушка)");
        ContentSigner caSigner = new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(caKeys.getPrivate());
        X509Certificate ca = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(caName, serial(), from, to, caName, caKeys.getPublic())
                        .addExtension(Extension.basicConstraints, true, new BasicConstraints(true)).build(caSigner));
        Files.write(created.resolve("ca.cer"), ca.getEncoded());

        for (String name : properties.getProperty("containers").split(",")) {
            name = name.trim();
            String unp = properties.getProperty(name + ".unp");
            X500Name subject = new X500NameBuilder(BCStyle.INSTANCE)
                    .addRDN(BCStyle.CN, properties.getProperty(name + ".fio"))
                    .addRDN(BCStyle.T, properties.getProperty(name + ".position"))
                    .addRDN(BCStyle.O, properties.getProperty(name + ".organization"))
                    .addRDN(new ASN1ObjectIdentifier(AvOIDS.PAYER_UNP.getKey()), unp).build();
            KeyPair keys = generator.generateKeyPair();
            X509Certificate user = new JcaX509CertificateConverter().getCertificate(
                    new JcaX509v3CertificateBuilder(caName, serial(), from, to, subject, keys.getPublic()).build(caSigner));
            byte[] attribute = new X509v2AttributeCertificateBuilder(new AttributeCertificateHolder(new JcaX509CertificateHolder(user)),
                    new AttributeCertificateIssuer(caName), serial(), from, to)
                    .addAttribute(new ASN1ObjectIdentifier(AvOIDS.PAYER_UNP.getKey()), new DERUTF8String(unp))
                    .addAttribute(new ASN1ObjectIdentifier(AvOIDS.FSZN_PAYER_REGISTRATION_NUMBER.getKey()),
                            new DERUTF8String(properties.getProperty(name + ".unpf")))
                    .build(caSigner).getEncoded();

            char[] password = properties.getProperty(name + ".password").toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(null, password);
            keyStore.setKeyEntry(name, keys.getPrivate(), password, new Certificate[]{user, ca});
            try (OutputStream out = Files.newOutputStream(created.resolve(name + ".p12"))) {
                keyStore.store(out, password);
            }
            Files.write(created.resolve(name + ".cer"), user.getEncoded());
            Files.write(created.resolve(name + ".acr"), attribute);
        }
        log.info("containers created in {}", created);
    }

    private static BigInteger serial() {
        return new BigInteger(64, RANDOM);
    }
}
