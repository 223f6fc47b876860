package wt.ixb.publicforapps.filter;

import java.io.Serializable;
import java.util.Map;

import wt.ixb.publicforapps.ContentFilterIfc.ContentFilterValue;
import wt.util.WTException;

public interface GlobalContentFilterIfc extends Serializable {

	public ContentFilterValue shouldExport(Object input) throws WTException;

	public ContentFilterValue shouldExport(Object contentInfo, Map<Class, Object> input) throws WTException;
}
