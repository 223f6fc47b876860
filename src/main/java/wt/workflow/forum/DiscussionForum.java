package wt.workflow.forum;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;

public class DiscussionForum extends Discussion implements Forum
{
	static final long serialVersionUID = 1;

	public static final String NAME = "name";

	public static final String SUBJECT_ROLE = "subject";

	private String name;

	public static DiscussionForum newDiscussionForum(String name)
	{
		DiscussionForum forum = new DiscussionForum();
		forum.name = name;
		return forum;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public Discussion getParent()
	{
		return null;
	}

	public SubjectOfForum getSubject() throws WTException
	{
		if (!PersistenceHelper.isPersistent(this))
			return null;
		QueryResult subjects = PersistenceHelper.manager.navigate(this, SUBJECT_ROLE, ForumSubjectLink.class, true);
		if (!subjects.hasMoreElements())
			subjects = PersistenceHelper.manager.navigate(this, SUBJECT_ROLE, IteratedForumSubjectLink.class, true);
		return subjects.hasMoreElements() ? (SubjectOfForum) subjects.nextElement() : null;
	}

	@Override
	public String getConceptualClassname()
	{
		return DiscussionForum.class.getName();
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		super.writeExternal(output);
		output.writeObject(name);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		super.readExternal(input);
		name = (String) input.readObject();
	}

	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		super.writeExternal(output);
		output.setString(NAME, name);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		super.readExternal(input);
		name = input.getString(NAME);
	}
}
