package wt.meeting.actionitem;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.access.AclEntrySet;
import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.fc.WTStringSet;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.LifeCycleState;
import wt.lifecycle.State;
import wt.notify.Notifiable;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.ownership.Ownable;
import wt.ownership.Ownership;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.team.TeamReference;
import wt.team.TeamTemplateReference;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;

public class DiscreteActionItem extends WTObject implements ActionItem, LifeCycleManaged, Ownable, DomainAdministered, WTContained, Notifiable
{
	static final long serialVersionUID = 1;

	public static final String ITEM_NAME = "itemName";

	public static final String ITEM_NUMBER = "itemNumber";

	public static final String ITEM_DESCRIPTION = "itemDescription";

	public static final String SUMMARY_INFO = "summaryInfo";

	public static final String ITEM_DUE_DATE = "itemDueDate";

	public static final String STATUS = "status";

	public static final String PRIORITY = "priority";

	public static final String HEALTH_STATUS = "healthStatus";

	public static final String PERCENT_COMPLETE = "percentComplete";

	public static final String ACTUAL_START = "actualStart";

	public static final String RESOLUTION_DATE = "resolutionDate";

	public static final String CREATOR = "creator";

	public static final String MODIFIER = "modifier";

	public static final String THE_SOURCE_REFERENCE = "theSourceReference";

	public static final String EVENT_SET = "eventSet";

	private String itemName;

	private String itemNumber;

	private String itemDescription;

	private String summaryInfo;

	private Timestamp itemDueDate;

	private ActionItemStatus status;

	private ActionItemPriority priority;

	private ActionItemHealthStatus healthStatus;

	private int percentComplete;

	private Timestamp actualStart;

	private Timestamp resolutionDate;

	private WTPrincipalReference creator;

	private WTPrincipalReference modifier;

	private ObjectReference theSourceReference;

	private WTContainerRef containerReference;

	private AdminDomainRef domainRef;

	private boolean inheritedDomain;

	private Ownership ownership;

	private AclEntrySet entrySet;

	private LifeCycleState state;

	private TeamReference teamId;

	private TeamTemplateReference teamTemplateId;

	private WTStringSet eventSet;

	private State stateToSet;

	public static DiscreteActionItem newDiscreteActionItem(String itemName, String itemDescription, WTPrincipal assignee, Timestamp itemDueDate) throws WTException
	{
		DiscreteActionItem item = new DiscreteActionItem();
		item.itemName = itemName;
		item.itemDescription = itemDescription;
		item.itemDueDate = itemDueDate;
		item.ownership = Ownership.newOwnership(assignee);
		return item;
	}

	public String getItemName()
	{
		return itemName;
	}

	public void setItemName(String itemName)
	{
		this.itemName = itemName;
	}

	public String getItemNumber()
	{
		return itemNumber;
	}

	public void setItemNumber(String itemNumber)
	{
		this.itemNumber = itemNumber;
	}

	public String getItemDescription()
	{
		return itemDescription;
	}

	public void setItemDescription(String itemDescription)
	{
		this.itemDescription = itemDescription;
	}

	public String getSummaryInfo()
	{
		return summaryInfo;
	}

	public void setSummaryInfo(String summaryInfo) throws WTPropertyVetoException
	{
		this.summaryInfo = summaryInfo;
	}

	public Timestamp getItemDueDate()
	{
		return itemDueDate;
	}

	public void setItemDueDate(Timestamp itemDueDate) throws WTPropertyVetoException
	{
		this.itemDueDate = itemDueDate;
	}

	public WTPrincipal getAssignee()
	{
		return ownership == null || ownership.getOwner() == null ? null : (WTPrincipal) ownership.getOwner().getObject();
	}

	public ActionItemStatus getStatus()
	{
		return status;
	}

	public void setStatus(ActionItemStatus status) throws WTPropertyVetoException
	{
		this.status = status;
	}

	public ActionItemPriority getPriority()
	{
		return priority;
	}

	public void setPriority(ActionItemPriority priority) throws WTPropertyVetoException
	{
		this.priority = priority;
	}

	public ActionItemHealthStatus getHealthStatus()
	{
		return healthStatus;
	}

	public void setHealthStatus(ActionItemHealthStatus healthStatus) throws WTPropertyVetoException
	{
		this.healthStatus = healthStatus;
	}

	public int getPercentComplete()
	{
		return percentComplete;
	}

	public void setPercentComplete(int percentComplete) throws WTPropertyVetoException
	{
		this.percentComplete = percentComplete;
	}

	public Timestamp getActualStart()
	{
		return actualStart;
	}

	public void setActualStart(Timestamp actualStart) throws WTPropertyVetoException
	{
		this.actualStart = actualStart;
	}

	public Timestamp getResolutionDate()
	{
		return resolutionDate;
	}

	public void setResolutionDate(Timestamp resolutionDate) throws WTPropertyVetoException
	{
		this.resolutionDate = resolutionDate;
	}

	public WTPrincipalReference getCreator()
	{
		return creator;
	}

