/*
 * Models one iteration of a versioned part whose identifying attributes (number, name, default
 * unit, end-item and phantom flags, trace code, generic type, organization and collapsible flag)
 * are kept on a WTPartMaster and reached by casting getMaster(). Most getters turn a
 * NullPointerException, such as the one raised when there is no master, into null or false, while
 * most setters write straight through to the master. The static factories build an instance, run
 * the inherited initialize(), then push number, name and unit to the master, wrapping property
 * vetoes in PartException. Reading from a stream goes through readOldVersion and three readVersion
 * methods chosen by an externalization version number. Each reads the superclass data first and
 * then this class's fields in a fixed order, converting enumerated values from strings.
 */
package wt.part;

import com.ptc.windchill.annotations.metadata.DerivedProperty;
import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.IconProperties;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.OracleTableSize;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SupportedAPI;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.util.Vector;

import wt.access.IdentityAccessControlled;
import wt.analytics.AnalyticsManageable;
import wt.annotation.AnnotationTarget;
import wt.associativity.Associative;
import wt.build.BuildTarget;
import wt.configuration.ConfigurationManageable;
import wt.configuration.ConfiguredVersion;
import wt.configuration.TraceCode;
import wt.content.ContentHolder;
import wt.content.HttpContentOperation;
import wt.eff.EffGroup;
import wt.effectivity.EffectivityManageable;
import wt.enterprise.RevisionControlled;
import wt.epm.interfaces.WorkspaceTrackable;
import wt.esi.EnterpriseDatable;
import wt.esi.Releasable;
import wt.facade.persistedcollection.PersistedCollectable;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.InvalidAttributeException;
import wt.fc.archive.ArchiveablePrimary;
import wt.fc.importer.ImportTrackable;
import wt.federation.RepositoryInteroperable;
import wt.filter.NavigationCriteriaOwner;
import wt.folder.history.Movable;
import wt.generic.GenericType;
import wt.generic.Genericizable;
import wt.generic.OVTemplate;
import wt.generic.Variant;
import wt.iba.value.AttributeContainer;
import wt.iba.value.IBAHolder;
import wt.identity.ViewManageableDisplayIdentity;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.note.NoteHolder;
import wt.occurrence.PathOccurrenceContext;
import wt.occurrence.PathOwner;
import wt.occurrence.UsesOccurrenceContext;
import wt.option.IndependentExpressionAssignable;
import wt.org.OrganizationOwnedVersion;
import wt.org.WTOrganization;
import wt.org.WTPrincipalReference;
import wt.org.electronicIdentity.ElectronicallySignable;
import wt.pds.PDSObjectInput;
import wt.representation.Representable;
import wt.sandbox.InteropInfo;
import wt.sandbox.Interoperable;
import wt.translate.IteratedTranslatable;
import wt.translate.MasterTranslatable;
import wt.translate.TranslatableHelper;
import wt.type.TypeDefinitionInfo;
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.ufid.Federatable;
import wt.ufid.FederatableInfo;
import wt.util.LocalizableMessage;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.vc.OneOffVersionInfo;
import wt.vc.baseline.Baselineable;
import wt.vc.views.Variation1;
import wt.vc.views.Variation2;
import wt.vc.views.ViewManageable;
import wt.vc.views.ViewReference;
import wt.viewmarkup.Viewable;
import wt.workflow.forum.IteratedSubjectOfForum;
import wt.workflow.requirement.RequirementsManageable;

/**
 * The derivedProperties entries route number, name and the other master-held attributes through
 * the master foreign key, which matches the getters below that read them from getMaster().
 * compositeUnique1 declares a unique key over the view id, both variations and the one-off version
 * id.
 */
