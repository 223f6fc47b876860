/*
 * Models a foreign-key link between a product instance master in role A and a product instance
 * iteration in role B, with typed accessors over the role methods of ForeignKeyLink. The Java
 * stream path writes EXTERNALIZATION_VERSION_UID ahead of the superclass's state and checks it on
 * read. The datastore path delegates straight to the superclass with no prefix.
 */
package wt.part;

import java.io.IOException;
import java.io.InvalidClassException;

import wt.fc.EvolvableHelper;
import wt.fc.ForeignKeyLink;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class _ProductInstanceMasterProductInstance extends ForeignKeyLink implements java.io.Externalizable {

   static final long serialVersionUID = 1;
   static final String RESOURCE = "wt.part.partResource";
   static final String CLASSNAME = ProductInstanceMasterProductInstance.class.getName();
   /**
    * Role names for the two ends of the link; in the accessors below, master maps to role A and
    * iteration to role B.
    */
   public final static String MASTER_ROLE = "master";
   public final static String ITERATION_ROLE = "iteration";
   
   public WTProductInstanceMaster getMaster() {
      // Casts whatever object is in role A, so a role A object of another type makes this throw
      // ClassCastException.
      return (WTProductInstanceMaster)getRoleAObject();
   }

   public void setMaster(WTProductInstanceMaster master) throws WTPropertyVetoException {
      setRoleAObject(master);
   }

   public WTProductInstance2 getIteration() {
      return (WTProductInstance2)getRoleBObject();
   }

   /**
    * Protected, unlike setMaster, so only this package and subclasses can set the iteration end.
    */
   protected void setIteration(WTProductInstance2 instance) throws WTPropertyVetoException {
      setRoleBObject(instance);
   }
   public String getConceptualClassname() { return _ProductInstanceMasterProductInstance.CLASSNAME; }
   public wt.introspection.ClassInfo getClassInfo()
      throws wt.introspection.WTIntrospectionException  {
      return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
   }
   public String getType() {
      String typeString = null;
      try {
         typeString = getClassInfo().getDisplayName();
      }
      catch (wt.introspection.WTIntrospectionException e) {
         // When introspection fails, falls back to a name derived from the conceptual class name,
         // so getType does not throw.
         typeString = wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
      }
      return typeString;
   }
   public static final long EXTERNALIZATION_VERSION_UID =2454203546147727912L;
   public void writeExternal(java.io.ObjectOutput output) throws IOException {
      // The UID goes ahead of the superclass's fields, and readExternal consumes it first to pick
      // the reader.
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);
   }
   /**
    * Lets subclasses call ForeignKeyLink.writeExternal directly, skipping the override above that
    * adds the UID.
    */
   protected void super_writeExternal_ProductInstanceMasterProductInstance(java.io.ObjectOutput output) throws IOException {
      super.writeExternal(output);
   }
   public void readExternal(java.io.ObjectInput input) throws IOException, java.lang.ClassNotFoundException {
         long version = input.readLong();
         ProductInstanceMasterProductInstance o = (ProductInstanceMasterProductInstance)this;
         readVersion(o, input,version,false,false);
   }

   protected void super_readExternal_ProductInstanceMasterProductInstance(java.io.ObjectInput input) throws IOException, java.lang.ClassNotFoundException {
         super.readExternal(input);
   }
   /**
    * Adds nothing of its own on the datastore path; the link's columns come entirely from
    * ForeignKeyLink.
    */
   public void writeExternal(PersistentStoreIfc output)
      throws java.sql.SQLException,DatastoreException {
         super.writeExternal(output);
   }
   public void readExternal(PersistentRetrieveIfc input)
      throws java.sql.SQLException,DatastoreException {
         super.readExternal(input);
   }
   boolean readVersion2454203546147727912L(java.io.ObjectInput input,
      long version,
      boolean skipSuper) 
      throws IOException, java.lang.ClassNotFoundException {
         // When skipSuper is true, the superclass's fields are left unread, so the caller must
         // read them itself or the stream stays out of step. The call that starts in readExternal
         // passes false.
         if (!skipSuper) {
            super.readExternal(input);
         }
      return true;
   }
   protected boolean super_readVersion_ProductInstanceMasterProductInstance(_ProductInstanceMasterProductInstance sobj,
                                 java.io.ObjectInput input,
                                 long version,
                                 boolean skipSuper,boolean callBack) 
      throws IOException, java.lang.ClassNotFoundException {
         // Gives subclasses that override readVersion a way to reach the superclass's readVersion.
         return super.readVersion(sobj,input,version,skipSuper,callBack);
   }

   protected boolean readVersion(ProductInstanceMasterProductInstance sobj,java.io.ObjectInput input,long version,
                                 boolean skipSuper,boolean callBack) 
      throws IOException, java.lang.ClassNotFoundException {
      boolean needsWrite = false;
      // Only the exact current UID is accepted here. readOldVersion throws for any other UID, so
      // the rewrite request below runs only if it returns.
      if(version == EXTERNALIZATION_VERSION_UID) {
         needsWrite = readVersion2454203546147727912L(input,version,callBack);
   	}
   	else {
   		needsWrite = readOldVersion(input,version,skipSuper,callBack);
         
         if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
         }     		
   	}
   	return needsWrite;
   }
   boolean readOldVersion(java.io.ObjectInput input,
      long version,
      boolean skipSuper,
      boolean callBack) 
      throws IOException, java.lang.ClassNotFoundException {
         // No older stream version is supported
         throw new InvalidClassException(_ProductInstanceMasterProductInstance.CLASSNAME,"Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }
}
