package wt.ixb.handlers.forattributes;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.ixb.util.IXBVersionHelper;
import wt.series.MultilevelSeries;
import wt.series.SeriesVersionSchemeMismatchException;
import wt.util.WTException;
import wt.vc.VersionControlHelper;
import wt.vc.VersionIdentifier;
import wt.vc.Versioned;

public class ExpImpForFlexibleVersioningAttr extends AttributeExporterImporterTemplate {

	private static final String XML_FLEXIBLE_VERSIONING = "flexibleVersioning";
	private static final String XML_SERIES = "series";
	private static final String XML_VALUE = "value";
	private static final String XML_LEVEL = "level";

	@Override
	public void exportAttribute(Object ob, IxbElement element, Exporter exporter) throws WTException {
		VersionIdentifier vi = VersionControlHelper.getVersionIdentifier((Versioned) ob);
		if (vi == null || vi.getSeries() == null) {
			return;
		}
		IxbElement versioning = element.addElement(XML_FLEXIBLE_VERSIONING);
		versioning.addValue(XML_SERIES, vi.getSeries().getUniqueSeriesName());
		versioning.addValue(XML_VALUE, vi.getValue());
		versioning.addValue(XML_LEVEL, vi.getSeries().getLevel().toString());
	}

	@Override
	public Object importAttribute(Object ob, IxbElement element, Importer importer) throws WTException {
		IxbElement versioning = element.getElement(XML_FLEXIBLE_VERSIONING);
		if (versioning == null || versioning.getValue(XML_SERIES) == null || versioning.getValue(XML_VALUE) == null) {
			return ob;
		}
		MultilevelSeries series = MultilevelSeries.newMultiLevelSeriesFromSeriesName(versioning.getValue(XML_SERIES));
		try {
			series.setValueWithValidation(versioning.getValue(XML_VALUE), Integer.parseInt(versioning.getValue(XML_LEVEL)));
		} catch (SeriesVersionSchemeMismatchException e) {
			throw new WTException(e);
		}
		IXBVersionHelper.setNewVersion((Versioned) ob, series);
		return ob;
	}
}
