package wt.facade.ixndb.mould;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DiffCollector {

	private final Map<String, List<String>> addedElements = new LinkedHashMap<String, List<String>>();

	private final Map<String, List<String>> removedElements = new LinkedHashMap<String, List<String>>();

	public void addAddedElements(String element, Vector<String> children) {
		add(addedElements, element, children);
	}

	public void addRemovedElements(String element, Vector<String> children) {
		add(removedElements, element, children);
	}

	private static void add(Map<String, List<String>> elements, String element, Vector<String> children) {
		List<String> known = elements.get(element);
		if (known == null) {
			elements.put(element, new Vector<String>(children));
		} else {
			known.addAll(children);
		}
	}
}
