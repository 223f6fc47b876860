/*
 * Holds the persistent state of a derived image that represents another object, plus the
 * bean-style access to it and its two serialized forms. Each validated setter runs a matching
 * validate method first and throws WTPropertyVetoException before assigning, so a rejected value
 * never reaches the field. String limits are looked up lazily through WTIntrospector and cached in
 * static fields shared by every instance. writeExternal(ObjectOutput) writes a version UID and
 * then the fields in a fixed order. readExternal reads that UID and dispatches through readVersion
 * to a reader that must consume the same order. A second pair of methods maps the same attributes
 * to named columns of a persistent store.
 */
package wt.viewmarkup;

import java.io.Externalizable;
import java.util.Vector;

import wt.access.AclEntrySet;
import wt.access.AdHocControlled;
import wt.access.PolicyAccessControlled;
import wt.access.SecurityLabeled;
import wt.access.SecurityLabels;
import wt.admin.AdminDomainRef;
import wt.content.ContentItem;
import wt.content.DataFormatReference;
import wt.content.HttpContentOperation;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.fc.adminlock.AdministrativeLock;
import wt.fc.archive.Archiveable;
import wt.fc.fcResource;
import wt.filter.NavigationCriteriaOwner;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.ownership.Ownable;
import wt.ownership.Ownership;
import wt.representation.Representable;
import wt.representation.Representation;
import wt.representation.RepresentationContributor;
import wt.representation.RepresentationType;
import wt.ufid.FederatableInfo;

/**
 * Abstract base whose state is filled in either through the validating setters or through the
 * externalization readers. The readers write the fields directly and run none of the validate
 * methods, so loaded data is not rechecked against the setter rules.
 */
public abstract class _DerivedImage extends WTObject implements Viewable, Ownable, Representation, Archiveable, SecurityLabeled, PolicyAccessControlled, AdHocControlled, NavigationCriteriaOwner, Externalizable {
   static final long serialVersionUID = 1;
	final static String RESOURCE = "wt.viewmarkup.viewmarkupResource";

   /**
    * Holds the name of DerivedImage rather than of this class. Introspection lookups, property
    * display names, error messages and getConceptualClassname all use this name.
    */
   static final String CLASSNAME = DerivedImage.class.getName();

