package wt.fedInfra;

import java.util.Collection;

public class FedInfraDeleteException extends FedInfraException {

    static final long serialVersionUID = 1;

    public FedInfraDeleteException(int errorCode, String resourceBundle, String messageKey, Object[] textInserts, Collection failed) {
        super(errorCode, resourceBundle, messageKey, textInserts, failed);
    }
}
