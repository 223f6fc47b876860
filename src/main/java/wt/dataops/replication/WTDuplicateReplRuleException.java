package wt.dataops.replication;

import wt.util.WTException;

/**
 * A replication rule that duplicates another rule of the same site, or that names two vaults of
 * one site.
 */
public class WTDuplicateReplRuleException extends WTException {

	static final long serialVersionUID = 1;

	public WTDuplicateReplRuleException(String resourceBundle, String messageKey, Object[] textInserts) {
		super(resourceBundle, messageKey, textInserts);
	}
}
