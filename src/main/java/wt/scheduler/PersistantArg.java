package wt.scheduler;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.queue.MethodArgument;
import wt.util.WTException;
import wt.util.WTRuntimeException;

public class PersistantArg extends ScheduleMethodArg
{
	static final long serialVersionUID = 1;
	static final String CLASSNAME = PersistantArg.class.getName();

	public static final String CLASS_NAME = "className";
	public static final String ARG_REF = "argRef";

	String className;
	ObjectReference argRef;

	public static PersistantArg newPersistantArg() throws WTException
	{
		return new PersistantArg();
	}

	public void setClassName(String className)
	{
		this.className = className;
	}

	public void setArgRef(ObjectReference argRef)
	{
		this.argRef = argRef;
		if (argRef != null)
			className = argRef.getObject().getClass().getName();
	}

	public MethodArgument getMethodArgument()
	{
		try
		{
			Class argClass = Class.forName(className);
			Object value = argRef != null ? argRef.getObject() : argClass.getDeclaredConstructor().newInstance();
			return new MethodArgument(argClass, value);
		}
		catch (ReflectiveOperationException e)
		{
			throw new WTRuntimeException(e);
		}
	}

	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException
	{
		super.writeExternal(output);
		output.writeObject(className);
		output.writeObject(argRef);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		super.readExternal(input);
		className = (String) input.readObject();
		argRef = (ObjectReference) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		super.writeExternal(output);
		output.setString(CLASS_NAME, className);
		output.writeObject(ARG_REF, argRef, ObjectReference.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		super.readExternal(input);
		className = input.getString(CLASS_NAME);
		argRef = (ObjectReference) input.readObject(ARG_REF, argRef, ObjectReference.class, true);
	}
}
