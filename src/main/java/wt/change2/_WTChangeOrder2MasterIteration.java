/*
 * Base for a foreign-key link whose role B object is a WTChangeOrder2 iteration, adding type
 * lookup and versioned Java externalization to ForeignKeyLink. writeExternal puts
 * EXTERNALIZATION_VERSION_UID before the parent's data, and readExternal reads that UID back so
 * readVersion can pick the decoder for the rest. The datastore read and write add no columns of
 * their own and pass straight to the parent.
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

public abstract class _WTChangeOrder2MasterIteration extends ForeignKeyLink implements Externalizable {
   static final long serialVersionUID = 1L;
   static final String RESOURCE = "wt.change2.change2Resource";
   /**
    * Names the concrete WTChangeOrder2MasterIteration subclass rather than this abstract class, so
    * introspection and error messages use the concrete type.
    */
   static final String CLASSNAME = WTChangeOrder2MasterIteration.class.getName();
   
   public static final String MASTER_ROLE = "master";
   public static final String ITERATION_ROLE = "iteration";
   
   /**
    * Casts the role B object, so a role B object of another type throws ClassCastException here.
    */
   public WTChangeOrder2 getIteration() {
      return (WTChangeOrder2)this.getRoleBObject();
   }
   
   protected void setIteration(WTChangeOrder2 iteration) throws WTPropertyVetoException {
      this.setRoleBObject(iteration);
   }
   
   public String getConceptualClassname() {
      return CLASSNAME;
   }
   
   public ClassInfo getClassInfo() throws WTIntrospectionException {
      return WTIntrospector.getClassInfo(this.getConceptualClassname());
   }
   
   /**
    * Uses the introspected display name; if introspection throws, it falls back to
    * WTStringUtilities.tail of the conceptual class name at '.', so the lookup failure does not
    * propagate to the caller.
    */
   public String getType() {
      String aType = null;
      try {
         aType = this.getClassInfo().getDisplayName();
      } catch (WTIntrospectionException exc) {
         aType = WTStringUtilities.tail(this.getConceptualClassname(), '.');
      }
      return aType;
   }
   
   public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;
   
   public void writeExternal(ObjectOutput output) throws IOException {
      // The UID goes first because readExternal reads it before anything else to choose the
      // decoder.
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);
   }
   
   /**
    * Lets a subclass write the parent's data without the UID prefix that writeExternal adds.
    */
   protected void super_writeExternal_WTChangeOrder2MasterIteration(ObjectOutput output) throws IOException {
      super.writeExternal(output);
   }
   
   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      long anEvolutionVersionUID = input.readLong();
      this.readVersion((WTChangeOrder2MasterIteration)this, input, anEvolutionVersionUID, false, false);
   }
   
   protected void super_readExternal_WTChangeOrder2MasterIteration(ObjectInput input) throws IOException, ClassNotFoundException {
      super.readExternal(input);
   }
   
   public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
      super.writeExternal(output);
   }
   
   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
      super.readExternal(input);
   }
   
   /**
    * Current layout is only the parent's data, which suppressRead skips; nothing of this class's
    * own is read, and the result is always true.
    */
   boolean readVersion2454203546147727912L(ObjectInput input, long anEvolutionVersionUID, boolean suppressRead) throws IOException, ClassNotFoundException {
      boolean result = true;
      if (!suppressRead) {
         super.readExternal(input);
      }
      return result;
   }
   
   protected boolean readVersion(WTChangeOrder2MasterIteration _this, ObjectInput input, long anEvolutionVersionUID, boolean suppressSuper, boolean suppressRead) throws IOException, ClassNotFoundException {
      boolean result = true;
      // Any other UID goes to readOldVersion, which here throws InvalidClassException naming both
      // values. The rewrite request runs only if an override returns normally and the input is a
      // PDSObjectInput.
      if (anEvolutionVersionUID == EXTERNALIZATION_VERSION_UID) {
         result = this.readVersion2454203546147727912L(input, anEvolutionVersionUID, suppressRead);
      } else {
         result = this.readOldVersion(input, anEvolutionVersionUID, suppressSuper, suppressRead);
         if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
         }
      }
      return result;
   }
   
   /**
    * Gives subclasses the parent's readVersion directly, bypassing this class's UID check.
    */
   protected boolean super_readVersion_WTChangeOrder2MasterIteration(_WTChangeOrder2MasterIteration _this, ObjectInput input, long anEvolutionVersionUID, boolean suppressSuper, boolean suppressRead) throws IOException, ClassNotFoundException {
      return super.readVersion(_this, input, anEvolutionVersionUID, suppressSuper, suppressRead);
   }
   
   boolean readOldVersion(ObjectInput input, long anEvolutionVersionUID, boolean suppressSuper, boolean suppressRead) throws IOException, ClassNotFoundException {
      throw new InvalidClassException(WTChangeOrder2MasterIteration.CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + anEvolutionVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }
}
