package wt.ixb.publicforhandlers;

import wt.enterprise.TemplateInfo;
import wt.enterprise.Templateable;
import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ExpImpForTemplateableAttr {

	private static final String TEMPLATED = "templateInfo/templated";
	private static final String ENABLED = "templateInfo/enabled";

	private ExpImpForTemplateableAttr() {
	}

	public static void exportTemplateAttributes(Object object, IxbElement element, Exporter exporter) throws WTException {
		TemplateInfo template = object instanceof Templateable ? ((Templateable) object).getTemplate() : null;
		if (template != null) {
			IxbElement info = element.addElement("templateInfo");
			info.addValue("templated", Boolean.toString(template.isTemplated()));
			info.addValue("enabled", Boolean.toString(template.isEnabled()));
		}
	}

	public static Object importTemplateAttributes(Object object, IxbElement element, Importer importer) throws WTException {
		if (object instanceof Templateable && element.getValue(TEMPLATED) != null) {
			TemplateInfo template = ((Templateable) object).getTemplate() != null ? ((Templateable) object).getTemplate() : new TemplateInfo();
			template.setTemplated(Boolean.parseBoolean(element.getValue(TEMPLATED)));
			template.setEnabled(Boolean.parseBoolean(element.getValue(ENABLED)));
			try {
				((Templateable) object).setTemplate(template);
			}
			catch (WTPropertyVetoException e) {
				throw new WTException(e);
			}
		}
		return object;
	}
}
