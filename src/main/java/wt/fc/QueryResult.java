package wt.fc;

import java.util.Enumeration;
import java.util.NoSuchElementException;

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
