package wt.fc;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Vector;

public class QueryResult implements Enumeration, java.io.Serializable
{
	static final long serialVersionUID = 1;

	private ObjectVectorIfc objectVector;
	private int position;

	public QueryResult()
	{
		this(new ObjectVector());
	}

	public QueryResult(ObjectVectorIfc objectVector)
	{
		this.objectVector = (objectVector != null) ? objectVector : new ObjectVector();
	}

	@Override
	public boolean hasMoreElements()
	{
		return position < objectVector.size();
	}

	@Override
	public Object nextElement()
	{
		if (position >= objectVector.size())
			throw new NoSuchElementException();
		return objectVector.elementAt(position++);
	}

	public int size()
	{
		return objectVector.size();
	}

	public Enumeration reset()
	{
		position = 0;
		return this;
	}

	public boolean append(ObjectVectorIfc other)
	{
		if (other == null)
			return false;
		for (int i = 0; i < other.size(); i++)
			objectVector.addElement(other.elementAt(i));
		return other.size() > 0;
	}

	public boolean appendObjectVector(ObjectVector other)
	{
		return append(other);
	}

	public ObjectVector getObjectVector()
	{
		return (objectVector instanceof ObjectVector) ? (ObjectVector) objectVector : new ObjectVector(objectVector.getVector());
	}

	public ObjectVectorIfc getObjectVectorIfc()
	{
		return objectVector;
	}

	public Vector getVector()
	{
		return objectVector.getVector();
	}

	public Iterator persistableIterator()
	{
		List<Object> persistables = new ArrayList<Object>(objectVector.size());
		for (int i = 0; i < objectVector.size(); i++)
		{
			Object element = objectVector.elementAt(i);
			persistables.add((element instanceof WTReference) ? ((WTReference) element).getObject() : element);
		}
		return persistables.iterator();
	}

	public Enumeration getEnumeration()
	{
		return objectVector.elements();
	}

	@Override
	public String toString()
	{
		return objectVector.toString();
	}
}
