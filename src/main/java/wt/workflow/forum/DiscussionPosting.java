package wt.workflow.forum;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;

public class DiscussionPosting extends Discussion
{
	static final long serialVersionUID = 1;

	public static final String SUBJECT = "subject";

	public static final String MESSAGE = "message";

	public static final String THE_DISCUSSION_TOPIC_REFERENCE = "theDiscussionTopicReference";

	public static final String STATE = "state";

	public static final String SUBJECT_OBJECT_REFERENCE = "subjectObjectReference";

	public static final int DELETED = 2;

	private String subject;

	private String message;

	private ObjectReference theDiscussionTopicReference;

	private Integer state;

	private ObjectReference subjectObjectReference;

	public static DiscussionPosting newDiscussionPosting(String subject, String message, DiscussionTopic topic) throws WTException
	{
		DiscussionPosting posting = new DiscussionPosting();
		posting.subject = subject;
		posting.message = message;
		posting.setDiscussionTopic(topic);
		return posting;
	}

	public String getSubject()
	{
		return subject;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public DiscussionTopic getDiscussionTopic()
	{
		return theDiscussionTopicReference == null ? null : (DiscussionTopic) theDiscussionTopicReference.getObject();
	}

	public void setDiscussionTopic(DiscussionTopic topic) throws WTException
	{
		theDiscussionTopicReference = topic == null ? null : ObjectReference.newObjectReference(topic);
	}

	public Integer getState()
	{
		return state;
	}

	public void setState(Integer state)
	{
		this.state = state;
	}

	public Persistable getSubjectObject()
	{
		return subjectObjectReference == null ? null : subjectObjectReference.getObject();
	}

	public void setSubjectObject(Persistable subjectObject) throws WTException
	{
		subjectObjectReference = subjectObject == null ? null : ObjectReference.newObjectReference(subjectObject);
	}

	@Override
	public Discussion getParent()
	{
		return getDiscussionTopic();
	}

	@Override
	public String getConceptualClassname()
	{
		return DiscussionPosting.class.getName();
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		super.writeExternal(output);
		output.writeObject(subject);
		output.writeObject(message);
		output.writeObject(theDiscussionTopicReference);
		output.writeObject(state);
		output.writeObject(subjectObjectReference);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		super.readExternal(input);
		subject = (String) input.readObject();
		message = (String) input.readObject();
		theDiscussionTopicReference = (ObjectReference) input.readObject();
		state = (Integer) input.readObject();
		subjectObjectReference = (ObjectReference) input.readObject();
	}

	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		super.writeExternal(output);
		output.setString(SUBJECT, subject);
		output.setString(MESSAGE, message);
		output.writeObject(THE_DISCUSSION_TOPIC_REFERENCE, theDiscussionTopicReference, ObjectReference.class, true);
		output.setIntObject(STATE, state);
		output.writeObject(SUBJECT_OBJECT_REFERENCE, subjectObjectReference, ObjectReference.class, true);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		super.readExternal(input);
		subject = input.getString(SUBJECT);
		message = input.getString(MESSAGE);
		theDiscussionTopicReference = (ObjectReference) input.readObject(THE_DISCUSSION_TOPIC_REFERENCE, theDiscussionTopicReference, ObjectReference.class, true);
		state = input.getIntObject(STATE);
		subjectObjectReference = (ObjectReference) input.readObject(SUBJECT_OBJECT_REFERENCE, subjectObjectReference, ObjectReference.class, true);
	}
}
