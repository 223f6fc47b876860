/*
 * Links a change-concern master to one of its iterations, holding the iteration as the role B
 * object of the inherited foreign-key link. No state is added beyond the superclass, so both
 * serialization paths pass straight through to it. In object streams that state is framed by a
 * version number that must match on read.
 */
package wt.change2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ForeignKeyLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _ChangeConcernMasterIteration extends ForeignKeyLink
   implements Externalizable {

   static final long serialVersionUID = 1L;

   static final String RESOURCE = "wt.change2.change2Resource";

   static final String CLASSNAME = ChangeConcernMasterIteration.class.getName();

   public static final String MASTER_ROLE = "master";

   public static final String ITERATION_ROLE = "iteration";

   /**
    * Casts the role B object, so a link whose role B is not a ChangeConcern fails with
    * ClassCastException.
    */
   public ChangeConcern getIteration() {
      return (ChangeConcern)getRoleBObject();
   }

   /**
    * Being protected, only subclasses and package code can rebind the iteration, through
    * setRoleBObject.
    */
   protected void setIteration(ChangeConcern iteration)
      throws WTPropertyVetoException {
      setRoleBObject(iteration);
   }

   public String getConceptualClassname() {
      return CLASSNAME;
   }

   public ClassInfo getClassInfo()
      throws WTIntrospectionException {
      return WTIntrospector.getClassInfo(getConceptualClassname());
   }

   public String getType() {
      try {
	 return getClassInfo().getDisplayName();
      } catch (WTIntrospectionException wte) {
	 return WTStringUtilities.tail(getConceptualClassname(), '.');
      }
   }

   /**
    * Any other value read from a stream is routed to readOldVersion, which throws
    * InvalidClassException.
    */
   public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

   public void writeExternal(ObjectOutput output)
      throws IOException {
      // The version is written before the superclass state, because readExternal consumes it first
      // to choose a reader.
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);

   }

   protected void super_writeExternal_ChangeConcernMasterIteration(ObjectOutput output)
      throws IOException {
      super.writeExternal(output);
   }

   public void readExternal(ObjectInput input)
      throws IOException, ClassNotFoundException {
      long version = input.readLong();
      // Both flags are false, so the superclass state is read too; the boolean result is discarded
      // and failure shows up only as an exception.
      readVersion((ChangeConcernMasterIteration)this, input, version, false, false);
   }

   protected void super_readExternal_ChangeConcernMasterIteration(ObjectInput input)
      throws IOException, ClassNotFoundException {
      super.readExternal(input);
   }

   /**
    * No columns of its own are written; storage is entirely the superclass's.
    */
   public void writeExternal(PersistentStoreIfc output)
      throws SQLException, DatastoreException {
      super.writeExternal(output);

   }

   public void readExternal(PersistentRetrieveIfc input)
      throws SQLException, DatastoreException {
      super.readExternal(input);

   }

   boolean readVersion2454203546147727912L(ObjectInput input,
      long version, boolean external)
      throws IOException, ClassNotFoundException {
      // With external true, nothing is read here at all, since this class has no fields of its
      // own.
      if (!external) {
	 super.readExternal(input);
      }

      return true;
   }

   protected boolean readVersion(ChangeConcernMasterIteration namespace, ObjectInput input,
      long version, boolean compatible, boolean external)
      throws IOException, ClassNotFoundException {
      boolean valid = true;

      if (version == EXTERNALIZATION_VERSION_UID) {
	 valid = readVersion2454203546147727912L( input, version, external);
      } else {
	 valid = readOldVersion( input, version, compatible, external);
	 // When readOldVersion returns normally for a PDSObjectInput, EvolvableHelper is asked to
	 // rewrite the evolved blobbed object.
	 if (input instanceof PDSObjectInput) {
	    EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
	 }
      }
      return valid;
   }

   protected boolean super_readVersion_ChangeConcernMasterIteration(_ChangeConcernMasterIteration namespace,
      ObjectInput input, long version, boolean compatible, boolean external)
      throws IOException, ClassNotFoundException {
      boolean valid = super.readVersion(namespace, input, version,
					compatible, external);

      return valid;
   }

   /**
    * Every version other than the current one is rejected, and the message reports both UIDs.
    */
   boolean readOldVersion(ObjectInput input, long version, boolean compatible,
      boolean external)
      throws IOException, ClassNotFoundException {
      String reason = "Local class not compatible:" +
	   " stream classdesc externalizationVersionUID=" + version +
	   " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID;
      throw new InvalidClassException(CLASSNAME, reason);
   }
}
