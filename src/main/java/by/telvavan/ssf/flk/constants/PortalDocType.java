package by.telvavan.ssf.flk.constants;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Kind of a free document sent to the portal: the extension of the file the user picks (upper
 * case) and the document type named in the upload request.
 */
@Getter
@RequiredArgsConstructor
public enum PortalDocType {
    ANY("TXT", "ЭДПУ(\"Ввод ДПУ 3.0\")"),
    SIXTH_PU("XML", "ПУ-6(\"Ввод ДПУ 3.0\")"),
    FOUR_FOND("XML", "4-Фонд(\"Ввод ДПУ 3.0\")"),
    PPS("XML", "ППС(\"Ввод ДПУ 3.0\")");

    private final String fileExtension;
    private final String portalType;
}
