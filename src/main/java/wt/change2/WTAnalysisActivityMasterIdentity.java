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
 * The identity object for WTAnalysisActivityMaster objects. It holds the name and the unique
 * number of a WTAnalysisActivityMaster and assigns them to it at the request of the Identity Service.
 */
@GenAsUnPersistable(superClass = ChangeIdentificationObject.class, interfaces = {Externalizable.class}, extendable = true,
    properties = {
    @GeneratedProperty(name = "name", type = String.class,
            javaDoc = "The end-user provided name that this WTAnalysisActivityIdentity" +
                    " object is responsible setting on a WTAnalysisActivity object" +
                    " at the request of the Identity Service." ,
            supportedAPI = SupportedAPI.PUBLIC,
            constraints = @PropertyConstraints (
                    upperLimit = 70
        )
    ),
    @GeneratedProperty(name = "number", type = String.class,
              javaDoc = "A unique number assigned by this WTAnalysisActivityIdentity object" +
                      " for the associated WTAnalysisActivity object when it is stored in the database." ,
              supportedAPI = SupportedAPI.PUBLIC,
              constraints = @PropertyConstraints (
                      changeable = com.ptc.windchill.annotations.metadata.Changeable.VIA_OTHER_MEANS,
                      upperLimit = 20
              ),
              columnProperties = @ColumnProperties (
                      columnName = "WTCHGANALYSISNUMBER"
              )
      )
}
)
public class WTAnalysisActivityMasterIdentity extends _WTAnalysisActivityMasterIdentity  {
	
	// Fixed at 1 so serialized instances stay compatible across builds; changing it breaks reading
	// previously externalized identities.
	static final long serialVersionUID = 1;
    // Cached column limit; -1 means not yet looked up, and any value below 1 triggers the lookup
    // on the next setNumber call.
    private static int NUMBER_UPPER_LIMIT = -1;	
    private static int NAME_UPPER_LIMIT = -1;
    // Introspection and veto messages are keyed on the master class, not on this identity class.
    private static String MASTER_CLASSNAME = WTAnalysisActivityMaster.class.getName();

