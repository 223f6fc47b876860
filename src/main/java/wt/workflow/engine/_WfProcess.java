package wt.workflow.engine;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.team.TeamReference;
import wt.team.TeamTemplateReference;
import wt.util.WTPropertyVetoException;

public abstract class _WfProcess extends WTObject implements WTContained, Externalizable
{
	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.workflow.engine.engineResource";
	static final String CLASSNAME = WfProcess.class.getName();

	public static final String NAME = "name";
	public static final String STATE = "state";
	public static final String BUSINESS_OBJ_REFERENCE = "businessObjReference";
	public static final String DESCRIPTION = "description";
	public static final String PRIORITY = "priority";
	public static final String TIME_TO_START = "timeToStart";
	public static final String DEADLINE = "deadline";
	public static final String CONTEXT = "context";
	public static final String TEAM_TEMPLATE_ID = "teamTemplateId";
	public static final String TEAM_ID = "teamId";
	public static final String TEMPLATE = "template";

	String name;
	WfState state;
	String businessObjReference;
	String description;
	int priority;
	Timestamp timeToStart;
	Timestamp deadline;
	ProcessData context;
	TeamTemplateReference teamTemplateId;
	WTContainerRef containerReference;
	TeamReference teamId;
	ObjectReference template;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public WfState getState()
	{
		return state;
	}

	public void setState(WfState state)
	{
		this.state = state;
	}

	public String getBusinessObjReference()
	{
		return businessObjReference;
	}

	public void setBusinessObjReference(String businessObjReference)
	{
		this.businessObjReference = businessObjReference;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public int getPriority()
	{
		return priority;
	}

	public void setPriority(int priority)
	{
		this.priority = priority;
	}

	public Timestamp getTimeToStart()
	{
		return timeToStart;
	}

	public void setTimeToStart(Timestamp timeToStart)
	{
		this.timeToStart = timeToStart;
	}

	public Timestamp getDeadline()
	{
		return deadline;
	}

	public void setDeadline(Timestamp deadline)
	{
		this.deadline = deadline;
	}

	public ProcessData getContext()
	{
		return context;
	}

	public void setContext(ProcessData context)
	{
		this.context = context;
	}

	public TeamTemplateReference getTeamTemplateId()
	{
		return teamTemplateId;
	}

	public void setTeamTemplateId(TeamTemplateReference teamTemplateId)
	{
		this.teamTemplateId = teamTemplateId;
	}

	public TeamReference getTeamId()
	{
		return teamId;
	}

	public void setTeamId(TeamReference teamId)
	{
		this.teamId = teamId;
	}

	public ObjectReference getTemplate()
	{
		return template;
	}

	public void setTemplate(ObjectReference template)
	{
		this.template = template;
	}

	public WTContainerRef getContainerReference()
	{
		return containerReference;
	}

	public void setContainerReference(WTContainerRef containerReference) throws WTPropertyVetoException
	{
		this.containerReference = containerReference;
	}

	public WTContainer getContainer()
	{
		return containerReference != null ? (WTContainer) containerReference.getObject() : null;
	}

	public String getContainerName()
	{
		return containerReference != null ? containerReference.getName() : null;
	}

	@Override
	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public static final long EXTERNALIZATION_VERSION_UID = -2281916043352917316L;

	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(name);
		output.writeObject(state);
		output.writeObject(businessObjReference);
		output.writeObject(description);
		output.writeInt(priority);
		output.writeObject(timeToStart);
		output.writeObject(deadline);
		output.writeObject(context);
		output.writeObject(teamTemplateId);
		output.writeObject(containerReference);
		output.writeObject(teamId);
		output.writeObject(template);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		long version = input.readLong();
		readVersion((WfProcess) this, input, version, false, false);
	}

	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		super.writeExternal(output);
		output.setString(NAME, name);
		output.setString(STATE, state == null ? null : state.toString());
		output.setString(BUSINESS_OBJ_REFERENCE, businessObjReference);
		output.setString(DESCRIPTION, description);
		output.setInt(PRIORITY, priority);
		output.setTimestamp(TIME_TO_START, timeToStart);
		output.setTimestamp(DEADLINE, deadline);
		output.setSmallObject(CONTEXT, context);
		output.writeObject(TEAM_TEMPLATE_ID, teamTemplateId, TeamTemplateReference.class, true);
		output.writeObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
		output.writeObject(TEAM_ID, teamId, TeamReference.class, true);
		output.writeObject(TEMPLATE, template, ObjectReference.class, true);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		super.readExternal(input);
		name = input.getString(NAME);
		String stateValue = input.getString(STATE);
		state = stateValue == null ? null : WfState.toWfState(stateValue);
		businessObjReference = input.getString(BUSINESS_OBJ_REFERENCE);
		description = input.getString(DESCRIPTION);
		priority = input.getInt(PRIORITY);
		timeToStart = input.getTimestamp(TIME_TO_START);
		deadline = input.getTimestamp(DEADLINE);
		context = (ProcessData) input.getSmallObject(CONTEXT);
		teamTemplateId = (TeamTemplateReference) input.readObject(TEAM_TEMPLATE_ID, teamTemplateId, TeamTemplateReference.class, true);
		containerReference = (WTContainerRef) input.readObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
		teamId = (TeamReference) input.readObject(TEAM_ID, teamId, TeamReference.class, true);
		template = (ObjectReference) input.readObject(TEMPLATE, template, ObjectReference.class, true);
	}

	boolean readVersion_2281916043352917316L(ObjectInput input, long version, boolean superDone)
		throws IOException, ClassNotFoundException
	{
		if (!superDone)
			super.readExternal(input);
		name = (String) input.readObject();
		state = (WfState) input.readObject();
		businessObjReference = (String) input.readObject();
		description = (String) input.readObject();
		priority = input.readInt();
		timeToStart = (Timestamp) input.readObject();
		deadline = (Timestamp) input.readObject();
		context = (ProcessData) input.readObject();
		teamTemplateId = (TeamTemplateReference) input.readObject();
		containerReference = (WTContainerRef) input.readObject();
		teamId = (TeamReference) input.readObject();
		template = (ObjectReference) input.readObject();
		return true;
	}

	protected boolean readVersion(WfProcess thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone)
		throws IOException, ClassNotFoundException
	{
		if (version == EXTERNALIZATION_VERSION_UID)
			return readVersion_2281916043352917316L(input, version, superDone);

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
