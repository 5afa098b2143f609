package kd.bos.entity.validate;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

/** Stand-in for the host's validation result: the error messages per data entity. */
public class ValidateResult {

    private final Map<ExtendedDataEntity, List<String>> errors = new LinkedHashMap<>();

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public Map<ExtendedDataEntity, List<String>> getErrors() {
        return errors;
    }
}
