package wt.fc.manifest;

import wt.fc.collections.WTKeyedMap;

public class ExistenceDirectiveResult implements DirectiveResult {

	static final long serialVersionUID = 1;

	private final WTKeyedMap existence;

	public ExistenceDirectiveResult(WTKeyedMap existence) {
		this.existence = existence;
	}

	public WTKeyedMap getExistence() {
		return existence;
	}
}
