package wt.intersvrcom;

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

public class SiteProximity extends ObjectToObjectLink {

	static final long serialVersionUID = 1;

	static final String CLASSNAME = SiteProximity.class.getName();

	public static final String ORIGIN_SITE_ROLE = "originSite";
	public static final String PROXIMITY_SITE_ROLE = "proximitySite";
	public static final String PROXIMITY_VALUE = "proximityValue";

	int proximityValue;

	public static SiteProximity newSiteProximity(Site originSite, Site proximitySite) throws WTException {
		SiteProximity instance = new SiteProximity();
		instance.initialize(originSite, proximitySite);
		return instance;
	}

	public Site getOriginSite() {
		return (Site) getRoleAObject();
	}

	public Site getProximitySite() {
		return (Site) getRoleBObject();
	}

	public int getProximityValue() {
		return proximityValue;
	}

	public void setProximityValue(int proximityValue) throws WTPropertyVetoException {
		this.proximityValue = proximityValue;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeInt(proximityValue);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		proximityValue = input.readInt();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setInt(PROXIMITY_VALUE, proximityValue);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		proximityValue = input.getInt(PROXIMITY_VALUE);
	}
}
