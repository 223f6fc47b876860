package wt.filter.custom;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public abstract class _CustomFilterTypeInfo implements ObjectMappable,Externalizable
{
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.filter.custom.customResource";
    /**
     * The concrete CustomFilterTypeInfo name; introspection and the error message use it.
     */
    static final String CLASSNAME = CustomFilterTypeInfo.class.getName();


    /** If this object's structure changes, this static final number
     * must be correspondingly changed.  See the version reading section below
     **/
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;


    /**
     * String representation of object.
     */

    public String toString()
    {
        // toString shows only the class name, since there is no instance data.
        return getConceptualClassname();
    }   // End of toString()


    /**
     * Get the conceptual class lookup name of this object.
     **/
    public String  getConceptualClassname() {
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
     * Writes the externalization version; this class has no other state.
     **/
    public void writeExternal(ObjectOutput output) throws IOException {
        // Only the version is written; with no fields, the whole stream for this object is one
        // long.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    } ;



    /**
     * Reads the externalization version and dispatches to readVersion.
     **/
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // The flags have no effect on the current-version reader, which reads nothing further.
        readVersion( (CustomFilterTypeInfo) this, input, version, false, false);
    };





    /**
     * Stores nothing; this class has no persistent state.
     *
     * @see wt.pds.PersistentStoreIfc
     **/
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException{
    }

    /**
     * Retrieves nothing; this class has no persistent state.
     *
     * @see wt.pds.PersistentRetrieveIfc
     **/
    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException{
    }


    /**
     * Reads data written with the current externalization version.
     */
    boolean readVersion957977401221134810L( ObjectInput input, long version, boolean asUpgrade) throws IOException, ClassNotFoundException {
        // Nothing follows the version in the stream, so success needs no further reads, upgrade or
        // not.
        return true;
    } // End readVersion957977401221134810L()



    /**
     * Call the appropriate reader based upon the version.
     * <br>
     */
    protected boolean readVersion(CustomFilterTypeInfo obj,ObjectInput input,long version, boolean includeBaseCall, boolean onlySuper ) throws IOException,ClassNotFoundException {
        final boolean isUTD = true; // Is Up To Date
        // Any other version, older or newer, is routed to readOldVersion and fails.
        if (version == EXTERNALIZATION_VERSION_UID) {
            return readVersion957977401221134810L(input,version,onlySuper);

        }
        else {
            boolean answerIfBase = readOldVersion(input,version,includeBaseCall,onlySuper);
            // Reached only if readOldVersion returns instead of throwing; here it always throws.
            if(input instanceof PDSObjectInput )  EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            return answerIfBase;
        } // End if of version is up-to-date
    }




    /**
     * Rejects data written with an unknown externalization version.
     */
    boolean readOldVersion(ObjectInput input, long version, boolean includeBaseCall, boolean undonable) throws IOException,ClassNotFoundException {
        // The message reports both the stream's version and the local one.
        throw new InvalidClassException(CLASSNAME,"Local class not compatible: " +"stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    } // End readOldVersion



} // End of class
