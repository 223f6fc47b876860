/*
 * Models a master-to-iteration link on top of ForeignKeyLink, with the iteration held as role B
 * and typed as WTAnalysisActivity. This class adds no fields of its own. Stream serialization
 * writes a version long ahead of the superclass state, and reading checks that version before
 * handing the rest to the superclass. The column form passes straight to ForeignKeyLink. The
 * super_ methods give subclasses direct access to ForeignKeyLink's implementations, past any
 * overrides.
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

public abstract class _WTAnalysisActivityMasterIteration extends ForeignKeyLink implements Externalizable {
   static final long serialVersionUID = 1L;
   static final String RESOURCE = "wt.change2.change2Resource";
   static final String CLASSNAME = WTAnalysisActivityMasterIteration.class.getName();

   public static final String MASTER_ROLE = "master";
   public static final String ITERATION_ROLE = "iteration";

   /**
    * Casts the role B object, so the link must hold a WTAnalysisActivity in that role, or a
    * ClassCastException follows.
    */
   public WTAnalysisActivity getIteration() {
      return ((WTAnalysisActivity) getRoleBObject());
   }

   /**
    * Protected, so only this class, subclasses and same-package code can change the iteration end.
    */
   protected void setIteration(WTAnalysisActivity _iteration) throws WTPropertyVetoException {
      setRoleBObject(_iteration);
   }

   public String getConceptualClassname() {
      return CLASSNAME;
   }

   public ClassInfo getClassInfo() throws WTIntrospectionException {
      return WTIntrospector.getClassInfo(getConceptualClassname());
   }

   public String getType() {
      try {
         return getClassInfo().getDisplayName();
      } catch (WTIntrospectionException e) {
         return WTStringUtilities.tail(getConceptualClassname(), '.');
      }
   }

   public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;
   public void writeExternal(ObjectOutput output) throws IOException {
      // The version must come before the superclass state, because readExternal reads the long
      // first.
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);
   }

   /**
    * Lets a subclass that overrides writeExternal still write ForeignKeyLink's stream state
    * without the version prefix.
    */
   protected void super_writeExternal_WTAnalysisActivityMasterIteration(ObjectOutput output) throws IOException {
      super.writeExternal(output);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      long externalizationVersionUID_Stream = input.readLong();
      readVersion((WTAnalysisActivityMasterIteration)this, input, externalizationVersionUID_Stream, false, false);
   }

   protected void super_readExternal_WTAnalysisActivityMasterIteration(ObjectInput input) throws IOException, ClassNotFoundException {
      super.readExternal(input);
   }

   public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException {
      super.writeExternal(store);
   }

   public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException {
      super.readExternal(retrieve);
   }

   boolean readVersion2454203546147727912L(ObjectInput input, long version, boolean useDefaults) throws IOException, ClassNotFoundException {
      // When useDefaults is true, the superclass state is not read at all. readVersion passes
      // computed_, which readExternal sets to false, so the normal path reads it.
      if (! useDefaults) super.readExternal(input);

      return true;
   }

   protected boolean readVersion(WTAnalysisActivityMasterIteration classInstance, ObjectInput input, long externalizationVersionUID_Stream, boolean useDefaults, boolean computed_) throws IOException, ClassNotFoundException {
      // Only an exact version match reads the stream. Any other value goes to readOldVersion,
      // which throws here, so the rewrite request runs only if an override returns normally.
      if (externalizationVersionUID_Stream == EXTERNALIZATION_VERSION_UID)
         return readVersion2454203546147727912L(input, externalizationVersionUID_Stream, computed_);
      computed_ = readOldVersion(input, externalizationVersionUID_Stream, useDefaults, computed_);
      if (input instanceof PDSObjectInput)
         EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      return computed_;
   }

   /**
    * Reaches ForeignKeyLink's own readVersion, so a subclass can read the superclass portion
    * without the version check in this class.
    */
   protected boolean super_readVersion_WTAnalysisActivityMasterIteration(_WTAnalysisActivityMasterIteration classInstance, ObjectInput input, long externalizationVersionUID_Stream, boolean useDefaults, boolean computed_) throws IOException, ClassNotFoundException {
      return super.readVersion(classInstance, input, externalizationVersionUID_Stream, useDefaults, computed_);
   }

   boolean readOldVersion(ObjectInput input, long externalizationVersionUID_Stream, boolean useDefaults, boolean computed_) throws IOException, ClassNotFoundException {
      // The message reports both the stream version and the local version.
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="+externalizationVersionUID_Stream+" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
   }
}