   //
   // description :
   //
   public static final String DESCRIPTION = "description";
   /**
    * Cached length limit shared by all instances: -1 means the limit has not been looked up yet,
    * and descriptionValidate fills it on first use.
    */
   static int DESCRIPTION_UPPER_LIMIT = -1;
   String description;
   public String getDescription() { 
      return this.description; 
   }
   /**
    * Validation runs before the assignment, so when a veto is thrown the field keeps its previous
    * value.
    */
   public void setDescription(String description)
               throws wt.util.WTPropertyVetoException {
      descriptionValidate(description);
      this.description = description;
   }
   /**
    * Checks only the stored length, and a null description passes. The limit is resolved once,
    * from the property's "UpperLimit" value or from the fallback, and reused by every later call
    * from any instance.
    */
   void descriptionValidate(String value) throws wt.util.WTPropertyVetoException {
      // The lookup repeats on each call while the cached value is below 1, which covers both the
      // initial -1 and any non-positive value returned by introspection.
      if ( DESCRIPTION_UPPER_LIMIT < 1 ) {
         try {
            DESCRIPTION_UPPER_LIMIT =
               ((Integer)
                wt.introspection.WTIntrospector
                .getClassInfo(CLASSNAME)
                .getPropertyDescriptor("description")
                .getValue("UpperLimit"))
               .intValue();
         }
         catch (wt.introspection.WTIntrospectionException introspectionexception) {
            // Used when the introspection lookup throws. With the fallback of 2000, the cached
            // value is at least 1, so the lookup is not tried again.
            DESCRIPTION_UPPER_LIMIT = 2000;
         }
      }

      // PersistenceHelper.checkStoredLength compares the string against the cached limit; a false
      // result rejects the value with an UPPER_LIMIT veto.
      if (  value != null &&
            !wt.fc.PersistenceHelper.checkStoredLength(
               value.toString(),
               DESCRIPTION_UPPER_LIMIT,
               true) ) {
         // The limit reported in the message is the smaller of the attribute limit and
         // DB_MAX_SQL_STRING_SIZE divided by DB_MAX_BYTES_PER_CHAR. For example, a limit of 2000
         // with a quotient of 1000 would report 1000. The event carries the current field value as
         // old and the rejected value as new.
         throw new wt.util.WTPropertyVetoException(
            "wt.introspection.introspectionResource",
            introspectionResource.UPPER_LIMIT,
            new Object[] {  new wt.introspection.PropertyDisplayName(
                               CLASSNAME,
                               "description"),
                            String.valueOf(
                               Math.min(
                                  DESCRIPTION_UPPER_LIMIT,
                                  wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE/
                                  wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},
            new java.beans.PropertyChangeEvent(
               this,
               "description",
               description,
               value));
      }
   }


   //
   // additionalInfo :
   //
   public static final String ADDITIONAL_INFO = "additionalInfo";
   /**
    * Per-class cache for the additionalInfo limit, filled on first validation just like the
    * description limit.
    */
   static int ADDITIONAL_INFO_UPPER_LIMIT = -1;
   String additionalInfo;
   public String getAdditionalInfo() { 
      return this.additionalInfo; 
   }
   public void setAdditionalInfo(String additionalInfo)
               throws wt.util.WTPropertyVetoException {
      additionalInfoValidate(additionalInfo);
      this.additionalInfo = additionalInfo;
   }
   /**
    * Same rules as descriptionValidate: null passes, and any other value must fit the looked-up
    * limit, which falls back to 2000 when introspection fails.
    */
   void additionalInfoValidate(String value) throws wt.util.WTPropertyVetoException {
      if ( ADDITIONAL_INFO_UPPER_LIMIT < 1 ) {
         try {
            ADDITIONAL_INFO_UPPER_LIMIT =
               ((Integer)
                wt.introspection.WTIntrospector
                .getClassInfo(CLASSNAME)
                .getPropertyDescriptor("additionalInfo")
                .getValue("UpperLimit"))
               .intValue();
         }
         catch (wt.introspection.WTIntrospectionException introspectionexception) {
            ADDITIONAL_INFO_UPPER_LIMIT = 2000;
         }
      }

      if (  value != null &&
            !wt.fc.PersistenceHelper.checkStoredLength(
               value.toString(),
               ADDITIONAL_INFO_UPPER_LIMIT,
               true) ) {
         throw new wt.util.WTPropertyVetoException(
            "wt.introspection.introspectionResource",
            introspectionResource.UPPER_LIMIT,
            new Object[] {  new wt.introspection.PropertyDisplayName(
                               CLASSNAME,
                               "additionalInfo"),
                            String.valueOf(
                               Math.min(
                                  ADDITIONAL_INFO_UPPER_LIMIT,
                                  wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE/
                                  wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},
            new java.beans.PropertyChangeEvent(
               this,
               "additionalInfo",
               additionalInfo,
               value));
      }
   }


   //
   // name :
   //
   public static final String NAME = "name";
   /**
    * Cache for the name limit; the fallback here is 60 rather than 2000.
    */
   static int NAME_UPPER_LIMIT = -1;
   String name;
   public String getName() { 
      return this.name; 
   }
   public void setName(String name)
               throws wt.util.WTPropertyVetoException {
      nameValidate(name);
      this.name = name;
   }
   /**
    * Name is mandatory. Null or whitespace-only input is rejected with a NULL_VALUE veto before
    * the length check runs.
    */
   void nameValidate(String value) throws wt.util.WTPropertyVetoException {
      // trim() makes a value such as three spaces count as empty: "   ".trim().length() is 0, so
      // it is rejected just like null.
      if ( value == null ||
         value.trim().length() == 0 ) {
         throw new wt.util.WTPropertyVetoException(
            "wt.fc.fcResource",
            fcResource.NULL_VALUE,
            new Object[] {
               new wt.introspection.PropertyDisplayName(
                  CLASSNAME,
                  "name")},
            new java.beans.PropertyChangeEvent(
               this,
               "name",
               name,
               value));
      }

      if ( NAME_UPPER_LIMIT < 1 ) {
         try {
            NAME_UPPER_LIMIT =
               ((Integer)
                wt.introspection.WTIntrospector
                .getClassInfo(CLASSNAME)
                .getPropertyDescriptor("name")
                .getValue("UpperLimit"))
               .intValue();
         }
         catch (wt.introspection.WTIntrospectionException introspectionexception) {
            // Fallback when introspection fails, so a name is held to 60 under checkStoredLength
            // unless the property declares another limit.
            NAME_UPPER_LIMIT = 60;
         }
      }

      if (  value != null &&
            !wt.fc.PersistenceHelper.checkStoredLength(
               value.toString(),
               NAME_UPPER_LIMIT,
               true) ) {
         throw new wt.util.WTPropertyVetoException(
            "wt.introspection.introspectionResource",
            introspectionResource.UPPER_LIMIT,
            new Object[] {  new wt.introspection.PropertyDisplayName(
                               CLASSNAME,
                               "name"),
                            String.valueOf(
                               Math.min(
                                  NAME_UPPER_LIMIT,
                                  wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE/
                                  wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},
            new java.beans.PropertyChangeEvent(
               this,
               "name",
               name,
               value));
      }
   }


   //
   // CADFormName :
   //
   public static final String CADFORM_NAME = "CADFormName";
   /**
    * Cache for the CADFormName limit, with a fallback of 200 applied in CADFormNameValidate.
    */
   static int CADFORM_NAME_UPPER_LIMIT = -1;
   String CADFormName;
   public String getCADFormName() { 
      return this.CADFormName; 
   }
   public void setCADFormName(String s)
               throws wt.util.WTPropertyVetoException {
      CADFormNameValidate(s);
      this.CADFormName = s;
   }
   /**
    * Null is allowed. A non-null value must pass checkStoredLength against the limit, which falls
    * back to 200 when introspection throws.
    */
   void CADFormNameValidate(String value) throws wt.util.WTPropertyVetoException {
      if ( CADFORM_NAME_UPPER_LIMIT < 1 ) {
         try {
            CADFORM_NAME_UPPER_LIMIT =
               ((Integer)
                wt.introspection.WTIntrospector
                .getClassInfo(CLASSNAME)
                .getPropertyDescriptor("CADFormName")
                .getValue("UpperLimit"))
               .intValue();
         }
         catch (wt.introspection.WTIntrospectionException introspectionexception) {
            CADFORM_NAME_UPPER_LIMIT = 200;
         }
      }

      if (  value != null &&
            !wt.fc.PersistenceHelper.checkStoredLength(
               value.toString(),
               CADFORM_NAME_UPPER_LIMIT,
               true) ) {
         throw new wt.util.WTPropertyVetoException(
            "wt.introspection.introspectionResource",
            introspectionResource.UPPER_LIMIT,
            new Object[] {  new wt.introspection.PropertyDisplayName(
                               CLASSNAME,
                               "CADFormName"),
                            String.valueOf(
                               Math.min(
                                  CADFORM_NAME_UPPER_LIMIT,
                                  wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE/
                                  wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},
            new java.beans.PropertyChangeEvent(
               this,
               "CADFormName",
               CADFormName,
               value));
      }
   }


   //
   // CADPartName :
   //
   public static final String CADPART_NAME = "CADPartName";
   /**
    * Cache for the CADPartName limit, resolved the same way as the CADFormName one.
    */
   static int CADPART_NAME_UPPER_LIMIT = -1;
   String CADPartName;
   public String getCADPartName() { 
      return this.CADPartName; 
   }
   public void setCADPartName(String s)
               throws wt.util.WTPropertyVetoException {
      CADPartNameValidate(s);
      this.CADPartName = s;
   }
   /**
    * Mirrors CADFormNameValidate with its own cache and a fallback of 200; null values are
    * accepted.
    */
   void CADPartNameValidate(String value) throws wt.util.WTPropertyVetoException {
      if ( CADPART_NAME_UPPER_LIMIT < 1 ) {
         try {
            CADPART_NAME_UPPER_LIMIT =
               ((Integer)
                wt.introspection.WTIntrospector
                .getClassInfo(CLASSNAME)
                .getPropertyDescriptor("CADPartName")
                .getValue("UpperLimit"))
               .intValue();
         }
         catch (wt.introspection.WTIntrospectionException introspectionexception) {
            CADPART_NAME_UPPER_LIMIT = 200;
         }
      }

      if (  value != null &&
            !wt.fc.PersistenceHelper.checkStoredLength(
               value.toString(),
               CADPART_NAME_UPPER_LIMIT,
               true) ) {
         throw new wt.util.WTPropertyVetoException(
            "wt.introspection.introspectionResource",
            introspectionResource.UPPER_LIMIT,
            new Object[] {  new wt.introspection.PropertyDisplayName(
                               CLASSNAME,
                               "CADPartName"),
                            String.valueOf(
                               Math.min(
                                  CADPART_NAME_UPPER_LIMIT,
                                  wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE/
                                  wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},
            new java.beans.PropertyChangeEvent(
               this,
               "CADPartName",
               CADPartName,
               value));
      }
   }


   //
   // derivationType :
   //
   public static final String DERIVATION_TYPE = "derivationType";
   /**
    * Mandatory enumerated value. The stream form writes it through getStringValue and the store
    * form through toString, and both readers rebuild it from that string.
    */
   DerivationType derivationType;
   public DerivationType getDerivationType() { 
      return this.derivationType; 
   }
   public void setDerivationType(DerivationType value)
               throws wt.util.WTPropertyVetoException {
      derivationTypeValidate(value);
      this.derivationType = value;
   }
   /**
    * Rejects only null; any non-null DerivationType is accepted without a length check.
    */
   void derivationTypeValidate(DerivationType value)
               throws wt.util.WTPropertyVetoException {
      if (value == null) {
         throw new wt.util.WTPropertyVetoException(  "wt.fc.fcResource",
                                                     fcResource.NULL_VALUE,
                                                     new Object[] {
                                                        new wt.introspection.PropertyDisplayName(
                                                           CLASSNAME,
                                                           "derivationType")},
                                                        new java.beans.PropertyChangeEvent(
                                                           this,
                                                           "derivationType",
                                                           derivationType,
                                                           value));
      }

   }


   //
   // assemblyFeatureBitmask :
   //
   public static final String ASSEMBLY_FEATURE_BITMASK = "assemblyFeatureBitmask";
   /**
    * Starts as a fresh bitmask, so a new object has a non-null value until a caller sets one. The
    * store write maps null to 0.
    */
   AssemblyFeatureBitmask assemblyFeatureBitmask = new AssemblyFeatureBitmask();
   public AssemblyFeatureBitmask getAssemblyFeatureBitmask() { 
      return this.assemblyFeatureBitmask; 
   }
   public void setAssemblyFeatureBitmask(AssemblyFeatureBitmask assemblyFeatureBitmask)
               throws wt.util.WTPropertyVetoException {
      assemblyFeatureBitmaskValidate(assemblyFeatureBitmask);
      this.assemblyFeatureBitmask = assemblyFeatureBitmask;
   }
   /**
    * Accepts any value, null included.
    */
   void assemblyFeatureBitmaskValidate(AssemblyFeatureBitmask value) throws wt.util.WTPropertyVetoException {
   }


   //
   // derivedFrom :
   //
   public static final String DERIVED_FROM = "derivedFrom";
   public static final String DERIVED_FROM_REFERENCE = "derivedFromReference";
   ObjectReference derivedFromReference;
   /**
    * Resolves the stored reference through getObject and casts it; when no reference is held, it
    * returns null without a lookup.
    */
   public RepresentationContributor getDerivedFrom() { 
      return (RepresentationContributor)( derivedFromReference != null ?
         derivedFromReference.getObject() :
         null); 
   }
   public ObjectReference getDerivedFromReference()
   {
      return this.derivedFromReference;
   }
   public void setDerivedFrom(wt.representation.RepresentationContributor value)
               throws wt.util.WTPropertyVetoException,
                      wt.util.WTException {
      // A null contributor clears the reference. Otherwise, the object is wrapped with
      // ObjectReference.newObjectReference before it goes through the reference validation.
      setDerivedFromReference(value == null ? null : ObjectReference.newObjectReference(value));
   }
   public void setDerivedFromReference(wt.fc.ObjectReference value)
               throws wt.util.WTPropertyVetoException {
      derivedFromReferenceValidate(value);
      this.derivedFromReference = value;
   }
   /**
    * The reference is optional. It is rejected only when its referenced class is known and not
    * assignable to RepresentationContributor; null references and references with no class pass.
    */
   void derivedFromReferenceValidate(wt.fc.ObjectReference value)
               throws wt.util.WTPropertyVetoException {
      if (  value != null && value.getReferencedClass() != null &&
            !( wt.representation.RepresentationContributor.class.isAssignableFrom(value.getReferencedClass()) ) ) {
         throw new wt.util.WTPropertyVetoException( "wt.introspection.introspectionResource",
            introspectionResource.WRONG_TYPE,
            new Object[] {
               new wt.introspection.PropertyDisplayName(
                  CLASSNAME,
                  "derivedFromReference"),
               "ObjectReference"},
            new java.beans.PropertyChangeEvent(
               this,
               "derivedFromReference",
               derivedFromReference,
               derivedFromReference));
      }

   }


   //
   // ownership :
   //
   Ownership ownership;
   public Ownership getOwnership() { 
      return this.ownership; 
   }
   /**
    * Ownership, like domainRef, securityLabels and entrySet, has a setter with no validation that
    * cannot throw a veto.
    */
   public void setOwnership(Ownership value) {
      this.ownership = value;
   }


   //
   // defaultRepresentation :
   //
   boolean defaultRepresentation = false;
   /**
    * Defaults to false. Its setter runs an empty validator, so any value is accepted.
    */
   public boolean isDefaultRepresentation() { 
      return this.defaultRepresentation; 
   }
   public void setDefaultRepresentation(boolean value)
               throws wt.util.WTPropertyVetoException {
      defaultRepresentationValidate(value);
      this.defaultRepresentation = value;
   }
   void defaultRepresentationValidate(boolean value) throws wt.util.WTPropertyVetoException {
   }


   //
   // outOfDate :
   //
   boolean outOfDate = false;
   /**
    * Defaults to false, with no rule on changes.
    */
   public boolean isOutOfDate() { 
      return this.outOfDate; 
   }
   public void setOutOfDate(boolean value)
               throws wt.util.WTPropertyVetoException {
      outOfDateValidate(value);
      this.outOfDate = value;
   }
   void outOfDateValidate(boolean value) throws wt.util.WTPropertyVetoException {
   }


   //
   // boundingBox :
   //
   float boundingBox[];
   /**
    * Returns the held array itself, and the setter stores the caller's array, so outside changes
    * to either array show up in this object. The store write reads exactly six elements from it.
    */
   public float[] getBoundingBox() { 
      return this.boundingBox; 
   }
   public void setBoundingBox(float[] value)
               throws wt.util.WTPropertyVetoException {
      boundingBoxValidate(value);
      this.boundingBox = value;
   }
   void boundingBoxValidate(float[] value) throws wt.util.WTPropertyVetoException {
   }


   //
   // hasBoundingBox :
   //
   boolean hasBoundingBox = false;
   /**
    * Flag kept apart from the boundingBox array; nothing here ties the two together.
    */
   public boolean isHasBoundingBox() { 
      return this.hasBoundingBox; 
   }
   public void setHasBoundingBox(boolean value)
               throws wt.util.WTPropertyVetoException {
      hasBoundingBoxValidate(value);
      this.hasBoundingBox = value;
   }
   void hasBoundingBoxValidate(boolean value) throws wt.util.WTPropertyVetoException {
   }


   //
   // hasOctree :
   //
   boolean hasOctree = false;
   /**
    * Plain flag defaulting to false, and the setter accepts either value.
    */
   public boolean isHasOctree() { 
      return this.hasOctree; 
   }
   public void setHasOctree(boolean value)
               throws wt.util.WTPropertyVetoException {
      hasOctreeValidate(value);
      this.hasOctree = value;
   }
   void hasOctreeValidate(boolean value) throws wt.util.WTPropertyVetoException {
   }


   //
   // representationType :
   //
   static int REPRESENTATION_TYPE_UPPER_LIMIT = -1;
   /**
    * Mandatory. Its toString form is also held to a short length limit in
    * representationTypeValidate.
    */
   RepresentationType representationType;
   public RepresentationType getRepresentationType() { 
      return this.representationType; 
   }
   public void setRepresentationType(RepresentationType value)
               throws wt.util.WTPropertyVetoException {
      representationTypeValidate(value);
      this.representationType = value;
   }
   /**
    * Null is rejected first with NULL_VALUE. The value's toString is then held to the limit, which
    * falls back to 20 when introspection throws.
    */
   void representationTypeValidate(RepresentationType value)
               throws wt.util.WTPropertyVetoException {
      if (value == null) {
         throw new wt.util.WTPropertyVetoException(  "wt.fc.fcResource",
                                                     fcResource.NULL_VALUE,
                                                     new Object[] {
                                                        new wt.introspection.PropertyDisplayName(
                                                           CLASSNAME,
                                                           "representationType")},
                                                        new java.beans.PropertyChangeEvent(
                                                           this,
                                                           "representationType",
                                                           representationType,
                                                           value));
      }

      if ( REPRESENTATION_TYPE_UPPER_LIMIT < 1 ) {
         try {
            REPRESENTATION_TYPE_UPPER_LIMIT =
               ((Integer)
                wt.introspection.WTIntrospector
                .getClassInfo(CLASSNAME)
                .getPropertyDescriptor("representationType")
                .getValue("UpperLimit"))
               .intValue();
         }
         catch (wt.introspection.WTIntrospectionException introspectionexception) {
            // Fallback length for the representation type's string form.
            REPRESENTATION_TYPE_UPPER_LIMIT = 20;
         }
      }

      if (  value != null &&
            !wt.fc.PersistenceHelper.checkStoredLength(
               value.toString(),
               REPRESENTATION_TYPE_UPPER_LIMIT,
               true) ) {
         throw new wt.util.WTPropertyVetoException(
            "wt.introspection.introspectionResource",
            introspectionResource.UPPER_LIMIT,
            new Object[] {  new wt.introspection.PropertyDisplayName(
                               CLASSNAME,
                               "representationType"),
                            String.valueOf(
                               Math.min(
                                  REPRESENTATION_TYPE_UPPER_LIMIT,
                                  wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE/
                                  wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},
            new java.beans.PropertyChangeEvent(
               this,
               "representationType",
               representationType,
               value));
      }
   }


   //
   // theRepresentable :
   //
   // abstract type: Representable
   ObjectReference theRepresentableReference;
   /**
    * Resolves the required reference with getObject; it returns null only while no reference has
    * been set, as on a fresh object.
    */
   public Representable getRepresentable() { 
      return (Representable)( theRepresentableReference != null ?
         theRepresentableReference.getObject() :
         null); 
   }
   public ObjectReference getRepresentableReference()
   {
      return this.theRepresentableReference;
   }
   public void setRepresentable(wt.representation.Representable value)
               throws wt.util.WTPropertyVetoException,
                      wt.util.WTException {
      // Passing null hands a null reference to setRepresentableReference, whose validation rejects
      // it, so this attribute cannot be cleared through the setter.
      setRepresentableReference(value == null ? null : ObjectReference.newObjectReference(value));
   }
   public void setRepresentableReference(wt.fc.ObjectReference value)
               throws wt.util.WTPropertyVetoException {
      theRepresentableReferenceValidate(value);
      this.theRepresentableReference = value;
   }
   /**
    * Unlike derivedFromReference, this reference is required. A null reference, or one with no
    * referenced class, is rejected with REQUIRED_ATTRIBUTE before the type check runs.
    */
   void theRepresentableReferenceValidate(wt.fc.ObjectReference value)
               throws wt.util.WTPropertyVetoException {
      if (value == null || value.getReferencedClass() == null) {
         throw new wt.util.WTPropertyVetoException(  "wt.introspection.introspectionResource",
                                                     introspectionResource.REQUIRED_ATTRIBUTE,
                                                     new Object[] {
                                                        new wt.introspection.PropertyDisplayName(
                                                           CLASSNAME,
                                                           "theRepresentableReference")},
                                                        new java.beans.PropertyChangeEvent(
                                                           this,
                                                           "theRepresentableReference",
                                                           theRepresentableReference,
                                                           theRepresentableReference));
      }

      // Once the referenced class is known, it must be assignable to Representable, or a
      // WRONG_TYPE veto is thrown and the field is left unchanged.
      if (  value != null && value.getReferencedClass() != null &&
            !( wt.representation.Representable.class.isAssignableFrom(value.getReferencedClass()) ) ) {
         throw new wt.util.WTPropertyVetoException( "wt.introspection.introspectionResource",
            introspectionResource.WRONG_TYPE,
            new Object[] {
               new wt.introspection.PropertyDisplayName(
                  CLASSNAME,
                  "theRepresentableReference"),
               "ObjectReference"},
            new java.beans.PropertyChangeEvent(
               this,
               "theRepresentableReference",
               theRepresentableReference,
               theRepresentableReference));
      }

   }


   //
   // primary :
   //
   ContentItem primary;
   /**
    * The primary content item, along with contentVector, hasContents, httpVector, operation and
    * federatableInfo, travels only in the stream form and only when the stream is not a PDS
    * stream. The store form does not write these.
    */
   public ContentItem getPrimary() { 
      return this.primary; 
   }
   public void setPrimary(ContentItem value)
               throws wt.util.WTPropertyVetoException {
      primaryValidate(value);
      this.primary = value;
   }
   void primaryValidate(ContentItem value) throws wt.util.WTPropertyVetoException {
   }


   //
   // format :
   //
   DataFormatReference format;
   public DataFormatReference getFormat() { 
      return this.format; 
   }
   public void setFormat(DataFormatReference value)
               throws wt.util.WTPropertyVetoException {
      formatValidate(value);
      this.format = value;
   }
   /**
    * Format is mandatory through the setter, and only null is rejected.
    */
   void formatValidate(DataFormatReference value)
               throws wt.util.WTPropertyVetoException {
      if (value == null) {
         throw new wt.util.WTPropertyVetoException(  "wt.fc.fcResource",
                                                     fcResource.NULL_VALUE,
                                                     new Object[] {
                                                        new wt.introspection.PropertyDisplayName(
                                                           CLASSNAME,
                                                           "format")},
                                                        new java.beans.PropertyChangeEvent(
                                                           this,
                                                           "format",
                                                           format,
                                                           value));
      }

   }


   //
   // formatName :
   //
   public String getFormatName() {
      // Returns the format's own name and returns null when no format is set, since the
      // NullPointerException from the null format is caught here.
      try {
         return getFormat().getFormatName();
      } catch(NullPointerException e) {
         return null;
      }
   }


   //
   // contentVector :
   //
   Vector contentVector;
   /**
    * Returns the held Vector without copying it, and the setter accepts any value, null included.
    */
   public Vector getContentVector() { 
      return this.contentVector; 
   }
   public void setContentVector(Vector value)
               throws wt.util.WTPropertyVetoException {
      contentVectorValidate(value);
      this.contentVector = value;
   }
   void contentVectorValidate(Vector value) throws wt.util.WTPropertyVetoException {
   }


   //
   // hasContents :
   //
   boolean hasContents;
   /**
    * No initializer, so the value starts as false like any boolean field.
    */
   public boolean isHasContents() { 
      return this.hasContents; 
   }
   public void setHasContents(boolean value)
               throws wt.util.WTPropertyVetoException {
      hasContentsValidate(value);
      this.hasContents = value;
   }
   void hasContentsValidate(boolean value) throws wt.util.WTPropertyVetoException {
   }


   //
   // operation :
   //
   HttpContentOperation operation;
   /**
    * The content operation is held only in memory and in non-PDS streams, with no validation on
    * set.
    */
   public HttpContentOperation getOperation() { 
      return this.operation; 
   }
   public void setOperation(HttpContentOperation value)
               throws wt.util.WTPropertyVetoException {
      operationValidate(value);
      this.operation = value;
   }
   void operationValidate(HttpContentOperation value) throws wt.util.WTPropertyVetoException {
   }


   //
   // httpVector :
   //
   Vector httpVector;
   /**
    * Same as contentVector: a Vector kept as given and serialized only outside PDS streams.
    */
   public Vector getHttpVector() { 
      return this.httpVector; 
   }
   public void setHttpVector(Vector value)
               throws wt.util.WTPropertyVetoException {
      httpVectorValidate(value);
      this.httpVector = value;
   }
   void httpVectorValidate(Vector value) throws wt.util.WTPropertyVetoException {
   }


   //
   // inheritedDomain :
   //
   boolean inheritedDomain;
   /**
    * Plain flag that is written to both serialized forms, and its setter accepts any value.
    */
   public boolean isInheritedDomain() { 
      return this.inheritedDomain; 
   }
   public void setInheritedDomain(boolean value)
               throws wt.util.WTPropertyVetoException {
      inheritedDomainValidate(value);
      this.inheritedDomain = value;
   }
   void inheritedDomainValidate(boolean value) throws wt.util.WTPropertyVetoException {
   }


   //
   // domainRef :
   //
   AdminDomainRef domainRef;
   public AdminDomainRef getDomainRef() { 
      return this.domainRef; 
   }
   /**
    * No validation, so the setter declares no veto exception.
    */
   public void setDomainRef(AdminDomainRef value) {
      this.domainRef = value;
   }


   //
   // federatableInfo :
   //
   FederatableInfo federatableInfo;
   public FederatableInfo getFederatableInfo() { 
      return this.federatableInfo; 
   }
   public void setFederatableInfo(FederatableInfo value)
               throws wt.util.WTPropertyVetoException {
      federatableInfoValidate(value);
      this.federatableInfo = value;
   }
   /**
    * The setter requires a non-null value, but the field starts as null and is only set through
    * this setter or the non-PDS stream reader.
    */
   void federatableInfoValidate(FederatableInfo value)
               throws wt.util.WTPropertyVetoException {
      if (value == null) {
         throw new wt.util.WTPropertyVetoException(  "wt.fc.fcResource",
                                                     fcResource.NULL_VALUE,
                                                     new Object[] {
                                                        new wt.introspection.PropertyDisplayName(
                                                           CLASSNAME,
                                                           "federatableInfo")},
                                                        new java.beans.PropertyChangeEvent(
                                                           this,
                                                           "federatableInfo",
                                                           federatableInfo,
                                                           value));
      }

   }


   //
   // securityLabels :
   //
   SecurityLabels securityLabels;
   public SecurityLabels getSecurityLabels() { 
      return this.securityLabels; 
   }
   public void setSecurityLabels(SecurityLabels value) {
      // Stored as given with no validation.
      this.securityLabels = value;
   }


   //
   // administrativeLock :
   //
   AdministrativeLock administrativeLock;
   /**
    * Optional, and its setter accepts null. It is the one reference that both store calls pass
    * with false as the last argument.
    */
   public AdministrativeLock getAdministrativeLock() { 
      return this.administrativeLock; 
   }
   public void setAdministrativeLock(AdministrativeLock value)
               throws wt.util.WTPropertyVetoException {
      administrativeLockValidate(value);
      this.administrativeLock = value;
   }
   void administrativeLockValidate(AdministrativeLock value) throws wt.util.WTPropertyVetoException {
   }


   //
   // entrySet :
   //
   AclEntrySet entrySet;
   public AclEntrySet getEntrySet() { 
      return this.entrySet; 
   }
   public void setEntrySet(AclEntrySet value) {
      // Stored as given. The store form keeps it inline under the entrySet and blob$entrySet names
      // instead of as a reference.
      this.entrySet = value;
   }


   //
   // conceptualClassname :
   //
   public String getConceptualClassname() {
      // Always returns DerivedImage's class name, whatever the runtime subclass is, so
      // getClassInfo and getType describe that class.
      return CLASSNAME;
   }


   //
   // classInfo :
   //
   public ClassInfo getClassInfo() throws WTIntrospectionException {
      // Looks up introspection data under the conceptual class name. Any failure surfaces as
      // WTIntrospectionException, which getType handles.
      return WTIntrospector.getClassInfo(getConceptualClassname());
   }


   //
   // type :
   //
   public String getType() {
      try {
         // Prefers the display name from introspection data.
         return getClassInfo().getDisplayName();
      }
      catch (wt.introspection.WTIntrospectionException me) {
         // Fallback when introspection fails: for "wt.viewmarkup.DerivedImage", the tail after '.'
         // is "DerivedImage".
         return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
      }
   }

   /**
    * The externalization version identifier
    * used to differentiate different releases of the
    * product in a serialized or blobbed form.
    */
    public static final long EXTERNALIZATION_VERSION_UID = -7679020214036882306l;


   //
   // writeExternal :
   //
   public void writeExternal
   (
      final java.io.ObjectOutput output
   )
      throws java.io.IOException
   {
      // The version UID comes first, so readExternal can read it before anything else and choose
      // the matching reader in readVersion.
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      // WTObject's state follows the UID, and the version reader consumes it in the same position
      // unless told to skip it.
      super.writeExternal   
      (
         output
      );
      // Fields are written in alphabetical order by name, and readVersion_7679020214036882306L
      // must read them in exactly this order. Reordering, adding or removing a write here would
      // need a new EXTERNALIZATION_VERSION_UID and a matching reader.
      output.writeObject(CADFormName);
      output.writeObject(CADPartName);
      output.writeObject(additionalInfo);
      output.writeObject(administrativeLock);
      output.writeObject(assemblyFeatureBitmask);
      output.writeObject(boundingBox);
      output.writeBoolean(defaultRepresentation);
      // Enumerated values are written as their string values, or as null when unset, and are
      // turned back into enum instances on read.
      output.writeObject(derivationType == null ? 
                         (String)null : 
                         derivationType.getStringValue());
      output.writeObject(derivedFromReference);
      output.writeObject(description);
      output.writeObject(domainRef);
      output.writeObject(entrySet);
      output.writeObject(format);
      output.writeBoolean(hasBoundingBox);
      output.writeBoolean(hasOctree);
      output.writeBoolean(inheritedDomain);
      output.writeObject(name);
      output.writeBoolean(outOfDate);
      output.writeObject(ownership);
      output.writeObject(representationType == null ? 
                         (String)null : 
                         representationType.getStringValue());
      output.writeObject(securityLabels);
      output.writeObject(theRepresentableReference);
      // Content and federation fields are written only for non-PDS streams. The reader checks for
      // PDSObjectInput at the matching point, so both sides must stay symmetric.
      if (!(output instanceof wt.pds.PDSObjectOutput)) {
      output.writeObject(contentVector);
      output.writeObject(federatableInfo);
      output.writeBoolean(hasContents);
      output.writeObject(httpVector);
      output.writeObject(operation);
      output.writeObject(primary);
      }
   }

   //
   // super_writeExternal_DerivedImage :
   //
   protected void super_writeExternal_DerivedImage
   (
      final java.io.ObjectOutput output
   )
      throws java.io.IOException
   {
      // Lets subclasses write WTObject's stream state directly, bypassing this class's field
      // writes.
      super.writeExternal(output);
   }

   //
   // readExternal :
   //
   public void readExternal
   (
      final java.io.ObjectInput input
   )
      throws java.io.IOException,
             java.lang.ClassNotFoundException
   {
      // Reads the UID that writeExternal put first, which decides which reader handles the rest of
      // the stream.
      long  saved_version  =  input.readLong();
      // Both skip flags are false, so the chosen reader also reads WTObject's state. The cast
      // requires the runtime object to be a DerivedImage.
      readVersion (
         (DerivedImage) this,
         input,
         saved_version,
         false,
         false);
   }

   //
   // super_readExternal_DerivedImage :
   //
   protected void super_readExternal_DerivedImage
   (
      final java.io.ObjectInput input
   )
      throws java.io.IOException,
             java.lang.ClassNotFoundException
   {
      // Lets subclasses read WTObject's stream state without running this class's version
      // dispatch.
      super.readExternal(input);
   }

   //
   // writeExternal :
   //
   public void writeExternal
   (
      final wt.pds.PersistentStoreIfc output
   )
      throws java.sql.SQLException,
             wt.pom.DatastoreException
   {
      // Column-based form: each attribute is written under its own name, so order does not matter
      // here the way it does in the stream form.
      super.writeExternal(output);
      output.setString("CADFormName",CADFormName);
      output.setString("CADPartName",CADPartName);
      output.setString("additionalInfo",additionalInfo);
      output.writeObject("administrativeLock",administrativeLock,AdministrativeLock.class, false);
      // The bitmask is stored as an int, with a null bitmask stored as 0; readExternal rebuilds a
      // new bitmask from that int.
      output.setInt("assemblyFeatureBitmask",assemblyFeatureBitmask == null ? 0 : assemblyFeatureBitmask.intValue());
      // A null bounding box is replaced in the field by six zeros before writing, so after a store
      // write the field is non-null even if it was null before.
      if (boundingBox == null){
         boundingBox = new float[6];
      }
      // Exactly six floats are written, one per column. An array shorter than six throws
      // ArrayIndexOutOfBoundsException here, and any extra elements are not stored.
      output.setFloat("boundingBox[0]",boundingBox[0]);
      output.setFloat("boundingBox[1]",boundingBox[1]);
      output.setFloat("boundingBox[2]",boundingBox[2]);
      output.setFloat("boundingBox[3]",boundingBox[3]);
      output.setFloat("boundingBox[4]",boundingBox[4]);
      output.setFloat("boundingBox[5]",boundingBox[5]);
      output.setBoolean("defaultRepresentation",defaultRepresentation);
      // Uses toString rather than getStringValue, the method the stream form uses, and the store
      // reader resolves the text back to an enum.
      output.setString("derivationType",derivationType == null ? 
                        (String)null : 
                        derivationType.toString());
      output.writeObject("derivedFromReference",derivedFromReference,ObjectReference.class, true);
      output.setString("description",description);
      output.writeObject("domainRef",domainRef,AdminDomainRef.class, true);
      // The ACL entry set is stored inline, under an attribute name and a blob column name, rather
      // than as a referenced object.
      output.setInlineObject("entrySet","blob$entrySet",entrySet);
      output.writeObject("format",format,DataFormatReference.class, true);
      output.setBoolean("hasBoundingBox",hasBoundingBox);
      output.setBoolean("hasOctree",hasOctree);
      output.setBoolean("inheritedDomain",inheritedDomain);
      output.setString("name",name);
      output.setBoolean("outOfDate",outOfDate);
      output.writeObject("ownership",ownership,Ownership.class, true);
      output.setString("representationType",representationType == null ? 
                        (String)null : 
                        representationType.toString());
      // Security labels are written like the other references, with true as the last argument.
      output.writeObject("securityLabels",securityLabels,SecurityLabels.class, true);
      output.writeObject("theRepresentableReference",theRepresentableReference,ObjectReference.class, true);
   }

   //
   // readExternal :
   //
   public void readExternal
   (
      final wt.pds.PersistentRetrieveIfc input
   )
      throws java.sql.SQLException,
             wt.pom.DatastoreException
   {
      // Reads the attributes by the same names writeExternal(PersistentStoreIfc) used, after
      // WTObject's own columns.
      super.readExternal(input);
      CADFormName = input.getString("CADFormName");
      CADPartName = input.getString("CADPartName");
      additionalInfo = input.getString("additionalInfo");
      administrativeLock = (AdministrativeLock) input.readObject("administrativeLock",administrativeLock,AdministrativeLock.class, false);
      // The bitmask is always rebuilt from the stored int, so a bitmask written as null comes back
      // as a bitmask holding 0, not as null.
      assemblyFeatureBitmask = new AssemblyFeatureBitmask(input.getInt("assemblyFeatureBitmask"));
      // A new six-element array is always created, so after a store read the field is never null,
      // even if zeros were stored for a null box.
      boundingBox = new float[6];
      {
         boundingBox[0] = input.getFloat("boundingBox[0]");
         boundingBox[1] = input.getFloat("boundingBox[1]");
         boundingBox[2] = input.getFloat("boundingBox[2]");
         boundingBox[3] = input.getFloat("boundingBox[3]");
         boundingBox[4] = input.getFloat("boundingBox[4]");
         boundingBox[5] = input.getFloat("boundingBox[5]");
      }
      defaultRepresentation = input.getBoolean("defaultRepresentation");
      {
         String  stringValDerivationType =  input.getString("derivationType");
         // A null column leaves derivationType at its current value rather than setting it to
         // null.
         if (stringValDerivationType != null)
         {
            // First tries the constrained enum declared for this class and property. Only when
            // that returns null does it fall back to DerivationType.toDerivationType on the same
            // string.
            derivationType = (DerivationType ) ClassInfo.getConstrainedEnum(getClass(), DERIVATION_TYPE, stringValDerivationType);
            if(derivationType == null) {
               derivationType =  DerivationType.toDerivationType(stringValDerivationType);
            }
         }
      }
      derivedFromReference = (ObjectReference) input.readObject("derivedFromReference",derivedFromReference,ObjectReference.class, true);
      description = input.getString("description");
      domainRef = (AdminDomainRef) input.readObject("domainRef",domainRef,AdminDomainRef.class, true);
      // Reads back the inline entry set from the same pair of names used on write.
      entrySet = (AclEntrySet) input.getInlineObject("entrySet","blob$entrySet");
      format = (DataFormatReference) input.readObject("format",format,DataFormatReference.class, true);
      hasBoundingBox = input.getBoolean("hasBoundingBox");
      hasOctree = input.getBoolean("hasOctree");
      inheritedDomain = input.getBoolean("inheritedDomain");
      name = input.getString("name");
      outOfDate = input.getBoolean("outOfDate");
      ownership = (Ownership) input.readObject("ownership",ownership,Ownership.class, true);
      {
         String  stringValRepresentationType =  input.getString("representationType");
         // As with derivationType, a null column keeps the existing value.
         if (stringValRepresentationType != null)
         {
            // The constrained-enum lookup is keyed here by the literal "representationType", with
            // toRepresentationType as the fallback.
            representationType = (RepresentationType ) ClassInfo.getConstrainedEnum(getClass(), "representationType", stringValRepresentationType);
            if(representationType == null) {
               representationType =  RepresentationType.toRepresentationType(stringValRepresentationType);
            }
         }
      }
      securityLabels = (SecurityLabels) input.readObject("securityLabels",securityLabels,SecurityLabels.class, true);
      theRepresentableReference = (ObjectReference) input.readObject("theRepresentableReference",theRepresentableReference,ObjectReference.class, true);
   }

   //
   // readVersion_7679020214036882306L :
   //
   boolean readVersion_7679020214036882306L (
      java.io.ObjectInput oldVersion_ObjectInput_input,
      long oldVersion_current_externalizationVersionUID,
      boolean oldVersion_skip_super_readExternal)
      throws java.io.IOException,
             java.lang.ClassNotFoundException
   {
      // The caller's flag can skip WTObject's state. Every call made from readVersion passes the
      // PDS skip flag here.
      if (!oldVersion_skip_super_readExternal) super.readExternal(oldVersion_ObjectInput_input);
      // Reads fields in the exact order writeExternal(ObjectOutput) writes them; each cast assumes
      // the stream matches this version's layout.
      CADFormName = (String) oldVersion_ObjectInput_input.readObject();
      CADPartName = (String) oldVersion_ObjectInput_input.readObject();
      additionalInfo = (String) oldVersion_ObjectInput_input.readObject();
      administrativeLock = (AdministrativeLock) oldVersion_ObjectInput_input.readObject();
      // Unlike the store form, the stream carries the bitmask object itself, so a null bitmask
      // stays null.
      assemblyFeatureBitmask = (AssemblyFeatureBitmask) oldVersion_ObjectInput_input.readObject();
      // The stream holds the whole array as one object, so its length and null state come back as
      // written, unlike the store form's fixed six floats.
      boundingBox = (float[]) (float[]) oldVersion_ObjectInput_input.readObject();
      defaultRepresentation = oldVersion_ObjectInput_input.readBoolean();
      {
         String  stringValDerivationType =  (String) oldVersion_ObjectInput_input.readObject();
         try {
           // The stored string is first resolved with EnumeratedTypeUtil.toEnumeratedType. A
           // WTInvalidParameterException from it sends the same string to
           // DerivationType.toDerivationType.
           derivationType = (DerivationType ) wt.fc.EnumeratedTypeUtil.toEnumeratedType(stringValDerivationType);
         }
         catch (wt.util.WTInvalidParameterException e) {
           derivationType =  DerivationType.toDerivationType(stringValDerivationType);
         }
      }
      derivedFromReference = (ObjectReference) oldVersion_ObjectInput_input.readObject();
      description = (String) oldVersion_ObjectInput_input.readObject();
      domainRef = (AdminDomainRef) oldVersion_ObjectInput_input.readObject();
      entrySet = (AclEntrySet) oldVersion_ObjectInput_input.readObject();
      format = (DataFormatReference) oldVersion_ObjectInput_input.readObject();
      hasBoundingBox = oldVersion_ObjectInput_input.readBoolean();
      hasOctree = oldVersion_ObjectInput_input.readBoolean();
      inheritedDomain = oldVersion_ObjectInput_input.readBoolean();
      name = (String) oldVersion_ObjectInput_input.readObject();
      outOfDate = oldVersion_ObjectInput_input.readBoolean();
      ownership = (Ownership) oldVersion_ObjectInput_input.readObject();
      {
         String  stringValRepresentationType =  (String) oldVersion_ObjectInput_input.readObject();
         try {
           // Same two-step resolution as derivationType, with
           // RepresentationType.toRepresentationType as the fallback.
           representationType = (RepresentationType ) wt.fc.EnumeratedTypeUtil.toEnumeratedType(stringValRepresentationType);
         }
         catch (wt.util.WTInvalidParameterException e) {
           representationType =  RepresentationType.toRepresentationType(stringValRepresentationType);
         }
      }
      securityLabels = (SecurityLabels) oldVersion_ObjectInput_input.readObject();
      theRepresentableReference = (ObjectReference) oldVersion_ObjectInput_input.readObject();
      // Mirrors the writer's PDS check. A PDS stream holds no content or federation fields, so
      // reading them from one would misread the data.
      if (!(oldVersion_ObjectInput_input instanceof wt.pds.PDSObjectInput)) {
      contentVector = (Vector) oldVersion_ObjectInput_input.readObject();
      federatableInfo = (FederatableInfo) oldVersion_ObjectInput_input.readObject();
      hasContents = oldVersion_ObjectInput_input.readBoolean();
      httpVector = (Vector) oldVersion_ObjectInput_input.readObject();
      operation = (HttpContentOperation) oldVersion_ObjectInput_input.readObject();
      primary = (ContentItem) oldVersion_ObjectInput_input.readObject();
      }
      // Always returns true once every field has been read.
      return true;
   }

   //
   // readVersion :
   //
   protected boolean readVersion
   (
      DerivedImage this_object,
      java.io.ObjectInput input,
      long saved_version,
      boolean skip_super_readExternal,
      boolean skip_super_readExternal_PDS)
      throws java.io.IOException,
             java.lang.ClassNotFoundException
   {
      // Dispatches on the UID read from the stream: the current UID uses this class's reader, and
      // three earlier UIDs use readers on DerivedImage.
      if (saved_version == EXTERNALIZATION_VERSION_UID) {
   	 return readVersion_7679020214036882306L (
               input,
               saved_version,
               skip_super_readExternal_PDS);
      }
      else
      if (saved_version == 7924940275544300149L) {
   	 // Each earlier-version reader is called on the object cast to DerivedImage, with the same
   	 // stream and flags as the current reader.
   	 return ((DerivedImage) this).readVersion7924940275544300149L (
               input,
               saved_version,
               skip_super_readExternal_PDS);
      }
      else
      if (saved_version == 3247142390060603962L) {
   	 return ((DerivedImage) this).readVersion3247142390060603962L (
               input,
               saved_version,
               skip_super_readExternal_PDS);
      }
      else
      if (saved_version ==  -202597091072236724L) {
   	 return ((DerivedImage) this).readVersion_202597091072236724L (
               input,
               saved_version,
               skip_super_readExternal_PDS);
      }
      else {
         // Any other UID goes to readOldVersion. As written in this class, readOldVersion throws
         // InvalidClassException, so the code after this call runs only if that call returns.
         final boolean required_rewrite =
            ( readOldVersion (
               input,
               saved_version,
               skip_super_readExternal,
               skip_super_readExternal_PDS));
         // For a PDS stream, a successful old-version read asks EvolvableHelper to rewrite the
         // blob, so it is stored again in the current layout.
         if (input instanceof wt.pds.PDSObjectInput) {
            wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
         }
         // Returns readOldVersion's result to the caller unchanged.
         return required_rewrite;
      }
   }

   //
   // super_readVersion_DerivedImage :
   //
   protected boolean super_readVersion_DerivedImage
   (
      final wt.viewmarkup._DerivedImage this_object,
      final java.io.ObjectInput input,
      final long saved_version,
      final boolean skip_super_readExternal,
      final boolean skip_super_readExternal_PDS
   )
      throws java.io.IOException,
             java.lang.ClassNotFoundException
   {
      // Gives subclasses direct access to WTObject's version handling, passing all arguments
      // through unchanged.
      return super.readVersion (
         this_object,
         input,
         saved_version,
         skip_super_readExternal,
         skip_super_readExternal_PDS);
   }

   //
   // readOldVersion :
   //
   boolean readOldVersion
   (
      final java.io.ObjectInput oldVersion_ObjectInput_input,
      final long oldVersion_saved_externalizationVersionUID,
      final boolean oldVersion_skipExternalizable,
      final boolean oldVersion_skipPDSExternalizable
   )
      throws java.io.IOException,
             java.lang.ClassNotFoundException
   {
         // Rejects every unrecognized version, and the message includes both the stream's UID and
         // this class's UID to show the mismatch.
         throw new java.io.InvalidClassException( CLASSNAME, "Local class not compatible: stream classdesc " +
             "externalizationVersionUID=" + oldVersion_saved_externalizationVersionUID +
             " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }

}
