package wt.iba.constraint;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.introspectionResource;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.Evolvable;
import wt.util.WTPropertyVetoException;

public abstract class _AttributeDefReference extends ObjectReference implements Evolvable {

  static final long serialVersionUID = 1;

  static final String RESOURCE = "wt.iba.constraint.constraintResource";

  static final String CLASSNAME = AttributeDefReference.class.getName();

  /**
	 * Logical identifier for the attribute definition.
	 */
	public static final String HIERARCHY_ID = "hierarchyID";
  /**
   * The value -1 means the limit is not loaded yet. The first validation fills it from
   * introspection.
   */
  static int HIERARCHY_ID_UPPER_LIMIT = -1;
  
  
	String hierarchyID;
  
	public static final long EXTERNALIZATION_VERSION_UID = -7177625037544715768L;

	
	public _AttributeDefReference() {
		super();
	}

	/**
	 * This method gets the value of hierarchyID of the  AttributeDefReference
	 */
	public String getHierarchyID() {
		return hierarchyID;
	}

	/**
	 * This method sets the value of hierarchyID 
	 * @param  hierarchyID  The logical identifier for the attribute definition
	 */
	public void setHierarchyID(String hierarchyID)throws    WTPropertyVetoException{
		// Validation runs before assignment, so a veto leaves the old value in place.
		hierarchyIDValidate(hierarchyID);
		this.hierarchyID = hierarchyID;
	}

	void hierarchyIDValidate(String hierarchyID)throws    WTPropertyVetoException{
 		// Any limit below 1 triggers the lookup. A looked-up limit below 1 would therefore be
 		// fetched again on every call.
 		if (HIERARCHY_ID_UPPER_LIMIT < 1)
		{
         try
			{
				HIERARCHY_ID_UPPER_LIMIT =
					((Integer) (wt.introspection.WTIntrospector.getClassInfo(wt.iba.constraint.AttributeDefReference.CLASSNAME)
                    .getPropertyDescriptor("hierarchyID"))
                    .getValue("UpperLimit")
               ).intValue();
			}
			catch (WTIntrospectionException e)
			{
				// When introspection fails, 200 is used and kept, so later calls do not retry the
				// lookup.
				HIERARCHY_ID_UPPER_LIMIT = 200;
			}
		}
		// A null value is always accepted, and only non-null values are length-checked.
		if (hierarchyID != null)
		{
			if (!wt.fc.PersistenceHelper.checkStoredLength(hierarchyID.toString(), HIERARCHY_ID_UPPER_LIMIT,true))
			{
				// The reported maximum is the smaller of the limit and DB_MAX_SQL_STRING_SIZE /
				// DB_MAX_BYTES_PER_CHAR.
				throw new WTPropertyVetoException(
					"wt.introspection.introspectionResource",
					introspectionResource.UPPER_LIMIT,
					new Object [] {new PropertyDisplayName (wt.iba.constraint.AttributeDefReference.CLASSNAME, "hierarchyID"),
						String.valueOf(Math.min(HIERARCHY_ID_UPPER_LIMIT,
								wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},
					new PropertyChangeEvent(this,"hierarchyID",this.hierarchyID,hierarchyID));
			}
		}
	}

	/**
		Returns the fully qualified class name for this object.
	*/
	public String getConceptualClassname() {
		return "wt.iba.constraint.AttributeDefReference";
	}

	public ClassInfo getClassInfo()
			throws WTIntrospectionException
	{
		return wt.introspection.WTIntrospector.getClassInfo(
				getConceptualClassname());
	}

	/**
	 * Method used by Serialized to save state of object.
	 *
	 * Not intended for direct use.
	 */
	public void writeExternal(ObjectOutput output) throws IOException {
	  // The write order is marker, then superclass state, then hierarchyID.
	  // readVersion_7177625037544715768L reads back in the same order.
	  output.writeLong(EXTERNALIZATION_VERSION_UID);  
	  super.writeExternal(output);
          
		output.writeObject(hierarchyID);
	}

	/**
     * Calls the superclass implementation directly.
     */
    protected void super_writeExternal_AttributeDefReference( ObjectOutput output) throws IOException {
	 super.writeExternal(output);
    }

	/**
	 * Method used by Serialized to restore state of object.
	 *
	 * Not intended for direct use.
	 */
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
	long readSerialVersionUID = input.readLong();
	// Both flags are false, so the current-version reader also reads the superclass state.
	readVersion((wt.iba.constraint.AttributeDefReference)this, input, readSerialVersionUID, false, false);
   }
   
    /**
     * Calls the superclass implementation directly.
     */
    protected void super_readExternal_AttributeDefReference(ObjectInput input) throws IOException, ClassNotFoundException {
	super.readExternal(input);
    }

	/**
	 * @exception .SQLException required to mask databases specifics from clients.
	 * @exception wt.pom..DatastoreException to insulate call from specific
	 * database
	 * runtime errors.
	 *
	 */
	public void writeExternal(PersistentStoreIfc input) throws SQLException, DatastoreException {
		super.writeExternal(input);
		// The column name must match the one read in readExternal(PersistentRetrieveIfc).
		input.setString("hierarchyID", hierarchyID);
	}

	/**
	 * @exception .SQLException required to mask databases specifics from clients.
	 * @exception wt.pom..DatastoreException to insulate call from specific
	 * database
	 * runtime errors.
	 */
	public void readExternal(PersistentRetrieveIfc output) throws SQLException, DatastoreException {
		super.readExternal(output);
		hierarchyID = (String)output.getString("hierarchyID");
	}

	/**
	 * Reads the fields of the current externalization version.
	 */
boolean readVersion_7177625037544715768L(ObjectInput input, long serialVersionUID, boolean superS)
	 throws IOException, ClassNotFoundException 
    {

        // When superS is true, the caller has already consumed the superclass state. Reading it
        // again would misalign the stream.
        if (!superS){
            super.readExternal(input);
        }
          hierarchyID = (java.lang.String)input.readObject();
	    return true;
	}

protected boolean readVersion(AttributeDefReference ad, ObjectInput input, long serialVersionUID, boolean superC, boolean superS)
	throws IOException, ClassNotFoundException {

    if (serialVersionUID == EXTERNALIZATION_VERSION_UID){
      return readVersion_7177625037544715768L(input,serialVersionUID,superS);
    }
    if (serialVersionUID == EXTERNALIZATION_VERSION_UID){
      return ((AttributeDefReference)this).readVersion_7177625037544715768L(input,serialVersionUID,superS);
    }
    // readOldVersion in this class throws for every marker, so no older format is accepted here.
    boolean temp= readOldVersion(input, serialVersionUID, superC, superS);
    if (input instanceof PDSObjectInput) 
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    return temp;
    
  }

/**
 * Calls the superclass implementation directly.
 */
protected boolean super_readVersion_AttributeDefReference(_AttributeDefReference ad, ObjectInput input, long serialVersionUID, boolean superC, boolean superS) throws IOException, ClassNotFoundException {
	return super.readVersion(ad, input, serialVersionUID, superC, superS);
    }

  boolean readOldVersion(ObjectInput input, long serialVersionUID, boolean superC, boolean superS)
    throws IOException, ClassNotFoundException {

      throw new InvalidClassException(CLASSNAME, "Local class not compatible: "
	     + "stream classdesc externalizationVersionUID="
	     + serialVersionUID
	     + " local class externalizationVersionUID="
	     + EXTERNALIZATION_VERSION_UID);

  }

}
