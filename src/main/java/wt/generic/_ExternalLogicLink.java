package wt.generic;

import java.io.Externalizable;
import java.io.InvalidClassException;

import wt.fc.ObjectToObjectLink;
import wt.util.WTPropertyVetoException;

public abstract class _ExternalLogicLink extends ObjectToObjectLink implements Externalizable {
	static final long serialVersionUID = 1;
	static final String CLASSNAME = (wt.generic.ExternalLogicLink.class).getName();

	public static final String REFERENCE = "reference";

	String reference;

	public String getReference()
	{
		return reference;
	}

	public void setReference(String reference) throws WTPropertyVetoException
	{
		this.reference = reference;
	}

	public static final String REFERENCED_BY_ROLE = "referencedBy";

	public static final String REFERENCES_ROLE = "references";

	public Genericizable getReferencedBy()
	{
		return (Genericizable) getRoleAObject();
	}

	public void setReferencedBy(Genericizable referencedBy) throws WTPropertyVetoException
	{
		setRoleAObject(referencedBy);
	}

	public GenericizableMaster getReferences()
	{
		return (GenericizableMaster) getRoleBObject();
	}

	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public static final long EXTERNALIZATION_VERSION_UID = -6930517409924530227L;

	public void writeExternal(java.io.ObjectOutput output)throws java.io.IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(reference);
	}

	public void readExternal(java.io.ObjectInput input)throws java.io.IOException, java.lang.ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID)
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="+version+" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
		super.readExternal(input);
		reference = (String) input.readObject();
	}

	public void writeExternal(wt.pds.PersistentStoreIfc st)
		throws java.sql.SQLException, wt.pom.DatastoreException {
		super.writeExternal(st);
		st.setString("reference", reference);
	}

	public void readExternal(wt.pds.PersistentRetrieveIfc pr)
		throws java.sql.SQLException, wt.pom.DatastoreException {
		super.readExternal(pr);
		reference = pr.getString("reference");
	}
}
