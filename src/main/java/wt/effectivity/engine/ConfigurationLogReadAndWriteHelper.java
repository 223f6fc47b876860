package wt.effectivity.engine;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ConfigurationLogReadAndWriteHelper {

	private final TransformConfigurationLogElements transformer;

	public ConfigurationLogReadAndWriteHelper(TransformConfigurationLogElements transformer) {
		this.transformer = transformer;
	}

	public Element addXMLRepresentation(List cins, String elementName, AATLight aat) {
		Element element = DocumentHelper.createElement(elementName);
		for (Object cin : cins)
			element.add(transformer.createCinElement((CIN) cin, aat));
		return element;
	}
}
