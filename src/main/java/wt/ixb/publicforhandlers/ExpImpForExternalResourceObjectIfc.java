package wt.ixb.publicforhandlers;

import java.util.Locale;
import java.util.Vector;

import wt.ixb.publicforapps.Exporter;
import wt.util.WTException;

public interface ExpImpForExternalResourceObjectIfc {

	public Vector getExternalResourceMetaData(Object ob, Locale loc, Exporter exporter, int resourceType)
			throws WTException;
}
