package wt.shadow;

import wt.util.WTException;

public interface SCNode {

	boolean isDeletable() throws WTException;

	boolean isMarkedForDelete();

	void markForDelete() throws WTException;

	SCNode getParentNode() throws WTException;

	ShadowContext getShadowContext();
}
