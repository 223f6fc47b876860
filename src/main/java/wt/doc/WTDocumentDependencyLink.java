package wt.doc;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GeneratedRole;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectToObjectLink;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

@GenAsBinaryLink(
		properties=@GeneratedProperty(name="comment", type=String.class),
		roleA=@GeneratedRole(name="describes", type=WTDocument.class),
		roleB=@GeneratedRole(name="describedBy", type=WTDocument.class)
		)
public class WTDocumentDependencyLink extends ObjectToObjectLink
{
	static final long serialVersionUID = 1;
	static final String CLASSNAME = WTDocumentDependencyLink.class.getName();

	public static final String DESCRIBES_ROLE = "describes";
	public static final String DESCRIBED_BY_ROLE = "describedBy";
	public static final String COMMENT = "comment";

	String comment;

	public static WTDocumentDependencyLink newWTDocumentDependencyLink(WTDocument describes, WTDocument describedBy) throws WTException
	{
		WTDocumentDependencyLink instance = new WTDocumentDependencyLink();
		instance.initialize(describes, describedBy);
		return instance;
	}

	public WTDocument getDescribes()
	{
		return (WTDocument) getRoleAObject();
	}

	public WTDocument getDescribedBy()
	{
		return (WTDocument) getRoleBObject();
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment(String comment) throws WTPropertyVetoException
	{
		this.comment = comment;
	}

	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException
	{
		super.writeExternal(output);
		output.writeObject(comment);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		super.readExternal(input);
		comment = (String) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		super.writeExternal(output);
		output.setString(COMMENT, comment);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		super.readExternal(input);
		comment = input.getString(COMMENT);
	}
}
