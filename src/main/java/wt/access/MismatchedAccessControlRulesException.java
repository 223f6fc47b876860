/*
 * Signals access control rules that do not match and can carry the affected rules. The
 * constructors only pass their arguments to AccessControlException, so the rule set stays null
 * unless the protected setter is called, and callers of getAccessControlRules must handle null.
 */
package wt.access;

import java.io.Serializable;
import java.util.Set;

public class MismatchedAccessControlRulesException extends AccessControlException
		implements Serializable {
	
	private Set<AccessControlRule> accessControlRules = null;

	public Set<AccessControlRule> getAccessControlRules() {
		return accessControlRules;
	}
	
	/**
	 * The set is stored by reference, so later changes to it show through the getter.
	 */
	protected void setAccessControlRules(Set<AccessControlRule> accessControlRules) {
		this.accessControlRules = accessControlRules;
	}

	public MismatchedAccessControlRulesException() {
	}

	public MismatchedAccessControlRulesException(final String message) {
		super(message);
	}

    public MismatchedAccessControlRulesException(final Exception nestedException) {
        super(nestedException);
    }	
	
	public MismatchedAccessControlRulesException(final Exception nestedException,
			final String message) {
		super(nestedException, message);
	}
	
	public MismatchedAccessControlRulesException(final Exception nestedException,
			final String message, final String resource, final Object[] args) {
		super(nestedException, message, resource, args);
	}
	
	
} //MismatchedAccessControlRulesException
