/*
 * Sends and receives UDP multicast notifications between running copies of the application,
 * announcing package edits, logins and removed users. A single lazily created instance opens and
 * joins the multicast socket in its constructor. Senders serialize a Notification to JSON with the
 * shared ObjectMapper and tag it with the JDBC path. listenMessages blocks in a loop, decoding
 * packets and acting only on those sent from the same database path. Payloads are pipe-separated
 * text, and a random appId per process lets a receiver recognise its own package edits. Nothing is
 * sent when external SQLite is configured, and packets are acted on only when external PostgreSQL
 * is configured.
 */
package by.telvavan.dpu.service;

import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.database.DataSource;
import by.telvavan.dpu.model.notification.Notification;
import by.telvavan.dpu.model.notification.NotificationType;
import by.telvavan.dpu.util.UpdateListener;
import by.telvavan.dpu.view.MainView;
import by.telvavan.ssf.flk.models.User;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.core.io.support.ResourcePropertySource;

/*
 * Service for sending and receiving notifications
*/
public class NotificationService {
    private static final Logger log = LoggerFactory.getLogger(NotificationService.class);

    /**
     * Volatile so the double-checked read in getInstance sees a fully built instance.
     */
    private static volatile NotificationService instance;

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    static {
        // Enums are written and read through toString, so the notification type on the wire is its
        // toString text, and both ends rely on this setting.
        OBJECT_MAPPER.enable(SerializationFeature.WRITE_ENUMS_USING_TO_STRING);
        OBJECT_MAPPER.enable(DeserializationFeature.READ_ENUMS_USING_TO_STRING);
    }

    private UpdateListener updateListener;
    /**
     * Set to a fresh random UUID by init; it is static, so it belongs to the whole process.
     */
    private static String appId = "";
    /**
     * Opened and joined in init; if init fails early it can stay null, and then each send only
     * logs the error.
     */
    MulticastSocket multicastSocket;
    private String group;
    private int port;

