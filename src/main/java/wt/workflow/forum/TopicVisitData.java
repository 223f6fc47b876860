package wt.workflow.forum;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class TopicVisitData extends WTObject
{
	static final long serialVersionUID = 1;

	public static final String USER = "user";
	public static final String THE_DISCUSSION_TOPIC_REFERENCE = "theDiscussionTopicReference";
	public static final String LAST_VISITED_TIME = "lastVisitedTime";

	private WTPrincipalReference user;
	private ObjectReference theDiscussionTopicReference;
	private Timestamp lastVisitedTime;

	public static TopicVisitData newTopicVisitData()
	{
		return new TopicVisitData();
	}

	public WTPrincipalReference getUser()
	{
		return user;
	}

	public void setUser(WTPrincipalReference user) throws WTPropertyVetoException
	{
		this.user = user;
	}

	public DiscussionTopic getDiscussionTopic()
	{
		return theDiscussionTopicReference == null ? null : (DiscussionTopic) theDiscussionTopicReference.getObject();
	}

	public void setDiscussionTopic(DiscussionTopic topic) throws WTException, WTPropertyVetoException
	{
		theDiscussionTopicReference = topic == null ? null : ObjectReference.newObjectReference(topic);
	}

	public Timestamp getLastVisitedTime()
	{
		return lastVisitedTime;
	}

	public void setLastVisitedTime(Timestamp lastVisitedTime) throws WTPropertyVetoException
	{
		this.lastVisitedTime = lastVisitedTime;
	}

	@Override
	public String getConceptualClassname()
	{
		return TopicVisitData.class.getName();
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		super.writeExternal(output);
		output.writeObject(user);
		output.writeObject(theDiscussionTopicReference);
		output.writeObject(lastVisitedTime);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		super.readExternal(input);
		user = (WTPrincipalReference) input.readObject();
		theDiscussionTopicReference = (ObjectReference) input.readObject();
		lastVisitedTime = (Timestamp) input.readObject();
	}

	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		super.writeExternal(output);
		output.writeObject(USER, user, WTPrincipalReference.class, true);
		output.writeObject(THE_DISCUSSION_TOPIC_REFERENCE, theDiscussionTopicReference, ObjectReference.class, true);
		output.setTimestamp(LAST_VISITED_TIME, lastVisitedTime);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		super.readExternal(input);
		user = (WTPrincipalReference) input.readObject(USER, user, WTPrincipalReference.class, true);
		theDiscussionTopicReference = (ObjectReference) input.readObject(THE_DISCUSSION_TOPIC_REFERENCE, theDiscussionTopicReference, ObjectReference.class, true);
		lastVisitedTime = input.getTimestamp(LAST_VISITED_TIME);
	}
}
