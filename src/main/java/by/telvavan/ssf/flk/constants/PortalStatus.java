package by.telvavan.ssf.flk.constants;

import java.util.Arrays;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Processing status of a document on the fund's portal. code is the portal's numeric code,
 * stored in package.portal_status; NULL stands for "no status".
 */
@Getter
@RequiredArgsConstructor
public enum PortalStatus {
    NULL("0", ""),
    STATUS_1("1", "Отправлен"),
    STATUS_2("2", "Получен порталом"),
    STATUS_3("3", "На проверке"),
    STATUS_4("4", "Не прошел проверку"),
    STATUS_5("5", "Возвращен"),
    STATUS_6("6", "На обработке"),
    STATUS_7("7", "Отклонен"),
    STATUS_8("8", "Принят"),
    STATUS_9("9", "Принят с замечаниями"),
    STATUS_99("99", "Ошибка отправки");

    private final String code;
    private final String name;

    /**
     * The status with this code; null, blank or unknown codes give NULL.
     */
    public static PortalStatus getStatusByCode(String code) {
        String trimmed = code == null ? "" : code.trim();
        return Arrays.stream(values()).filter(s -> s != NULL && s.code.equals(trimmed)).findFirst().orElse(NULL);
    }
}
