package wt.change2.ixb.attr;

import wt.change2.ExecutionMode;
import wt.change2.WTChangeActivity2;
import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ExpImpForWTChangeActivity2Attr extends AttributeExporterImporterTemplate {

	private static final String NEED_DATE = "needDate";
	private static final String REVIEW_REQUIRED = "reviewRequired";
	private static final String EXECUTION_MODE = "executionMode";

	@Override
	public void exportAttribute(Object ob, IxbElement element, Exporter exporter) throws WTException {
		WTChangeActivity2 activity = (WTChangeActivity2) ob;
		if (activity.getNeedDate() != null)
			element.addValue(NEED_DATE, ExpImpChangeHelper.convertToString(activity.getNeedDate(), true));
		element.addValue(REVIEW_REQUIRED, Boolean.toString(activity.isReviewRequired()));
		if (activity.getExecutionMode() != null)
			element.addValue(EXECUTION_MODE, activity.getExecutionMode().toString());
	}

	@Override
	public Object importAttribute(Object ob, IxbElement element, Importer importer) throws WTException {
		WTChangeActivity2 activity = (WTChangeActivity2) ob;
		try {
			activity.setNeedDate(ExpImpChangeHelper.convertToTimestamp(element.getValue(NEED_DATE), false));
			Boolean reviewRequired = ExpImpChangeHelper.convertToBoolean(element.getValue(REVIEW_REQUIRED));
			if (reviewRequired != null)
				activity.setReviewRequired(reviewRequired);
			String mode = element.getValue(EXECUTION_MODE);
			if (mode != null)
				activity.setExecutionMode(ExecutionMode.toExecutionMode(mode));
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return activity;
	}
}
