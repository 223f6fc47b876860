package wt.fc;

import java.util.Enumeration;
import java.util.Vector;

import wt.util.EnumeratorVector;

public class ObjectVector implements ObjectVectorIfc
{
	static final long serialVersionUID = 1;

	private Vector vector;

	public ObjectVector()
	{
		vector = new Vector();
	}

	public ObjectVector(Vector vector)
	{
		this.vector = (vector != null) ? vector : new Vector();
	}

	@Override
	public void addElement(Object obj)
	{
		vector.addElement(obj);
	}

	@Override
	public Object elementAt(int index)
	{
		return vector.elementAt(index);
	}

	@Override
	public int size()
	{
		return vector.size();
	}

	public boolean contains(Object obj)
	{
		return vector.contains(obj);
	}

	@Override
	public boolean removeElement(Object obj)
	{
		return vector.removeElement(obj);
	}

	@Override
	public boolean isEmpty()
	{
		return vector.isEmpty();
	}

	@Override
	public Enumeration elements()
	{
		return new EnumeratorVector(vector);
	}

	@Override
	public Vector getVector()
	{
		return vector;
	}

	@Override
	public Object firstElement()
	{
		return vector.firstElement();
	}

	@Override
	public Object lastElement()
	{
		return vector.lastElement();
	}

	@Override
	public String toString()
	{
		return vector.toString();
	}
}
