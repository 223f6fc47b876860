package wt.util;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

public class SerialEnumeration implements Enumeration, Serializable {

	static final long serialVersionUID = 1;

	private final Vector elements = new Vector();
	private int index;

	public SerialEnumeration(Enumeration source) {
		while (source.hasMoreElements())
			elements.addElement(source.nextElement());
	}

	public boolean hasMoreElements() {
		return index < elements.size();
	}

	public Object elementAt(int i) {
		return elements.elementAt(i);
	}

	public Object nextElement() {
		if (index >= elements.size())
			throw new NoSuchElementException();
		return elements.elementAt(index++);
	}
}