	public void setCreator(WTPrincipalReference creator) throws WTPropertyVetoException
	{
		this.creator = creator;
	}

	public WTPrincipalReference getModifier()
	{
		return modifier;
	}

	public void setModifier(WTPrincipalReference modifier) throws WTPropertyVetoException
	{
		this.modifier = modifier;
	}

	public ObjectReference getTheSourceReference()
	{
		return theSourceReference;
	}

	public SourceOfActionItem getSource()
	{
		return theSourceReference == null ? null : (SourceOfActionItem) theSourceReference.getObject();
	}

	public void setSource(SourceOfActionItem source) throws WTException
	{
		theSourceReference = source == null ? null : ObjectReference.newObjectReference(source);
	}

	public State getStateToSet()
	{
		return stateToSet;
	}

	public void setStateToSet(State stateToSet)
	{
		this.stateToSet = stateToSet;
	}

	@Override
	public WTContainerRef getContainerReference()
	{
		return containerReference;
	}

	@Override
	public void setContainerReference(WTContainerRef containerReference) throws WTPropertyVetoException
	{
		this.containerReference = containerReference;
	}

	@Override
	public WTContainer getContainer()
	{
		return containerReference != null ? (WTContainer) containerReference.getObject() : null;
	}

	@Override
	public String getContainerName()
	{
		return containerReference != null ? containerReference.getName() : null;
	}

	public AdminDomainRef getDomainRef()
	{
		return domainRef;
	}

	public void setDomainRef(AdminDomainRef domainRef)
	{
		this.domainRef = domainRef;
	}

	public boolean isInheritedDomain()
	{
		return inheritedDomain;
	}

	public void setInheritedDomain(boolean inheritedDomain) throws WTPropertyVetoException
	{
		this.inheritedDomain = inheritedDomain;
	}

	@Override
	public Ownership getOwnership()
	{
		return ownership;
	}

	@Override
	public void setOwnership(Ownership ownership)
	{
		this.ownership = ownership;
	}

	@Override
	public AclEntrySet getEntrySet()
	{
		return entrySet;
	}

	@Override
	public void setEntrySet(AclEntrySet entrySet)
	{
		this.entrySet = entrySet;
	}

	@Override
	public LifeCycleState getState()
	{
		return state;
	}

	@Override
	public void setState(LifeCycleState state) throws WTPropertyVetoException
	{
		this.state = state;
	}

	@Override
	public TeamReference getTeamId()
	{
		return teamId;
	}

	@Override
	public void setTeamId(TeamReference teamId) throws WTPropertyVetoException
	{
		this.teamId = teamId;
	}

	@Override
	public TeamTemplateReference getTeamTemplateId()
	{
		return teamTemplateId;
	}

	@Override
	public void setTeamTemplateId(TeamTemplateReference teamTemplateId) throws WTPropertyVetoException
	{
		this.teamTemplateId = teamTemplateId;
	}

	@Override
	public WTStringSet getEventSet()
	{
		return eventSet;
	}

	@Override
	public void setEventSet(WTStringSet eventSet)
	{
		this.eventSet = eventSet;
	}