    /**
     * Reads the volatile field once into a local, then checks again under the class lock, so
     * concurrent first calls build only one instance.
     */
    public static NotificationService getInstance() {
        NotificationService localInstance = instance;
        if (localInstance == null) {
            synchronized (NotificationService.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new NotificationService();
                }
            }
        }
        return localInstance;
    }

    private NotificationService() {
        init();
    }

    /**
     * Checked before the payload is built so the current user and organization are not read when
     * nothing would be sent. The payload is packageId|login|unpFond|appId, and receivers use all
     * four parts.
     */
    public void packageEdited(int packageId) {
        if (DataSource.getInstance().getDataBaseSetting().isUseExternalSqLite()) {
            return;
        }
        Notification notification = new Notification(NotificationType.PACKAGE_CHANGE);
        // getBytes uses the platform default charset, matching new String on the receiving side.
        byte[] data = (packageId + "|" + CurrentUserService.getInstance().getCurrentUser().getLogin() + "|"
                + CurrentOrganizationService.getInstance().getCurrentOrganization().getUnpFond() + "|" + appId)
                .getBytes();
        notification.setMessage(data);
        sendMessage(notification);
    }

    /**
     * The payload is login|host name|appId|OS user name, and receivers read parts 0, 1 and 3. A
     * failure to resolve the host is logged, and nothing is sent.
     */
    public void login(String login) {
        Notification notification = new Notification(NotificationType.LOGIN);
        try {
            byte[] data = (login + "|" + Inet4Address.getLocalHost().getHostName() + "|" + appId + "|"
                    + System.getProperty("user.name")).getBytes();
            notification.setMessage(data);
            sendMessage(notification);
        } catch (Exception er) {
            log.error(er.getMessage(), er);
        }
    }

    /**
     * The payload is the given string alone; receivers parse it with Integer.parseInt and compare
     * it with the current user's id.
     */
    public void userRemoved(String login) {
        Notification notification = new Notification(NotificationType.USER_REMOVED);
        try {
            notification.setMessage(login.getBytes());
            sendMessage(notification);
        } catch (Exception er) {
            log.error(er.getMessage(), er);
        }
    }

    /**
     * Stamps the JDBC path so receivers on other databases ignore the packet, then sends one
     * datagram to group and port; errors are logged, not thrown.
     */
    private void sendMessage(Notification notification) {
        if (DataSource.getInstance().getDataBaseSetting().isUseExternalSqLite()) {
            return;
        }
        try {
            notification.setDbIdentifier(DataSource.getInstance().getDataBaseSetting().getJdbcPath());
            byte[] data = OBJECT_MAPPER.writeValueAsBytes(notification);
            InetAddress inetAddress = InetAddress.getByName(group);
            DatagramPacket packet = new DatagramPacket(data, data.length, inetAddress, port);
            multicastSocket.send(packet);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    private void init() {
        appId = UUID.randomUUID().toString();
        try {
            // application.properties under -D system properties, as ContextConfig reads config.host.*; read
            // here because the service starts with the first database connection, before the Spring context.
            StandardEnvironment settings = new StandardEnvironment();
            settings.getPropertySources().addLast(new ResourcePropertySource("classpath:application.properties"));
            group = settings.getProperty("config.notification.group", "230.0.0.0");
            port = settings.getProperty("config.notification.port", Integer.class, 4446);
            String networkInterface = settings.getProperty("config.notification.interface", "");
            // The socket is bound to the same port it sends to, so it can also receive this
            // process's own packets; PACKAGE_CHANGE handling screens these out by appId.
            multicastSocket = new MulticastSocket(port);
            multicastSocket.setBroadcast(true);
            // A blank value keeps the default interface; otherwise the value is resolved as an
            // address, and the interface that owns it is used.
            if (!networkInterface.isBlank()) {
                multicastSocket.setNetworkInterface(NetworkInterface.getByInetAddress(InetAddress.getByName(networkInterface)));
            }
            InetAddress inetAddress = InetAddress.getByName(group);
            multicastSocket.joinGroup(inetAddress);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Loops until the socket fails, so it holds the calling thread. Each packet gets a fresh
     * 1024-byte buffer, and a longer datagram is cut short and then fails to parse.
     */
    public void listenMessages() {
        try {
            while (true) {
                byte[] buffer = new byte[1024];
                final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                multicastSocket.receive(packet);
                // Errors from a single packet, including parsing and dialogs, are caught by the
                // inner Throwable handler so the loop goes on; only a receive failure reaches the
                // outer handler and ends listening.
                try {
                    Notification notification = OBJECT_MAPPER.readValue(packet.getData(), Notification.class);
                    // Acted on only with external PostgreSQL and when the sender used the same
                    // JDBC path.
                    if (DataSource.getInstance().getDataBaseSetting().isUseExternalPg() && notification.getDbIdentifier()
                            .equals(DataSource.getInstance().getDataBaseSetting().getJdbcPath())) {
                        String msg = new String(notification.getMessage());
                        switch (notification.getType()) {
                            case PACKAGE_CHANGE: {
                                int id = Integer.parseInt(msg.split("\\|")[0].trim());
                                String userName = msg.split("\\|")[1].trim();
                                String unpf = msg.split("\\|")[2].trim();
                                String appIdParam = msg.split("\\|")[3].trim();
                                // Skipped when the packet came from this process, when no user or
                                // organization is active, when the organization's unpFond differs,
                                // or when no listener is set; on this path the flag passed last is
                                // false.
                                if (!appId.equalsIgnoreCase(appIdParam)
                                        && CurrentUserService.getInstance().getCurrentUser() != null
                                        && CurrentOrganizationService.getInstance().getCurrentOrganization() != null
                                        && CurrentOrganizationService.getInstance().getCurrentOrganization()
                                        .getUnpFond().equalsIgnoreCase(unpf) && updateListener != null) {
                                    updateListener.packageUpdated(id, userName,
                                            appId.equalsIgnoreCase(appIdParam));
                                }
                                break;
                            }
                            case LOGIN: {
                                // Logs out when the same login arrives from another host, or from
                                // this host under a different OS user name; the same host and OS
                                // user, as in this process's own LOGIN packet, changes nothing.
                                boolean doLogout = false;
                                User currentUser = CurrentUserService.getInstance().getCurrentUser();
                                String login = msg.split("\\|")[0].trim();
                                String host = msg.split("\\|")[1].trim();
                                String userName = msg.split("\\|")[3].trim();
                                if (currentUser != null && login.equals(currentUser.getLogin())) {
                                    if (host.equals(Inet4Address.getLocalHost().getHostName())
                                            && !userName.equalsIgnoreCase(System.getProperty("user.name"))) {
                                        doLogout = true;
                                    } else if (!host.equals(Inet4Address.getLocalHost().getHostName())) {
                                        doLogout = true;
                                    }
                                }
                                if (doLogout) {
                                    DpuDialog.showInfoDialog("Внимание",
                                            String.format(
                                                    "Пользователь %s вошел в программу с другого компьютера [%s] и был выведен из этой",
                                                    login, host));
                                    MainView.changeDB();
                                }
                                break;
                            }
                            case USER_REMOVED: {
                                int userId;
                                try {
                                    userId = Integer.parseInt(msg);
                                } catch (Exception e) {
                                    log.error("Wring user ID " + msg, e);
                                    // Skips straight to the next packet.
                                    continue;
                                }

                                // With no current user, the exception raised here is caught and
                                // logged by the per-packet handler.
                                if (CurrentUserService.getInstance().getCurrentUser().getId().equals(userId)) {
                                    DpuDialog.showInfoDialog("Внимание!",
                                            "Ваша учетная запись деактивирована!");
                                    MainView.changeDB();
                                }
                                break;
                            }
                        }
                    }
                } catch (Throwable t) {
                    log.error(t.getMessage(), t);
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }

    /**
     * Until a listener is set, PACKAGE_CHANGE packets are ignored; callbacks run on the thread
     * running listenMessages.
     */
    public void setUpdateListener(UpdateListener updateListener) {
        this.updateListener = updateListener;
    }
}
