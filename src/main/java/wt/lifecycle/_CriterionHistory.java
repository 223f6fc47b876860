/*
 * Acts as the base of a link that ties a LifeCycleHistory (role A) to a Criterion (role B), with
 * typed accessors over ObjectToObjectLink's generic role objects. Stream externalization writes a
 * version number ahead of the superclass data. Reading checks that number and reads the superclass
 * data through readVersion2538346186404157511L unless superDone says a caller already read it;
 * readOldVersion rejects any other number with InvalidClassException. Database persistence through
 * PersistentStoreIfc and PersistentRetrieveIfc adds no fields and goes straight to the superclass.
 * The super_ methods let subclasses reach the superclass implementations.
 */
package wt.lifecycle;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectToObjectLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _CriterionHistory extends ObjectToObjectLink implements Externalizable {
   public _CriterionHistory() {
   }

   public LifeCycleHistory getLifeCycleHistory() {
      // The cast assumes role A always holds a LifeCycleHistory; setLifeCycleHistory only ever
      // stores one.
      return (LifeCycleHistory)this.getRoleAObject();
   }

   public void setLifeCycleHistory(LifeCycleHistory history) throws WTPropertyVetoException {
      this.setRoleAObject(history);
   }

   public Criterion getCriterion() {
      return (Criterion)this.getRoleBObject();
   }

   public void setCriterion(Criterion criterion) throws WTPropertyVetoException {
      this.setRoleBObject(criterion);
   }

   /**
    * Reports CriterionHistory's name rather than this abstract class's, so introspection and
    * display use the concrete link type.
    */
   public String getConceptualClassname() {
      return CLASSNAME;
   }

   public ClassInfo getClassInfo() throws WTIntrospectionException {
      return WTIntrospector.getClassInfo(this.getConceptualClassname());
   }

   /**
    * If introspection fails, falls back to the last dot-separated segment of the class name, so
    * "wt.lifecycle.CriterionHistory" gives "CriterionHistory".
    */
   public String getType() {
      try {
         return this.getClassInfo().getDisplayName();
      } catch (WTIntrospectionException e) {
         return WTStringUtilities.tail(this.getConceptualClassname(), '.');
      }
   }

   public void writeExternal(ObjectOutput output) throws IOException {
      // The version goes before the superclass data, and readExternal consumes it in the same
      // order.
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);
   }

   protected void super_writeExternal_CriterionHistory(ObjectOutput output) throws IOException {
      super.writeExternal(output);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      long readSerialVersionUID = input.readLong();
      // The cast requires the instance to be a CriterionHistory; any other subclass fails here
      // with ClassCastException.
      this.readVersion((CriterionHistory)this, input, readSerialVersionUID, false, false);
   }

   protected void super_readExternal_CriterionHistory(ObjectInput input) throws IOException, ClassNotFoundException {
      super.readExternal(input);
   }

   public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
      super.writeExternal(output);
   }

   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
      super.readExternal(input);
   }

   boolean readVersion2538346186404157511L(ObjectInput input, long readSerialVersionUID, boolean superDone) throws IOException, ClassNotFoundException {
      // superDone true means the caller has already read the superclass fields, so reading them
      // again would misalign the stream.
      if (!superDone) {
         super.readExternal(input);
      }

      return true;
   }

   // Dispatches on the externalization version read from the stream; older formats request a rewrite.
   protected boolean readVersion(CriterionHistory thisObject, ObjectInput input, long readSerialVersionUID, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
      if (readSerialVersionUID != EXTERNALIZATION_VERSION_UID) {
         if (readSerialVersionUID == EXTERNALIZATION_VERSION_UID) {
            return ((CriterionHistory)this).readVersion2538346186404157511L(input, readSerialVersionUID, superDone);
         } else {
            boolean success = this.readOldVersion(input, readSerialVersionUID, passThrough, superDone);
            if (input instanceof PDSObjectInput) {
               EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }

            return success;
         }
      } else {
         return this.readVersion2538346186404157511L(input, readSerialVersionUID, superDone);
      }
   }

   protected boolean super_readVersion_CriterionHistory(_CriterionHistory thisObject, ObjectInput input, long readSerialVersionUID, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
      return super.readVersion(thisObject, input, readSerialVersionUID, passThrough, superDone);
   }

   boolean readOldVersion(ObjectInput input, long readSerialVersionUID, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
      // There is no accepted older layout, so every version other than the current one ends here
      // with both numbers in the message.
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }

   static final String RESOURCE = "wt.lifecycle.lifecycleResource";
   static final String CLASSNAME = CriterionHistory.class.getName();
   /**
    * Role name for the LifeCycleHistory end of the link (role A).
    */
   public static final String LIFE_CYCLE_HISTORY_ROLE = "theLifeCycleHistory";
   /**
    * Role name for the Criterion end of the link (role B).
    */
   public static final String CRITERION_ROLE = "criterion";
   static final long serialVersionUID = 1L;
   /**
    * Written ahead of the superclass data; a stream with any other value is rejected on read.
    */
   public static final long EXTERNALIZATION_VERSION_UID = 2538346186404157511L;
}
