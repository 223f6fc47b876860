package wt.export;

import java.util.Vector;

public class ExportUtility {

	private static final String SEPARATOR = ",";

	private static final ThreadLocal<Vector> outputVector = new ThreadLocal<Vector>() {
		protected Vector initialValue() {
			return new Vector();
		}
	};

	private final StringBuilder element = new StringBuilder();

	private boolean emptyElement = true;

	public static Vector getOutputVector() {
		return outputVector.get();
	}

	public void resetOutputVector() {
		outputVector.set(new Vector());
	}

	public void addToOutputVector(String line) {
		outputVector.get().addElement(line == null ? element.toString() : line);
	}

	public void resetElement() {
		element.setLength(0);
		emptyElement = true;
	}

	public void appendToElement(String value) {
		if (!emptyElement) {
			element.append(SEPARATOR);
		}
		if (value != null) {
			element.append(value);
		}
		emptyElement = false;
	}

	public void appendNameValuePairToElement(String name, String value) {
		appendToElement(name);
		appendToElement(value);
	}
}
