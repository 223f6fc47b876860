package wt.ixb.publicforapps;

import java.io.Serializable;

import wt.util.WTException;

public interface ContentFilterIfc extends Serializable {

	public enum ContentFilterValue { INCLUDED, EXCLUDED, UNDECIDED }

	public ContentFilterValue shouldExport(Object input) throws WTException;
}
