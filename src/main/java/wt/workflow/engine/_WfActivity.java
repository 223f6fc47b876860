package wt.workflow.engine;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public abstract class _WfActivity extends WTObject implements Externalizable
{
	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.workflow.engine.engineResource";
	static final String CLASSNAME = WfActivity.class.getName();

	public static final String NAME = "name";
	public static final String PARENT_PROCESS_REF = "parentProcessRef";
	public static final String TEMPLATE_REFERENCE = "templateReference";
	public static final String CONTEXT = "context";

	String name;
	ObjectReference parentProcessRef;
	ObjectReference templateReference;
	ProcessData context;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public ObjectReference getParentProcessRef()
	{
		return parentProcessRef;
	}

	public void setParentProcessRef(ObjectReference parentProcessRef)
	{
		this.parentProcessRef = parentProcessRef;
	}

	public ObjectReference getTemplateReference()
	{
		return templateReference;
	}

	public void setTemplateReference(ObjectReference templateReference)
	{
		this.templateReference = templateReference;
	}

	public ProcessData getContext()
	{
		return context;
	}

	public void setContext(ProcessData context)
	{
		this.context = context;
	}

	@Override
	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public static final long EXTERNALIZATION_VERSION_UID = 5238764019926351871L;

	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(name);
		output.writeObject(parentProcessRef);
		output.writeObject(templateReference);
		output.writeObject(context);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		long version = input.readLong();
		readVersion((WfActivity) this, input, version, false, false);
	}

	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		super.writeExternal(output);
		output.setString(NAME, name);
		output.writeObject(PARENT_PROCESS_REF, parentProcessRef, ObjectReference.class, true);
		output.writeObject(TEMPLATE_REFERENCE, templateReference, ObjectReference.class, true);
		output.setSmallObject(CONTEXT, context);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		super.readExternal(input);
		name = input.getString(NAME);
		parentProcessRef = (ObjectReference) input.readObject(PARENT_PROCESS_REF, parentProcessRef, ObjectReference.class, true);
		templateReference = (ObjectReference) input.readObject(TEMPLATE_REFERENCE, templateReference, ObjectReference.class, true);
		context = (ProcessData) input.getSmallObject(CONTEXT);
	}

	boolean readVersion5238764019926351871(ObjectInput input, long version, boolean superDone)
		throws IOException, ClassNotFoundException
	{
		if (!superDone)
			super.readExternal(input);
		name = (String) input.readObject();
		parentProcessRef = (ObjectReference) input.readObject();
		templateReference = (ObjectReference) input.readObject();
		context = (ProcessData) input.readObject();
		return true;
	}

	protected boolean readVersion(WfActivity thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone)
		throws IOException, ClassNotFoundException
	{
		if (version == EXTERNALIZATION_VERSION_UID)
			return readVersion5238764019926351871(input, version, superDone);

		boolean success = readOldVersion(input, version, passThrough, superDone);
		if (input instanceof PDSObjectInput)
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		return success;
	}

	boolean readOldVersion(ObjectInput input, long version, boolean passThrough, boolean superDone)
		throws IOException, ClassNotFoundException
	{
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
			+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}
}
