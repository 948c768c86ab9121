/*
 * Turns a JSON string value into a LocalDate with LocalDate.parse, returning null for missing or
 * blank text.
 */
package by.telvavan.ssf.flk.serializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.LocalDate;

/**
 * Reads the ISO text (yyyy-MM-dd) written by LocalDateSerializer; blank text gives null.
 */
public class LocalDateDeserializer extends JsonDeserializer<LocalDate> {

    @Override
    public LocalDate deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        String text = p.getValueAsString();
        // Surrounding spaces are trimmed first; any other text that is not ISO form makes
        // LocalDate.parse throw DateTimeParseException.
        return text == null || text.isBlank() ? null : LocalDate.parse(text.trim());
    }
}
