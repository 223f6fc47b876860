package wt.epm.util;

public class EPMLinkModificationException extends EPMException {

    static final long serialVersionUID = 1;

    public EPMLinkModificationException(String resourceBundle, String messageKey, Object[] textInserts) {
        super(resourceBundle, messageKey, textInserts);
    }
}
