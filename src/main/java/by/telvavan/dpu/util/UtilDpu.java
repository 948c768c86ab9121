package by.telvavan.dpu.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UtilDpu {
    private static final Logger log = LoggerFactory.getLogger(UtilDpu.class);

    /*
     * Переводит байты в строку шестнадцатеричных цифр, по две на байт
     */
    public static String getString(byte[] bytes) {

        StringBuilder stringBuffer = new StringBuilder();
        for (byte aByte : bytes) {
            // Masking with 0xff stops sign extension, so byte -1 gives "ff" and not "ffffffff".
            // Values below 16 give one digit and get a leading zero: 0x0a gives "0a". An empty
            // array gives an empty string.
            String s = Integer.toHexString(0xff & aByte);
            if (s.length() == 1) {
                stringBuffer.append("0");
            }

            stringBuffer.append(s);
        }
        return stringBuffer.toString();
    }

    /**
     * Create ZIP file and save it to the inputs Path
     *
     * @param fileSource to be compressed
     * @param targetZipFile attributes Zip PATH
     *
     * @throws IOException create zip
     */
    public static void makeZipAndSaveToFile(File fileSource, Path targetZipFile) throws IOException {
        try (ZipOutputStream zs = new ZipOutputStream(Files.newOutputStream(targetZipFile))) {
            // The archive holds a single entry named after the source file's name alone, with no
            // directory part.
            ZipEntry zipEntry = new ZipEntry(fileSource.getName());
            zs.putNextEntry(zipEntry);

            // The file's bytes go into the open entry. That entry must be closed before the stream.
            Files.copy(fileSource.toPath(), zs);

            zs.closeEntry();
        }
        log.debug("makeZipAndSave [{}] ok!", targetZipFile);
    }

    /**
     * Обратите внимание:
     * Для чисел оканчивающихся на 1,
     * исключая числа, оканчивающиеся на 11 (используйте form1), например:
     * [1, 21, 31, 41, 51, 61, 71, 81, 101, 1001, ...].
     *
     * Для чисел оканчивающихся на 2, 3, 4,
     * исключая числа, оканчивающиеся на 12, 13, 14 (используйте form2), например:
     * [2..4, 22..24, 32..34, 42..44, ...]
     *
     * Во всех остальных случаях (используйте form5), например:
     * [0, 5...19, 100, 1000, 10000, ...].
     *
     * @param number number of calculation
     * @param form1 wordEnding
     * @param form2 wordEnding
     * @param form5 wordEnding
     * @return word
     */
    public static String getWordEnding(int number, String form1, String form2, String form5) {
        // Only the last two digits matter, and the sign is dropped. For example, -121 becomes 21
        // and gives form1, while 111 becomes 11 and gives form5.
        number = Math.abs(number) % 100;
        // The teens are checked before the last digit, so 12 gives form5 and not form2.
        if (number >= 11 && number <= 19) {
            return form5;
        }
        number = number % 10;
        if (number == 1) {
            return form1;
        }
        if (number >= 2 && number <= 4) {
            return form2;
        }
        return form5;
    }
}
