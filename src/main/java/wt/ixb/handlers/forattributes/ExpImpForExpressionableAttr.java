/*
 * Carries an object's expression string through export and import under the single value name
 * "expression". Export writes the trimmed string only when it is non-null and non-empty. Import
 * reads that value back and sets it trimmed on the same object, leaving the existing expression in
 * place when the value is absent or empty.
 */
package wt.ixb.handlers.forattributes;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.option.Expressionable;
import wt.util.WTException;

@ExportableType(handlerType="Attribute", className=Expressionable.class, generateCode=false)
public class ExpImpForExpressionableAttr
extends _ExpImpForExpressionableAttr {

	static final String XML_EXPRESSION = "expression";

	@Override
	public void exportAttribute(Object ob, IxbElement element,
								Exporter exporter) throws WTException {
		Expressionable expressionable = (Expressionable) ob;
		String expressionValue = expressionable.getExpressionString();
		// A string of only spaces is not empty, so it passes this check and is written as an empty
		// value after trim().
		if (expressionValue != null && expressionValue.isEmpty() == false) {
			element.addValue(XML_EXPRESSION,
							 expressionValue.trim());
		}
	}


	@Override
	public Object importAttribute(Object ob, IxbElement element,
								  Importer importer) throws WTException {
		Expressionable expressionable = (Expressionable) ob;
		
		try {

			String expressionVal = element.getValue(XML_EXPRESSION);
			if (expressionVal != null && expressionVal.isEmpty() == false) {
				expressionable.setExpressionString(expressionVal.trim());
			}

			return expressionable;

		}

		catch (Exception e) {
			// The rethrown WTException keeps only the message text, so the original exception is
			// not attached as a cause.
			throw new WTException(e.getLocalizedMessage());
		}
	}

}
