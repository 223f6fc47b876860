package wt.epm;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.sandbox.SandboxConfigSpec;
import wt.util.WTPropertyVetoException;
import wt.vc.config.ConfigSpec;
import wt.vc.config.LatestConfigSpec;

abstract public class _EPMDocConfigSpec extends wt.fc.WTObject implements wt.vc.config.ConfigSpec, wt.admin.DomainAdministered, java.io.Externalizable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = wt.epm.EPMDocConfigSpec.class.getName();

	wt.admin.AdminDomainRef domainRef;
	boolean inheritedDomain;

	public wt.admin.AdminDomainRef getDomainRef() {
		return domainRef;
	}

	public void setDomainRef(wt.admin.AdminDomainRef domainRef) throws WTPropertyVetoException {
		this.domainRef = domainRef;
	}

	public boolean isInheritedDomain() {
		return inheritedDomain;
	}

	public void setInheritedDomain(boolean inheritedDomain) throws WTPropertyVetoException {
		this.inheritedDomain = inheritedDomain;
	}

	public static final String LATEST = "latest";
	public static final String BASELINE = "baseline";
	public static final String SANDBOX_CONFIG = "sandboxConfig";
	public static final String LATEST_ACTIVE = "latestActive";
	public static final String BASELINE_ACTIVE = "baselineActive";
	public static final String SANDBOX_ACTIVE = "sandboxActive";

	ConfigSpec latest = new LatestConfigSpec();
	ConfigSpec baseline;
	SandboxConfigSpec sandboxConfig;
	boolean latestActive = true;
	boolean baselineActive;
	boolean sandboxActive;

	public ConfigSpec getBaseline() {
		return baseline;
	}

	public SandboxConfigSpec getSandboxConfig() {
		return sandboxConfig;
	}

	public boolean isSandboxActive() {
		return sandboxActive;
	}

	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	public static final long EXTERNALIZATION_VERSION_UID = -6204815537913082147L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(latest);
		output.writeObject(baseline);
		output.writeObject(sandboxConfig);
		output.writeBoolean(latestActive);
		output.writeBoolean(baselineActive);
		output.writeBoolean(sandboxActive);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long readSerialVersionUID = input.readLong();
		if (readSerialVersionUID != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
		latest = (ConfigSpec) input.readObject();
		baseline = (ConfigSpec) input.readObject();
		sandboxConfig = (SandboxConfigSpec) input.readObject();
		latestActive = input.readBoolean();
		baselineActive = input.readBoolean();
		sandboxActive = input.readBoolean();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.writeObject(DOMAIN_REF, domainRef, wt.admin.AdminDomainRef.class, true);
		output.setBoolean(INHERITED_DOMAIN, inheritedDomain);
		output.setSmallObject(LATEST, latest);
		output.setSmallObject(BASELINE, baseline);
		output.setSmallObject(SANDBOX_CONFIG, sandboxConfig);
		output.setBoolean(LATEST_ACTIVE, latestActive);
		output.setBoolean(BASELINE_ACTIVE, baselineActive);
		output.setBoolean(SANDBOX_ACTIVE, sandboxActive);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		domainRef = (wt.admin.AdminDomainRef) input.readObject(DOMAIN_REF, domainRef, wt.admin.AdminDomainRef.class, true);
		inheritedDomain = input.getBoolean(INHERITED_DOMAIN);
		latest = (ConfigSpec) input.getSmallObject(LATEST);
		baseline = (ConfigSpec) input.getSmallObject(BASELINE);
		sandboxConfig = (SandboxConfigSpec) input.getSmallObject(SANDBOX_CONFIG);
		latestActive = input.getBoolean(LATEST_ACTIVE);
		baselineActive = input.getBoolean(BASELINE_ACTIVE);
		sandboxActive = input.getBoolean(SANDBOX_ACTIVE);
	}
}