@GenAsPersistable(interfaces = {IteratedTranslatable.class,PartVersion.class,ContentHolder.class,
        							EffectivityManageable.class,ViewManageable.class,
									Baselineable.class,BuildTarget.class, IBAHolder.class, IteratedSubjectOfForum.class,
									RequirementsManageable.class,Federatable.class,Representable.class,Typed.class,
									ElectronicallySignable.class,UsesOccurrenceContext.class,AnnotationTarget.class,
									ConfigurationManageable.class,WTContained.class,Viewable.class,
									OrganizationOwnedVersion.class,Releasable.class,WorkspaceTrackable.class,
									PathOccurrenceContext.class,PathOwner.class,ConfiguredVersion.class,
									Genericizable.class,ImportTrackable.class,IdentityAccessControlled.class,
									OVTemplate.class,Variant.class,ArchiveablePrimary.class,NoteHolder.class, 
									Interoperable.class, RepositoryInteroperable.class, PersistedCollectable.class,
									AnalyticsManageable.class,Movable.class,WTPartTypeInterface.class,
									NavigationCriteriaOwner.class,Associative.class,
									EnterpriseDatable.class,IndependentExpressionAssignable.class},
				superClass = RevisionControlled.class,properties={
		    @GeneratedProperty(name="jobAuthorizationNumber", type = String.class,javaDoc="Attribute specific to the Windchill A&D module",supportedAPI = SupportedAPI.PUBLIC,constraints=@PropertyConstraints(upperLimit=32)),
		    @GeneratedProperty(name="contractNumber", type = String.class,javaDoc="Attribute specific to the Windchill A&D module",supportedAPI = SupportedAPI.PUBLIC,constraints=@PropertyConstraints(upperLimit=32)),
		    @GeneratedProperty(name="phase", type = String.class,javaDoc="Attribute specific to the Windchill A&D module",supportedAPI = SupportedAPI.PUBLIC,constraints=@PropertyConstraints(upperLimit=32)),
		    @GeneratedProperty(name="partType", type = PartType.class, 
                    initialValue = "PartType.getPartTypeDefault()", supportedAPI = SupportedAPI.PUBLIC,
                    accessors = @PropertyAccessors(setExceptions = {}),
                    constraints = @PropertyConstraints(upperLimit = 30, required = true)),
            @GeneratedProperty(name="source", type = Source.class, 
                    initialValue = "Source.getSourceDefault()", supportedAPI = SupportedAPI.PUBLIC,
                    accessors = @PropertyAccessors(setExceptions = {}),
                    constraints = @PropertyConstraints(upperLimit = 30, required = true))
	        },
	        foreignKeys = 
	        @GeneratedForeignKey(
	        		foreignKeyRole = @ForeignKeyRole(name = "master", type = WTPartMaster.class,supportedAPI = SupportedAPI.PUBLIC,
	        				cascade = false,constraints = @PropertyConstraints(required = true)),
	        				myRole=@MyRole(name = "iteration",supportedAPI = SupportedAPI.PUBLIC,cascade = false)),
			derivedProperties={
	        	@DerivedProperty(name="number", derivedFrom="master>number",supportedAPI = SupportedAPI.PUBLIC),
	        	@DerivedProperty(name="name", derivedFrom="master>name",supportedAPI = SupportedAPI.PUBLIC),
	        	@DerivedProperty(name="defaultUnit", derivedFrom="master>defaultUnit",supportedAPI = SupportedAPI.PUBLIC),
	   			@DerivedProperty(name="endItem", derivedFrom="master>endItem",supportedAPI = SupportedAPI.PUBLIC),
				@DerivedProperty(name="defaultTraceCode", derivedFrom="master>defaultTraceCode",supportedAPI = SupportedAPI.PUBLIC),
	    		@DerivedProperty(name="phantom", derivedFrom="master>phantom",supportedAPI = SupportedAPI.PUBLIC),
	   			@DerivedProperty(name="hidePartInStructure", derivedFrom="master>hidePartInStructure",supportedAPI = SupportedAPI.PUBLIC),
	   			@DerivedProperty(name="servicekit", derivedFrom="master>servicekit",supportedAPI = SupportedAPI.PUBLIC),
	   			@DerivedProperty(name="serviceable", derivedFrom="master>serviceable",supportedAPI = SupportedAPI.PUBLIC)
			},
			extendable = true,
			versions={
				5938256617789424362L,
				-6360524394632718960L,
				1969555972987043112L
			},
			iconProperties = @IconProperties(standardIcon = "wtcore/images/part.gif", openIcon = "wtcore/images/part.gif"),
			tableProperties = @TableProperties(compositeIndex2="+ partType + state.state",
											   compositeIndex3="+ partType + state.state",
											   compositeIndex4="+ UPPER(versionIdA2versionInfo) + UPPER(iterationIdA2iterationInfo)",
											   compositeUnique1="+view.key.id+variation1+variation2+oneOffVersionInfo.identifier.oneOffVersionId",
											   oracleTableSize = OracleTableSize.HUGE))