	/**
	 * Override the generated set method for attribute number to enforce the max allowed size
	 * of the attribute
	 * 
	 * @param newNumber The number to assign to the attribute number in this WTAnalysisActivityMasterIdentity
	 * 
	 * @exception WTPropertyVetoException Thrown if the identity is not changeable, or the number argument is
	 * null, an empty string or exceeds the acceptible size for the database column specified by the number
	 * attribute on WTAnalysisActivityMaster objects
	 */
    @Override
    public void setNumber(String newNumber) throws WTPropertyVetoException
    {
        // The changeability check comes first, so a locked identity is vetoed even when the new
        // number would be valid.
        if ( !IdentityHelper.isChangeable(this) )  {
            Object[] args = { new PropertyDisplayName(MASTER_CLASSNAME, "number") } ;
            throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.IDENTITY_NOT_CHANGEABLE, args,
                new java.beans.PropertyChangeEvent(this, "number", this.number, newNumber));
        }
        // Blank input such as "   " is rejected like null, because a whitespace-only number cannot
        // serve as an identity.
        if (newNumber == null
            || newNumber.trim().length() == 0) {
            Object[] args = { new PropertyDisplayName(MASTER_CLASSNAME, "number") } ;
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.REQUIRED_ATTRIBUTE, args,
                new java.beans.PropertyChangeEvent(this, "number", this.number, newNumber));
        }
        // The limit is resolved lazily once per JVM and shared by all instances; concurrent first
        // calls may each look it up, but they all write the same value.
        if (NUMBER_UPPER_LIMIT < 1) {
            try {
                // The limit is read from the master's "number" descriptor, so the master's column
                // size governs, not this class's own upperLimit of 20.
                NUMBER_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(MASTER_CLASSNAME)
                         .getPropertyDescriptor("number").getValue("UpperLimit")).intValue();
            } catch (WTIntrospectionException e) {
                // fall back to a default limit when the introspection data is not available
                NUMBER_UPPER_LIMIT = 32;
            }
        }
        // Length is checked on the value as given, before upper-casing. The null test cannot fail
        // here because null was already rejected above.
        if (newNumber != null && !PersistenceHelper.checkStoredLength(newNumber, NUMBER_UPPER_LIMIT, true))  {
            // The reported limit is the smaller of the column limit and the SQL string size
            // divided by the bytes per character, so the message never names more characters than
            // the database can hold.
            Object[] args = { new PropertyDisplayName(MASTER_CLASSNAME, "number"),
                    String.valueOf(Math.min(NUMBER_UPPER_LIMIT,
                    (PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))) } ;
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT, args,
                   new java.beans.PropertyChangeEvent(this, "number", this.number, newNumber));
        }
        // Numbers are stored upper-case, so "ab-1" and "AB-1" become the same identity.
        this.number = (newNumber != null ? newNumber.toUpperCase() : null);
    }

	/**
	 * Override the generated set method for attribute name to enforce the max allowed size
	 * of the attribute
	 * 
	 * @param name The name to assign to the attribute name in this WTAnalysisActivityMasterIdentity
	 * 
	 * @exception WTPropertyVetoException Thrown if the identity is not changeable or the name argument
	 * exceeds the acceptible size for the database column specified by the name attribute on
	 * WTAnalysisActivityMaster objects
	 */
    @Override
    public void setName(String name) throws WTPropertyVetoException  {
        // A null name is allowed; only the changeability check and the length check apply.
        if ( !IdentityHelper.isChangeable(this) )  {
            Object[] args = { new PropertyDisplayName(MASTER_CLASSNAME, "name") } ;
            throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.IDENTITY_NOT_CHANGEABLE, args,
                new java.beans.PropertyChangeEvent(this, "name", this.name, name));
        }
        // Lazy, once-per-JVM lookup as in setNumber; the fallback of 70 matches the name
        // upperLimit declared above.
        if (NAME_UPPER_LIMIT < 1) {
            try {
                NAME_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(MASTER_CLASSNAME)
                         .getPropertyDescriptor("name").getValue("UpperLimit")).intValue();
            } catch (WTIntrospectionException e) {
                // fall back to a default limit when the introspection data is not available
                NAME_UPPER_LIMIT = 70;
            }
        }
        // Null skips the length check and clears the name. Unlike the number, the name keeps its
        // original case.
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
        // Number is set before name. If the number is vetoed, the name is never assigned, because
        // both calls share one try block.
        try {
            ((WTAnalysisActivityMaster)thePersist).setNumber(this.getNumber());
            ((WTAnalysisActivityMaster)thePersist).setName(this.getName());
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
        // The superclass identity is concatenated with the number, so a null number appears as the
        // text "null".
        return super.getIdentity() + getNumber();
    }

    // --------------------------------------------------------------------------------------------
    // The following should only be used when creating new instances of this class
    // --------------------------------------------------------------------------------------------
	/**
	 * Get a new WTAnalysisActivityMasterIdentity instance based on the specified
	 * WTAnalysisActivityMaster object
	 * 
	 * @param theObject The master object to get an identity object for.
	 * 
	 * @return A new WTAnalysisActivityMasterIdentity instance initialized from the specified 
	 * WTAnalysisActivityMaster object
	 */
    public static WTAnalysisActivityMasterIdentity newWTAnalysisActivityMasterIdentity(WTAnalysisActivityMaster theObject)
    throws WTException {
        // Factory with two steps: the instance is created first and then filled from the master by
        // initialize.
        WTAnalysisActivityMasterIdentity thePersist = new WTAnalysisActivityMasterIdentity();
        thePersist.initialize(theObject);
        return thePersist;
    }
    
	/**
	 * Initialize a new WTAnalysisActivityMasterIdentity instance
	 * 
	 * @param theObject The WTAnalysisActivityMaster objet to initialize this not yet persistent 
	 * instance from
	 */
    protected void initialize(WTAnalysisActivityMaster theObject) 
    throws WTException {
        // The superclass is initialized first so changeability is established before the guarded
        // setters run.
        super.initialize(theObject);
        try {
            // The master's values pass through the same checks as user input; any veto is wrapped
            // as a WTException, so a master with a blank number cannot produce an identity.
            setName(theObject.getName());
            setNumber(theObject.getNumber());
        } catch (WTPropertyVetoException wtpve) {
            throw new WTException(wtpve);
        }
    }

	/**
	 * Provide the WTAnalysisActivity class name as the change class name
	 */
	@Override
	protected String getChangeClassname() {
		// The change class is WTAnalysisActivity, not its master, which is why this differs from
		// MASTER_CLASSNAME.
		return WTAnalysisActivity.class.getName();
	}

}
