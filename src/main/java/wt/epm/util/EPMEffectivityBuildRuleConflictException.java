package wt.epm.util;

public class EPMEffectivityBuildRuleConflictException extends EPMException {

    static final long serialVersionUID = 1;

    public EPMEffectivityBuildRuleConflictException(String resourceBundle, String messageKey, Object[] textInserts) {
        super(resourceBundle, messageKey, textInserts);
    }
}
