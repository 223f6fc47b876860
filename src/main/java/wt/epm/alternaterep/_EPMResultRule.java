/*
 * Defines the persistent fields of an alternate-representation result rule, with validating
 * setters and both a stream form and a column-store form for saving and restoring them. Each
 * setter calls a package-level validate hook before it assigns the field. The string fields check
 * their stored length against a limit that is loaded once from introspection metadata and then
 * cached in a static field. writeExternal(ObjectOutput) writes a version number and then the
 * fields in a fixed order; readExternal reads the number back, and readVersion uses it to pick a
 * reader that must consume the fields in that same order. The PersistentStoreIfc pair maps each
 * field to a named column instead.
 */
package wt.epm.alternaterep;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.alternaterep.AlternateRepResultRule;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.fc.fcResource;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;

/**
 * Abstract base for EPMResultRule; readExternal casts this to EPMResultRule, so only instances of
 * that class, or of a subclass of it, can be read back.
 */
public abstract class _EPMResultRule
   extends WTObject
   implements EPMAlternateRepResultRule, AlternateRepResultRule, Externalizable {

   static final long serialVersionUID = 1;
   static final String RESOURCE = "wt.epm.alternaterep.alternaterepResource";
   /**
    * Names the concrete EPMResultRule class rather than this base class, and is used for
    * introspection lookups, error messages and getConceptualClassname.
    */
   static final String CLASSNAME = EPMResultRule.class.getName();
   public static final String COMPONENT_ID = "componentID";
   /**
    * Nullable Integer, so "unset" can be kept apart from zero; the stream form writes it as an
    * object and the column form uses setIntObject/getIntObject to keep the null.
    */
   Integer componentID;

   public Integer getComponentID() {
      return componentID;
   }

   public void setComponentID(Integer componentID)
      throws wt.util.WTPropertyVetoException {
      componentIDValidate(componentID);
      this.componentID = componentID;
   }

   void componentIDValidate(Integer componentID)
      throws wt.util.WTPropertyVetoException {
   }

   public static final String IDENTIFIER_SPACE_NAME = "identifierSpaceName";
   /**
    * -1 marks the limit as not loaded yet; any value below 1 makes the next validation call look
    * it up again, and the static field is then shared by all instances.
    */
   static int IDENTIFIER_SPACE_NAME_UPPER_LIMIT = -1;
   String identifierSpaceName;

   public String getIdentifierSpaceName() {
      return identifierSpaceName;
   }

   public void setIdentifierSpaceName(String identifierSpaceName)
      throws wt.util.WTPropertyVetoException {
      identifierSpaceNameValidate(identifierSpaceName);
      this.identifierSpaceName = identifierSpaceName;
   }

   void identifierSpaceNameValidate(String identifierSpaceName)
      throws wt.util.WTPropertyVetoException {
      // Loads the limit lazily from the "UpperLimit" value of the property descriptor. Only
      // WTIntrospectionException is caught here, so a descriptor value that is not an Integer
      // would fail with a ClassCastException.
      if (IDENTIFIER_SPACE_NAME_UPPER_LIMIT < 1)
         try {
            IDENTIFIER_SPACE_NAME_UPPER_LIMIT =
               ((Integer)WTIntrospector.getClassInfo(CLASSNAME)
                  .getPropertyDescriptor(IDENTIFIER_SPACE_NAME)
                  .getValue("UpperLimit")).intValue();
         }
         catch (WTIntrospectionException wtie) {
            // Fallback limit used when introspection fails; it is cached like a loaded limit, so
            // later calls do not retry the lookup.
            IDENTIFIER_SPACE_NAME_UPPER_LIMIT = 200;
         }
      // Null is always accepted; only a non-null name is measured by
      // PersistenceHelper.checkStoredLength, and a failed check vetoes the change before the field
      // is assigned.
      if (identifierSpaceName != null && !PersistenceHelper.
         checkStoredLength(identifierSpaceName.toString(),
            IDENTIFIER_SPACE_NAME_UPPER_LIMIT, true))
         throw new wt.util.WTPropertyVetoException(
            "wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT,
            new Object[] {
               new wt.introspection.PropertyDisplayName(CLASSNAME, IDENTIFIER_SPACE_NAME),
               String.valueOf(Math.min(IDENTIFIER_SPACE_NAME_UPPER_LIMIT,
                  PersistenceHelper.DB_MAX_SQL_STRING_SIZE /
                  PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},
            new java.beans.PropertyChangeEvent(this, IDENTIFIER_SPACE_NAME,
               this.identifierSpaceName, identifierSpaceName));
   }

   public static final String UNIQUE_NDID = "uniqueNDID";
   static int UNIQUE_NDID_UPPER_LIMIT = -1;
   /**
    * Length-checked like identifierSpaceName: null passes, and a longer value is vetoed against a
    * limit that is cached in UNIQUE_NDID_UPPER_LIMIT.
    */
   String uniqueNDID;

   public String getUniqueNDID() {
      return uniqueNDID;
   }

   public void setUniqueNDID(String uniqueNDID)
      throws wt.util.WTPropertyVetoException {
      uniqueNDIDValidate(uniqueNDID);
      this.uniqueNDID = uniqueNDID;
   }

   void uniqueNDIDValidate(String uniqueNDID)
      throws wt.util.WTPropertyVetoException {
      // Same lazy load and fallback of 200 as for identifierSpaceName, but cached in this
      // property's own static field.
      if (UNIQUE_NDID_UPPER_LIMIT < 1)
         try {
            UNIQUE_NDID_UPPER_LIMIT =
               ((Integer)WTIntrospector.getClassInfo(CLASSNAME)
                  .getPropertyDescriptor(UNIQUE_NDID)
                  .getValue("UpperLimit")).intValue();
         }
         catch (WTIntrospectionException wtie) {
            UNIQUE_NDID_UPPER_LIMIT = 200;
         }
      if (uniqueNDID != null && !PersistenceHelper.
         checkStoredLength(uniqueNDID.toString(),
            UNIQUE_NDID_UPPER_LIMIT, true))
         throw new wt.util.WTPropertyVetoException(
            "wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT,
            new Object[] {
               new wt.introspection.PropertyDisplayName(CLASSNAME, UNIQUE_NDID),
               String.valueOf(Math.min(UNIQUE_NDID_UPPER_LIMIT,
                  PersistenceHelper.DB_MAX_SQL_STRING_SIZE /
                  PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},
            new java.beans.PropertyChangeEvent(this, UNIQUE_NDID,
               this.uniqueNDID, uniqueNDID));
   }

   public static final String ACTION_TYPE = "actionType";
   EPMRuleActionType actionType;

   public EPMRuleActionType getActionType() {
      return actionType;
   }

   public void setActionType(EPMRuleActionType actionType)
      throws wt.util.WTPropertyVetoException {
      actionTypeValidate(actionType);
      this.actionType = actionType;
   }

   void actionTypeValidate(EPMRuleActionType actionType)
      throws wt.util.WTPropertyVetoException {
      // actionType is required: a null value is vetoed with the fcResource NULL_VALUE message, and
      // the old value stays in place.
      if (actionType == null)
         throw new wt.util.WTPropertyVetoException(
            "wt.fc.fcResource", fcResource.NULL_VALUE, new Object[]
               {new wt.introspection.PropertyDisplayName(CLASSNAME,
                  ACTION_TYPE)},
            new java.beans.PropertyChangeEvent(
               this, ACTION_TYPE, this.actionType, actionType));
   }

   public static final String REPRESENTATION_TYPE = "representationType";
   EPMRepRuleType representationType;

   public EPMRepRuleType getRepresentationType() {
      return representationType;
   }

   public void setRepresentationType(EPMRepRuleType representationType)
      throws wt.util.WTPropertyVetoException {
      representationTypeValidate(representationType);
      this.representationType = representationType;
   }

   void representationTypeValidate(EPMRepRuleType representationType)
      throws wt.util.WTPropertyVetoException {
   }

   public static final String SET_BY = "setBy";
   /**
    * Plain int that defaults to 0 and is stored as is by both serialization paths.
    */
   int setBy = 0;

   public int getSetBy() {
      return setBy;
   }

   public void setSetBy(int setBy)
      throws wt.util.WTPropertyVetoException {
      setByValidate(setBy);
      this.setBy = setBy;
   }

   void setByValidate(int setBy)
      throws wt.util.WTPropertyVetoException {
   }

   public static final String ATTRS = "attrs";
   int attrs = 0;

   public int getAttrs() {
      return attrs;
   }

   public void setAttrs(int attrs)
      throws wt.util.WTPropertyVetoException {
      attrsValidate(attrs);
      this.attrs = attrs;
   }

   void attrsValidate(int attrs)
      throws wt.util.WTPropertyVetoException {
   }

   public static final String SUBSTITUTE_COMP_ID = "substituteCompID";
   /**
    * Nullable Integer, written as an object in the stream form and through
    * setIntObject/getIntObject in the column form so that null survives.
    */
   Integer substituteCompID;

   public Integer getSubstituteCompID() {
      return substituteCompID;
   }

   public void setSubstituteCompID(Integer substituteCompID)
      throws wt.util.WTPropertyVetoException {
      substituteCompIDValidate(substituteCompID);
      this.substituteCompID = substituteCompID;
   }

   void substituteCompIDValidate(Integer substituteCompID)
      throws wt.util.WTPropertyVetoException {
   }

   public static final String SUBSTITUTE_SPACE_NAME = "substituteSpaceName";
   static int SUBSTITUTE_SPACE_NAME_UPPER_LIMIT = -1;
   String substituteSpaceName;

   public String getSubstituteSpaceName() {
      return substituteSpaceName;
   }

   public void setSubstituteSpaceName(String substituteSpaceName)
      throws wt.util.WTPropertyVetoException {
      substituteSpaceNameValidate(substituteSpaceName);
      this.substituteSpaceName = substituteSpaceName;
   }

   void substituteSpaceNameValidate(String substituteSpaceName)
      throws wt.util.WTPropertyVetoException {
      // Same lazy limit load and null-tolerant length check as the other string properties, with
      // its own cached limit.
      if (SUBSTITUTE_SPACE_NAME_UPPER_LIMIT < 1)
         try {
            SUBSTITUTE_SPACE_NAME_UPPER_LIMIT =
               ((Integer)WTIntrospector.getClassInfo(CLASSNAME)
                  .getPropertyDescriptor(SUBSTITUTE_SPACE_NAME)
                  .getValue("UpperLimit")).intValue();
         }
         catch (WTIntrospectionException wtie) {
            SUBSTITUTE_SPACE_NAME_UPPER_LIMIT = 200;
         }
      if (substituteSpaceName != null && !PersistenceHelper.
         checkStoredLength(substituteSpaceName.toString(),
            SUBSTITUTE_SPACE_NAME_UPPER_LIMIT, true))
         throw new wt.util.WTPropertyVetoException(
            "wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT,
            new Object[] {
               new wt.introspection.PropertyDisplayName(CLASSNAME, SUBSTITUTE_SPACE_NAME),
               String.valueOf(Math.min(SUBSTITUTE_SPACE_NAME_UPPER_LIMIT,
                  PersistenceHelper.DB_MAX_SQL_STRING_SIZE /
                  PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},
            new java.beans.PropertyChangeEvent(this, SUBSTITUTE_SPACE_NAME,
               this.substituteSpaceName, substituteSpaceName));
   }

   public static final String DEFINED = "defined";
   boolean defined;

   public boolean isDefined() {
      return defined;
   }

   public void setDefined(boolean defined)
      throws wt.util.WTPropertyVetoException {
      definedValidate(defined);
      this.defined = defined;
   }

   void definedValidate(boolean defined)
      throws wt.util.WTPropertyVetoException {
   }

   public static final String SUBSTITUTE_REP_INFO = "substituteRepInfo";
   /**
    * Stored as a whole object: written with writeObject in the stream form and through
    * pStore.writeObject in the column form.
    */
   EPMSubstituteRepInfo substituteRepInfo;

   public EPMSubstituteRepInfo getSubstituteRepInfo() {
      return substituteRepInfo;
   }

   public void setSubstituteRepInfo(EPMSubstituteRepInfo substituteRepInfo)
      throws wt.util.WTPropertyVetoException {
      substituteRepInfoValidate(substituteRepInfo);
      this.substituteRepInfo = substituteRepInfo;
   }

   void substituteRepInfoValidate(EPMSubstituteRepInfo substituteRepInfo)
      throws wt.util.WTPropertyVetoException {
   }

   public static final String SUBSTITUTE_NDID = "substituteNDId";
   static int SUBSTITUTE_NDID_UPPER_LIMIT = -1;
   String substituteNDId;

   public String getSubstituteNDId() {
      return substituteNDId;
   }

   public void setSubstituteNDId(String substituteNDId)
      throws wt.util.WTPropertyVetoException {
      substituteNDIdValidate(substituteNDId);
      this.substituteNDId = substituteNDId;
   }

   void substituteNDIdValidate(String substituteNDId)
      throws wt.util.WTPropertyVetoException {
      // Same lazy limit load and null-tolerant length check, cached in
      // SUBSTITUTE_NDID_UPPER_LIMIT.
      if (SUBSTITUTE_NDID_UPPER_LIMIT < 1)
         try {
            SUBSTITUTE_NDID_UPPER_LIMIT =
               ((Integer)WTIntrospector.getClassInfo(CLASSNAME)
                  .getPropertyDescriptor(SUBSTITUTE_NDID)
                  .getValue("UpperLimit")).intValue();
         }
         catch (WTIntrospectionException wtie) {
            SUBSTITUTE_NDID_UPPER_LIMIT = 200;
         }
      if (substituteNDId != null && !PersistenceHelper.
         checkStoredLength(substituteNDId.toString(),
            SUBSTITUTE_NDID_UPPER_LIMIT, true))
         throw new wt.util.WTPropertyVetoException(
            "wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT,
            new Object[] {
               new wt.introspection.PropertyDisplayName(CLASSNAME, SUBSTITUTE_NDID),
               String.valueOf(Math.min(SUBSTITUTE_NDID_UPPER_LIMIT,
                  PersistenceHelper.DB_MAX_SQL_STRING_SIZE /
                  PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},
            new java.beans.PropertyChangeEvent(this, SUBSTITUTE_NDID,
               this.substituteNDId, substituteNDId));
   }

   public static final String REFERENCED_RULE_REFERENCE = "referencedRuleReference";
   /**
    * Travels only in non-PDS streams: writeExternal skips it for PDSObjectOutput, the version
    * reader skips it for PDSObjectInput, and the column-store methods never touch it.
    */
   ObjectReference referencedRuleReference;

   /**
    * Protected, so only subclasses can replace the referenced rule; the validate hook still runs
    * first.
    */
   protected void setReferencedRuleReference(ObjectReference referencedRuleReference)
      throws wt.util.WTPropertyVetoException {
      referencedRuleReferenceValidate(referencedRuleReference);
      this.referencedRuleReference = referencedRuleReference;
   }

   void referencedRuleReferenceValidate(ObjectReference referencedRuleReference)
      throws wt.util.WTPropertyVetoException {
   }

   /**
    * Required reference to the owning AlternateRepresentation; representationReferenceValidate
    * rejects null and references of the wrong class.
    */
   ObjectReference representationReference;

   /**
    * Resolves the reference through ObjectReference.getObject and casts the result; it returns
    * null only when no reference is held.
    */
   public AlternateRepresentation getRepresentation() {
      return representationReference != null
         ? (AlternateRepresentation)representationReference.getObject()
         : null;
   }

   public ObjectReference getRepresentationReference() {
      return representationReference;
   }

   /**
    * Wraps a non-null representation in a new ObjectReference; a null representation becomes a
    * null reference, which the validator then vetoes, so this setter cannot clear the field.
    */
   public void setRepresentation(AlternateRepresentation representation)
      throws wt.util.WTPropertyVetoException, wt.util.WTException {
      setRepresentationReference(representation == null
         ? null : ObjectReference.newObjectReference(representation));
   }

   public void setRepresentationReference(ObjectReference representationReference)
      throws wt.util.WTPropertyVetoException {
      representationReferenceValidate(representationReference);
      this.representationReference = representationReference;
   }

   void representationReferenceValidate(ObjectReference representationReference)
      throws wt.util.WTPropertyVetoException {
      // Both a null reference and a reference with no referenced class are treated as a missing
      // required attribute.
      if (representationReference == null || representationReference.getReferencedClass() == null)
         throw new wt.util.WTPropertyVetoException(
            "wt.introspection.introspectionResource", introspectionResource.REQUIRED_ATTRIBUTE, new Object[]
               {new wt.introspection.PropertyDisplayName(CLASSNAME, "representationReference")},
            new java.beans.PropertyChangeEvent(this, "representationReference",
               this.representationReference, this.representationReference));
      // Past the first check, the referenced class must be AlternateRepresentation or a subtype;
      // otherwise the change is vetoed with WRONG_TYPE.
      if (representationReference != null && representationReference.getReferencedClass() != null &&
         !(AlternateRepresentation.class).isAssignableFrom(
            representationReference.getReferencedClass()))
         throw new wt.util.WTPropertyVetoException(
            "wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE,
            new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME,
               "representationReference"), "ObjectReference"},
            new java.beans.PropertyChangeEvent(this, "representationReference",
            this.representationReference, this.representationReference));
   }

   /**
    * Optional link to the parent AlternateRepRule; unlike representationReference it may be null.
    */
   ObjectReference parentReference;

   public AlternateRepRule getParent() {
      return parentReference != null
         ? (AlternateRepRule)parentReference.getObject()
         : null;
   }

   public ObjectReference getParentReference() {
      return parentReference;
   }

   /**
    * A null parent clears the link, because the validator only checks the type of non-null
    * references.
    */
   public void setParent(AlternateRepRule parent)
      throws wt.util.WTPropertyVetoException, wt.util.WTException {
      setParentReference(parent == null
         ? null : ObjectReference.newObjectReference(parent));
   }

   public void setParentReference(ObjectReference parentReference)
      throws wt.util.WTPropertyVetoException {
      parentReferenceValidate(parentReference);
      this.parentReference = parentReference;
   }

   void parentReferenceValidate(ObjectReference parentReference)
      throws wt.util.WTPropertyVetoException {
      // Null references and references with no class pass; a reference whose class is not
      // assignable to AlternateRepRule is vetoed.
      if (parentReference != null && parentReference.getReferencedClass() != null &&
         !(AlternateRepRule.class).isAssignableFrom(
            parentReference.getReferencedClass()))
         throw new wt.util.WTPropertyVetoException(
            "wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE,
            new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME,
               "parentReference"), "ObjectReference"},
            new java.beans.PropertyChangeEvent(this, "parentReference",
            this.parentReference, this.parentReference));
   }

   /**
    * Written first in every stream; readVersion compares it with the number read back to decide
    * whether the current field layout applies.
    */
   public static final long EXTERNALIZATION_VERSION_UID = -7211283499520685950L;

   /**
    * The name of the conceptual entity
    */
   public String getConceptualClassname() {
      return CLASSNAME;
   }

   /**
    * Retrieves ClassInfo describing this object
    */
   public wt.introspection.ClassInfo getClassInfo()
      throws wt.introspection.WTIntrospectionException {
      // Looks up metadata by the conceptual class name, so subclasses see EPMResultRule's
      // ClassInfo unless they override getConceptualClassname.
      return WTIntrospector.getClassInfo(getConceptualClassname());
   }

   /**
    * Retrieves a conceptual description of this object
    **/
   public String getType() {
      // Prefers the localized display name from introspection; if the lookup fails, it falls back
      // to a part of the conceptual class name cut at '.'.
      try {
         return getClassInfo().getDisplayName();
      }
      catch (WTIntrospectionException e) {
         return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
      }
   }

   public void writeExternal(ObjectOutput output)
      throws IOException {
      // The version goes out before the superclass data, because readExternal reads it first to
      // choose how the rest of the stream is decoded.
      long version = EXTERNALIZATION_VERSION_UID;
      
      output.writeLong(version);
      super.writeExternal(output);
      // Enumerated types are written as their string value, or as null, and must be read back in
      // this exact position by readVersion_7211283499520685950L.
      output.writeObject(actionType == null ? null : actionType.getStringValue());
      // The field order from here on is alphabetical, and the reader must mirror it exactly, since
      // the stream carries no field names.
      output.writeInt(attrs);
      output.writeObject(componentID);
      output.writeBoolean(defined);
      output.writeObject(identifierSpaceName);
      output.writeObject(parentReference);
      output.writeObject(representationReference);
      output.writeObject(representationType == null ? null : representationType.getStringValue());
      output.writeInt(setBy);
      output.writeObject(substituteCompID);
      output.writeObject(substituteNDId);
      output.writeObject(substituteRepInfo);
      output.writeObject(substituteSpaceName);
      output.writeObject(uniqueNDID);
      // the referenced rule is not part of persisted blobs
      if (!(output instanceof PDSObjectOutput))
         output.writeObject(referencedRuleReference);
   }

   protected void super_writeExternal_EPMResultRule(ObjectOutput output)
      throws IOException {
      super.writeExternal(output);
   }

   /**
    * Reads the version written by writeExternal and hands everything else to readVersion.
    */
   public void readExternal(ObjectInput input)
      throws IOException, ClassNotFoundException {
      long version = input.readLong();

      // Passing false for both flags makes the version reader read the superclass data itself
      // before the fields of this class.
      readVersion((EPMResultRule)this, input, version, false, false);
   }

   protected void super_readExternal_EPMResultRule(ObjectInput input)
      throws IOException, ClassNotFoundException {
      super.readExternal(input);
   }

   /**
    * Column-store form: the superclass columns are written first, and then each field goes to a
    * column named after it, so unlike the stream form the order does not matter.
    */
   public void writeExternal(PersistentStoreIfc pStore)
      throws java.sql.SQLException, wt.pom.DatastoreException {
      super.writeExternal(pStore);
      // Enumerated types are stored with toString() here, whereas the stream form uses
      // getStringValue(), and readExternal(PersistentRetrieveIfc) decodes that text.
      pStore.setString("actionType",
         actionType == null ? null : actionType.toString());
      pStore.setInt("attrs", attrs);
      pStore.setIntObject("componentID", componentID);
      pStore.setBoolean("defined", defined);
      pStore.setString("identifierSpaceName", identifierSpaceName);
      // References and substituteRepInfo are stored through writeObject with their declared class;
      // referencedRuleReference is not stored in this form.
      pStore.writeObject("parentReference", parentReference,
          ObjectReference.class, true);
      pStore.writeObject("representationReference", representationReference,
          ObjectReference.class, true);
      pStore.setString("representationType",
         representationType == null ? null : representationType.toString());
      pStore.setInt("setBy", setBy);
      pStore.setIntObject("substituteCompID", substituteCompID);
      pStore.setString("substituteNDId", substituteNDId);
      pStore.writeObject("substituteRepInfo", substituteRepInfo,
          EPMSubstituteRepInfo.class, false);
      pStore.setString("substituteSpaceName", substituteSpaceName);
      pStore.setString("uniqueNDID", uniqueNDID);
   }

   /**
    * Restores the fields from named columns, mirroring writeExternal(PersistentStoreIfc) after the
    * superclass has read its own columns.
    */
   public void readExternal(PersistentRetrieveIfc pStore)
      throws java.sql.SQLException, wt.pom.DatastoreException {
      super.readExternal(pStore);
      String actionTypeBO;
      // When the column is null the enum field is not assigned and keeps whatever value the
      // instance already held.
      if ((actionTypeBO = pStore.getString("actionType")) != null) {
         // First tries the constrained enumeration registered for this class and property; if that
         // gives null, it falls back to EPMRuleActionType's own lookup of the stored text.
         actionType = (EPMRuleActionType)ClassInfo.getConstrainedEnum(
            getClass(), "actionType", actionTypeBO);
   
         if (actionType == null)
            actionType = EPMRuleActionType.toEPMRuleActionType(actionTypeBO);
      }
      attrs = pStore.getInt("attrs");
      componentID = pStore.getIntObject("componentID");
      defined = pStore.getBoolean("defined");
      identifierSpaceName = pStore.getString("identifierSpaceName");
      parentReference = (ObjectReference)pStore.readObject("parentReference",
          parentReference, ObjectReference.class, true);
      representationReference = (ObjectReference)pStore.readObject("representationReference",
          representationReference, ObjectReference.class, true);
      String representationTypeBO;
      if ((representationTypeBO = pStore.getString("representationType")) != null) {
         // Same two-step decoding as actionType: the constrained enum first, then
         // EPMRepRuleType.toEPMRepRuleType if that yields null.
         representationType = (EPMRepRuleType)ClassInfo.getConstrainedEnum(
            getClass(), "representationType", representationTypeBO);
   
         if (representationType == null)
            representationType = EPMRepRuleType.toEPMRepRuleType(representationTypeBO);
      }
      setBy = pStore.getInt("setBy");
      substituteCompID = pStore.getIntObject("substituteCompID");
      substituteNDId = pStore.getString("substituteNDId");
      substituteRepInfo = (EPMSubstituteRepInfo)pStore.readObject("substituteRepInfo",
          substituteRepInfo, EPMSubstituteRepInfo.class, false);
      substituteSpaceName = pStore.getString("substituteSpaceName");
      uniqueNDID = pStore.getString("uniqueNDID");
   }

   boolean readVersion_7211283499520685950L(ObjectInput input,
                                     long classVersionID,
                                     boolean superAlreadyRead)
                                                              throws java.io.IOException, java.lang.ClassNotFoundException {
      // The superclass data is read here unless the caller says it is already consumed;
      // readVersion passes skipThisLevel as that flag.
      if (!superAlreadyRead)
         super.readExternal(input);
      Object nextObject;
      nextObject = input.readObject();
      // Decodes the string through the generic enumerated-type utility, and on
      // WTInvalidParameterException retries with EPMRuleActionType's own converter.
      try {
         actionType = (EPMRuleActionType)EnumeratedTypeUtil.toEnumeratedType((String)nextObject);
      } catch (wt.util.WTInvalidParameterException toThrow) {
         actionType = EPMRuleActionType.toEPMRuleActionType((String)nextObject);
      }
      // From here the reads follow writeExternal field for field; adding or reordering a field on
      // one side without the other misaligns every later read.
      attrs = input.readInt();
      componentID = (Integer)input.readObject();
      defined = input.readBoolean();
      identifierSpaceName = (String)input.readObject();
      parentReference = (ObjectReference)input.readObject();
      representationReference = (ObjectReference)input.readObject();
      nextObject = input.readObject();
      try {
         // Same generic-then-specific decoding as actionType, applied to the representation type
         // string.
         representationType = (EPMRepRuleType)EnumeratedTypeUtil.toEnumeratedType((String)nextObject);
      } catch (wt.util.WTInvalidParameterException toThrow) {
         representationType = EPMRepRuleType.toEPMRepRuleType((String)nextObject);
      }
      setBy = input.readInt();
      substituteCompID = (Integer)input.readObject();
      substituteNDId = (String)input.readObject();
      substituteRepInfo = (EPMSubstituteRepInfo)input.readObject();
      substituteSpaceName = (String)input.readObject();
      uniqueNDID = (String)input.readObject();
      // Mirrors the write side: the referenced rule is only present in non-PDS streams, so reading
      // it from a PDS stream would consume bytes that belong to something else.
      if (!(input instanceof PDSObjectInput))
         referencedRuleReference = (ObjectReference)input.readObject();
      return true;
   }

   protected boolean readVersion(EPMResultRule instance,
                                        ObjectInput input,
                                        long classVersionID,
                                        boolean superAlreadyRead,
                                        boolean skipThisLevel)
                                                              throws java.io.IOException, java.lang.ClassNotFoundException {
      boolean success;
      // Only an exact match with EXTERNALIZATION_VERSION_UID uses the current layout; any other
      // number goes to readOldVersion.
      if (classVersionID == EXTERNALIZATION_VERSION_UID)
         success = readVersion_7211283499520685950L(input,
                                   classVersionID,
                                   skipThisLevel);
      else {
         // Any mismatched version is routed here with both flags passed through unchanged.
         success = readOldVersion(input,
                                            classVersionID,
                                            superAlreadyRead,
                                            skipThisLevel);
         // When older data was read from a PDS stream, EvolvableHelper is asked to rewrite the
         // stored blob so that it is saved again in the current layout.
         if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
         }
      }
      return success;
   }

   /**
    * Gives subclasses a way to reach the superclass readVersion from this level.
    */
   protected boolean super_readVersion_EPMResultRule(_EPMResultRule instance,
                                                     ObjectInput input,
                                                     long classVersionID,
                                                     boolean superAlreadyRead,
                                                     boolean skipThisLevel)
                                                              throws java.io.IOException, java.lang.ClassNotFoundException {
      return super.readVersion(instance,
                                   input,
                                   classVersionID,
                                   superAlreadyRead,
                                   skipThisLevel);
   }

   boolean readOldVersion(ObjectInput input,
                                 long classVersionID,
                                 boolean superAlreadyRead,
                                 boolean skipThisLevel)
                                                      throws java.io.IOException, java.lang.ClassNotFoundException {
      // Every version other than the current one is refused, and the message reports both the
      // stream's version and the local one, so an old stream cannot be read back into this class.
      throw new InvalidClassException(CLASSNAME,
         "Local class not compatible: stream classdesc externalizationVersionUID=" + classVersionID
         + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }}
