/*
 * Provides the stream externalization layer of IntegerDefinition over AbstractAttributeDefinition.
 * Writing prefixes the superclass data with EXTERNALIZATION_VERSION_UID. Reading takes that UID
 * and dispatches to one of two known per-version readers, or to readOldVersion, which throws. The
 * class also supplies the conceptual class name and a type name from introspection. Database store
 * and retrieve forward unchanged to the superclass.
 */
package wt.iba.definition;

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

public abstract class _IntegerDefinition extends AbstractAttributeDefinition implements Externalizable {
   static final long serialVersionUID = 1L;
   static final String RESOURCE = "wt.iba.definition.definitionResource";
   static final String CLASSNAME = IntegerDefinition.class.getName();
   /**
    * Written as the leading long of every stream and compared on read. Streams carrying a
    * different value fail unless they match the other UID handled in readVersion.
    */
   public static final long EXTERNALIZATION_VERSION_UID = -2249525996104472026L;

   @Override
   public String getConceptualClassname() {
      return CLASSNAME;
   }

   @Override
   public ClassInfo getClassInfo() throws WTIntrospectionException {
      return WTIntrospector.getClassInfo(this.getConceptualClassname());
   }

   /**
    * Returns the introspected display name. If WTIntrospector throws, it returns
    * WTStringUtilities.tail of the conceptual class name on '.' instead of propagating the
    * exception.
    */
   @Override
   public String getType() {
      try {
         return this.getClassInfo().getDisplayName();
      } catch (WTIntrospectionException e) {
         return WTStringUtilities.tail(this.getConceptualClassname(), '.');
      }
   }

   /**
    * The order matters: the reader expects the version long to come before every superclass field.
    */
   @Override
   public void writeExternal(ObjectOutput output) throws IOException {
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);
   }

   protected void super_writeExternal_IntegerDefinition(ObjectOutput output) throws IOException {
      super.writeExternal(output);
   }

   /**
    * Reads the version UID, then calls readVersion with passThrough and superDone false, so the
    * superclass state is read by the selected reader.
    */
   @Override
   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      long versionUid = input.readLong();
      this.readVersion((IntegerDefinition)this, input, versionUid, false, false);
   }

   /**
    * Reads superclass state without a version prefix, for use after a UID has already been
    * consumed.
    */
   protected void super_readExternal_IntegerDefinition(ObjectInput input) throws IOException, ClassNotFoundException {
      super.readExternal(input);
   }

   /**
    * The database path carries no version marker and adds nothing here, so evolution checks apply
    * only to stream reads.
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
    * Handles the current UID. It skips the superclass read if superDone is true, and returns true
    * on completion.
    */
   boolean readVersion_2249525996104472026L(ObjectInput input, long versionUid, boolean superDone) throws IOException, ClassNotFoundException {
      if (!superDone) {
         super.readExternal(input);
      }

      return true;
   }

   /**
    * A stream holding the current UID uses the reader in this class. One other known UID is
    * handled by a reader in IntegerDefinition. All other values reach readOldVersion.
    */
   protected boolean readVersion(IntegerDefinition definition, ObjectInput input, long versionUid, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
      if (versionUid == EXTERNALIZATION_VERSION_UID) {
         return this.readVersion_2249525996104472026L(input, versionUid, superDone);
      } else if (versionUid == EXTERNALIZATION_VERSION_UID) {
         return ((IntegerDefinition)this).readVersion_2249525996104472026L(input, versionUid, superDone);
      } else if (versionUid == 1611971386167925726L) {
         return ((IntegerDefinition)this).readVersion1611971386167925726L(input, versionUid, superDone);
      } else {
         // As readOldVersion here always throws, the rewrite request below runs only if it returns
         // normally.
         boolean result = this.readOldVersion(input, versionUid, passThrough, superDone);
         // Rewrite of the evolved object is requested through EvolvableHelper only for
         // PDSObjectInput sources.
         if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
         }

         return result;
      }
   }

   /**
    * Exposes AbstractAttributeDefinition.readVersion to subclasses, bypassing this class's own
    * dispatch.
    */
   protected boolean super_readVersion_IntegerDefinition(_IntegerDefinition definition, ObjectInput input, long versionUid, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
      return super.readVersion(definition, input, versionUid, passThrough, superDone);
   }

   /**
    * Every unrecognized UID ends here and raises InvalidClassException that names both the stream
    * UID and the local UID.
    */
   @Override
   boolean readOldVersion(ObjectInput input, long versionUid, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + versionUid + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }
}
