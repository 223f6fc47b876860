package wt.preference;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public class PreferenceClient extends WTObject
{
	static final long serialVersionUID = 1;

	static final String CLASSNAME = PreferenceClient.class.getName();

	public static final String NAME = "name";
	public static final String DISPLAY_NAME = "displayName";
	public static final String DESCRIPTION = "description";
	public static final String SITE = "site";
	public static final String ORGANIZATION = "organization";
	public static final String PARENT_REFERENCE = "parentReference";

	String name;
	String displayName;
	String description;
	String site;
	String organization;
	ObjectReference parentReference;

	public String getName()
	{
		return name;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException
	{
		super.writeExternal(output);
		output.writeObject(name);
		output.writeObject(displayName);
		output.writeObject(description);
		output.writeObject(site);
		output.writeObject(organization);
		output.writeObject(parentReference);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		super.readExternal(input);
		name = (String) input.readObject();
		displayName = (String) input.readObject();
		description = (String) input.readObject();
		site = (String) input.readObject();
		organization = (String) input.readObject();
		parentReference = (ObjectReference) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		super.writeExternal(output);
		output.setString(NAME, name);
		output.setString(DISPLAY_NAME, displayName);
		output.setString(DESCRIPTION, description);
		output.setString(SITE, site);
		output.setString(ORGANIZATION, organization);
		output.writeObject(PARENT_REFERENCE, parentReference, ObjectReference.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		super.readExternal(input);
		name = input.getString(NAME);
		displayName = input.getString(DISPLAY_NAME);
		description = input.getString(DESCRIPTION);
		site = input.getString(SITE);
		organization = input.getString(ORGANIZATION);
		parentReference = (ObjectReference) input.readObject(PARENT_REFERENCE, parentReference, ObjectReference.class, true);
	}
}
