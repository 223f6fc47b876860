package wt.generic;

import java.io.Externalizable;
import java.io.InvalidClassException;

import wt.fc.ObjectToObjectLink;
import wt.vc.baseline.Baseline;

public abstract class _DefaultBaselineLink extends ObjectToObjectLink implements Externalizable {
	static final long serialVersionUID = 1;
	static final String CLASSNAME = (wt.generic.DefaultBaselineLink.class).getName();

	public static final String BASELINE_ROLE = "Baseline";

	public static final String GENERICIZABLE_ROLE = "Genericizable";

	public Baseline getBaseline()
	{
		return (Baseline) getRoleAObject();
	}

	public Genericizable getGenericizable()
	{
		return (Genericizable) getRoleBObject();
	}

	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public static final long EXTERNALIZATION_VERSION_UID = -3148209315587421437L;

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
