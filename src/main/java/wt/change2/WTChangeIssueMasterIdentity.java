package wt.change2;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.GenAsUnPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SupportedAPI;

import java.io.Externalizable;

import wt.fc.Identified;
import wt.fc.IdentityHelper;
import wt.fc.PersistenceHelper;
import wt.fc.fcResource;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The identity object for WTChangeIssueMaster objects. It holds the name and the unique number
 * of a WTChangeIssueMaster and assigns them to it at the request of the Identity Service.
 */
@GenAsUnPersistable(superClass = ChangeIdentificationObject.class, interfaces = {Externalizable.class}, extendable = true,
    properties = {

    @GeneratedProperty(name = "number", type = String.class,
            javaDoc = "A unique number assigned by this WTChangeIssueIdentity object" +
                    " for the associated WTChangeIssue object when it is stored in the database." ,
            supportedAPI = SupportedAPI.PUBLIC,
            constraints = @PropertyConstraints (
                    changeable = com.ptc.windchill.annotations.metadata.Changeable.VIA_OTHER_MEANS,
                    upperLimit = 20
            ),
            columnProperties = @ColumnProperties (
                    columnName = "WTCHGISSUENUMBER"
            )
    ),
    @GeneratedProperty(name = "name", type = String.class,
               javaDoc = "The end-user provided name that this WTChangeIssueIdentity" +
                       " object is responsible setting on a WTChangeIssue object" +
                       " at the request of the Identity Service." ,
               supportedAPI = SupportedAPI.PUBLIC,
               constraints = @PropertyConstraints (
                       upperLimit = 70,
                       required = true
               )
    )
}
)
public class WTChangeIssueMasterIdentity extends _WTChangeIssueMasterIdentity {
	
	// Fixed at 1 to keep externalized identities readable across builds.
	static final long serialVersionUID = 1;
    // A value of -1 marks the limit as unresolved; it is looked up from introspection on first use
    // and then shared by all instances.
    private static int NUMBER_UPPER_LIMIT = -1;	
    private static int NAME_UPPER_LIMIT = -1;
    private static String MASTER_CLASSNAME = WTChangeIssueMaster.class.getName();

