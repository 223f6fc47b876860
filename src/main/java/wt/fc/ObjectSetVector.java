package wt.fc;

import java.util.Vector;

public class ObjectSetVector extends ObjectVector
{
	static final long serialVersionUID = 1;

	public ObjectSetVector()
	{
		super();
	}

	public ObjectSetVector(Vector vector)
	{
		super(vector);
	}
}
