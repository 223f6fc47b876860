package wt.effectivity.engine;

import java.util.Comparator;

import wt.content.ApplicationData;

public class StepNumberComparator implements Comparator {

	public int compare(Object o1, Object o2) {
		return Integer.compare(stepNumber((ApplicationData) o1), stepNumber((ApplicationData) o2));
	}

	private static int stepNumber(ApplicationData data) {
		String name = data.getFileName();
		if (name == null || !name.startsWith("Step-"))
			return Integer.MAX_VALUE;
		int end = name.indexOf('.');
		try {
			return Integer.parseInt(name.substring(5, end < 0 ? name.length() : end));
		}
		catch (NumberFormatException e) {
			return Integer.MAX_VALUE;
		}
	}
}