	@Override
	public String getConceptualClassname()
	{
		return DiscreteActionItem.class.getName();
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		super.writeExternal(output);
		output.writeObject(itemName);
		output.writeObject(itemNumber);
		output.writeObject(itemDescription);
		output.writeObject(summaryInfo);
		output.writeObject(itemDueDate);
		output.writeObject(status == null ? null : status.toString());
		output.writeObject(priority == null ? null : priority.toString());
		output.writeObject(healthStatus == null ? null : healthStatus.toString());
		output.writeInt(percentComplete);
		output.writeObject(actualStart);
		output.writeObject(resolutionDate);
		output.writeObject(creator);
		output.writeObject(modifier);
		output.writeObject(theSourceReference);
		output.writeObject(containerReference);
		output.writeObject(domainRef);
		output.writeBoolean(inheritedDomain);
		output.writeObject(ownership);
		output.writeObject(entrySet);
		output.writeObject(state);
		output.writeObject(teamId);
		output.writeObject(teamTemplateId);
		output.writeObject(eventSet);
		output.writeObject(stateToSet == null ? null : stateToSet.toString());
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		super.readExternal(input);
		itemName = (String) input.readObject();
		itemNumber = (String) input.readObject();
		itemDescription = (String) input.readObject();
		summaryInfo = (String) input.readObject();
		itemDueDate = (Timestamp) input.readObject();
		try {
			status = toStatus((String) input.readObject());
			priority = toPriority((String) input.readObject());
			healthStatus = toHealthStatus((String) input.readObject());
		}
		catch (WTInvalidParameterException e) {
			throw new IOException(e);
		}
		percentComplete = input.readInt();
		actualStart = (Timestamp) input.readObject();
		resolutionDate = (Timestamp) input.readObject();
		creator = (WTPrincipalReference) input.readObject();
		modifier = (WTPrincipalReference) input.readObject();
		theSourceReference = (ObjectReference) input.readObject();
		containerReference = (WTContainerRef) input.readObject();
		domainRef = (AdminDomainRef) input.readObject();
		inheritedDomain = input.readBoolean();
		ownership = (Ownership) input.readObject();
		entrySet = (AclEntrySet) input.readObject();
		state = (LifeCycleState) input.readObject();
		teamId = (TeamReference) input.readObject();
		teamTemplateId = (TeamTemplateReference) input.readObject();
		eventSet = (WTStringSet) input.readObject();
		String stateToSetValue = (String) input.readObject();
		try {
			stateToSet = stateToSetValue == null ? null : State.toState(stateToSetValue);
		}
		catch (WTInvalidParameterException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		super.writeExternal(output);
		output.setString(ITEM_NAME, itemName);
		output.setString(ITEM_NUMBER, itemNumber);
		output.setString(ITEM_DESCRIPTION, itemDescription);
		output.setString(SUMMARY_INFO, summaryInfo);
		output.setTimestamp(ITEM_DUE_DATE, itemDueDate);
		output.setString(STATUS, status == null ? null : status.toString());
		output.setString(PRIORITY, priority == null ? null : priority.toString());
		output.setString(HEALTH_STATUS, healthStatus == null ? null : healthStatus.toString());
		output.setInt(PERCENT_COMPLETE, percentComplete);
		output.setTimestamp(ACTUAL_START, actualStart);
		output.setTimestamp(RESOLUTION_DATE, resolutionDate);
		output.writeObject(CREATOR, creator, WTPrincipalReference.class, true);
		output.writeObject(MODIFIER, modifier, WTPrincipalReference.class, true);
		output.writeObject(THE_SOURCE_REFERENCE, theSourceReference, ObjectReference.class, true);
		output.writeObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
		output.writeObject("domainRef", domainRef, AdminDomainRef.class, true);
		output.setBoolean("inheritedDomain", inheritedDomain);
		output.writeObject(OWNERSHIP, ownership, Ownership.class, true);
		output.setInlineObject("entrySet", "blob$entrySet", entrySet);
		output.writeObject(STATE, state, LifeCycleState.class, true);
		output.writeObject(TEAM_ID, teamId, TeamReference.class, true);
		output.writeObject(TEAM_TEMPLATE_ID, teamTemplateId, TeamTemplateReference.class, true);
		output.setSmallObject(EVENT_SET, eventSet);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		super.readExternal(input);
		itemName = input.getString(ITEM_NAME);
		itemNumber = input.getString(ITEM_NUMBER);
		itemDescription = input.getString(ITEM_DESCRIPTION);
		summaryInfo = input.getString(SUMMARY_INFO);
		itemDueDate = input.getTimestamp(ITEM_DUE_DATE);
		try {
			status = toStatus(input.getString(STATUS));
			priority = toPriority(input.getString(PRIORITY));
			healthStatus = toHealthStatus(input.getString(HEALTH_STATUS));
		}
		catch (WTInvalidParameterException e) {
			throw new DatastoreException(e);
		}
		percentComplete = input.getInt(PERCENT_COMPLETE);
		actualStart = input.getTimestamp(ACTUAL_START);
		resolutionDate = input.getTimestamp(RESOLUTION_DATE);
		creator = (WTPrincipalReference) input.readObject(CREATOR, creator, WTPrincipalReference.class, true);
		modifier = (WTPrincipalReference) input.readObject(MODIFIER, modifier, WTPrincipalReference.class, true);
		theSourceReference = (ObjectReference) input.readObject(THE_SOURCE_REFERENCE, theSourceReference, ObjectReference.class, true);
		containerReference = (WTContainerRef) input.readObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
		domainRef = (AdminDomainRef) input.readObject("domainRef", domainRef, AdminDomainRef.class, true);
		inheritedDomain = input.getBoolean("inheritedDomain");
		ownership = (Ownership) input.readObject(OWNERSHIP, ownership, Ownership.class, true);
		entrySet = (AclEntrySet) input.getInlineObject("entrySet", "blob$entrySet");
		state = (LifeCycleState) input.readObject(STATE, state, LifeCycleState.class, true);
		teamId = (TeamReference) input.readObject(TEAM_ID, teamId, TeamReference.class, true);
		teamTemplateId = (TeamTemplateReference) input.readObject(TEAM_TEMPLATE_ID, teamTemplateId, TeamTemplateReference.class, true);
		eventSet = (WTStringSet) input.getSmallObject(EVENT_SET);
	}

	private static ActionItemStatus toStatus(String value) throws WTInvalidParameterException
	{
		return value == null ? null : ActionItemStatus.toActionItemStatus(value);
	}

	private static ActionItemPriority toPriority(String value) throws WTInvalidParameterException
	{
		return value == null ? null : ActionItemPriority.toActionItemPriority(value);
	}

	private static ActionItemHealthStatus toHealthStatus(String value) throws WTInvalidParameterException
	{
		return value == null ? null : ActionItemHealthStatus.toActionItemHealthStatus(value);
	}
}
