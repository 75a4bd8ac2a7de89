// Stand-in for the platform's kd.bos.entity.validate.ValidateResultCollection: the validators' results of one operation, by key.
package kd.bos.entity.validate;

import java.util.LinkedHashMap;
import java.util.Map;

public class ValidateResultCollection {
    private final Map<String, ValidateResult> validateErrors = new LinkedHashMap<>();

    public void addValidateError(String key, ValidateResult result) {
        validateErrors.put(key, result);
    }

    public Map<String, ValidateResult> getValidateErrors() {
        return validateErrors;
    }
}
