/*
 * Adds versioned stream reading and writing to FloatDefinitionReference on top of
 * AttributeDefinitionReference. writeExternal puts EXTERNALIZATION_VERSION_UID ahead of the
 * superclass data. readExternal reads that long and hands it to readVersion, which accepts only
 * the current UID and sends anything else to readOldVersion, where it is rejected. The per-version
 * reader is overridden in FloatDefinitionReference, so reads of that class run the subclass code.
 * Database store and retrieve pass straight through to the superclass.
 */
package wt.iba.definition;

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
import wt.util.Evolvable;

public abstract class _FloatDefinitionReference extends AttributeDefinitionReference implements Evolvable {
   static final long serialVersionUID = 1L;
   static final String RESOURCE = "wt.iba.definition.definitionResource";
   static final String CLASSNAME = FloatDefinitionReference.class.getName();
   /**
    * This value is also repeated in the GenAsObjectMappable versions of FloatDefinitionReference
    * and in its reader's method name, so all three have to agree.
    */
   public static final long EXTERNALIZATION_VERSION_UID = 2451456603234260109L;

   @Override
   public String getConceptualClassname() {
      return CLASSNAME;
   }

   @Override
   public ClassInfo getClassInfo() throws WTIntrospectionException {
      return WTIntrospector.getClassInfo(this.getConceptualClassname());
   }

   /**
    * The version long is written first because readExternal reads it before anything else to pick
    * a reader.
    */
   @Override
   public void writeExternal(ObjectOutput output) throws IOException {
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);
   }

   /**
    * Writes the superclass data with no version prefix. It is the counterpart of
    * super_readExternal_FloatDefinitionReference.
    */
   protected void super_writeExternal_FloatDefinitionReference(ObjectOutput output) throws IOException {
      super.writeExternal(output);
   }

   @Override
   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      long versionUid = input.readLong();
      this.readVersion((FloatDefinitionReference)this, input, versionUid, false, false);
   }

   /**
    * FloatDefinitionReference's reader calls this to read AttributeDefinitionReference state
    * without reading a version UID again.
    */
   protected void super_readExternal_FloatDefinitionReference(ObjectInput input) throws IOException, ClassNotFoundException {
      super.readExternal(input);
   }

   /**
    * No Float-specific columns or version marker are added for database persistence.
    */
   @Override
   public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException {
      super.writeExternal(store);
   }

   @Override
   public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException {
      super.readExternal(retrieve);
   }

   /**
    * Default reader for the current UID. FloatDefinitionReference overrides it with equivalent
    * logic through super_readExternal_FloatDefinitionReference.
    */
   boolean readVersion2451456603234260109L(ObjectInput input, long versionUid, boolean superDone) throws IOException, ClassNotFoundException {
      if (!superDone) {
         super.readExternal(input);
      }

      return true;
   }

   /**
    * Only a stream UID equal to EXTERNALIZATION_VERSION_UID is read normally. Any other value
    * reaches readOldVersion.
    */
   protected boolean readVersion(FloatDefinitionReference reference, ObjectInput input, long versionUid, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
      if (versionUid == EXTERNALIZATION_VERSION_UID) {
         return this.readVersion2451456603234260109L(input, versionUid, superDone);
      } else if (versionUid == EXTERNALIZATION_VERSION_UID) {
         return ((FloatDefinitionReference)this).readVersion2451456603234260109L(input, versionUid, superDone);
      } else {
         boolean result = this.readOldVersion(input, versionUid, passThrough, superDone);
         // Requests a rewrite of the evolved object through EvolvableHelper, only when the input
         // is a PDSObjectInput, and only after readOldVersion has returned rather than thrown.
         if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
         }

         return result;
      }
   }

   /**
    * Gives subclasses access to AttributeDefinitionReference's version dispatch past this class's
    * override.
    */
   protected boolean super_readVersion_FloatDefinitionReference(_FloatDefinitionReference reference, ObjectInput input, long versionUid, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
      return super.readVersion(reference, input, versionUid, passThrough, superDone);
   }

   /**
    * Rejects every UID that readVersion did not match. The exception message carries both the
    * stream UID and the local UID to help diagnose mismatched data.
    */
   @Override
   boolean readOldVersion(ObjectInput input, long versionUid, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + versionUid + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }
}
