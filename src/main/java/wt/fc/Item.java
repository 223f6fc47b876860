package wt.fc;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.access.AccessControlled;
import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class Item extends WTObject implements DomainAdministered, AccessControlled
{
	static final long serialVersionUID = 1;

	public static final long EXTERNALIZATION_VERSION_UID = 5419542930349543318L;

	AdminDomainRef domainRef;
	boolean inheritedDomain;

	@Override
	public AdminDomainRef getDomainRef()
	{
		return domainRef;
	}

	@Override
	public void setDomainRef(AdminDomainRef domainRef) throws WTPropertyVetoException
	{
		this.domainRef = domainRef;
	}

	@Override
	public boolean isInheritedDomain()
	{
		return inheritedDomain;
	}

	@Override
	public void setInheritedDomain(boolean inheritedDomain) throws WTPropertyVetoException
	{
		this.inheritedDomain = inheritedDomain;
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(domainRef);
		output.writeBoolean(inheritedDomain);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		long version = input.readLong();
		readVersion(this, input, version, false, false);
	}

	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		super.writeExternal(output);
		output.writeObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
		output.setBoolean(INHERITED_DOMAIN, inheritedDomain);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		super.readExternal(input);
		domainRef = (AdminDomainRef) input.readObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
		inheritedDomain = input.getBoolean(INHERITED_DOMAIN);
	}

	protected boolean readVersion(Item thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone)
		throws IOException, ClassNotFoundException
	{
		if (version != EXTERNALIZATION_VERSION_UID)
		{
			if (input instanceof PDSObjectInput)
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			throw new InvalidClassException(Item.class.getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
				+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		if (!superDone)
			super.readExternal(input);
		domainRef = (AdminDomainRef) input.readObject();
		inheritedDomain = input.readBoolean();
		return true;
	}
}
