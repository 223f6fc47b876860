package wt.ixb.publicforapps;

import java.util.Map;

import wt.fc.ObjectReference;

public interface ContentInfoHolder extends ContentFilterIfc {

	public Map getContentItemContentInfoMap();

	public String getName(ObjectReference reference);
}
