package wt.change2.ixb.attr;

import wt.change2.AffectedActivityData;
import wt.change2.ChangeIntent;
import wt.change2.InventoryDisposition;
import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ExpImpForAffectedActivityDataAttr extends AttributeExporterImporterTemplate {

	private static final String DESCRIPTION = "description";
	private static final String DISPOSITION_COMMENTS = "dispositionComments";
	private static final String INVENTORY_DISPOSITION = "inventoryDisposition";
	private static final String ON_ORDER_DISPOSITION = "onOrderDisposition";
	private static final String FINISHED_DISPOSITION = "finishedDisposition";
	private static final String CHANGE_INTENT = "changeIntent";

	@Override
	public void exportAttribute(Object ob, IxbElement element, Exporter exporter) throws WTException {
		AffectedActivityData link = (AffectedActivityData) ob;
		addValue(element, DESCRIPTION, link.getDescription());
		addValue(element, DISPOSITION_COMMENTS, link.getDispositionComments());
		addValue(element, INVENTORY_DISPOSITION, ExpImpChangeHelper.convertToString(link.getInventoryDisposition(), false));
		addValue(element, ON_ORDER_DISPOSITION, ExpImpChangeHelper.convertToString(link.getOnOrderDisposition(), false));
		addValue(element, FINISHED_DISPOSITION, ExpImpChangeHelper.convertToString(link.getFinishedDisposition(), false));
		addValue(element, CHANGE_INTENT, ExpImpChangeHelper.convertToString(link.getChangeIntent(), false));
	}

	private static void addValue(IxbElement element, String tag, String value) throws WTException {
		if (value != null)
			element.addValue(tag, value);
	}

	@Override
	public Object importAttribute(Object ob, IxbElement element, Importer importer) throws WTException {
		AffectedActivityData link = (AffectedActivityData) ob;
		try {
			link.setDescription(element.getValue(DESCRIPTION));
			link.setDispositionComments(element.getValue(DISPOSITION_COMMENTS));
			link.setInventoryDisposition(disposition(element.getValue(INVENTORY_DISPOSITION)));
			link.setOnOrderDisposition(disposition(element.getValue(ON_ORDER_DISPOSITION)));
			link.setFinishedDisposition(disposition(element.getValue(FINISHED_DISPOSITION)));
			String intent = element.getValue(CHANGE_INTENT);
			link.setChangeIntent(intent == null ? null : ChangeIntent.toChangeIntent(intent));
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return link;
	}

	private static InventoryDisposition disposition(String value) throws WTException {
		return value == null ? null : InventoryDisposition.toInventoryDisposition(value);
	}
}
