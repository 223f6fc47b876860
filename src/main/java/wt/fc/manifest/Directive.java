package wt.fc.manifest;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public interface Directive {
	void addOperation(Directive directive) throws WTException;

	DirectiveResult getResult();

	void setResult(DirectiveResult result) throws WTPropertyVetoException;
}
