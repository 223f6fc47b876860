package wt.fc;

import java.util.Enumeration;
import java.util.Vector;

public interface ObjectVectorIfc extends java.io.Serializable
{
	void addElement(Object obj);

	Object elementAt(int index);

	int size();

	Enumeration elements();

	Vector getVector();

	Object firstElement();

	Object lastElement();

	boolean removeElement(Object obj);

	boolean isEmpty();

	default void append(ObjectVectorIfc other)
	{
		for (Enumeration e = other.elements(); e.hasMoreElements();)
			addElement(e.nextElement());
	}
}
