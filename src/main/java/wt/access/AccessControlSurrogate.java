/*
 * A persistable access-controlled object that stands in for another object, which it names only by
 * class name in targetClassName. The annotation supplies the fields and interfaces through
 * _AccessControlSurrogate, and requires each iteration to reference an
 * AccessControlSurrogateMaster. Most of the type, value and flex-type hooks here return null or do
 * nothing, and the identity is the target class name. The three readVersion methods restore
 * instances from three stream formats, each named after a UID in the annotation's versions list.
 */
package wt.access;

import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SupportedAPI;

import java.io.IOException;
import java.io.ObjectInput;

import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.InvalidAttributeException;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.iba.value.AttributeContainer;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.LifeCycleState;
import wt.locks.Lock;
import wt.ownership.Ownable;
import wt.ownership.Ownership;
import wt.pds.PDSObjectInput;
import wt.team.TeamReference;
import wt.team.TeamTemplateReference;
import wt.type.TypeDefinitionInfo;
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTRuntimeException;
import wt.vc.ControlBranch;
import wt.vc.Iterated;
import wt.vc.IterationInfo;
import wt.vc.VersionInfo;
import wt.vc.Versioned;
import wt.vc.views.Variation1;
import wt.vc.views.Variation2;
import wt.vc.views.ViewManageable;
import wt.vc.views.ViewReference;
import wt.vc.wip.CheckoutInfo;
import wt.vc.wip.Workable;

/**
 Access controlled surrogate standing in for another persistable object,
 identified by that object's class name.
 */

@GenAsPersistable(
		interfaces = {AdHocControlled.class, AccessControlled.class, DomainAdministered.class, Ownable.class,
				LifeCycleManaged.class, Typed.class, SecurityLabeled.class, PolicyAccessControlled.class,
				WTContained.class, Iterated.class, Workable.class, Versioned.class, ViewManageable.class},

		versions = {2737674947209949279L, 1124729986252992591L, -4200698915386177077L},

		properties = {
				@GeneratedProperty(
						name = "targetClassName",
						type = String.class,
						javaDoc = "class name of the represented persistable object",
						supportedAPI = SupportedAPI.PUBLIC_PRIVATE) }, 
		
		foreignKeys = {
				// each iteration must belong to an AccessControlSurrogateMaster
				@GeneratedForeignKey(
		        foreignKeyRole = @ForeignKeyRole(name = "master",
		        type = AccessControlSurrogateMaster.class,
		        constraints = {@PropertyConstraints( required = true )},
		        cascade = false),
		        myRole = @MyRole(name = "iteration", cascade=false))
		}
)

public class AccessControlSurrogate extends _AccessControlSurrogate {

    static final long serialVersionUID = 1;

    /**
     *  Creates and initializes a new surrogate.
     * 
     * @return
     * @throws WTException
     */
    public static AccessControlSurrogate newAccessControlSurrogate() throws WTException{
	// The constructor is always followed by initialize(), so a subclass that overrides initialize
	// gets its setup run by this factory.
	AccessControlSurrogate instance = new AccessControlSurrogate();
	instance.initialize();
	return instance;
    }

    protected void initialize() throws WTException {
	// nothing to initialize
    }

    @Override
    public String getIdentity() {
	// Returns the raw field, so a surrogate whose target class name was never set has a null
	// identity.
	return this.targetClassName;
    } 

    @Override
    public void checkAttributes() throws InvalidAttributeException{
	// no attributes to check
    }

    /**
     * @return - null;
     */
    @Override
    public TypeDefinitionInfo getTypeDefinitionInfo(){
	// There is no type definition info to report, so callers must handle null.
	return null;
    }

    @Override
    public Object getValue() {
	return null;
    }

    @Override
    public void setValue(String key, String value) {
	// not supported, does nothing
    }

    @Override
    public String getFlexTypeIdPath() {
	return null;
    }

	// Fields are read in a fixed order that must match the writer's order exactly; reading one out
	// of place shifts every later read and fails the casts. In this format the security labels
	// come over as a SecurityLabels object.
	boolean readVersion2737674947209949279L ( ObjectInput input, long version, boolean overriding )
			throws java.io.IOException, java.lang.ClassNotFoundException {
		checkoutInfo = (CheckoutInfo ) input.readObject ( );
		containerReference = (WTContainerRef ) input.readObject ( );
		domainRef = (AdminDomainRef ) input.readObject ( );
		entrySet = (AclEntrySet ) input.readObject ( );
		inheritedDomain = input.readBoolean ( );
		iterationInfo = (IterationInfo ) input.readObject ( );
		lock = (Lock ) input.readObject ( );
		masterReference = (ObjectReference ) input.readObject ( );
		ownership = (Ownership ) input.readObject ( );
		securityLabels = (SecurityLabels) input.readObject ( );
		state = (LifeCycleState ) input.readObject ( );
		targetClassName = (String ) input.readObject ( );
		teamId = (TeamReference ) input.readObject ( );
		teamTemplateId = (TeamTemplateReference ) input.readObject ( );
		thePersistInfo = (PersistInfo ) input.readObject ( );
		typeDefinitionReference = (TypeDefinitionReference ) input
				.readObject ( );
		// The variations travel as strings and are converted back to enumerated types here.
		String variation1 = (String ) input.readObject ( );
		try {
			this.variation1 = (Variation1 ) EnumeratedTypeUtil
					.toEnumeratedType ( variation1 );
		} catch ( wt.util.WTInvalidParameterException etex ) {
			// If the generic lookup rejects the string with WTInvalidParameterException, the
			// Variation1 type's own converter is used instead; the same fallback is applied to
			// variation2 below.
			this.variation1 = Variation1 .toVariation1 ( variation1 );
		}
		String variation2 = (String ) input.readObject ( );
		try {
			this.variation2 = (Variation2 ) EnumeratedTypeUtil
					.toEnumeratedType ( variation2 );
		} catch ( wt.util.WTInvalidParameterException etex ) {
			this.variation2 = Variation2 .toVariation2 ( variation2 );
		}
		versionInfo = (VersionInfo ) input.readObject ( );
		view = (ViewReference ) input.readObject ( );
		// only non-PDS streams carry these members
		if ( ! (input instanceof PDSObjectInput) ) {
			this.controlBranch = (ControlBranch ) input.readObject ( );
			this.theAttributeContainer = (AttributeContainer ) input
					.readObject ( );
		}

		// Return true to let PDS know this object has been fully-deserialized
		// and there is no need to rewrite it.
		return true;

	}

