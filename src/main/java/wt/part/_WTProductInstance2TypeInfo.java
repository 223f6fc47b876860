/*
 * Abstract base for WTProductInstance2TypeInfo that supplies its conceptual class name, an
 * introspection lookup and a version-checked externalized form carrying no attributes. Output is
 * just the version long. On input, readVersion compares that long with
 * EXTERNALIZATION_VERSION_UID, returns true on a match and otherwise calls readOldVersion, which
 * throws InvalidClassException. The PersistentStoreIfc and PersistentRetrieveIfc hooks transfer no
 * columns.
 */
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

public abstract class _WTProductInstance2TypeInfo implements ObjectMappable, Externalizable {
    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.part.partResource";

    /**
     * Holds the concrete class name, which toString and getClassInfo use as the identity and
     * lookup key.
     */
    static final String CLASSNAME = WTProductInstance2TypeInfo.class.getName();

    /**
     * Written first by writeExternal and compared on read; a stored value that differs is rejected
     * in readOldVersion.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

    public String toString() {
        return getConceptualClassname();
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long readSerialVersionUID = input.readLong();
        WTProductInstance2TypeInfo toUpdate = (WTProductInstance2TypeInfo) this;
        // Requires this to be a WTProductInstance2TypeInfo at run time; both flags are false
        // because this is the standard ObjectInput route, not an internalize call.
        readVersion(toUpdate, input, readSerialVersionUID, false, false);
    }

    public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException {
        ;
    }

    public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException {
        ;
    }

    boolean readVersion957977401221134810L(ObjectInput input, long readSerialVersionUID, boolean calledFromInternalize) throws IOException, ClassNotFoundException {
        // Nothing is read past the version because the type has no fields to restore.
        return true;
    }

    protected boolean readVersion(WTProductInstance2TypeInfo toUpdate, 
                                  ObjectInput input, 
                                  long readSerialVersionUID, 
                                  boolean wtstream, boolean calledFromInternalize) 
        throws IOException, ClassNotFoundException {

        boolean updated = false;
        //load only the appropriate set of attributes
        if( readSerialVersionUID == EXTERNALIZATION_VERSION_UID ) {
            return readVersion957977401221134810L(input, readSerialVersionUID, calledFromInternalize);
        } else {
            boolean rewriteRequired = readOldVersion(input, readSerialVersionUID, wtstream, calledFromInternalize);
            // In this class readOldVersion always throws, so these lines run only if an override
            // of it returns normally.
            if (input instanceof PDSObjectInput)
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject(); // if called by PDS set rewrite on regardless of changes we made
            return rewriteRequired;
        }
    }

    boolean readOldVersion(ObjectInput input, 
                           long readSerialVersionUID, 
                           boolean wtstream, boolean calledFromInternalize)
        throws IOException, ClassNotFoundException {
        throw new InvalidClassException(CLASSNAME,"Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

}
