package wt.part;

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

/**
 * Abstract base whose externalized form is only the version UID. There are no attribute fields, so
 * nothing else is written to or read from the stream.
 */
public
abstract class _WTPartTypeInfo implements ObjectMappable, Externalizable {

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.part.partResource";

    static final String CLASSNAME = WTPartTypeInfo.class.getName();

    public static final long EXTERNALIZATION_VERSION_UID = 3180411936203718415L;

    public String toString() {
        return getConceptualClassname();
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }


    public void writeExternal(ObjectOutput output) throws IOException
    {
        // The stream carries just this long. readExternal reads exactly one long back, so the two
        // methods must change together.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
        long readSerialVersionUID = input.readLong();
        WTPartTypeInfo toUpdate = (WTPartTypeInfo) this;
        // From this path, wtstream and calledFromInternalize are always false.
        readVersion(toUpdate, input, readSerialVersionUID, false, false);
    }


    public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException
    {
        // No columns are stored for this type.
        ;
    }

    public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException
    {
        ;
    }


    /**
     * There are no attributes to load for the current version, so reading succeeds without
     * consuming more input.
     */
    boolean readVersion3180411936203718415L(ObjectInput input, long readSerialVersionUID, boolean calledFromInternalize) throws IOException, ClassNotFoundException {
        return true;
    }
    
    protected boolean readVersion(WTPartTypeInfo toUpdate, 
                                  ObjectInput input, 
                                  long readSerialVersionUID, 
                                  boolean wtstream, boolean calledFromInternalize) 
        throws IOException, ClassNotFoundException {

        boolean updated = false;
        //load only the appropriate set of attributes
        if( readSerialVersionUID == EXTERNALIZATION_VERSION_UID ) {
            return readVersion3180411936203718415L(input, readSerialVersionUID, calledFromInternalize);
        } else {
            // Here readOldVersion always throws InvalidClassException. The PDS rewrite request
            // below is reached only if readOldVersion is overridden to return.
            boolean rewriteRequired = readOldVersion(input, readSerialVersionUID, wtstream, calledFromInternalize);
            if (input instanceof PDSObjectInput)
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject(); // if called by PDS set rewrite on regardless of changes we made
            return rewriteRequired;
        }
    }
    
    boolean readOldVersion(ObjectInput input,  
                           long readSerialVersionUID, 
                           boolean wtstream, boolean calledFromInternalize) 
        throws IOException, ClassNotFoundException {
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }    
    


}
