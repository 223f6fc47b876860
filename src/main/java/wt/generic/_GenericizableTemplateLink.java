package wt.generic;

import java.io.Externalizable;
import java.io.InvalidClassException;

import wt.fc.ObjectToObjectLink;

public abstract class _GenericizableTemplateLink extends ObjectToObjectLink implements Externalizable {
	static final long serialVersionUID = 1;
	static final String CLASSNAME = (wt.generic.GenericizableTemplateLink.class).getName();

	public static final String TEMPLATE_ROLE = "template";

	public static final String GENERIC_ROLE = "generic";

	public OVTemplate getTemplate()
	{
		return (OVTemplate) getRoleAObject();
	}

	public Genericizable getGeneric()
	{
		return (Genericizable) getRoleBObject();
	}

	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public static final long EXTERNALIZATION_VERSION_UID = 5702215946270136390L;

	public void writeExternal(java.io.ObjectOutput output)throws java.io.IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
	}

	public void readExternal(java.io.ObjectInput input)throws java.io.IOException, java.lang.ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID)
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="+version+" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
		super.readExternal(input);
	}

	public void writeExternal(wt.pds.PersistentStoreIfc st)
		throws java.sql.SQLException, wt.pom.DatastoreException {
		super.writeExternal(st);
	}

	public void readExternal(wt.pds.PersistentRetrieveIfc pr)
		throws java.sql.SQLException, wt.pom.DatastoreException {
		super.readExternal(pr);
	}
}
