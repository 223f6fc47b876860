package wt.fc.manifest;

import wt.util.WTException;

public interface Directive {
	void addOperation(Directive directive) throws WTException;

	DirectiveResult getResult();
}
