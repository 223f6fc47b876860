package wt.ixb.handlers.forattributes;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.option.ExpressionAssignable;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ExpImpForExpressionAssignableAttr extends AttributeExporterImporterTemplate {

	static final String XML_EXPRESSION = "assignedExpression";

	@Override
	public void exportAttribute(Object ob, IxbElement element, Exporter exporter) throws WTException {
		if (!(ob instanceof ExpressionAssignable))
			return;
		String expression = ((ExpressionAssignable) ob).getExpression();
		if (expression != null && !expression.isEmpty())
			element.addValue(XML_EXPRESSION, expression.trim());
	}

	@Override
	public Object importAttribute(Object ob, IxbElement element, Importer importer) throws WTException {
		String expression = element.getValue(XML_EXPRESSION);
		if (ob instanceof ExpressionAssignable && expression != null && !expression.isEmpty()) {
			try {
				((ExpressionAssignable) ob).setExpression(expression.trim());
			}
			catch (WTPropertyVetoException e) {
				throw new WTException(e);
			}
		}
		return ob;
	}
}
