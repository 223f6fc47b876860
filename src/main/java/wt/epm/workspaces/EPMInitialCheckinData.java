/*
 * Persistable record linking a new EPMDocument or WTPart in a workspace to an optional target
 * folder, declared through the generation annotation with a required, frozen, cascading link to
 * that object. Both static factories build an empty instance and pass the argument to an
 * initialize overload, which calls a setter and turns a veto into a WTException. The reference
 * setter rejects any object whose class is not covered by the workspace's allowed-class list. The
 * version-specific reader restores the two references and the persist info in a fixed order.
 */
package wt.epm.workspaces;

import com.ptc.windchill.annotations.metadata.Cardinality;
import com.ptc.windchill.annotations.metadata.Changeable;
import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SetAccess;
import com.ptc.windchill.annotations.metadata.SupportedAPI;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.ObjectInput;

import wt.epm.util.EPMResource;
import wt.fc.InvalidAttributeException;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.folder.Folder;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.baseline.Baselineable;

/**
 * Contains the data for a new EPMDocument or WTPart in an EPMWorkspace.
 */

@GenAsPersistable(
   versions = 6384628929340192667L,
   foreignKeys = { @GeneratedForeignKey(
   name = "NewObjectDataLink", 
   foreignKeyRole = @ForeignKeyRole(
   name = "newObject", 
   type = Baselineable.class,
   javaDoc = "New EPMDocument or WTPart in EPMWorkspace", 
   constraints = @PropertyConstraints(
   changeable = Changeable.FROZEN,
   required = true
) 
), 
   myRole = @MyRole(
   name = "data", 
   cardinality = Cardinality.ONE,
   cascade = true 
) 
),
    @GeneratedForeignKey(
                         name = "TargetFolderLink", 
                         foreignKeyRole = @ForeignKeyRole(
                                                          name = "targetFolder", 
                                                          type = Folder.class
                                                        ),
                         myRole = @MyRole(
                                          name = "data", 
                                          cardinality = Cardinality.ONE
                                       ) 
                        )
                  },

   tableProperties = 
      @TableProperties(
         compositeUnique1 = "+newObjectReference.key.id", 
         compositeIndex1 = "+targetFolderReference.key.classname+targetFolderReference.key.id+thePersistInfo.theObjectIdentifier.id"
      ),

   properties = {
      @GeneratedProperty(
         name = "originalNumber",
         type = java.lang.String.class,
         supportedAPI = SupportedAPI.PRIVATE,
         javaDoc = "The original number of the document.",
         columnProperties = @ColumnProperties(
            persistent = true
         ),
         accessors = @PropertyAccessors(setAccess = SetAccess.PUBLIC)    
      )
   }
)
public class EPMInitialCheckinData extends _EPMInitialCheckinData 
{

   // Fixed at 1 for Java serialization; the long number in the annotation's versions attribute is
   // the one the version-specific reader below is named after.
   static final long serialVersionUID = 1L;

   /**
    * The setter method for newObjectReference. The method
    * checks if the class of new object that is referenced by 
    * specified newObjectReference is allowed in a workspace.
    * @see wt.epm.workspaces.EPMWorkspaceHelper#CLS_ALLOWED_IN_WORKSPACE
    */
   @Override
   public void setNewObjectReference(ObjectReference newObjectRef)
         throws wt.util.WTPropertyVetoException
   {
      // Runs before the class check, so a reference rejected here leaves the method before
      // getReferencedClass is called.
      newObjectReferenceValidate(newObjectRef);

      //Check if the class of referenced object is allowed to be part of
      //an EPMWorkspace
      boolean legalClass = false;
      Class<?> objectToReferenceClass = newObjectRef.getReferencedClass();
      // Accepts the reference if any allowed class is the referenced class or one of its
      // supertypes. For example, a subclass of an allowed class passes. The loop stops at the
      // first match.
      for(Class<?> allowedClass : EPMWorkspaceHelper.CLS_ALLOWED_IN_WORKSPACE){
         if(allowedClass.isAssignableFrom( objectToReferenceClass )){
            legalClass = true;
            break;
         }
      }

      // On rejection the field keeps its old value. The veto names its message by bundle key and
      // carries a change event holding both the current and the proposed reference.
      if(!legalClass){
         throw new WTPropertyVetoException(
                  "wt.epm.util.EPMResource",
                  EPMResource.CLASS_NOT_ALLOWED_IN_WORKSPACE,
                  new Object[] {},
                  new PropertyChangeEvent(this, "newObjectReference",this.newObjectReference, newObjectRef));
      }

      //Validation passed, set the attribute now.
      this.newObjectReference = newObjectRef;
   } 

   /**
    * Obtain a new instance of EPMInitialCheckinData from specified  
    * EPMDocument or WTPart object.
    *
    * @param newObjectRef the object reference to new EPMDocument or WTPart
    * @see wt.epm.workspaces.EPMWorkspaceHelper#CLS_ALLOWED_IN_WORKSPACE
    */
   public static EPMInitialCheckinData newEPMInitialCheckinData(ObjectReference newObjectRef) 
               throws WTException
   {
      // The instance starts with no new-object reference; initialize fills it or throws.
      EPMInitialCheckinData data= new EPMInitialCheckinData();
      data.initialize(newObjectRef);
      return data;
   }

   // Goes through the public setter rather than assigning the field, so the allowed-class check
   // also applies to objects built by the factory.
   protected void initialize(ObjectReference newObjectRef) throws WTException{
      try {
         //Use the setter to perform validation.
         setNewObjectReference( newObjectRef );
      }
      catch(WTPropertyVetoException wpe){
         // The veto is kept as the cause, so its bundle message and change event stay available to
         // callers, who only have to handle WTException.
         throw new WTException(wpe);
      }
   }


   /**
    * Obtain a new instance of EPMInitialCheckinData from specified  
    * EPMDocument or WTPart object.
    *
    * @param newObject the new EPMDocument or WTPart
    * @see wt.epm.workspaces.EPMWorkspaceHelper#CLS_ALLOWED_IN_WORKSPACE
    */
   public static EPMInitialCheckinData newEPMInitialCheckinData(Baselineable newObject) 
               throws WTException
   {
      // Same build-then-initialize sequence as the reference overload, but starting from the
      // object itself.
      EPMInitialCheckinData data= new EPMInitialCheckinData();
      data.initialize(newObject);
      return data;
   }

   // The setter here can also veto. Its exception is wrapped the same way as in the reference
   // overload.
   protected void initialize(Baselineable newObject) throws WTException{
      try {
         //Use the setter to perform validation.
         setNewObject( newObject );
      }
      catch(WTPropertyVetoException wpe){
         throw new WTException(wpe);
      }
   }

   @Override
         public String getIdentity()
   {
      // Always null; callers asking this record for a display identity get no text.
      return null;
   }

   @Override
   public String getType()
   {
      // Always null, like getIdentity.
      return null;
   }

   // Accepts any field state, so no extra attribute checks block storing the record.
   @Override
         public void checkAttributes() throws InvalidAttributeException
   {
      // No attribute checks.
   }

   // Reads exactly three objects: the new-object reference, then the target-folder reference, then
   // the persist info. This order must match the order in which they were written, or the casts
   // fail or the fields get the wrong values. Returns true whatever version or transaction flag is
   // passed.
   boolean readVersion6384628929340192667L(ObjectInput input, long theVersion, boolean withinTransaction)throws IOException, ClassNotFoundException {
      newObjectReference = (ObjectReference) input.readObject();

      targetFolderReference = (ObjectReference) input.readObject();    

      thePersistInfo = (PersistInfo) input.readObject();

      return true;
   }
}
