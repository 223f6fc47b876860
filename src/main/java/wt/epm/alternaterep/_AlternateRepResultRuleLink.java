/*
 * An abstract link that binds an AlternateRepresentation as role A to an EPMAlternateRepResultRule
 * as role B, with typed getters and setters over the inherited role slots. For stream
 * serialization it writes its version number ahead of the inherited state. On read it takes that
 * number first and, when it matches EXTERNALIZATION_VERSION_UID, passes the rest to the
 * superclass; any other number goes to readOldVersion, which here throws InvalidClassException.
 */
package wt.epm.alternaterep;

import java.io.Externalizable;
import java.io.InvalidClassException;

import wt.fc.EvolvableHelper;
import wt.fc.ForeignKeyLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;

public abstract class _AlternateRepResultRuleLink extends ForeignKeyLink implements Externalizable {
	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.epm.alternaterep.alternaterepResource";
	/**
	 * Holds the name of the concrete subclass AlternateRepResultRuleLink, not of this abstract
	 * class.
	 */
	static final String CLASSNAME = (wt.epm.alternaterep.AlternateRepResultRuleLink.class).getName();

	public static final String REPRESENTATION_ROLE = "representation";

	public static final String RESULT_RULE_ROLE = "resultRule";

	public AlternateRepresentation getRepresentation()
	{
		// Role A must hold an AlternateRepresentation, or this cast throws ClassCastException.
		return (AlternateRepresentation) getRoleAObject();
	}

	public void setRepresentation(AlternateRepresentation rep) throws wt.util.WTPropertyVetoException {
		setRoleAObject(rep);
	}

	public EPMAlternateRepResultRule getResultRule()
	{
		return (EPMAlternateRepResultRule) getRoleBObject();
	}

	public void setResultRule(EPMAlternateRepResultRule rule) throws wt.util.WTPropertyVetoException {
		setRoleBObject(rule);
	}

	public String getConceptualClassname()
	{
		return AlternateRepResultRuleLink.CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}
	
	public String getType()
	{
		String localizedClassName;
		try {
			// If introspection fails, falls back to the text after the last dot, e.g.
			// "AlternateRepResultRuleLink".
			localizedClassName = getClassInfo().getDisplayName();
		} catch (WTIntrospectionException e) {
			localizedClassName = wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
		}
		return localizedClassName;
	}
	
	public void writeExternal(java.io.ObjectOutput output)throws java.io.IOException {
		// The version must precede the inherited fields, because readExternal reads this long
		// before anything else.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
	}

	protected void super_writeExternal_AlternateRepResultRuleLink(java.io.ObjectOutput output)throws java.io.IOException {
		super.writeExternal(output);
	}

	public void readExternal(java.io.ObjectInput input)throws java.io.IOException, java.lang.ClassNotFoundException {
		long version = input.readLong();
		// The two false flags mean superclass state is read and no conversion is applied.
		readVersion((AlternateRepResultRuleLink) this, input, version, false,false);
	}

	protected void super_readExternal_AlternateRepResultRuleLink(java.io.ObjectInput input)throws java.io.IOException, java.lang.ClassNotFoundException {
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

	public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

	/**
	 * When needConversion is true the superclass state is left unread; the method returns true
	 * either way.
	 */
	boolean readVersion2454203546147727912L(java.io.ObjectInput input,long version,boolean needConversion)throws java.io.IOException, java.lang.ClassNotFoundException {
		if(!needConversion) {
			super.readExternal(input);
		}
		return true;
	}

	protected boolean readVersion(AlternateRepResultRuleLink _AlternateRepResultRuleLink,java.io.ObjectInput input,long version,boolean skipSuper,boolean needConversion)
		throws java.io.IOException, java.lang.ClassNotFoundException {
		boolean needWriteVersionUpdate = false;
		if (version == EXTERNALIZATION_VERSION_UID){
			return readVersion2454203546147727912L(input,version,needConversion);
		}
		// Any non-current version lands here, and readOldVersion in this class throws before the
		// rewrite request below.
		needWriteVersionUpdate = readOldVersion(input,version,skipSuper,needConversion);
		// The rewrite request is made only for persistent-store input, so that an evolved stored
		// object can be written again in the current format.
		if(input instanceof PDSObjectInput){
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return needWriteVersionUpdate;
	}

	protected boolean super_readVersion_AlternateRepResultRuleLink(_AlternateRepResultRuleLink _AlternateRepResultRuleLink,java.io.ObjectInput input,long version,boolean skipSuper,boolean needConversion)
		throws java.io.IOException, java.lang.ClassNotFoundException {
		return super.readVersion(_AlternateRepResultRuleLink, input, version, skipSuper, needConversion);
	}

	boolean readOldVersion(java.io.ObjectInput input,long version,boolean skipSuper,boolean needConversion)
		throws java.io.IOException, java.lang.ClassNotFoundException {
		// The message gives both the stream's version number and the local one, so a mismatch can
		// be traced.
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="+version+" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
	}
}
