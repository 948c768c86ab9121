package by.telvavan.dpu.model.notification;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Message sent between running copies of the program over multicast, as JSON. The message is
 * a '|'-separated text whose parts depend on the type; dbIdentifier is the JDBC path, so only
 * copies working on the same database react.
 */
@Data
@NoArgsConstructor
public class Notification {

    private NotificationType type;
    private byte[] message;
    private String dbIdentifier;

    public Notification(NotificationType type) {
        this.type = type;
    }
}
