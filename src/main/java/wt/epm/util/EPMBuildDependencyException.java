package wt.epm.util;

public class EPMBuildDependencyException extends EPMException {

    static final long serialVersionUID = 1;

    public EPMBuildDependencyException(String resourceBundle, String messageKey, Object[] textInserts) {
        super(resourceBundle, messageKey, textInserts);
    }
}