	/**
	 * Override setNumber to enforce upper limit for number attribute
	 * 
	 * @param newNumber The new number to set on this object
	 * 
	 * @throws WTPropertyVetoException Thrown if the identity is not changeable, or the number is null,
	 * empty, or a size that is too large to store in the database
	 */
    @Override
    public void setNumber(String newNumber) throws WTPropertyVetoException {
        // only allow if the identity may be changed
        if ( !IdentityHelper.isChangeable(this) )  {
            Object[] args = { new PropertyDisplayName(MASTER_CLASSNAME, "number") } ;
            throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.IDENTITY_NOT_CHANGEABLE, args,
                new java.beans.PropertyChangeEvent(this, "number", this.number, newNumber));
        }
        // Null or whitespace-only numbers are rejected, so an issue identity always carries a
        // non-blank number.
        if (newNumber == null
            || newNumber.trim().length() == 0) {
            Object[] args = { new PropertyDisplayName(MASTER_CLASSNAME, "number") } ;
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.REQUIRED_ATTRIBUTE, args,
                new java.beans.PropertyChangeEvent(this, "number", this.number, newNumber));
        }
        // The fallback of 32 is used only if introspection fails; the declared upperLimit here is
        // 20.
        if (NUMBER_UPPER_LIMIT < 1) {
            try {
                NUMBER_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(MASTER_CLASSNAME)
                            .getPropertyDescriptor("number").getValue("UpperLimit")).intValue();
            } catch (WTIntrospectionException e) {
            // fall back to a default limit when the introspection data is not available
                NUMBER_UPPER_LIMIT = 32;
            }
        }
        // The length is measured before upper-casing; the null test is always true at this point.
        if (newNumber != null && !PersistenceHelper.checkStoredLength(newNumber, NUMBER_UPPER_LIMIT, true))  {
            Object[] args = { new PropertyDisplayName(MASTER_CLASSNAME, "number"),
                    String.valueOf(Math.min(NUMBER_UPPER_LIMIT,
                    (PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))) } ;
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT, args,
                   new java.beans.PropertyChangeEvent(this, "number", this.number, newNumber));
        }
        // The number is upper-cased so identity comparison does not depend on case.
        number = (newNumber != null ? newNumber.toUpperCase() : null);
    }

	/**
	 * Override setName for a WTChangeIssueMasterIdentity to enforce attribute upper limit
	 * 
	 * @param name The name to set on this object
	 * 
	 * @throws WTPropertyVetoException Thrown if the identity is not changeable, or the name specified is
	 * not null, but too large to store in the database
	 */
    @Override
    public void setName(String name) throws WTPropertyVetoException  {
        // Null names pass this setter even though the name is declared required; only length and
        // changeability are enforced here.
        if ( !IdentityHelper.isChangeable(this) )  {
            Object[] args = { new PropertyDisplayName(MASTER_CLASSNAME, "name") } ;
            throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.IDENTITY_NOT_CHANGEABLE, args,
                new java.beans.PropertyChangeEvent(this, "name", this.name, name));
        }
        // This is resolved once per JVM from the master's "name" descriptor, with 70 as the
        // fallback.
        if (NAME_UPPER_LIMIT < 1) {
            try {
                NAME_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(MASTER_CLASSNAME)
                            .getPropertyDescriptor("name").getValue("UpperLimit")).intValue();
            } catch (WTIntrospectionException e) {
            // fall back to a default limit when the introspection data is not available
                NAME_UPPER_LIMIT = 70;
            }
        }
        if (name != null && !PersistenceHelper.checkStoredLength(name, NAME_UPPER_LIMIT, true))  {
            Object[] args = { new PropertyDisplayName(MASTER_CLASSNAME, "name"),
                    String.valueOf(Math.min(NAME_UPPER_LIMIT,
                    (PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))) } ;
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT, args,
                   new java.beans.PropertyChangeEvent(this, "name", this.name, name));
        }
        this.name = name;
    }

	/** 
	 * Assign all getters to the specified Identified object
	 * 
	 * @param thePersist The Identified object to assign values to
	 */
    @Override
    protected void setToObject(Identified thePersist)  {
        // A veto on the number skips the name assignment as well, and the exception is swallowed,
        // so the master may be left partly updated.
        try {
            ((WTChangeIssueMaster)thePersist).setNumber(this.getNumber());
            ((WTChangeIssueMaster)thePersist).setName(this.getName());
        } catch (WTPropertyVetoException wtpve) {
            // a vetoed value is left unset
        }

    }
    
	/**
	 * Get the identity of this object
	 * 
	 * @return The identity of the superclass followed by the number attribute
	 */
    @Override
    public String getIdentity()  {
        // The number is appended directly to the superclass identity, with no separator between
        // them.
        return super.getIdentity() + getNumber();
    }
    // --------------------------------------------------------------------------------------------
    // The following should only be used when creating new instances of this class
    // --------------------------------------------------------------------------------------------
    public static WTChangeIssueMasterIdentity newWTChangeIssueMasterIdentity(WTChangeIssueMaster theObject)
    throws WTException {
        WTChangeIssueMasterIdentity thePersist = new WTChangeIssueMasterIdentity();
        thePersist.initialize(theObject);
        return thePersist;
    }
    
    protected void initialize(WTChangeIssueMaster theObject) 
    throws WTException {
        super.initialize(theObject);
        try {
            // Both values must pass validation; a veto is rethrown as a WTException, so creation
            // fails rather than producing a partial identity.
            setName(theObject.getName());
            setNumber(theObject.getNumber());
        } catch (WTPropertyVetoException wtpve) {
            throw new WTException(wtpve);
        }
    }

	/**
	 * Provide the WTChangeIssue class name as the change class name
	 */
	@Override
	protected String getChangeClassname() {
		return WTChangeIssue.class.getName();
	}

}
