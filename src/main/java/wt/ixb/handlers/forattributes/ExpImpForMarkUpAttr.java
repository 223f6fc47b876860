package wt.ixb.handlers.forattributes;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.viewmarkup.MarkUp;
import wt.viewmarkup.MarkUpType;

@ExportableType(handlerType = "Attribute", className = MarkUp.class, generateCode = false)
public class ExpImpForMarkUpAttr extends AttributeExporterImporterTemplate {

	private static final String NAME = "name";
	private static final String DESCRIPTION = "description";
	private static final String ADDITIONAL_INFO = "additionalInfo";
	private static final String MARK_UP_TYPE = "MarkUpType";
	private static final String ALLOW_COPY_FORWARD = "allowCopyForward";

	@Override
	public void exportAttribute(Object ob, IxbElement element, Exporter exporter) throws WTException {
		if (!(ob instanceof MarkUp))
			return;
		MarkUp markUp = (MarkUp) ob;
		if (markUp.getName() != null)
			element.addValue(NAME, markUp.getName());
		if (markUp.getDescription() != null)
			element.addValue(DESCRIPTION, markUp.getDescription());
		if (markUp.getAdditionalInfo() != null)
			element.addValue(ADDITIONAL_INFO, markUp.getAdditionalInfo());
		if (markUp.getMarkUpType() != null)
			element.addValue(MARK_UP_TYPE, markUp.getMarkUpType().toString());
		element.addValue(ALLOW_COPY_FORWARD, markUp.isAllowCopyForward());
	}

	@Override
	public Object importAttribute(Object ob, IxbElement element, Importer importer) throws WTException {
		if (!(ob instanceof MarkUp))
			return ob;
		MarkUp markUp = (MarkUp) ob;
		try {
			if (element.getValue(NAME) != null)
				markUp.setName(element.getValue(NAME));
			if (element.getValue(DESCRIPTION) != null)
				markUp.setDescription(element.getValue(DESCRIPTION));
			if (element.getValue(ADDITIONAL_INFO) != null)
				markUp.setAdditionalInfo(element.getValue(ADDITIONAL_INFO));
			if (element.getValue(MARK_UP_TYPE) != null)
				markUp.setMarkUpType(MarkUpType.toMarkUpType(element.getValue(MARK_UP_TYPE)));
			if (element.getValue(ALLOW_COPY_FORWARD) != null)
				markUp.setAllowCopyForward(element.getBooleanValue(ALLOW_COPY_FORWARD).booleanValue());
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return markUp;
	}
}
