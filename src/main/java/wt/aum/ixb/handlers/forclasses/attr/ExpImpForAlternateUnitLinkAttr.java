package wt.aum.ixb.handlers.forclasses.attr;

import wt.aum.AlternateUnitLink;
import wt.aum.AlternateUnitOfMeasure;
import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.ixb.publicforhandlers.LogHelper;
import wt.ixb.publicforhandlers.ixbResource;
import wt.util.WTException;

public class ExpImpForAlternateUnitLinkAttr extends AttributeExporterImporterTemplate {

	private static final String UNIT = "alternateUnit/unit";
	private static final String NUMERATOR = "alternateUnit/numerator";
	private static final String DENOMINATOR = "alternateUnit/denominator";

	@Override
	public void exportAttribute(Object ob, IxbElement element, Exporter exporter) throws WTException {
		AlternateUnitOfMeasure unit = ((AlternateUnitLink) ob).getAlternateUnit();
		if (unit.getUnit() != null)
			element.addValue(UNIT, unit.getUnit().toString());
		element.addValue(NUMERATOR, Double.toString(unit.getNumerator()));
		element.addValue(DENOMINATOR, Double.toString(unit.getDenominator()));
	}

	@Override
	public Object importAttribute(Object ob, IxbElement element, Importer importer) throws WTException {
		AlternateUnitLink link = (AlternateUnitLink) ob;
		AlternateUnitOfMeasure unit = link.getAlternateUnit();
		String name = element.getValue(UNIT);
		String numerator = element.getValue(NUMERATOR);
		String denominator = element.getValue(DENOMINATOR);
		if ((name != null && !name.equals(String.valueOf(unit.getUnit())))
				|| (numerator != null && Double.parseDouble(numerator) != unit.getNumerator())
				|| (denominator != null && Double.parseDouble(denominator) != unit.getDenominator()))
			LogHelper.userError(ixbResource.ALTERNATE_UNIT_CONVERSION_CHANGED, new Object[] { name, numerator, denominator,
					String.valueOf(unit.getUnit()), Double.toString(unit.getNumerator()), Double.toString(unit.getDenominator()) });
		return link;
	}
}
