package wt.csm.ranking;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.Hashtable;

import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class RankingContext extends WTObject implements DomainAdministered {

	static final long serialVersionUID = 1;

	public static final String NAME = "name";
	public static final String DESCRIPTION = "description";
	public static final String CRITERIA_MAP = "criteriaMap";

	String name;
	String description;
	Hashtable criteriaMap = new Hashtable();
	AdminDomainRef domainRef;
	boolean inheritedDomain;

	public static RankingContext newRankingContext(String name) throws WTException {
		RankingContext instance = new RankingContext();
		instance.initialize();
		try {
			instance.setName(name);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return instance;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) throws WTPropertyVetoException {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) throws WTPropertyVetoException {
		this.description = description;
	}

	public String getCriterionClassname(String rankableClassname) {
		return (String) criteriaMap.get(rankableClassname);
	}

	public void setCriteriaMap(String rankableClassname, String criterionClassname) {
		if (criterionClassname == null)
			criteriaMap.remove(rankableClassname);
		else
			criteriaMap.put(rankableClassname, criterionClassname);
	}

	public Hashtable getCriteriaMap() {
		return criteriaMap;
	}

	public AdminDomainRef getDomainRef() {
		return domainRef;
	}

	public void setDomainRef(AdminDomainRef domainRef) throws WTPropertyVetoException {
		this.domainRef = domainRef;
	}

	public boolean isInheritedDomain() {
		return inheritedDomain;
	}

	public void setInheritedDomain(boolean inheritedDomain) throws WTPropertyVetoException {
		this.inheritedDomain = inheritedDomain;
	}

	@Override
	public String getIdentity() {
		return name;
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(name);
		output.writeObject(description);
		output.writeObject(criteriaMap);
		output.writeObject(domainRef);
		output.writeBoolean(inheritedDomain);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		name = (String) input.readObject();
		description = (String) input.readObject();
		criteriaMap = (Hashtable) input.readObject();
		domainRef = (AdminDomainRef) input.readObject();
		inheritedDomain = input.readBoolean();
	}

	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(NAME, name);
		output.setString(DESCRIPTION, description);
		output.setSmallObject(CRITERIA_MAP, criteriaMap);
		output.writeObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
		output.setBoolean(INHERITED_DOMAIN, inheritedDomain);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		name = input.getString(NAME);
		description = input.getString(DESCRIPTION);
		criteriaMap = (Hashtable) input.getSmallObject(CRITERIA_MAP);
		if (criteriaMap == null)
			criteriaMap = new Hashtable();
		domainRef = (AdminDomainRef) input.readObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
		inheritedDomain = input.getBoolean(INHERITED_DOMAIN);
	}
}
