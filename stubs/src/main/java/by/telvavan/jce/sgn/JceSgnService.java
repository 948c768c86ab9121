// Stand-in for the crypto wrapper's signing service (by.telvavan.jce.sgn.JceSgnService): CMS (PKCS #7)
// signatures made with BouncyCastle over the software key that the JceInitService stand-in opened. A
// signature carries the user certificate and the attribute certificate; the user certificate counts as valid
// when it is within its validity and issued by the stand-in's certification authority.
package by.telvavan.jce.sgn;

import by.peltelin.crypto.x509.X509AttributeCertificate;
import by.telvavan.jce.domain.AttributeCertificate;
import by.telvavan.jce.domain.SignVerifyResult;
import by.telvavan.jce.domain.UserCertificate;
import by.telvavan.jce.init.JceInitService;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cert.X509AttributeCertificateHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JceSgnService {
    private static final Logger log = LoggerFactory.getLogger(JceSgnService.class);
    private final JceInitService jceInitService;

    public JceSgnService(JceInitService jceInitService) {
        this.jceInitService = jceInitService;
    }

    /**
     * Signs with the opened key. Detached: the signature holds no copy of the data.
     */
    public byte[] signWithAttrCert(byte[] data, boolean detached) throws OperatorCreationException, CMSException, IOException, CertificateException {
        X509Certificate certificate = jceInitService.getX509Certificate();
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder(JceInitService.SIGNATURE_ALGORITHM).build(jceInitService.getPrivateKey()), certificate));
        generator.addCertificate(new JcaX509CertificateHolder(certificate));
        generator.addAttributeCertificate(new X509AttributeCertificateHolder(jceInitService.getX509AttributeCertificate().getEncoded()));
        return generator.generate(new CMSProcessableByteArray(data), !detached).getEncoded();
    }

    /**
     * Checks the first signer of sgn over data (over the signature's own content when attached).
     */
    public SignVerifyResult verifySignAttr(byte[] data, byte[] sgn, boolean attached) throws NoSuchAlgorithmException, CertStoreException,
            InvalidAlgorithmParameterException, CertificateException, SignatureException {
        CMSSignedData signedData;
        try {
            signedData = attached ? new CMSSignedData(sgn) : new CMSSignedData(new CMSProcessableByteArray(data), sgn);
        } catch (CMSException e) {
            throw new SignatureException("Файл подписи поврежден", e);
        }
        Iterator<SignerInformation> signers = signedData.getSignerInfos().getSigners().iterator();
        if (!signers.hasNext()) {
            throw new SignatureException("Подпись не содержит подписанта");
        }
        SignerInformation signer = signers.next();
        Iterator<X509CertificateHolder> holders = signedData.getCertificates().getMatches(signer.getSID()).iterator();
        if (!holders.hasNext()) {
            throw new CertificateException("Подпись не содержит сертификата подписанта");
        }
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(holders.next());

        boolean validSignature;
        try {
            validSignature = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate));
        } catch (CMSException | OperatorCreationException e) {
            log.info("signature is not valid: {}", e.getMessage());
            validSignature = false;
        }
        String message = null;
        try {
            certificate.checkValidity();
            certificate.verify(jceInitService.getCaCertificate().getPublicKey());
        } catch (CertificateExpiredException e) {
            message = "Срок действия сертификата истёк";
        } catch (CertificateNotYetValidException e) {
            message = "Срок действия сертификата ещё не наступил";
        } catch (GeneralSecurityException e) {
            message = "Сертификат выдан не доверенным удостоверяющим центром";
        }

        Attribute signingTime = signer.getSignedAttributes().get(CMSAttributes.signingTime);
        Date signGeneration = signingTime == null ? null : Time.getInstance(signingTime.getAttrValues().getObjectAt(0)).getDate();
        Iterator<X509AttributeCertificateHolder> attributes = signedData.getAttributeCertificates().getMatches(null).iterator();
        AttributeCertificate attributeCertificate;
        try {
            attributeCertificate = attributes.hasNext() ? AttributeCertificate.of(new X509AttributeCertificate(attributes.next().getEncoded())) : null;
        } catch (IOException e) {
            throw new CertificateException("Атрибутный сертификат поврежден", e);
        }
        return new SignVerifyResult(UserCertificate.of(certificate), attributeCertificate, signGeneration, validSignature, message == null, message);
    }

    /**
     * The data that an attached signature holds.
     */
    public byte[] getDataFromSignAttached(byte[] signed) throws IOException {
        try {
            CMSSignedData signedData = new CMSSignedData(signed);
            if (signedData.getSignedContent() == null) {
                throw new IOException("Подпись не содержит данных");
            }
            return (byte[]) signedData.getSignedContent().getContent();
        } catch (CMSException e) {
            throw new IOException(e);
        }
    }
}
