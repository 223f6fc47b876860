package wt.ixb.publicforhandlers;

import wt.fc.collections.WTCollection;
import wt.ixb.publicforapps.Exporter;
import wt.util.WTException;

public interface ClassExporter {

	public void reset() throws WTException;

	public void prepareForExport(WTCollection objects, Exporter exporter) throws WTException;

	public void exportObject(Object object, Exporter exporter) throws WTException;

	public void finalizeExport(Exporter exporter) throws WTException;

	public int getExportPriority() throws WTException;

	public boolean hasAdditionalExportPriority() throws WTException;

	public int getAdditionalExportPriority(Object object) throws WTException;
}
