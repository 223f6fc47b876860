package wt.change2.ixb.attr;

import wt.change2.ChangeRecord2;
import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.lifecycle.Transition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ExpImpForChangeRecord2Attr extends AttributeExporterImporterTemplate {

	private static final String DESCRIPTION = "description";
	private static final String TARGET_TRANSITION = "targetTransition";

	@Override
	public void exportAttribute(Object ob, IxbElement element, Exporter exporter) throws WTException {
		ChangeRecord2 link = (ChangeRecord2) ob;
		if (link.getDescription() != null)
			element.addValue(DESCRIPTION, link.getDescription());
		if (link.getTargetTransition() != null)
			element.addValue(TARGET_TRANSITION, link.getTargetTransition().toString());
	}

	@Override
	public Object importAttribute(Object ob, IxbElement element, Importer importer) throws WTException {
		ChangeRecord2 link = (ChangeRecord2) ob;
		try {
			link.setDescription(element.getValue(DESCRIPTION));
			String transition = element.getValue(TARGET_TRANSITION);
			link.setTargetTransition(transition == null ? null : Transition.toTransition(transition));
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return link;
	}
}
