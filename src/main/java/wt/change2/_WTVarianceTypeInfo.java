/*
 * Abstract base that gives WTVarianceTypeInfo its class name, introspection lookup and a versioned
 * Java externalization format. toString and getConceptualClassname both return the
 * WTVarianceTypeInfo class name, and getClassInfo looks up introspection data by that name. On the
 * stream side only a single long version marker is written. readExternal reads it back and passes
 * it to readVersion, which accepts the current marker and sends any other value to readOldVersion.
 * The persistent-store write and read overloads have empty bodies, so this class moves no
 * attribute data through the datastore.
 */
package wt.change2;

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

public abstract class _WTVarianceTypeInfo implements ObjectMappable, Externalizable {

    static final long serialVersionUID = 1L;
    static final String RESOURCE = "wt.change2.change2Resource";
    static final String CLASSNAME = WTVarianceTypeInfo.class.getName();

    public java.lang.String toString() {
        return getConceptualClassname();
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Marker written first by writeExternal and compared in readVersion; any stream carrying a
     * different value takes the readOldVersion path.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

        public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
            long readSerialVersionUID = input.readLong();

            // The cast requires the runtime object to be a WTVarianceTypeInfo, and calledFromOM
            // and passive are both passed as false.
            readVersion((WTVarianceTypeInfo)this, input, readSerialVersionUID, false, false);
        }

        public void writeExternal(PersistentStoreIfc output)
            throws SQLException, DatastoreException {

        }

        public void readExternal(PersistentRetrieveIfc input)
            throws SQLException, DatastoreException {
		}

        /**
         * The current format holds nothing after the marker, so no further input is read and true
         * is returned for readVersion to pass back.
         */
        boolean readVersion957977401221134810L(ObjectInput input, long serialVersionUID, boolean passive) throws IOException, ClassNotFoundException {
            return true;
        }

        protected boolean readVersion(WTVarianceTypeInfo that , ObjectInput input, long serialVersionUID,  boolean calledFromOM, boolean passive) throws IOException, ClassNotFoundException {
            boolean isBeingModified = false;

            if (serialVersionUID == EXTERNALIZATION_VERSION_UID) {
                isBeingModified = readVersion957977401221134810L((ObjectInput)input, serialVersionUID, passive);
            } else {
                isBeingModified = readOldVersion(input, serialVersionUID, calledFromOM, passive);

               	// Reached only if readOldVersion returns normally; when the input is a
               	// PDSObjectInput it asks EvolvableHelper for a rewrite of the evolved blobbed
               	// object.
               	if (input instanceof PDSObjectInput) {
                   	EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
            }

            return isBeingModified;
        }

        boolean readOldVersion(ObjectInput input, long serialVersionUID, boolean calledFromOM, boolean passive) throws IOException, ClassNotFoundException {
            // A stream marked 5 gives the message "Local class not compatible: stream classdesc
            // externalizationVersionUID=5 local class
            // externalizationVersionUID=957977401221134810".
            throw new java.io.InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc " + "externalizationVersionUID=" + serialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }

}
