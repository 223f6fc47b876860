package wt.pds;

import java.util.Enumeration;

import wt.fc.ObjectVectorIfc;

public class ObjectVectorOidArray extends RawOidHolderArray
{
	static final long serialVersionUID = 1;

	public ObjectVectorOidArray(ObjectVectorIfc rows, int classnameColumn)
	{
		super(toOids(rows, classnameColumn));
	}

	private static Object[] toOids(ObjectVectorIfc rows, int classnameColumn)
	{
		Object[] oids = new Object[rows.size()];
		int i = 0;
		for (Enumeration e = rows.elements(); e.hasMoreElements();)
		{
			Object[] row = (Object[]) e.nextElement();
			oids[i++] = new Object[] { row[classnameColumn - 1], row[classnameColumn] };
		}
		return oids;
	}
}
