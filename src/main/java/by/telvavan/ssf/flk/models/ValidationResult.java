package by.telvavan.ssf.flk.models;

import by.telvavan.ssf.flk.Error;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * One finding of a check. idx and jdx point at the row the finding is about, structureName and
 * fieldName at the part and field of the record. Findings are kept in sets, so equal ones collapse.
 */
@Getter
@AllArgsConstructor
@EqualsAndHashCode
public class ValidationResult {

    private final Error error;
    private final Integer idx;
    private final Integer jdx;
    private final String structureName;
    private final String fieldName;
    private final String[] args;

    public ValidationResult(Error error, Integer idx, String[] args) {
        this(error, idx, null, null, null, args);
    }

    /**
     * The message of the error with the arguments put in.
     */
    public String getDetailMessage() {
        return String.format(error.getMsg(), (Object[]) args);
    }
}
