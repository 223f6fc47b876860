package wt.ixb.publicforhandlers;

import java.io.InputStream;
import java.util.Locale;
import java.util.Vector;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.util.WTException;

public interface ExpImpForExternalResourceObjectIfc {

	public Vector getExternalResourceMetaData(Object ob, Locale loc, Exporter exporter, int resourceType)
			throws WTException;

	public InputStream getExternalResourceContent(Object ob, Object resKey, Locale loc, Exporter exporter, int resourceType)
			throws WTException;

	public void checkConflictForExternalResources(Object ob, IxbElement element, Importer importer, int resourceType) throws WTException;

	public Object importExternalResources(Object ob, IxbElement element, Importer importer, int resourceType) throws WTException;
}
