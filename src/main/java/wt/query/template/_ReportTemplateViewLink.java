package wt.query.template;

import java.io.Externalizable;
import java.io.InvalidClassException;

import wt.fc.ObjectToObjectLink;

public abstract class _ReportTemplateViewLink extends ObjectToObjectLink implements Externalizable {
	static final long serialVersionUID = 1;
	static final String CLASSNAME = (wt.query.template.ReportTemplateViewLink.class).getName();

	public static final String SOURCE_ROLE = "source";

	public static final String VIEW_ROLE = "view";

	public ReportTemplate getSource()
	{
		return (ReportTemplate) getRoleAObject();
	}

	public ReportTemplate getView()
	{
		return (ReportTemplate) getRoleBObject();
	}

	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public static final long EXTERNALIZATION_VERSION_UID = 3172645210583905467L;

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
