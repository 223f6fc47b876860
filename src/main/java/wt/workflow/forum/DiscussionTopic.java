package wt.workflow.forum;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.inf.container.WTContainerRef;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;

public class DiscussionTopic extends Discussion
{
	static final long serialVersionUID = 1;

	public static final String NAME = "name";
	public static final String FORUM_REFERENCE = "forumReference";
	public static final String CONTAINER_REFERENCE = "containerReference";
	public static final String STATE = "state";

	public static final int OPEN = 0;
	public static final int CLOSED = 1;

	private String name;
	private ObjectReference forumReference;
	private WTContainerRef containerReference;
	private Integer state;
	public static DiscussionTopic newDiscussionTopic(String name, DiscussionForum forum) throws WTException
	{
		DiscussionTopic topic = new DiscussionTopic();
		topic.name = name;
		topic.setForum(forum);
		topic.state = OPEN;
		return topic;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public ObjectReference getForumReference()
	{
		return forumReference;
	}

	public DiscussionForum getForum()
	{
		return forumReference == null ? null : (DiscussionForum) forumReference.getObject();
	}

	public void setForum(DiscussionForum forum) throws WTException
	{
		forumReference = forum == null ? null : ObjectReference.newObjectReference(forum);
	}

	public WTContainerRef getContainerReference()
	{
		return containerReference;
	}

	public void setContainerReference(WTContainerRef containerReference)
	{
		this.containerReference = containerReference;
	}

	public Integer getState()
	{
		return state;
	}

	public void setState(Integer state)
	{
		this.state = state;
	}

	public boolean isTopicClosed()
	{
		return state != null && state.intValue() == CLOSED;
	}

	@Override
	public Discussion getParent()
	{
		return getForum();
	}

	@Override
	public String getConceptualClassname()
	{
		return DiscussionTopic.class.getName();
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		super.writeExternal(output);
		output.writeObject(name);
		output.writeObject(forumReference);
		output.writeObject(containerReference);
		output.writeObject(state);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		super.readExternal(input);
		name = (String) input.readObject();
		forumReference = (ObjectReference) input.readObject();
		containerReference = (WTContainerRef) input.readObject();
		state = (Integer) input.readObject();
	}

	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		super.writeExternal(output);
		output.setString(NAME, name);
		output.writeObject(FORUM_REFERENCE, forumReference, ObjectReference.class, true);
		output.writeObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
		output.setIntObject(STATE, state);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		super.readExternal(input);
		name = input.getString(NAME);
		forumReference = (ObjectReference) input.readObject(FORUM_REFERENCE, forumReference, ObjectReference.class, true);
		containerReference = (WTContainerRef) input.readObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
		state = input.getIntObject(STATE);
	}
}
