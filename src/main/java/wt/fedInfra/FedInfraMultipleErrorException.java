package wt.fedInfra;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import wt.util.WTException;

public class FedInfraMultipleErrorException extends WTException {

    static final long serialVersionUID = 1;

    private final Map<Integer, FedInfraException> errors = new LinkedHashMap<Integer, FedInfraException>();

    public void addError(FedInfraException error) {
        errors.put(error.errorCode, error);
    }

    public Map<Integer, FedInfraException> getAllErrors() {
        return errors;
    }

    @Override
    public String getLocalizedMessage(Locale locale, boolean includeNested) {
        StringBuilder message = new StringBuilder();
        for (FedInfraException error : errors.values()) {
            message.append(message.length() == 0 ? "" : "; ").append(error.getLocalizedMessage(locale, includeNested));
        }
        return message.toString();
    }
}
