package wt.clients.util;

import java.util.Vector;

public class StringVector extends Vector<String> {

	static final long serialVersionUID = 1;

	public StringVector() {
	}

	public StringVector(String[] items) {
		super(items.length);
		for (int i = 0; i < items.length; i++)
			addElement(items[i]);
	}
}
