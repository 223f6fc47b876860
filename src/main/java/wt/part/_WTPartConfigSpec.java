package wt.part;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.sandbox.SandboxConfigSpec;
import wt.util.WTPropertyVetoException;

abstract public class _WTPartConfigSpec extends wt.fc.WTObject implements wt.vc.config.ConfigSpec, wt.admin.DomainAdministered, java.io.Externalizable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = wt.part.WTPartConfigSpec.class.getName();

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

	public static final String STANDARD = "standard";
	public static final String EFFECTIVITY = "effectivity";
	public static final String BASELINE = "baseline";
	public static final String SANDBOX = "sandbox";
	public static final String STANDARD_ACTIVE = "standardActive";
	public static final String EFFECTIVITY_ACTIVE = "effectivityActive";
	public static final String BASELINE_ACTIVE = "baselineActive";
	public static final String SANDBOX_ACTIVE = "sandboxActive";
	public static final String PRINCIPAL_REFERENCE = "principalReference";

	WTPartStandardConfigSpec standard;
	WTPartEffectivityConfigSpec effectivity;
	WTPartBaselineConfigSpec baseline;
	SandboxConfigSpec sandbox;
	boolean standardActive;
	boolean effectivityActive;
	boolean baselineActive;
	boolean sandboxActive;
	WTPrincipalReference principalReference;

	public WTPartStandardConfigSpec getStandard() {
		return standard;
	}

	public void setStandard(WTPartStandardConfigSpec standard) {
		this.standard = standard;
	}

	public WTPartEffectivityConfigSpec getEffectivity() {
		return effectivity;
	}

	public void setEffectivity(WTPartEffectivityConfigSpec effectivity) {
		this.effectivity = effectivity;
	}

	public WTPartBaselineConfigSpec getBaseline() {
		return baseline;
	}

	public void setBaseline(WTPartBaselineConfigSpec baseline) {
		this.baseline = baseline;
	}

	public SandboxConfigSpec getSandbox() {
		return sandbox;
	}

	public void setSandbox(SandboxConfigSpec sandbox) {
		this.sandbox = sandbox;
	}

	public boolean isStandardActive() {
		return standardActive;
	}

	public void setStandardActive(boolean standardActive) {
		this.standardActive = standardActive;
	}

	public boolean isEffectivityActive() {
		return effectivityActive;
	}

	public void setEffectivityActive(boolean effectivityActive) {
		this.effectivityActive = effectivityActive;
	}

	public boolean isBaselineActive() {
		return baselineActive;
	}

	public void setBaselineActive(boolean baselineActive) {
		this.baselineActive = baselineActive;
	}

	public boolean isSandboxActive() {
		return sandboxActive;
	}

	public void setSandboxActive(boolean sandboxActive) {
		this.sandboxActive = sandboxActive;
	}

	public WTPrincipalReference getPrincipalReference() {
		return principalReference;
	}

	public void setPrincipalReference(WTPrincipalReference principalReference) throws WTPropertyVetoException {
		this.principalReference = principalReference;
	}

	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	public static final long EXTERNALIZATION_VERSION_UID = 3472094851170562310L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(standard);
		output.writeObject(effectivity);
		output.writeObject(baseline);
		output.writeObject(sandbox);
		output.writeBoolean(standardActive);
		output.writeBoolean(effectivityActive);
		output.writeBoolean(baselineActive);
		output.writeBoolean(sandboxActive);
		output.writeObject(principalReference);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long readSerialVersionUID = input.readLong();
		if (readSerialVersionUID != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
		standard = (WTPartStandardConfigSpec) input.readObject();
		effectivity = (WTPartEffectivityConfigSpec) input.readObject();
		baseline = (WTPartBaselineConfigSpec) input.readObject();
		sandbox = (SandboxConfigSpec) input.readObject();
		standardActive = input.readBoolean();
		effectivityActive = input.readBoolean();
		baselineActive = input.readBoolean();
		sandboxActive = input.readBoolean();
		principalReference = (WTPrincipalReference) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.writeObject(DOMAIN_REF, domainRef, wt.admin.AdminDomainRef.class, true);
		output.setBoolean(INHERITED_DOMAIN, inheritedDomain);
		output.setSmallObject(STANDARD, standard);
		output.setSmallObject(EFFECTIVITY, effectivity);
		output.setSmallObject(BASELINE, baseline);
		output.setSmallObject(SANDBOX, sandbox);
		output.setBoolean(STANDARD_ACTIVE, standardActive);
		output.setBoolean(EFFECTIVITY_ACTIVE, effectivityActive);
		output.setBoolean(BASELINE_ACTIVE, baselineActive);
		output.setBoolean(SANDBOX_ACTIVE, sandboxActive);
		output.writeObject(PRINCIPAL_REFERENCE, principalReference, WTPrincipalReference.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		domainRef = (wt.admin.AdminDomainRef) input.readObject(DOMAIN_REF, domainRef, wt.admin.AdminDomainRef.class, true);
		inheritedDomain = input.getBoolean(INHERITED_DOMAIN);
		standard = (WTPartStandardConfigSpec) input.getSmallObject(STANDARD);
		effectivity = (WTPartEffectivityConfigSpec) input.getSmallObject(EFFECTIVITY);
		baseline = (WTPartBaselineConfigSpec) input.getSmallObject(BASELINE);
		sandbox = (SandboxConfigSpec) input.getSmallObject(SANDBOX);
		standardActive = input.getBoolean(STANDARD_ACTIVE);
		effectivityActive = input.getBoolean(EFFECTIVITY_ACTIVE);
		baselineActive = input.getBoolean(BASELINE_ACTIVE);
		sandboxActive = input.getBoolean(SANDBOX_ACTIVE);
		principalReference = (WTPrincipalReference) input.readObject(PRINCIPAL_REFERENCE, principalReference, WTPrincipalReference.class, true);
	}
}
