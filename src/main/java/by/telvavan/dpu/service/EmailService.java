/*
 * Lazily created singleton that sends a plain-text email about the current organization through a
 * fixed SMTP relay without authentication. It optionally goes through a proxy read from the user's
 * preferences. The mail properties are fixed once at construction, so later changes to the proxy
 * preferences are not seen by this instance. Sender address and subject are rebuilt on every send
 * from CurrentOrganizationService, with placeholders when no organization is selected.
 */
package by.telvavan.dpu.service;

import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.ssf.flk.models.Organization;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailService {

    private static final Logger log = LoggerFactory.getLogger(EmailService.class);

    private static volatile EmailService instance;

    /**
     * Built once in the constructor and reused by every send.
     */
    private Properties emailProperties;

    public static EmailService getInstance() {
        EmailService localInstance = instance;
        if (localInstance == null) {
            synchronized (EmailService.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new EmailService();
                }
            }
        }
        return localInstance;
    }

    private EmailService() {
        setMailServerProperties();
    }

    public void sendMessage(String message, String email) throws MessagingException {
        // getDefaultInstance returns a JVM-wide shared session, so these properties only take
        // effect if no default session exists yet.
        Session session = Session.getDefaultInstance(emailProperties, null);
        try {
            MimeMessage mimeMessage = new MimeMessage(session);
            mimeMessage.setFrom(new InternetAddress(getFrom()));
            mimeMessage.addRecipient(Message.RecipientType.TO, new InternetAddress(email));
            mimeMessage.setSubject(createSubject());
            mimeMessage.setText(message);
            Transport.send(mimeMessage);
        } catch (MessagingException e) {
            log.error(e.getMessage(), e);
            DpuDialog.error("Возникла ошибка при отправке отчета");
            throw e;
        }
    }

    private String createSubject() {
        Organization currentOrganization =
                CurrentOrganizationService.getInstance().getCurrentOrganization();
        if (currentOrganization != null) {
            // For example, name Shop, tax id 123 and phone 555 give the subject "Shop ( 123 )
            // 555".
            return currentOrganization.getName() +
                    " ( " + currentOrganization.getUnpTax() + " ) " +
                    currentOrganization.getPhoneAcc();
        }
        return "Unknown organization";
    }

    private void setMailServerProperties() {
        emailProperties = new Properties();
        emailProperties.put("mail.smtp.host", "aspmx.l.google.com");
        // Port 25 is set for both the socket factory and the transport, and auth is disabled, so
        // no credentials are sent.
        emailProperties.put("mail.smtp.socketFactory.port", "25");
        emailProperties.put("mail.smtp.auth", "false");
        emailProperties.put("mail.smtp.port", "25");
        // Proxy settings are added only when the stored preference equals the exact string "true";
        // any other value or a missing key skips them.
        if ("true".equals(PreferencesService.getInstance()
                .getConfiguration()
                .getPreferences()
                .get("DpuGuiPreferences.proxyUse"))) {
            emailProperties.put("mail.smtp.proxy.host", PreferencesService.getInstance()
                    .getConfiguration()
                    .getPreferences()
                    .get("DpuGuiPreferences.proxyHost"));
            emailProperties.put("mail.smtp.proxy.port", PreferencesService.getInstance()
                    .getConfiguration()
                    .getPreferences()
                    .get("DpuGuiPreferences.proxyPort"));
        }
    }

    private String getFrom() {
        Organization currentOrganization =
                CurrentOrganizationService.getInstance().getCurrentOrganization();
        if (currentOrganization != null) {
            // The sender's local part is the organization's tax id, so each organization sends
            // from its own address on a fixed domain.
            return currentOrganization.getUnpTax() + "@mail.example";
        }
        return "unknown@mail.example";
    }
}
