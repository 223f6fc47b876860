package wt.epm.util;

public class EPMCannotDeleteWorkspaceFolderException extends EPMException {

    static final long serialVersionUID = 1;

    public EPMCannotDeleteWorkspaceFolderException(String resourceBundle, String messageKey, Object[] textInserts) {
        super(resourceBundle, messageKey, textInserts);
    }
}