public class WTPart
		extends
		_WTPart 
		implements Part
{
	static final long serialVersionUID = 1;
	// readOldVersion recognises stream layouts by exact equality with these four constants, so
	// changing any of them sends streams written with that layout to the strict or fallback branch
	// instead.
	public static final long R30_EXTERNALIZATION_VERSION_UID = -7540057511451835978L;
	public static final long R51_EXTERNALIZATION_VERSION_UID = 1006996546928985777L;
	public static final long R60_EXTERNALIZATION_VERSION_UID = -3427773474098144453L;
	public static final long R80_EXTERNALIZATION_VERSION_UID = -9001861478675042221L;
	
	// Returns true for each of the four named layouts. For any other version it either throws
	// InvalidClassException when strict is set, or delegates to the superclass reader and may
	// chain a further read. The order of readObject calls in each branch must match the order the
	// fields were written, or later casts fail with ClassCastException.
	@Override
	boolean readOldVersion( ObjectInput input, long version, boolean skip,
			boolean strict ) throws IOException, ClassNotFoundException {
		// Only the final fallback branch can change rslt; the four named layouts leave it true.
		boolean rslt = true;
		
		// Oldest layout: the superclass data comes first as in the later layouts, and content
		// fields come before the enumerated values. partType and source are mapped only through
		// toPartType and toSource, without the EnumeratedTypeUtil attempt.
		if( version == R30_EXTERNALIZATION_VERSION_UID ){
			// This layout carries no effVector, federatableInfo, typeDefinitionReference or
			// attribute container, so those fields keep whatever value they had before the read.
			// The content fields are read here whatever the type of the input.
			super_readExternal_WTPart( input );
			contentVector = (Vector) input.readObject();
			hasContents = input.readBoolean();
			httpVector = (Vector) input.readObject();
			operation = (HttpContentOperation) input.readObject();
			partType = PartType.toPartType( (String) input.readObject() );
			source = Source.toSource( (String) input.readObject() );
			view = (ViewReference) input.readObject();
		}
		else if( version == R51_EXTERNALIZATION_VERSION_UID ){
			super_readExternal_WTPart( input );
			// Each enumerated value is stored as a string. The general lookup is tried first; if
			// it rejects the string with WTInvalidParameterException, PartType.toPartType is used
			// instead. Any other exception from the first call propagates.
			String ptstring = (String)input.readObject();
            try {
				partType =  (PartType)(EnumeratedTypeUtil.toEnumeratedType(ptstring));
			} catch( WTInvalidParameterException exc ) {
				partType = PartType.toPartType( ptstring );
			}
            // Same two-step conversion as for partType, with Source.toSource as the fallback.
            String sourcestring = (String)input.readObject();
            try {
				source =  (Source)(EnumeratedTypeUtil.toEnumeratedType(sourcestring));
			} catch( WTInvalidParameterException exc ) {
				source = Source.toSource( sourcestring );
			}
            view = (ViewReference)input.readObject();
            // When the input is a PDSObjectInput, the content, effectivity, federation and
            // attribute-container values are not read and the fields are left untouched. Any other
            // ObjectInput must carry them after view, in exactly this order, with hasContents as a
            // primitive boolean between two objects.
            if( ! (input instanceof PDSObjectInput) ) {
            	contentVector = (Vector)input.readObject();
            	effVector = (Vector)input.readObject();
            	federatableInfo = (FederatableInfo)input.readObject();
            	hasContents = input.readBoolean();
            	httpVector = (Vector)input.readObject();
            	operation = (HttpContentOperation)input.readObject();
            	theAttributeContainer = (AttributeContainer)input.readObject();
			}
		}
		else if( version == R60_EXTERNALIZATION_VERSION_UID ){
			super_readExternal_WTPart( input );
			// The R60 layout differs from R51 only by oneOffVersionInfo right after the superclass
			// data and typeDefinitionReference just before view.
			oneOffVersionInfo = (OneOffVersionInfo)input.readObject();
			
            // Identical conversion to the R51 branch: the enumerated lookup first, then the type's
            // own converter on WTInvalidParameterException.
            String ptstring = (String)input.readObject();
            try {
				partType =  (PartType)(EnumeratedTypeUtil.toEnumeratedType(ptstring));
			} catch( WTInvalidParameterException exc ) {
				partType = PartType.toPartType( ptstring );
			}
            String sourcestring = (String)input.readObject();
            try {
				source =  (Source)(EnumeratedTypeUtil.toEnumeratedType(sourcestring));
			} catch( WTInvalidParameterException exc ) {
				source = Source.toSource( sourcestring );
			}
            // typeDefinitionReference must be read before view here, because that is its position
            // in this layout.
            typeDefinitionReference = (TypeDefinitionReference)input.readObject();
            view = (ViewReference)input.readObject();
            if( ! (input instanceof PDSObjectInput) ) {
            	contentVector = (Vector)input.readObject();
            	effVector = (Vector)input.readObject();
            	federatableInfo = (FederatableInfo)input.readObject();
            	hasContents = input.readBoolean();
            	httpVector = (Vector)input.readObject();
            	operation = (HttpContentOperation)input.readObject();
            	theAttributeContainer = (AttributeContainer)input.readObject();
			}
		}
		else if( version == R80_EXTERNALIZATION_VERSION_UID ){
			// Like the R51 and R60 branches, this one starts with the superclass data, then reads
			// the container reference before the one-off version info.
			super_readExternal_WTPart( input );
			containerReference = (WTContainerRef)input.readObject();
			oneOffVersionInfo = (OneOffVersionInfo)input.readObject();
			
			// From here on, the R80 layout reads exactly the same sequence as the R60 branch.
			String ptstring = (String)input.readObject();
            try {
				partType =  (PartType)(EnumeratedTypeUtil.toEnumeratedType(ptstring));
			} catch( WTInvalidParameterException exc ) {
				partType = PartType.toPartType( ptstring );
			}
            String sourcestring = (String)input.readObject();
            try {
				source =  (Source)(EnumeratedTypeUtil.toEnumeratedType(sourcestring));
			} catch( WTInvalidParameterException exc ) {
				source = Source.toSource( sourcestring );
			}
            typeDefinitionReference = (TypeDefinitionReference)input.readObject();
            view = (ViewReference)input.readObject();
            // Same PDSObjectInput rule as in the earlier branches: only non-PDS streams carry the
            // trailing seven values.
            if( ! (input instanceof PDSObjectInput) ) {
            	contentVector = (Vector)input.readObject();
            	effVector = (Vector)input.readObject();
            	federatableInfo = (FederatableInfo)input.readObject();
            	hasContents = input.readBoolean();
            	httpVector = (Vector)input.readObject();
            	operation = (HttpContentOperation)input.readObject();
            	theAttributeContainer = (AttributeContainer)input.readObject();
			}
		}
    	else {
	            // With strict set, an unrecognised version is rejected at once. The message quotes
	            // both the stream's version and the local constant.
	            if (strict) {
	                throw new InvalidClassException(CLASSNAME,
	                    "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" +
	                    6318938768391980052L);
	            }
	            // In the non-strict path, the superclass reader decides whether the stream is
	            // usable; its result becomes this method's return value.
	            rslt = super_readVersion_WTPart(this, input, version, false, false);
	            // If the superclass read succeeded, skip is false and the stream's version differs
	            // from the local constant, the next long in the stream is taken as a further
	            // version and handed to readVersion. In every other case nothing more is read.
	            if (rslt && !skip && (version != 6318938768391980052L)) {
	                readVersion(this, input, input.readLong(), false, true);
	            }
       }
		return rslt;
	}
    
    // A NullPointerException raised anywhere in the call, whether from a missing master or from
    // inside the master's getter, yields null instead of propagating.
    @Override
    public String getNumber() {
        try
        {
            return ((WTPartMaster)getMaster()).getNumber();
        }
        catch (NullPointerException npe)
        {
            return null;
        }
    }

    // Setters like this one have no guard: with no master they throw NullPointerException. The
    // value is written to the master object, not to this iteration.
    @Override
    public void setNumber(String partNumber) throws WTPropertyVetoException {
        ((WTPartMaster)getMaster()).setNumber(partNumber);
    }

    @Override
    public String getName() {
        try
        {
            return ((WTPartMaster)getMaster()).getName();
        }
        catch (NullPointerException npe)
        {
            return null;
        }
    }

    @Override
    public void setName(String partName) throws WTPropertyVetoException {
        ((WTPartMaster)getMaster()).setName(partName);
    }

    // Returns the master's unit, or null when the call throws NullPointerException.
    @Override
    public QuantityUnit getDefaultUnit() {
        try
        {
            return ((WTPartMaster)getMaster()).getDefaultUnit();
        }
        catch (NullPointerException ne)
        {
            return null;
        }
    }

    @Override
    public void setDefaultUnit(QuantityUnit defaultUnit) throws WTPropertyVetoException {
        ((WTPartMaster)getMaster()).setDefaultUnit(defaultUnit);
    }

    // Primitive boolean getters cannot return null, so a missing master reads as false.
    @Override
    public boolean isEndItem() {
        try
        {
            return ((WTPartMaster)getMaster()).isEndItem();
        }
        catch (NullPointerException e)
        {
            return false;
        }
    }

    @Override
    public void setEndItem(boolean endItem) throws WTPropertyVetoException {
        ((WTPartMaster)getMaster()).setEndItem(endItem);
    }

    // Same pattern as getNumber: the master's trace code, or null on NullPointerException.
    @Override
    public TraceCode getDefaultTraceCode() {
        try
        {
            return ((WTPartMaster)getMaster()).getDefaultTraceCode();
        }
        catch (NullPointerException npe)
        {
            return null;
        }
    }

    @Override
    public void setDefaultTraceCode(TraceCode defaultTraceCode) throws WTPropertyVetoException {
        ((WTPartMaster)getMaster()).setDefaultTraceCode(defaultTraceCode);
    }

    // Reads the generic type from the master; a NullPointerException yields null.
    @Override
    public GenericType getGenericType() {
        try
        {
            return ((WTPartMaster)getMaster()).getGenericType();
        }
        catch (NullPointerException e)
        {
            return null;
        }
    }

    @Override
    public void setGenericType(GenericType genericType) throws WTPropertyVetoException {
        ((WTPartMaster)getMaster()).setGenericType(genericType);
    }

    // A missing master reads as false, not as an error.
    @Override
    public boolean isPhantom() {
        try
        {
            return ((WTPartMaster)getMaster()).isPhantom();
        }
        catch (NullPointerException npe)
        {
            return false;
        }
    }

    @Override
    public void setPhantom(boolean phantom) throws WTPropertyVetoException {
        ((WTPartMaster)getMaster()).setPhantom(phantom);
    }

    // The declared type is Boolean, but the fallback is the primitive false autoboxed to
    // Boolean.FALSE, so a missing master never yields null here. Whatever the master returns,
    // including null, is passed through unchanged.
    @Override
    public Boolean getHidePartInStructure() {
        try
        {
            return ((WTPartMaster)getMaster()).getHidePartInStructure();
        }
        catch (NullPointerException npe)
        {
            return false;
        }
    }

    @Override
    public void setHidePartInStructure(Boolean hidePartInStructure) throws WTPropertyVetoException {
        ((WTPartMaster)getMaster()).setHidePartInStructure(hidePartInStructure);
    }
    // The inherited initialize() must run before any setter, so instances made this way are ready
    // to accept values.
    public static WTPart newWTPart() 
	throws WTException {
		WTPart p = new WTPart();
		p.initialize();
		return p;
	}
	   

	// Delegates to initialize(number, name), so a veto on either value surfaces as PartException
	// rather than WTPropertyVetoException.
	public static WTPart newWTPart(String number, String name) 		
	throws WTException {
		WTPart p = new WTPart();
		p.initialize(number, name);
		return p;
	}
	 
	// Runs the no-argument initialize() first, so that setNumber and setName, which write through
	// getMaster(), act on whatever it prepared. A veto on the number stops the name from being
	// set, and either veto is rethrown as PartException carrying the original exception.
	protected void initialize(String number, String name) 
	throws WTException {
	 	initialize();
	 	try {	 	
		 	setNumber(number);
		 	setName(name);
	 	} catch(WTPropertyVetoException wtpve) {
		 	throw new PartException(wtpve);
	 	}
	}
	/** Convenience method to get the identity of a part, which is the
	 * inherited identity followed by its one-off version value (prefixed
	 * with a dash), if any, followed by its view name in parens, if any.
	 **/
	@Override
	public String getIdentity()
	{
		// Example: if the inherited identity is S, the one-off identifier value is 1 and the view
		// name is Design, the result is S-1 (Design). With neither present, it is S unchanged.
		String s = super.getIdentity();
		// Both the identifier and its value are checked, so a one-off identifier with a null value
		// adds nothing.
		if (getOneOffVersionIdentifier() != null && getOneOffVersionIdentifier().getValue() != null) {
			s = s + "-" + getOneOffVersionIdentifier().getValue();
		}
		if (getViewName() != null) {
			s = s + " (" + getViewName() + ")";
		}
		return s;
	}
	       /**
@exception wt.fc.InvalidAttributeException When check condition is violated
     */
    @Override
    public void checkAttributes() throws InvalidAttributeException
    {
        // This iteration's attributes are checked first; only if that passes is the master
        // checked. A null master then throws NullPointerException, not InvalidAttributeException.
        super.checkAttributes();
        ((WTPartMaster)getMaster()).checkAttributes();
    }

	// Builds on the two-argument chain: initialize(), then number, then name, then default unit,
	// so a veto at any step leaves the later values unset.
	public static WTPart newWTPart(String number, String name, QuantityUnit defaultUnit) 
	throws WTException {
		WTPart p = new WTPart();
		p.initialize(number, name, defaultUnit);
		return p;
	}

	protected void initialize(String number, String name, QuantityUnit defaultUnit) 
	throws WTException {
	 	// The unit is set only after number and name succeed. A veto on the unit is wrapped in
	 	// PartException in the same way.
	 	initialize(number, name);
	 	try {	 	
		 	setDefaultUnit(defaultUnit);
	 	} catch(WTPropertyVetoException wtpve) {
		 	throw new PartException(wtpve);
	 	}
	}
	// Stores the given vector itself as the field, then points every element's target back at this
	// part. Each element must be an EffGroup or a ClassCastException is thrown part way through,
	// leaving earlier groups already retargeted. A null vector clears the field and the loop does
	// not run.
	@Override
	public void setEffVector(Vector newEffVector) throws WTPropertyVetoException {
	    this.effVector = newEffVector;
	    // The null check sits in the loop condition, so a null vector exits before size() is
	    // called.
	    for( int i=0; (this.effVector!=null) && (i<this.effVector.size()); i++ ) {
	        ((EffGroup)this.effVector.elementAt( i )).setTarget( this );
	    }
	}
	/**
	* Returns the name of this part's associated view 
	*/
	@Override
	public String getViewName() {
		// Returns null when there is no view reference; otherwise it returns the name the
		// reference reports.
		ViewReference vr = getView();
		if( vr == null ) {
			return null;
		} 
		else {
			return vr.getName();
		} 
	}

	// Returns null without reading any state, so callers receive no type definition info from this
	// class.
	@Override
	public TypeDefinitionInfo getTypeDefinitionInfo()
	{
		return null;
	}

	// Returns null, and setValue below ignores its arguments, so values set through this pair are
	// not kept.
	@Override
	public Object getValue()
	{
		return null;
	}

	@Override
	public void setValue(String key, String value)
	{
	}

	// Always null; no flex type path is derived here.
	@Override
	public String getFlexTypeIdPath()
	{
		return null;
	}

	// Same pattern as getNumber: the master's organization reference, or null on
	// NullPointerException.
	@Override
	public WTPrincipalReference getOrganizationReference() {
		try
		{
			return ((WTPartMaster) getMaster()).getOrganizationReference();
		}
		catch (NullPointerException npe)
		{
			return null;
		}
	}

	// With no master this setter throws NullPointerException, unlike setOrganization, which checks
	// first.
	@Override
	public void setOrganizationReference(WTPrincipalReference organizationReference) throws WTPropertyVetoException {
		((WTPartMaster) getMaster()).setOrganizationReference(organizationReference);
	}

	@Override
	public String getOrganizationUniqueIdentifier() {
		// Like the neighbouring getters, a missing master yields null.
		try
		{
			// A NullPointerException raised inside the master's own getter is also turned into
			// null.
			return ((WTPartMaster) getMaster()).getOrganizationUniqueIdentifier();
		}
		catch (NullPointerException npe)
		{
			return null;
		}
	}

	@Override
	public WTOrganization getOrganization() {
			// Uses an explicit null test rather than a catch, so a NullPointerException raised
			// inside the master's getOrganization still propagates.
			return (getMaster() == null) ? null : ((WTPartMaster)getMaster()).getOrganization();
	}

	@Override
	public void setOrganization(WTOrganization organization) throws WTPropertyVetoException {
		// With no master, the organization is dropped silently rather than raising an error as the
		// other setters do.
		if (getMaster() != null) 
		{
			((WTPartMaster)getMaster()).setOrganization(organization);
		}
	}
	
	@Override
	public boolean isCollapsible() {
		// A missing master reads as false.
		try {
			return((WTPartMaster)getMaster()).isCollapsible();
		} catch(NullPointerException npe) {
			return false;
		}
	}
	
	@Override
	public void setCollapsible(boolean collapsible) throws WTPropertyVetoException {
		((WTPartMaster)getMaster()).setCollapsible(collapsible);
	}
	
	// Reads the layout for the first number in the annotation's versions list; the method name
	// embeds that number. When skip is true the superclass data is not read here, so the caller
	// must already have consumed it. The method always returns true unless a read or cast throws.
	boolean readVersion5938256617789424362L(ObjectInput input, long version, boolean skip) throws IOException,ClassNotFoundException {
		if(!skip)
			super_readExternal_WTPart(input);
		// Order: container, contract number, interop info, job authorization number, the two
		// Integer limits, one-off info, part type, phase, source, type definition, both
		// variations, then view.
		containerReference = (WTContainerRef)input.readObject();
		contractNumber = (String)input.readObject();
		// interopInfo is read only in this layout; the other two readVersion methods leave it
		// unchanged.
		interopInfo = (InteropInfo)input.readObject();
		jobAuthorizationNumber = (String)input.readObject();
		// The Integer casts accept null, so absent limits stay null rather than defaulting to
		// zero.
		maximumAllowed =  (Integer)input.readObject();
		minimumRequired =  (Integer)input.readObject();
		oneOffVersionInfo = (OneOffVersionInfo)input.readObject();
		String ptstring = (String)input.readObject();
		try {
			partType =  (PartType)(EnumeratedTypeUtil.toEnumeratedType(ptstring));
		} catch( WTInvalidParameterException exc ) {
			partType = PartType.toPartType( ptstring );
		}
		phase = (String)input.readObject();
		String sourcestring = (String)input.readObject();
		try {
			source =  (Source)(EnumeratedTypeUtil.toEnumeratedType(sourcestring));
		} catch( WTInvalidParameterException exc ) {
			source = Source.toSource( sourcestring );
		}
		typeDefinitionReference = (TypeDefinitionReference)input.readObject();
		// Variations use the same two-step conversion as partType: EnumeratedTypeUtil first, then
		// Variation1.toVariation1 on WTInvalidParameterException.
		String v1string = (String)input.readObject();
		try {
			variation1 =  (Variation1)(EnumeratedTypeUtil.toEnumeratedType(v1string));
		} catch( WTInvalidParameterException exc ) {
			variation1 = Variation1.toVariation1( v1string );
		}
		String v2string = (String)input.readObject();
		try {
			variation2 =  (Variation2)(EnumeratedTypeUtil.toEnumeratedType(v2string));
		} catch( WTInvalidParameterException exc ) {
			variation2 = Variation2.toVariation2( v2string );
		}
		view = (ViewReference)input.readObject();
		// The same PDSObjectInput rule as in readOldVersion applies to the seven trailing values.
		if( ! (input instanceof PDSObjectInput) ) {
			contentVector = (Vector)input.readObject();
			effVector = (Vector)input.readObject();
			federatableInfo = (FederatableInfo)input.readObject();
			hasContents = input.readBoolean();
			httpVector = (Vector)input.readObject();
			operation = (HttpContentOperation)input.readObject();
			theAttributeContainer = (AttributeContainer)input.readObject();
		}
		return true;
	}
	
	// The underscore in the name stands for the minus sign of the second entry in the versions
	// list. This layout matches the previous one minus interopInfo.
	boolean readVersion_6360524394632718960L(ObjectInput input, long version, boolean skip) throws IOException,ClassNotFoundException {
		if(!skip)
			super_readExternal_WTPart(input);
		containerReference = (WTContainerRef)input.readObject();
		contractNumber = (String)input.readObject();
		jobAuthorizationNumber = (String)input.readObject();
		maximumAllowed =  (Integer)input.readObject();
		minimumRequired =  (Integer)input.readObject();
		oneOffVersionInfo = (OneOffVersionInfo)input.readObject();
		String ptstring = (String)input.readObject();
		try {
			partType =  (PartType)(EnumeratedTypeUtil.toEnumeratedType(ptstring));
		} catch( WTInvalidParameterException exc ) {
			partType = PartType.toPartType( ptstring );
		}
		phase = (String)input.readObject();
		String sourcestring = (String)input.readObject();
		try {
			source =  (Source)(EnumeratedTypeUtil.toEnumeratedType(sourcestring));
		} catch( WTInvalidParameterException exc ) {
			source = Source.toSource( sourcestring );
		}
		typeDefinitionReference = (TypeDefinitionReference)input.readObject();
		String v1string = (String)input.readObject();
		try {
			variation1 =  (Variation1)(EnumeratedTypeUtil.toEnumeratedType(v1string));
		} catch( WTInvalidParameterException exc ) {
			variation1 = Variation1.toVariation1( v1string );
		}
		String v2string = (String)input.readObject();
		try {
			variation2 =  (Variation2)(EnumeratedTypeUtil.toEnumeratedType(v2string));
		} catch( WTInvalidParameterException exc ) {
			variation2 = Variation2.toVariation2( v2string );
		}
		view = (ViewReference)input.readObject();
		// The trailing values are read only from a non-PDS stream, in the same order as in
		// readOldVersion.
		if( ! (input instanceof PDSObjectInput) ) {
			contentVector = (Vector)input.readObject();
			effVector = (Vector)input.readObject();
			federatableInfo = (FederatableInfo)input.readObject();
			hasContents = input.readBoolean();
			httpVector = (Vector)input.readObject();
			operation = (HttpContentOperation)input.readObject();
			theAttributeContainer = (AttributeContainer)input.readObject();
		}
		return true;
	}
	
	// Handles the third entry in the versions list. It reads neither interopInfo nor the two
	// variations, which keep their prior values.
	boolean readVersion1969555972987043112L(ObjectInput input, long version, boolean skip) throws IOException,ClassNotFoundException {
		if(!skip)
			super_readExternal_WTPart(input);
		containerReference = (WTContainerRef)input.readObject();
		contractNumber = (String)input.readObject();
		jobAuthorizationNumber = (String)input.readObject();
		maximumAllowed =  (Integer)input.readObject();
		minimumRequired =  (Integer)input.readObject();
		oneOffVersionInfo = (OneOffVersionInfo)input.readObject();
		String ptstring = (String)input.readObject();
		try {
			partType =  (PartType)(EnumeratedTypeUtil.toEnumeratedType(ptstring));
		} catch( WTInvalidParameterException exc ) {
			partType = PartType.toPartType( ptstring );
		}
		phase = (String)input.readObject();
		String sourcestring = (String)input.readObject();
		try {
			source =  (Source)(EnumeratedTypeUtil.toEnumeratedType(sourcestring));
		} catch( WTInvalidParameterException exc ) {
			source = Source.toSource( sourcestring );
		}
		typeDefinitionReference = (TypeDefinitionReference)input.readObject();
		// view follows typeDefinitionReference directly, because this layout has no variations
		// between them.
		view = (ViewReference)input.readObject();
		if( ! (input instanceof PDSObjectInput) ) {
			contentVector = (Vector)input.readObject();
			effVector = (Vector)input.readObject();
			federatableInfo = (FederatableInfo)input.readObject();
			hasContents = input.readBoolean();
			httpVector = (Vector)input.readObject();
			operation = (HttpContentOperation)input.readObject();
			theAttributeContainer = (AttributeContainer)input.readObject();
		}
		return true;
	}
	
	// Assumes the display identity is a ViewManageableDisplayIdentity; any other type causes a
	// ClassCastException. The result is the iteration's display identifier without the view.
	public LocalizableMessage getIterationDisplayIdentifierSansView() { 
      return ((ViewManageableDisplayIdentity)getDisplayIdentity()).getIterationDisplayIdentitySansView().getDisplayIdentifier(); 
    }

    @Override
    public void setAuthoringLanguage(String authoringLanguage)
            throws WTPropertyVetoException {
        
        // The translation info comes from the master, so the master must implement
        // MasterTranslatable and must not be null. Neither failure is caught here.
        TranslatableHelper.setAuthoringLanguage(this, ((MasterTranslatable)getMaster()).getTranslationInfo(), authoringLanguage);
    }

    @Override
    public String getAuthoringLanguage()
    {
        // Reads the language from the master's translation info in the same way as the setter,
        // with the same master requirements.
        return TranslatableHelper.getAuthoringLanguage(this, ((MasterTranslatable)getMaster()).getTranslationInfo());
    }
}
