package wt.change2;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.Serialization;
import com.ptc.windchill.annotations.metadata.SupportedAPI;
import com.ptc.windchill.annotations.metadata.TableProperties;

import wt.fc.IdentificationObject;
import wt.fc.InvalidAttributeException;
import wt.fc.UniquelyIdentified;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainedIdentified;
import wt.org.OrganizationOwnedMaster;
import wt.org.OrganizationServicesHelper;
import wt.org.WTOrganization;
import wt.org.WTPrincipalReference;
import wt.ufid.Federatable;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Mastered;

/**
* The master object of WTChangeProposal objects. It holds the name, the number and the owning
* organization, and is identified through a WTChangeProposalMasterIdentity.
*/
@GenAsPersistable(superClass = ChangeProposalMaster.class, interfaces = {UniquelyIdentified.class, OrganizationOwnedMaster.class, 
        WTContained.class, WTContainedIdentified.class, Mastered.class, Federatable.class},
    serializable = Serialization.EXTERNALIZABLE_BASIC, extendable = true,
    properties = {
        @GeneratedProperty(name = "name", type = String.class,
            supportedAPI = SupportedAPI.PUBLIC,
            constraints = @PropertyConstraints (
                changeable = com.ptc.windchill.annotations.metadata.Changeable.VIA_OTHER_MEANS,
            	upperLimit = 256,
            	required = true)
        ),
        @GeneratedProperty(name = "number", type = String.class,
            supportedAPI = SupportedAPI.PUBLIC,
            constraints = @PropertyConstraints (
               stringCase = com.ptc.windchill.annotations.metadata.StringCase.UPPER_CASE,
               changeable = com.ptc.windchill.annotations.metadata.Changeable.VIA_OTHER_MEANS,
               upperLimit = 32,
               required = true),
            columnProperties = @ColumnProperties ( 
               index = true,
               columnName = "WTCHGPROPOSALNUMBER")
        )
    },
    tableProperties = @TableProperties(compositeIndex1 = "+UPPER(name)")
)
public class WTChangeProposalMaster extends _WTChangeProposalMaster {
	// Serialization version of the externalized master; keep it stable.
	static final long serialVersionUID = 1;
	@Override
	public String getIdentity() {
		// Identity is the name alone, not the number, so two masters with the same name report the
		// same identity.
		return getName();	
	}
    /**
     * Must override this method in order to specify the proper
     * IdentificationObject subclass.
     */
    @Override
    public IdentificationObject getIdentificationObject() 
    throws WTException {
        // Renames and renumbering go through this identity object, because both attributes are
        // changeable only through other means.
        return WTChangeProposalMasterIdentity.newWTChangeProposalMasterIdentity(this);
    }

    // Intentionally empty: the master performs no extra attribute validation of its own.
    @Override
    public void checkAttributes() throws InvalidAttributeException {
    }

    public static WTChangeProposalMaster newWTChangeProposalMaster()
    throws WTException {
        final WTChangeProposalMaster instance = new WTChangeProposalMaster();
        instance.initialize();
        return instance;
    }
    
    // This is an empty initialization hook called by the factory after construction.
    @Override
    protected void initialize()
    throws WTException {}
    
    @Override
    public java.lang.String getType() {
    	// This always returns null; the master reports no type string.
    	return null;
    }
    
    /**
     * Returns the unique organization identifier associated with
     * this object.  This method is a simple convenience
     * method that is delegated to the <b>OrganizationServicesHelper</b>
     * manager method with the same name.  If the identifier cannot be
     * resolved, then null will be returned.
     */
    @Override
    public String getOrganizationUniqueIdentifier() {
        try {
            // Any lookup failure is swallowed and reported as null, so callers must handle a
            // missing identifier.
            return OrganizationServicesHelper.manager.getOrganizationUniqueIdentifier( this );
        } catch ( WTException wte ) {
        }
        return null;
    }

    // ***************************************************************************
    // * Principal Resolution and Maintenance
    // **************************************************************************/

    /** 
     * Gets the organization that owns this object, or null if there is no
     * organization reference.
     */
     @Override
     public WTOrganization getOrganization() {
        try {
            // A missing organization reference raises a NullPointerException, which is turned into
            // a null result.
            return (WTOrganization)getOrganizationReference().getObject();
        } catch (NullPointerException ex) {
           return null;
        }
    }

  
    /** 
     * Sets the organization to which this object belongs.
     *
     * <br> @param theOrg The new organization.
     * <br> @exception wt.util.WTPropertyVetoException Thrown if the reference
     *  to the organization cannot be constructed
     */
    @Override
    public void setOrganization(WTOrganization theOrg)
    throws WTPropertyVetoException {
        try {
            // Passing null clears the owning organization instead of raising an error.
            setOrganizationReference(theOrg != null ? 
                WTPrincipalReference.newWTPrincipalReference(theOrg) : null);
        } catch (WTException wte) {
            // The event's old value is the current organization, which may itself be null.
            throw new WTPropertyVetoException(
                wte, "Could not construct reference to organization", 
                new java.beans.PropertyChangeEvent(
                    this, "organization", getOrganization(), theOrg));
        }
    }
}