	// Reads the same leading fields as the previous format, but the security labels arrive as a
	// String and are rebuilt with SecurityLabels.newSecurityLabels.
	boolean readVersion1124729986252992591L ( ObjectInput input, long version, boolean overriding )
			throws java.io.IOException, java.lang.ClassNotFoundException {
		checkoutInfo = (CheckoutInfo ) input.readObject ( );
		containerReference = (WTContainerRef ) input.readObject ( );
		domainRef = (AdminDomainRef ) input.readObject ( );
		entrySet = (AclEntrySet ) input.readObject ( );
		inheritedDomain = input.readBoolean ( );
		iterationInfo = (IterationInfo ) input.readObject ( );
		lock = (Lock ) input.readObject ( );
		masterReference = (ObjectReference ) input.readObject ( );
		ownership = (Ownership ) input.readObject ( );
		String temp2_0 = (String )input.readObject ( );
		try {
			securityLabels = SecurityLabels.newSecurityLabels ( temp2_0 );
		} catch ( WTException wtex ) {
			// readVersion may only throw IOException or ClassNotFoundException, so a WTException
			// from parsing the labels is rethrown wrapped in a runtime exception.
			throw new wt.util.WTRuntimeException ( wtex );
		}
		state = (LifeCycleState ) input.readObject ( );
		targetClassName = (String ) input.readObject ( );
		teamId = (TeamReference ) input.readObject ( );
		teamTemplateId = (TeamTemplateReference ) input.readObject ( );
		thePersistInfo = (PersistInfo ) input.readObject ( );
		typeDefinitionReference = (TypeDefinitionReference ) input
				.readObject ( );
		// only non-PDS streams carry these members
		if ( ! (input instanceof PDSObjectInput) ) {
			this.controlBranch = (ControlBranch ) input.readObject ( );
			// On non-PDS streams a SecurityLabels object follows controlBranch and must be read to
			// reach the attribute container. It goes into a local, so the field keeps the value
			// parsed from the string above.
			SecurityLabels securityLabels = (SecurityLabels ) input
					.readObject ( );
			this.theAttributeContainer = (AttributeContainer ) input
					.readObject ( );
		}

		// Return true to let PDS know this object has been fully-deserialized
		// and there is no need to rewrite it.
		return true;

	}

	// The negative version UID appears as a leading underscore in the name. This format has no
	// checkout, container, iteration, lock, master, version, view or variation data, so those
	// fields stay as they were before the read.
	boolean readVersion_4200698915386177077L ( ObjectInput input, long version, boolean overriding )
			throws java.io.IOException, java.lang.ClassNotFoundException {
		domainRef = (AdminDomainRef ) input.readObject ( );
		entrySet = (AclEntrySet ) input.readObject ( );
		inheritedDomain = input.readBoolean ( );
		ownership = (Ownership ) input.readObject ( );
		String temp = (String ) input.readObject ( );
		try {
			// As in the previous format, the labels are parsed from a String, and a parse failure
			// surfaces as a WTRuntimeException.
			securityLabels = SecurityLabels.newSecurityLabels ( temp );
		} catch ( WTException wtex ) {
			throw new wt.util.WTRuntimeException ( wtex );
		}
		state = (LifeCycleState ) input.readObject ( );
		targetClassName = (String ) input.readObject ( );
		teamId = (TeamReference ) input.readObject ( );
		teamTemplateId = (TeamTemplateReference ) input.readObject ( );
		thePersistInfo = (PersistInfo ) input.readObject ( );
		typeDefinitionReference = (TypeDefinitionReference ) input
				.readObject ( );
		// only non-PDS streams carry these members
		if ( ! (input instanceof PDSObjectInput) ) {
			// A non-PDS stream carries a second SecurityLabels object ahead of the attribute
			// container; it is read only to move past it, and the field keeps the parsed value.
			SecurityLabels securityLabels = (SecurityLabels ) input
					.readObject ( );
			this.theAttributeContainer = (AttributeContainer ) input
					.readObject ( );
		}

		// Return true to let PDS know this object has been fully-deserialized
		// and there is no need to rewrite it.
		return true;

	}

}
