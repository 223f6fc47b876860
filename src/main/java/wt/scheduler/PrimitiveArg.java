package wt.scheduler;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.queue.MethodArgument;
import wt.util.WTException;

public class PrimitiveArg extends ScheduleMethodArg
{
	static final long serialVersionUID = 1;
	static final String CLASSNAME = PrimitiveArg.class.getName();

	public static final String ARG_VAL = "argVal";

	MethodArgument argVal;

	public static PrimitiveArg newPrimitiveArg() throws WTException
	{
		return new PrimitiveArg();
	}

	public void setArgVal(MethodArgument argVal)
	{
		this.argVal = argVal;
	}

	public MethodArgument getMethodArgument()
	{
		return argVal;
	}

	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException
	{
		super.writeExternal(output);
		output.writeObject(argVal);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		super.readExternal(input);
		argVal = (MethodArgument) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		super.writeExternal(output);
		output.setObject(ARG_VAL, argVal);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		super.readExternal(input);
		argVal = (MethodArgument) input.getObject(ARG_VAL);
	}
}
