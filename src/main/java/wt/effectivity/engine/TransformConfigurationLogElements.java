package wt.effectivity.engine;

import java.util.Date;
import java.util.Enumeration;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class TransformConfigurationLogElements {

	public Document createConfigLogDocument(EffectivityConfiguration configuration) {
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("ConfigurationLog");
		root.addAttribute("ci", configuration.getCiName());
		root.addElement("LogGenerationDate").addText(new Date().toString());
		addRequirements(root.addElement("Requirements"), configuration.getRequirementTree());
		return doc;
	}

	public Element createCinElement(CIN cin, AATLight aat) {
		Element element = DocumentHelper.createElement("ChangeDirective");
		element.addAttribute("name", cin.getName());
		element.addAttribute("effectivity", rangeOf(cin.getEffectivity()));
		EffTypeValidity[] validities = cin.getSetOfEffTypeValidity();
		for (int i = 0; validities != null && i < validities.length; i++) {
			Element validity = element.addElement("Validity");
			validity.addAttribute("type", validities[i].getEffType().toString());
			validity.addAttribute("id", validities[i].getEffTypeId());
			validity.addAttribute("range", EffUtil.binaryVectorToRange(validities[i].getEffTypeVector()));
			validity.addAttribute("msn", EffUtil.binaryVectorToRange(validities[i].getMsnVector()));
		}
		return element;
	}

	private void addRequirements(Element parent, RequirementNode node) {
		for (Enumeration children = node.children(); children.hasMoreElements();) {
			RequirementNode child = (RequirementNode) children.nextElement();
			Requirement req = (Requirement) child.getUserObject();
			Element element = parent.addElement("Requirement");
			element.addAttribute("name", req.getName());
			element.addAttribute("masterCin", req.getMasterCin() == null ? "" : req.getMasterCin().getName());
			element.addAttribute("effectivity", rangeOf(req.getEffectivity()));
			if (req.getStatus() != null)
				element.addAttribute("status", req.getStatus());
			addRequirements(element, child);
		}
	}

	private static String rangeOf(Effectivity effectivity) {
		String range = (effectivity == null) ? null : effectivity.getRange();
		return range == null ? "" : range;
	}
}
