package wt.filter.common;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTStringUtilities;

/**
 * Generated base of TypeFilter: class identity and externalization versioning.
 *
 */
public abstract class _TypeFilter extends IncludeOrExcludeStringFilter implements Externalizable {

   static final long serialVersionUID = 1;

   
   static final String RESOURCE  = "wt.filter.common.commonResource";
   /**
    * Holds the concrete TypeFilter class name, not this abstract base, so introspection looks up
    * TypeFilter.
    */
   static final String CLASSNAME = wt.filter.common.TypeFilter.class.getName();

   

   /** If this object's structure changes, this static final number  
     * must be correspondingly changed.  See the version reading section below    
     **/
   public static final long EXTERNALIZATION_VERSION_UID = -5910657067002700556L;


   /**
    * Returns the conceptual class name of this object.
    */
    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

     /** 
      * getClassInfo helper method
      **/
    public ClassInfo getClassInfo() throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }


    /**
     * Returns the display name of this object class, or the unqualified
     * class name if introspection fails.
     **/ 
    public String getType() {
        String s;
        try {                                                       
            ClassInfo aClassInfo = getClassInfo();
            s = aClassInfo.getDisplayName();               
        } catch (WTIntrospectionException wie) {
            // Introspection errors are swallowed; the type name falls back to the unqualified
            // class name, TypeFilter.
            s = WTStringUtilities.tail(getConceptualClassname(),'.');
        }
        return s;
    }


    /**
     * Writes the externalization version followed by the superclass state.
     **/
    public void writeExternal(ObjectOutput output) throws IOException {
        // Writes the version before the superclass data; readExternal reads the long first, so
        // these two must stay in the same order.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    };



    /**
     * Reads the externalization version and dispatches to readVersion.
     **/
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // onlySuper is false here, so the current-version reader also calls super.readExternal.
        readVersion( (TypeFilter) this, input, version, false, false);
    };




    /**
     * Stores the superclass state.
     *
     * @see wt.pds.PersistentStoreIfc
     **/
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException{
        // There are no columns of this class's own to store; persistence is wholly the
        // superclass's.
        super.writeExternal(output);
    }

    /**
     * Retrieves the superclass state.
     *
     * @see wt.pds.PersistentRetrieveIfc
     **/
    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException{
        super.readExternal(input);

    }


    /**
     * Reads data written with the current externalization version.
     */
    boolean readVersion_5910657067002700556L( ObjectInput input, long version, boolean asUpgrade) throws IOException, ClassNotFoundException {
        // Regenerate super-class state:
        // Skip super-class data only if we are an upgrade (asUpgrade)
        if (!asUpgrade) {
            // asUpgrade true means nothing is read, as this class keeps no fields of its own.
            super.readExternal(input);
        }
        return true;
    } // End readVersion_5910657067002700556L()



    /**
     * Call the appropriate reader based upon the version.
     * <br>
     */
    protected boolean readVersion(TypeFilter obj,ObjectInput input,long version, boolean includeBaseCall, boolean onlySuper ) throws IOException,ClassNotFoundException {
        final boolean isUTD = true; // Is Up To Date
        // The stream version must equal EXTERNALIZATION_VERSION_UID exactly; anything else, older
        // or newer, ends in InvalidClassException.
        if (version == EXTERNALIZATION_VERSION_UID) {
            return readVersion_5910657067002700556L(input,version,onlySuper);

        }
        else {
            boolean answerIfBase = readOldVersion(input,version,includeBaseCall,onlySuper);
            // Only reachable if readOldVersion returns rather than throws; then a PDS read
            // requests that the evolved blobbed object be rewritten.
            if(input instanceof PDSObjectInput )  EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            return answerIfBase;
        } // End if of version is up-to-date
    }

    /**
     * These _super_ methods give subclasses access to the superclass
     * readers and writers.
     */

    protected void super_readExternal_TypeFilter(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    protected void super_writeExternal_TypeFilter(ObjectOutput output) throws IOException {
        // Lets subclasses write the superclass state without this class's version prefix.
        super.writeExternal(output);
    }


    protected boolean super_readVersion_TypeFilter(_TypeFilter obj, ObjectInput input, long version, boolean includeBaseCall, boolean undonable) throws IOException, ClassNotFoundException {
        return super.readVersion(obj, input, version,includeBaseCall,undonable);
    }


    /**
     * Rejects data written with an unknown externalization version.
     */
    boolean readOldVersion(ObjectInput input, long version, boolean includeBaseCall, boolean undonable) throws IOException,ClassNotFoundException {
        // Any unknown version stops here; the message gives both the stream and local values.
        throw new InvalidClassException(CLASSNAME,"Local class not compatible: " +"stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    } // End readOldVersion



} // End of class
