package wt.series;

import java.util.HashSet;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import wt.util.WTMessage;

public class SeriesValidator {

	private static final String RESOURCE = "wt.series.seriesResource";

	public static boolean validateSeries(Element series, HashSet createdSeries, List errorMessages, boolean checkCreated) {
		boolean valid = true;
		String name = series.getAttribute("name").trim();
		if (name.length() == 0) {
			errorMessages.add(new WTMessage(RESOURCE, "2", null));
			return false;
		}
		if (checkCreated && !createdSeries.add(name)) {
			errorMessages.add(new WTMessage(RESOURCE, "3", new Object[] { name }));
			valid = false;
		}
		String alias = series.getAttribute("alias").trim();
		if (alias.length() > 0) {
			if (!SeriesCache.ALLOW_ALIAS_NAMES) {
				errorMessages.add(new WTMessage(RESOURCE, "4", new Object[] { name, alias }));
				valid = false;
			}
			else if (checkCreated && !createdSeries.add(alias)) {
				errorMessages.add(new WTMessage(RESOURCE, "3", new Object[] { alias }));
				valid = false;
			}
		}
		NodeList values = series.getElementsByTagName("value");
		if (values.getLength() == 0) {
			errorMessages.add(new WTMessage(RESOURCE, "5", new Object[] { name }));
			return false;
		}
		HashSet seen = new HashSet();
		for (int i = 0; i < values.getLength(); i++) {
			String value = values.item(i).getTextContent().trim();
			if (value.length() == 0) {
				errorMessages.add(new WTMessage(RESOURCE, "6", new Object[] { name, String.valueOf(i + 1) }));
				valid = false;
			}
			else if (!seen.add(value)) {
				errorMessages.add(new WTMessage(RESOURCE, "7", new Object[] { name, value }));
				valid = false;
			}
		}
		return valid;
	}
}
