package wt.query;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import wt.pds.AccessControllerProcessor;
import wt.pds.AttributeMapInfo;
import wt.pds.StatementSpec;
import wt.pom.PersistentObjectManager;
import wt.pom.WTConnection;
import wt.util.WTException;

public abstract class AbstractSubSelectTableExpression extends SubSelectExpression implements Externalizable
{
	private static final String CLASSNAME = AbstractSubSelectTableExpression.class.getName();

	static final long serialVersionUID = 1;

	public static final long EXTERNALIZATION_VERSION_UID = -2789532848258054697L;

	private boolean advancedQueryEnabled;

	protected AbstractSubSelectTableExpression()
	{
		super(null);
	}

	@Override
	public abstract Class getTableClass();

	public boolean isAdvancedQueryEnabled()
	{
		return advancedQueryEnabled;
	}

	public void setAdvancedQueryEnabled(boolean advancedQueryEnabled)
	{
		this.advancedQueryEnabled = advancedQueryEnabled;
	}

	public Object getBindParameter() throws WTException
	{
		return getSubSelect();
	}

	public String getExpression(AttributeMapInfo symboltable, AccessControllerProcessor acp, String prefix, int index, boolean notql,
			boolean hasWhereClause, boolean hasOrderClause) throws WTException
	{
		WTConnection connection = PersistentObjectManager.getUserConnection();
		String sql = connection.getPds().buildSubSelectSQL(connection, getSubSelect(), new ArrayList<Object>());
		return ((sql == null) ? "(SELECT NULL WHERE 1 = 0)" : sql) + " " + prefix + index;
	}

	public void writeExternal(ObjectOutput output) throws IOException
	{
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		output.writeBoolean(advancedQueryEnabled);
		output.writeObject(getSubSelect());
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		readVersion(this, input, input.readLong(), false, false);
	}

	protected boolean readVersion(AbstractSubSelectTableExpression thisObject, ObjectInput input, long readSerialVersionUID, boolean passThrough,
			boolean superDone) throws IOException, ClassNotFoundException
	{
		if (readSerialVersionUID != EXTERNALIZATION_VERSION_UID)
		{
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID
					+ " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		advancedQueryEnabled = input.readBoolean();
		try
		{
			setSubSelect((StatementSpec) input.readObject());
		}
		catch (wt.util.WTPropertyVetoException e)
		{
			throw new IOException(e);
		}
		return true;
	}
}
