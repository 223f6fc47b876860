/*
 * Holds the stored attributes of one document version and moves them between memory, Java object
 * streams and a persistent store. Most settable fields follow one pattern: the public setter calls
 * a package-private validator, and it assigns the field only if that validator does not throw
 * WTPropertyVetoException. Some validators are empty hooks. Others reject null, reject a reference
 * to the wrong class, reject a negative number or reject an over-long string. Number, name, type,
 * organization and similar accessors read from and write to the object returned by getMaster(), so
 * those values are not held here. Stream reading starts from a version long, and readVersion uses
 * it to choose which field layout to read.
 */
package wt.epm;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.Vector;

import wt.access.IdentityAccessControlled;
import wt.build.BuildSource;
import wt.build.VersionedBuildTarget;
import wt.content.ContentItem;
import wt.content.DataFormatReference;
import wt.content.FormatContentHolder;
import wt.content.HttpContentOperation;
import wt.doc.DocumentVersion;
import wt.effectivity.EffectivityManageable;
import wt.enterprise.RevisionControlled;
import wt.enterprise.TemplateInfo;
import wt.enterprise.Templateable;
import wt.epm.alternaterep.AlternateRepContainer;
import wt.epm.familytable.EPMFeatureContainer;
import wt.epm.familytable.EPMParameterContainer;
import wt.epm.interfaces.WorkspaceTrackable;
import wt.epm.modelitems.ModelItem;
import wt.epm.modelitems.ModelItemContainer;
import wt.epm.supportingdata.EPMSupportingDataHolder;
import wt.epm.workspaces.EPMAsStoredConfig;
import wt.esi.Releasable;
import wt.facade.persistedcollection.PersistedCollectable;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.archive.Archiveable;
import wt.fc.archive.ArchiveablePrimary;
import wt.fc.fcResource;
import wt.folder.history.Movable;
import wt.generic.GenericType;
import wt.generic.Genericizable;
import wt.generic.OVTemplate;
import wt.generic.Variant;
import wt.iba.value.AttributeContainer;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.occurrence.UsesOccurrenceContext;
import wt.org.OrganizationOwned;
import wt.org.OrganizationOwnedVersion;
import wt.org.WTPrincipalReference;
import wt.part.QuantityUnit;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.sandbox.InteropInfo;
import wt.sandbox.Interoperable;
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.ufid.Federatable;
import wt.ufid.FederatableInfo;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.vc.OneOffVersionIdentifier;
import wt.vc.OneOffVersionInfo;
import wt.vc.OneOffVersioned;
import wt.vc.baseline.Baselineable;
import wt.viewmarkup.GraphicallyRepresentable;

/**
 * Abstract base whose constants, introspection lookups and readVersion casts all name EPMDocument.
 * Every instance therefore has to be an EPMDocument, or the casts in readVersion fail with
 * ClassCastException. Most of the listed interfaces are met by the getter and setter pairs below
 * rather than by separate logic.
 */
public abstract  class _EPMDocument extends RevisionControlled
   implements EPMSupportingDataHolder, DocumentVersion, FormatContentHolder , Baselineable , EPMObject , BuildSource , EffectivityManageable , GraphicallyRepresentable , Federatable , UsesOccurrenceContext , WTContained , OrganizationOwnedVersion , OneOffVersioned , Typed , EPMFeatureContainer , EPMParameterContainer , WorkspaceTrackable , Releasable , Archiveable , OVTemplate , Variant , IdentityAccessControlled , ArchiveablePrimary , VersionedBuildTarget , Templateable , Interoperable , PersistedCollectable, ModelItemContainer, AlternateRepContainer , Movable , Genericizable , wt.option.ChoiceMappable , wt.change2.Changeable2 , Externalizable {

   /**
    * Java serialization checks this id against the class descriptor. The layout of the fields
    * themselves is versioned separately by EXTERNALIZATION_VERSION_UID.
    */
   static final long serialVersionUID = 1;
   static final String RESOURCE = "wt.epm.epmResource";
   /**
    * This is the concrete class name, not this abstract class. Introspection, veto messages and
    * getConceptualClassname all report the concrete type through it.
    */
   static final String CLASSNAME = EPMDocument.class.getName();
   /**
    * Each property-name constant matches the string used as the PropertyChangeEvent name in veto
    * events and as the column key in the persistent-store read and write. Renaming one therefore
    * breaks stored data that is read by name.
    */
   public static final String EXTENTS_VALID = "extentsValid";
   boolean extentsValid = false;
   public static final String MISSING_DEPENDENTS = "missingDependents";
   public boolean isExtentsValid () { return extentsValid; }
   /**
    * Validation runs before assignment. If the validator vetoes the value, the field keeps its old
    * value and the exception reaches the caller.
    */
   public void setExtentsValid (boolean extentsValid) throws WTPropertyVetoException {
      extentsValidValidate(extentsValid);
      this.extentsValid = extentsValid;
   }
   /**
    * Empty hook, so any boolean is accepted. It gives setExtentsValid the same
    * validate-then-assign shape as every other setter.
    */
   void extentsValidValidate (boolean extentsValid) throws WTPropertyVetoException
   {
         
   }
   boolean missingDependents = false;
   public static final String PLACE_HOLDER = "placeHolder";
   public boolean isMissingDependents () { return missingDependents; }
   public void setMissingDependents (boolean missingDependents) throws WTPropertyVetoException {
      missingDependentsValidate(missingDependents);
      this.missingDependents = missingDependents;
   }
   void missingDependentsValidate (boolean missingDependents) throws WTPropertyVetoException
   {
         
   }
   boolean placeHolder = false;
   public static final String DESCRIPTION = "description";
   public boolean isPlaceHolder () { return placeHolder; }
   public void setPlaceHolder (boolean placeHolder) throws WTPropertyVetoException {
      placeHolderValidate(placeHolder);
      this.placeHolder = placeHolder;
   }
   void placeHolderValidate (boolean placeHolder) throws WTPropertyVetoException
   {
         
   }
   /**
    * A value below 1 means the limit has not been loaded yet. descriptionValidate fills it in on
    * first use, and because the field is static, every instance then shares the value.
    */
   static int DESCRIPTION_UPPER_LIMIT = -1;
   String description;
   public static final String DB_KEY_SIZE = "dbKeySize";
   int dbKeySize;
   public static final String VERIFIED = "verified";
   public String getDescription () { return description; }
   public void setDescription (String description) throws WTPropertyVetoException {
      descriptionValidate(description);
      this.description = description;
   }
   /**
    * Checks the stored length of a non-null description against the cached limit. A null
    * description always passes.
    */
   void descriptionValidate (String description) throws WTPropertyVetoException
   {
      // Any value below 1 triggers a lookup. If the descriptor itself supplied 0, the lookup would
      // repeat on every call.
      if (DESCRIPTION_UPPER_LIMIT<1) {
       try {
         // Reads the "UpperLimit" value of the "description" property from the class's
         // introspection data and caches it as an int.
         DESCRIPTION_UPPER_LIMIT = ((Integer)wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("description").getValue("UpperLimit")).intValue();
       }
       catch (wt.introspection.WTIntrospectionException we) {
          // Used only when introspection throws WTIntrospectionException. After that, every
          // description is checked against 2000.
          DESCRIPTION_UPPER_LIMIT = 2000;
       }

      }
      if (description!=null) {
        // PersistenceHelper decides whether the string fits the limit when stored. A string of
        // 1999 characters could still fail here, because the decision is not simply a character
        // count compared with 2000.
        if (!wt.fc.PersistenceHelper.checkStoredLength(description.toString(),DESCRIPTION_UPPER_LIMIT,true)) {
            // The reported maximum is the smaller of the limit and DB_MAX_SQL_STRING_SIZE divided
            // by DB_MAX_BYTES_PER_CHAR. For example, if that quotient were 1000 and the limit
            // 2000, the message would say 1000. The event carries both the old and the proposed
            // description.
            throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource",introspectionResource.UPPER_LIMIT,new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME,"description"),
              String.valueOf(Math.min(DESCRIPTION_UPPER_LIMIT,(PersistenceHelper.DB_MAX_SQL_STRING_SIZE/PersistenceHelper.DB_MAX_BYTES_PER_CHAR)))},
               new java.beans.PropertyChangeEvent(this,"description",this.description,description));

        }
      }
   }
   public int getDbKeySize () { return dbKeySize; }
   public void setDbKeySize (int dbKeySize) throws WTPropertyVetoException {
      dbKeySizeValidate(dbKeySize);
      this.dbKeySize = dbKeySize;
   }
   void dbKeySizeValidate (int dbKeySize) throws WTPropertyVetoException
   {
         
   }
   public boolean isVerified () { return verified; }
   public void setVerified (boolean verified) throws WTPropertyVetoException {
      verifiedValidate(verified);
      this.verified = verified;
   }
   void verifiedValidate (boolean verified) throws WTPropertyVetoException
   {
         
   }
   /**
    * This is the only boolean field in this class that starts as true. A new object counts as
    * verified until it is set otherwise.
    */
   boolean verified = true;
   public static final String REVISION_NUMBER = "revisionNumber";
   int revisionNumber;
   public static final String FAMILY_TABLE_STATUS = "familyTableStatus";
   int familyTableStatus;
   public static final String LENGTH_SCALE = "lengthScale";
   /**
    * Boxed, so null means no scale. Both serialization paths keep the null: the persistent store
    * uses setDoubleObject/getDoubleObject and the stream uses writeObject.
    */
   Double lengthScale;
   public static final String DERIVED = "derived";
   public int getRevisionNumber () { return revisionNumber; }
   public void setRevisionNumber (int revisionNumber) throws WTPropertyVetoException {
      revisionNumberValidate(revisionNumber);
      this.revisionNumber = revisionNumber;
   }
   void revisionNumberValidate (int revisionNumber) throws WTPropertyVetoException
   {
         
   }
   public int getFamilyTableStatus () { return familyTableStatus; }
   public void setFamilyTableStatus (int familyTableStatus) throws WTPropertyVetoException {
      familyTableStatusValidate(familyTableStatus);
      this.familyTableStatus = familyTableStatus;
   }
   void familyTableStatusValidate (int familyTableStatus) throws WTPropertyVetoException
   {
         
   }
   public Double getLengthScale () { return lengthScale; }
   public void setLengthScale (Double lengthScale) throws WTPropertyVetoException {
      lengthScaleValidate(lengthScale);
      this.lengthScale = lengthScale;
   }
   void lengthScaleValidate (Double lengthScale) throws WTPropertyVetoException
   {
         
   }
   public boolean isDerived () { return derived; }
   public void setDerived (boolean derived) throws WTPropertyVetoException {
      derivedValidate(derived);
      this.derived = derived;
   }
   void derivedValidate (boolean derived) throws WTPropertyVetoException
   {
         
   }
   boolean derived = false;
   public static final String BOX_EXTENTS = "boxExtents";
   EPMBoxExtents boxExtents;
   public EPMBoxExtents getBoxExtents () { return boxExtents; }
   /**
    * Unlike most setters here, this one has no validator and declares no veto exception, so any
    * value, including null, is assigned directly.
    */
   public void setBoxExtents (EPMBoxExtents boxExtents) {
      this.boxExtents = boxExtents;
   }
   public static final String REFERENCE_CONTROL = "referenceControl";
   EPMCADReferenceControl referenceControl;
   public EPMCADReferenceControl getReferenceControl () { return referenceControl; }
   public void setReferenceControl (EPMCADReferenceControl referenceControl) throws WTPropertyVetoException {
      referenceControlValidate(referenceControl);
      this.referenceControl = referenceControl;
   }
   void referenceControlValidate (EPMCADReferenceControl referenceControl) throws WTPropertyVetoException
   {
         
   }
   /**
    * No field in this class backs this property. The getter and setter reach through getMaster(),
    * as the path-style constant indicates.
    */
   public static final String NUMBER = "master>number";
   /**
    * Any NullPointerException in the chain, such as a null master, makes this return null.
    * setNumber does not catch it, so with a null master it throws NullPointerException. A master
    * that is not an EPMDocumentMaster throws ClassCastException in both methods.
    */
   public String getNumber () { try { return ((EPMDocumentMaster)getMaster()).getNumber(); } catch (java.lang.NullPointerException npe) { return null; } }
   public void setNumber (String string) throws WTPropertyVetoException { ((EPMDocumentMaster)getMaster()).setNumber(string); }
   public static final String NAME = "master>name";
   public String getName () { try { return ((EPMDocumentMaster)getMaster()).getName(); } catch (java.lang.NullPointerException npe) { return null; } }
   public void setName (String string) throws WTPropertyVetoException { ((EPMDocumentMaster)getMaster()).setName(string); }
   public static final String CADNAME = "master>CADName";
   public String getCADName () { try { return ((EPMDocumentMaster)getMaster()).getCADName(); } catch (java.lang.NullPointerException npe) { return null; } }
   public void setCADName (String string) throws WTPropertyVetoException { ((EPMDocumentMaster)getMaster()).setCADName(string); }
   public static final String GLOBAL_ID = "master>globalID";
   /**
    * Read-only here; no setter for the master's global id is declared. The same holds for owner
    * application, authoring application and default unit below.
    */
   public String getGlobalID () { try { return ((EPMDocumentMaster)getMaster()).getGlobalID(); } catch (java.lang.NullPointerException npe) { return null; } }
   public static final String DOC_TYPE = "master>docType";
   public EPMDocumentType getDocType () { try { return  ((EPMDocumentMaster)getMaster()).getDocType(); } catch (java.lang.NullPointerException npe) { return null; } }
   public void
   setDocType (EPMDocumentType s) throws WTPropertyVetoException { ((EPMDocumentMaster)getMaster()).setDocType(s); }
   public static final String DOC_SUB_TYPE = "master>docSubType";
   public EPMDocSubType getDocSubType () { try { return  ((EPMDocumentMaster)getMaster()).getDocSubType(); } catch (java.lang.NullPointerException npe) { return null; } }
   public void
   setDocSubType (EPMDocSubType s) throws WTPropertyVetoException { ((EPMDocumentMaster)getMaster()).setDocSubType(s); }
   public static final String OWNER_APPLICATION = "master>ownerApplication";
   public EPMApplicationType getOwnerApplication () { try { return  ((EPMDocumentMaster)getMaster()).getOwnerApplication(); } catch (java.lang.NullPointerException npe) { return null; } }
   public static final String AUTHORING_APPLICATION = "master>authoringApplication";
   public EPMAuthoringAppType getAuthoringApplication () { try { return  ((EPMDocumentMaster)getMaster()).getAuthoringApplication(); } catch (java.lang.NullPointerException npe) { return null; } }
   public static final String DEFAULT_UNIT = "master>defaultUnit";
   public QuantityUnit getDefaultUnit () { try { return  ((EPMDocumentMaster)getMaster()).getDefaultUnit(); } catch (java.lang.NullPointerException npe) { return null; } }
   public static final String AUTHORING_APP_VERSION = "authoringAppVersion";
   public static final String AUTHORING_APP_VERSION_REFERENCE = "authoringAppVersionReference";
   /**
    * Only the reference is stored and serialized. The EPMAuthoringAppVersion object is resolved
    * from it on demand.
    */
   EPMAuthAppVersionRef authoringAppVersionReference;
   /**
    * Resolves the object through the reference each time it is called, and returns null when no
    * reference is set.
    */
   public EPMAuthoringAppVersion getAuthoringAppVersion () { return authoringAppVersionReference != null?(EPMAuthoringAppVersion)authoringAppVersionReference.getObject():null; }
   public EPMAuthAppVersionRef getAuthoringAppVersionReference () { return authoringAppVersionReference; }
   /**
    * Wraps the object in a new EPMAuthAppVersionRef, or passes null to clear the field. Both then
    * go through the reference validator.
    */
   public void setAuthoringAppVersion (EPMAuthoringAppVersion authoringAppVersion) throws WTPropertyVetoException, WTException {
      setAuthoringAppVersionReference(authoringAppVersion == null ? null : EPMAuthAppVersionRef.newEPMAuthAppVersionRef(authoringAppVersion));
   }
   public void setAuthoringAppVersionReference (EPMAuthAppVersionRef authoringAppVersionReference) throws WTPropertyVetoException {
      authoringAppVersionReferenceValidate(authoringAppVersionReference);
      this.authoringAppVersionReference = authoringAppVersionReference;
   }
   void authoringAppVersionReferenceValidate (EPMAuthAppVersionRef authoringAppVersionReference) throws WTPropertyVetoException
   {
         // A null reference, or one whose referenced class is unknown, passes. Otherwise the class
         // must be EPMAuthoringAppVersion or a subtype. For example, a reference to a container
         // class is vetoed with WRONG_TYPE.
         if (authoringAppVersionReference != null) { if (authoringAppVersionReference.getReferencedClass()!=null &&
                  !EPMAuthoringAppVersion.class.isAssignableFrom(authoringAppVersionReference.getReferencedClass())) {
               throw new WTPropertyVetoException("wt.introspection.introspectionResource",
               introspectionResource.WRONG_TYPE,
               new Object[] {new PropertyDisplayName(CLASSNAME,"authoringAppVersionReference"), "EPMAuthAppVersionRef"},
               new PropertyChangeEvent(this,"authoringAppVersionReference", this.authoringAppVersionReference, this.authoringAppVersionReference));
         }
      }
   }
   public static final String AS_STORED_CONFIG = "asStoredConfig";
   public static final String AS_STORED_CONFIG_REFERENCE = "asStoredConfigReference";
   /**
    * Same stored-reference pattern as the authoring application version: the EPMAsStoredConfig
    * object is resolved from this reference when read.
    */
   ObjectReference asStoredConfigReference;
   public EPMAsStoredConfig getAsStoredConfig () { return asStoredConfigReference != null?(EPMAsStoredConfig)asStoredConfigReference.getObject():null; }
   public ObjectReference getAsStoredConfigReference () { return asStoredConfigReference; }
   public void setAsStoredConfig (EPMAsStoredConfig asStoredConfig) throws WTPropertyVetoException, WTException {
      setAsStoredConfigReference(asStoredConfig == null ? null : ObjectReference.newObjectReference(asStoredConfig));
   }
   public void setAsStoredConfigReference (ObjectReference asStoredConfigReference) throws WTPropertyVetoException {
      asStoredConfigReferenceValidate(asStoredConfigReference);
      this.asStoredConfigReference = asStoredConfigReference;
   }
   void asStoredConfigReferenceValidate (ObjectReference asStoredConfigReference) throws WTPropertyVetoException
   {
         // Null references and references of unknown class pass. A known class must be assignable
         // to EPMAsStoredConfig.
         if (asStoredConfigReference != null) { if (asStoredConfigReference.getReferencedClass()!=null &&
                  !EPMAsStoredConfig.class.isAssignableFrom(asStoredConfigReference.getReferencedClass())) {
               throw new WTPropertyVetoException("wt.introspection.introspectionResource",
               introspectionResource.WRONG_TYPE,
               new Object[] {new PropertyDisplayName(CLASSNAME,"asStoredConfigReference"), "ObjectReference"},
               new PropertyChangeEvent(this,"asStoredConfigReference", this.asStoredConfigReference, this.asStoredConfigReference));
         }
      }
   }
   /**
    * This field, like the content vectors, HTTP operation, effectivity vector, federation info and
    * attribute container below, is not written by the persistent-store writeExternal. These values
    * travel only in non-PDS object streams.
    */
   ContentItem primary;
   public ContentItem getPrimary () { return primary; }
   public void setPrimary (ContentItem primary) throws WTPropertyVetoException {
      primaryValidate(primary);
      this.primary = primary;
   }
   void primaryValidate (ContentItem primary) throws WTPropertyVetoException
   {
         
   }
   DataFormatReference format;
   public DataFormatReference getFormat () { return format; }
   public void setFormat (DataFormatReference format) throws WTPropertyVetoException {
      formatValidate(format);
      this.format = format;
   }
   void formatValidate (DataFormatReference format) throws WTPropertyVetoException
   {
         // Null is vetoed with NULL_VALUE, so once a format is set it cannot be cleared through
         // setFormat. The field itself is null until the first set or read.
         if (format==null) {
             throw new WTPropertyVetoException("wt.fc.fcResource",
               fcResource.NULL_VALUE,
               new Object[] { new PropertyDisplayName(CLASSNAME,"format") },
               new PropertyChangeEvent(this,"format", this.format, format));
         }
   }
   /**
    * Returns null when no format is set.
    */
   public String getFormatName () { try { return  getFormat().getFormatName(); } catch (java.lang.NullPointerException npe) { return null; } }
   Vector contentVector;
   public Vector getContentVector () { return contentVector; }
   public void setContentVector (Vector contentVector) throws WTPropertyVetoException {
      contentVectorValidate(contentVector);
      this.contentVector = contentVector;
   }
   void contentVectorValidate (Vector contentVector) throws WTPropertyVetoException
   {
         
   }
   boolean hasContents;
   public boolean isHasContents () { return hasContents; }
   public void setHasContents (boolean hasContents) throws WTPropertyVetoException {
      hasContentsValidate(hasContents);
      this.hasContents = hasContents;
   }
   void hasContentsValidate (boolean hasContents) throws WTPropertyVetoException
   {
         
   }
   HttpContentOperation operation;
   public HttpContentOperation getOperation () { return operation; }
   public void setOperation (HttpContentOperation operation) throws WTPropertyVetoException {
      operationValidate(operation);
      this.operation = operation;
   }
   void operationValidate (HttpContentOperation operation) throws WTPropertyVetoException
   {
         
   }
   Vector httpVector;
   public Vector getHttpVector () { return httpVector; }
   public void setHttpVector (Vector httpVector) throws WTPropertyVetoException {
      httpVectorValidate(httpVector);
      this.httpVector = httpVector;
   }
   void httpVectorValidate (Vector httpVector) throws WTPropertyVetoException
   {
         
   }
   Vector effVector;
   public Vector getEffVector () { return effVector; }
   public void setEffVector (Vector effVector) throws WTPropertyVetoException {
      effVectorValidate(effVector);
      this.effVector = effVector;
   }
   void effVectorValidate (Vector effVector) throws WTPropertyVetoException
   {
         
   }
   FederatableInfo federatableInfo;
   public FederatableInfo getFederatableInfo () { return federatableInfo; }
   public void setFederatableInfo (FederatableInfo federatableInfo) throws WTPropertyVetoException {
      federatableInfoValidate(federatableInfo);
      this.federatableInfo = federatableInfo;
   }
   void federatableInfoValidate (FederatableInfo federatableInfo) throws WTPropertyVetoException
   {
         // Null is vetoed, so the setter can only replace the value with another non-null object.
         if (federatableInfo==null) {
             throw new WTPropertyVetoException("wt.fc.fcResource",
               fcResource.NULL_VALUE,
               new Object[] { new PropertyDisplayName(CLASSNAME,"federatableInfo") },
               new PropertyChangeEvent(this,"federatableInfo", this.federatableInfo, federatableInfo));
         }
   }
   /**
    * Returns null when there is no container reference.
    */
   public String getContainerName () { try { return  getContainerReference().getName(); } catch (java.lang.NullPointerException npe) { return null; } }
   WTContainerRef containerReference;
   /**
    * Resolves the container from the stored WTContainerRef, and returns null when the reference is
    * absent.
    */
   public WTContainer getContainer () { return containerReference != null?(WTContainer)containerReference.getObject():null; }
   public WTContainerRef getContainerReference () { return containerReference; }
   /**
    * Passing null hands a null reference to the validator, which always vetoes it, so a container
    * cannot be removed this way.
    */
   public void setContainer (WTContainer container) throws WTPropertyVetoException, WTException {
      setContainerReference(container == null ? null : WTContainerRef.newWTContainerRef(container));
   }
   public void setContainerReference (WTContainerRef containerReference) throws WTPropertyVetoException {
      containerReferenceValidate(containerReference);
      this.containerReference = containerReference;
   }
   void containerReferenceValidate (WTContainerRef containerReference) throws WTPropertyVetoException
   {
         // A container is required. Both a null reference and a reference with no known class are
         // vetoed with REQUIRED_ATTRIBUTE.
         if (containerReference==null || containerReference.getReferencedClass()==null) {
             throw new WTPropertyVetoException("wt.introspection.introspectionResource",
               introspectionResource.REQUIRED_ATTRIBUTE,
               new Object[] { new PropertyDisplayName(CLASSNAME,"containerReference") },
               new PropertyChangeEvent(this,"containerReference", this.containerReference, this.containerReference));
         }
         // This check is reached only with a non-null reference of known class. That class must be
         // WTContainer or a subtype, or the value is vetoed with WRONG_TYPE.
         if (containerReference!=null) { if (containerReference.getReferencedClass()!=null &&
                  !WTContainer.class.isAssignableFrom(containerReference.getReferencedClass())) {
               throw new WTPropertyVetoException("wt.introspection.introspectionResource",
               introspectionResource.WRONG_TYPE,
               new Object[] {new PropertyDisplayName(CLASSNAME,"containerReference"), "WTContainerRef"},
               new PropertyChangeEvent(this,"containerReference", this.containerReference, this.containerReference));
         }
      }
   }
   /**
    * Organization data lives on the master, read through the OrganizationOwned interface. A null
    * master gives null here, while the setter throws NullPointerException.
    */
   public WTPrincipalReference getOrganizationReference () { try { return  ((OrganizationOwned)getMaster()).getOrganizationReference(); } catch (java.lang.NullPointerException npe) { return null; } }
   public void
   setOrganizationReference (WTPrincipalReference s) throws WTPropertyVetoException { ((OrganizationOwned)getMaster()).setOrganizationReference(s); }
   /**
    * Walks organization, then its identifier, then the unique id. It returns null if any step
    * yields null; the coding-system getter below works the same way.
    */
   public String getOrganizationUniqueIdentifier () { try { return  getOrganization().getOrganizationIdentifier().getUniqueIdentifier(); } catch (java.lang.NullPointerException npe) { return null; } }
   public String getOrganizationCodingSystem () { try { return  getOrganization().getOrganizationIdentifier().getCodingSystem(); } catch (java.lang.NullPointerException npe) { return null; } }
   public String getOrganizationName () { try { return  getOrganizationReference().getName(); } catch (java.lang.NullPointerException npe) { return null; } }

   OneOffVersionInfo oneOffVersionInfo;
   public OneOffVersionInfo getOneOffVersionInfo () { return oneOffVersionInfo; }
   public void setOneOffVersionInfo (OneOffVersionInfo oneOffVersionInfo) throws WTPropertyVetoException {
      oneOffVersionInfoValidate(oneOffVersionInfo);
      this.oneOffVersionInfo = oneOffVersionInfo;
   }
   void oneOffVersionInfoValidate (OneOffVersionInfo oneOffVersionInfo) throws WTPropertyVetoException
   {
         
   }
   /**
    * Returns null while no one-off version info is set.
    */
   public OneOffVersionIdentifier getOneOffVersionIdentifier () { try { return  getOneOffVersionInfo().getIdentifier(); } catch (java.lang.NullPointerException npe) { return null; } }
   TypeDefinitionReference typeDefinitionReference;
   public TypeDefinitionReference getTypeDefinitionReference () { return typeDefinitionReference; }
   public void setTypeDefinitionReference (TypeDefinitionReference typeDefinitionReference) throws WTPropertyVetoException {
      typeDefinitionReferenceValidate(typeDefinitionReference);
      this.typeDefinitionReference = typeDefinitionReference;
   }
   void typeDefinitionReferenceValidate (TypeDefinitionReference typeDefinitionReference) throws WTPropertyVetoException
   {
         // The type definition is required. Null is vetoed, so the field stays whatever was last
         // set or read.
         if (typeDefinitionReference==null) {
             throw new WTPropertyVetoException("wt.fc.fcResource",
               fcResource.NULL_VALUE,
               new Object[] { new PropertyDisplayName(CLASSNAME,"typeDefinitionReference") },
               new PropertyChangeEvent(this,"typeDefinitionReference", this.typeDefinitionReference, typeDefinitionReference));
         }
   }
   AttributeContainer theAttributeContainer;
   public AttributeContainer getAttributeContainer () { return theAttributeContainer; }
   /**
    * Assigns with no validation and no veto. Null is accepted.
    */
   public void setAttributeContainer (AttributeContainer theAttributeContainer)  {
      this.theAttributeContainer = theAttributeContainer;
   }
   TemplateInfo template;
   public TemplateInfo getTemplate () { return template; }
   public void setTemplate (TemplateInfo template) throws WTPropertyVetoException {
      templateValidate(template);
      this.template = template;
   }
   void templateValidate (TemplateInfo template) throws WTPropertyVetoException
   {
         // Null is vetoed, so after the first successful set the template cannot return to null
         // through this setter.
         if (template==null) {
             throw new WTPropertyVetoException("wt.fc.fcResource",
               fcResource.NULL_VALUE,
               new Object[] { new PropertyDisplayName(CLASSNAME,"template") },
               new PropertyChangeEvent(this,"template", this.template, template));
         }
   }
   /**
    * Returns false, not an exception, when no template is set.
    */
   public boolean isTemplated () { try { return  getTemplate().isTemplated(); } catch (java.lang.NullPointerException npe) { return false; } }
   /**
    * Starts from the default InteropInfo, and the validator rejects null, so through the setters
    * this field is never null.
    */
   InteropInfo interopInfo = InteropInfo.newDefaultInteropInfo();
   public InteropInfo getInteropInfo () { return interopInfo; }
   public void setInteropInfo (InteropInfo interopInfo) throws WTPropertyVetoException {
      interopInfoValidate(interopInfo);
      this.interopInfo = interopInfo;
   }
   void interopInfoValidate (InteropInfo interopInfo) throws WTPropertyVetoException
   {
         if (interopInfo==null) {
             throw new WTPropertyVetoException("wt.fc.fcResource",
               fcResource.NULL_VALUE,
               new Object[] { new PropertyDisplayName(CLASSNAME,"interopInfo") },
               new PropertyChangeEvent(this,"interopInfo", this.interopInfo, interopInfo));
         }
   }
   ObjectReference rootItemReference;
   /**
    * Resolves the root ModelItem from the stored reference, and returns null when the reference is
    * absent.
    */
   public ModelItem getRootItem () { return rootItemReference != null?(ModelItem)rootItemReference.getObject():null; }
   public ObjectReference getRootItemReference () { return rootItemReference; }
   public void setRootItem (ModelItem rootItem) throws WTPropertyVetoException, WTException {
      setRootItemReference(rootItem == null ? null : ObjectReference.newObjectReference(rootItem));
   }
   public void setRootItemReference (ObjectReference rootItemReference) throws WTPropertyVetoException {
      rootItemReferenceValidate(rootItemReference);
      this.rootItemReference = rootItemReference;
   }
   void rootItemReferenceValidate (ObjectReference rootItemReference) throws WTPropertyVetoException
   {
         // Null and unknown-class references pass. A known class must be ModelItem or a subtype.
         if (rootItemReference != null) { if (rootItemReference.getReferencedClass()!=null &&
                  !ModelItem.class.isAssignableFrom(rootItemReference.getReferencedClass())) {
               throw new WTPropertyVetoException("wt.introspection.introspectionResource",
               introspectionResource.WRONG_TYPE,
               new Object[] {new PropertyDisplayName(CLASSNAME,"rootItemReference"), "ObjectReference"},
               new PropertyChangeEvent(this,"rootItemReference", this.rootItemReference, this.rootItemReference));
         }
      }
   }
   Integer minimumRequired;
   public Integer getMinimumRequired () { return minimumRequired; }
   public void setMinimumRequired (Integer minimumRequired) throws WTPropertyVetoException {
      minimumRequiredValidate(minimumRequired);
      this.minimumRequired = minimumRequired;
   }
   void minimumRequiredValidate (Integer minimumRequired) throws WTPropertyVetoException
   {
         // Null means no minimum and is allowed. Negative values are vetoed with LOWER_LIMIT and
         // the bound "0": -1 is rejected, while 0 and 5 pass.
         if (minimumRequired!=null && minimumRequired.floatValue() < (float)0) {
             throw new WTPropertyVetoException("wt.introspection.introspectionResource",
               introspectionResource.LOWER_LIMIT,
               new Object[] { new PropertyDisplayName(CLASSNAME,"minimumRequired"),"0" },
               new PropertyChangeEvent(this,"minimumRequired", this.minimumRequired, minimumRequired));
         }
   }
   Integer maximumAllowed;
   public Integer getMaximumAllowed () { return maximumAllowed; }
   public void setMaximumAllowed (Integer maximumAllowed) throws WTPropertyVetoException {
      maximumAllowedValidate(maximumAllowed);
      this.maximumAllowed = maximumAllowed;
   }
   /**
    * No check is made here, including no check that the maximum is at least minimumRequired.
    */
   void maximumAllowedValidate (Integer maximumAllowed) throws WTPropertyVetoException
   {
         
   }
   /**
    * Returns false when the master is null. setCollapsible throws NullPointerException in that
    * case.
    */
   public boolean isCollapsible () { try { return  ((EPMDocumentMaster)getMaster()).isCollapsible(); } catch (java.lang.NullPointerException npe) { return false; } }
   public void setCollapsible (boolean s) throws WTPropertyVetoException { ((EPMDocumentMaster)getMaster()).setCollapsible(s); }
   public GenericType getGenericType () { try { return  ((EPMDocumentMaster)getMaster()).getGenericType(); } catch (java.lang.NullPointerException npe) { return null; } }
   public void
   setGenericType (GenericType s) throws WTPropertyVetoException { ((EPMDocumentMaster)getMaster()).setGenericType(s); }
   /**
    * The same lazy static limit as the description, loaded from the "expression" descriptor. Its
    * fallback is 4000 when introspection fails.
    */
   static int EXPRESSION_UPPER_LIMIT = -1;
   String expression;
   /**
    * Deprecated, yet still validated by expressionValidate and still written and read by both
    * serialization paths.
    */
   @Deprecated  public String getExpression () { return expression; }
   @Deprecated  public void setExpression (String expression) throws WTPropertyVetoException {
      expressionValidate(expression);
      this.expression = expression;
   }
   void expressionValidate (String expression) throws WTPropertyVetoException
   {
      if (EXPRESSION_UPPER_LIMIT<1) {
       try {
         EXPRESSION_UPPER_LIMIT = ((Integer)wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("expression").getValue("UpperLimit")).intValue();
       }
       catch (wt.introspection.WTIntrospectionException we) {
          EXPRESSION_UPPER_LIMIT = 4000;
       }

      }
      // Null skips the length check. A non-null value is measured by PersistenceHelper against
      // EXPRESSION_UPPER_LIMIT.
      if (expression!=null) {
        if (!wt.fc.PersistenceHelper.checkStoredLength(expression.toString(),EXPRESSION_UPPER_LIMIT,true)) {
            throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource",introspectionResource.UPPER_LIMIT,new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME,"expression"),
              String.valueOf(Math.min(EXPRESSION_UPPER_LIMIT,(PersistenceHelper.DB_MAX_SQL_STRING_SIZE/PersistenceHelper.DB_MAX_BYTES_PER_CHAR)))},
               new java.beans.PropertyChangeEvent(this,"expression",this.expression,expression));

        }
      }
   }


   /**
    * Always the concrete EPMDocument name, whichever subclass is running. getClassInfo and getType
    * resolve introspection data through it.
    */
   public String getConceptualClassname()  { return CLASSNAME; }
   public ClassInfo getClassInfo() throws WTIntrospectionException { return WTIntrospector.getClassInfo(getConceptualClassname()); }
   /**
    * Uses the introspected display name. If introspection throws, it falls back to
    * WTStringUtilities.tail of the class name split on '.'.
    */
   public String getType() { try { return getClassInfo().getDisplayName(); } catch (WTIntrospectionException wte) { return WTStringUtilities.tail(getConceptualClassname(), '.'); } }

   /**
    * Written first by writeExternal(ObjectOutput), and readVersion compares it to choose a layout.
    * Any change to what the stream writer emits therefore needs a new value and a matching reader,
    * or old streams will be read with the wrong layout.
    */
   public static final long EXTERNALIZATION_VERSION_UID = 4880647909089904462L;
   /**
    * The order after the version long is superclass data first, then these fields in the exact
    * order readVersion4880647909089904462L reads them. Reordering either side alone corrupts every
    * field that follows.
    */
   public void writeExternal (ObjectOutput output) throws IOException {
      output.writeLong(EXTERNALIZATION_VERSION_UID);

      super.writeExternal(output);
      output.writeObject(asStoredConfigReference);
      output.writeObject(authoringAppVersionReference);
      output.writeObject(boxExtents);
      output.writeObject(containerReference);
      output.writeInt(dbKeySize);
      output.writeBoolean(derived);
      output.writeObject(description);
      output.writeObject(expression);
      output.writeBoolean(extentsValid);
      output.writeInt(familyTableStatus);
      output.writeObject(format);
      output.writeObject(interopInfo);
      output.writeObject(lengthScale);
      output.writeObject(maximumAllowed);
      output.writeObject(minimumRequired);
      output.writeBoolean(missingDependents);
      output.writeObject(oneOffVersionInfo);
      output.writeBoolean(placeHolder);
      output.writeObject(referenceControl);
      output.writeInt(revisionNumber);
      output.writeObject(rootItemReference);
      output.writeObject(template);
      output.writeObject(typeDefinitionReference);
      output.writeBoolean(verified);
      // PDS streams omit these content, effectivity, federation and attribute-container fields.
      // The reader skips the same block when the input is a PDSObjectInput, which keeps the two
      // sides in step.
      if (!(output instanceof PDSObjectOutput)) {
      output.writeObject(contentVector);
      output.writeObject(effVector);
      output.writeObject(federatableInfo);
      output.writeBoolean(hasContents);
      output.writeObject(httpVector);
      output.writeObject(operation);
      output.writeObject(primary);
      output.writeObject(theAttributeContainer);

      }
   }

   /**
    * Lets a subclass call this class's superclass stream writer directly, bypassing the field
    * writing done here.
    */
   protected void super_writeExternal_EPMDocument (ObjectOutput output) throws IOException {
      super.writeExternal(output);
   }

   public void readExternal (ObjectInput input) throws IOException, ClassNotFoundException {
      // Consumes the version long written first by writeExternal. It must be read before any
      // field, because it selects the layout.
      long EXTERNALIZATION_VERSION = input.readLong();
      // spr and skipSuper are both false, so the chosen reader also reads the superclass state
      // before this class's fields.
      readVersion((EPMDocument)this, input, EXTERNALIZATION_VERSION, false, false);
   }

   protected void super_readExternal_EPMDocument (ObjectInput input) throws IOException, ClassNotFoundException {
      super.readExternal(input);
   }

   /**
    * Fields are written by name rather than by position, so their order here does not matter. Each
    * name must match the one used in readExternal(PersistentRetrieveIfc). The stream-only content
    * fields are not stored.
    */
   public void writeExternal (PersistentStoreIfc output) throws SQLException, DatastoreException {
      super.writeExternal(output);
      output.writeObject("asStoredConfigReference",asStoredConfigReference,ObjectReference.class,true);
      output.writeObject("authoringAppVersionReference",authoringAppVersionReference,EPMAuthAppVersionRef.class,false);
      output.writeObject("boxExtents",boxExtents,EPMBoxExtents.class,false);
      output.writeObject("containerReference",containerReference,WTContainerRef.class,true);
      output.setInt("dbKeySize",dbKeySize);
      output.setBoolean("derived",derived);
      output.setString("description",description);
      output.setString("expression",expression);
      output.setBoolean("extentsValid",extentsValid);
      output.setInt("familyTableStatus",familyTableStatus);
      output.writeObject("format",format,DataFormatReference.class,true);
      output.writeObject("interopInfo",interopInfo,InteropInfo.class,true);
      output.setDoubleObject("lengthScale",lengthScale);
      output.setIntObject("maximumAllowed",maximumAllowed);
      output.setIntObject("minimumRequired",minimumRequired);
      output.setBoolean("missingDependents",missingDependents);
      output.writeObject("oneOffVersionInfo",oneOffVersionInfo,OneOffVersionInfo.class,true);
      output.setBoolean("placeHolder",placeHolder);
      output.writeObject("referenceControl",referenceControl,EPMCADReferenceControl.class,false);
      output.setInt("revisionNumber",revisionNumber);
      output.writeObject("rootItemReference",rootItemReference,ObjectReference.class,true);
      output.writeObject("template",template,TemplateInfo.class,true);
      output.writeObject("typeDefinitionReference",typeDefinitionReference,TypeDefinitionReference.class,true);
      output.setBoolean("verified",verified);

   }

   /**
    * Reads each field by the same name it was written under. The current field value is passed to
    * readObject along with the name and class.
    */
   public void readExternal (PersistentRetrieveIfc input) throws SQLException, DatastoreException {
      super.readExternal(input);
      asStoredConfigReference = (ObjectReference)input.readObject("asStoredConfigReference",asStoredConfigReference,ObjectReference.class,true);
      authoringAppVersionReference = (EPMAuthAppVersionRef)input.readObject("authoringAppVersionReference",authoringAppVersionReference,EPMAuthAppVersionRef.class,false);
      boxExtents = (EPMBoxExtents)input.readObject("boxExtents",boxExtents,EPMBoxExtents.class,false);
      containerReference = (WTContainerRef)input.readObject("containerReference",containerReference,WTContainerRef.class,true);
      dbKeySize = (int)input.getInt("dbKeySize");
      derived = (boolean)input.getBoolean("derived");
      description = (String)input.getString("description");
      expression = (String)input.getString("expression");
      extentsValid = (boolean)input.getBoolean("extentsValid");
      familyTableStatus = (int)input.getInt("familyTableStatus");
      format = (DataFormatReference)input.readObject("format",format,DataFormatReference.class,true);
      interopInfo = (InteropInfo)input.readObject("interopInfo",interopInfo,InteropInfo.class,true);
      lengthScale = (Double)input.getDoubleObject("lengthScale");
      maximumAllowed = (Integer)input.getIntObject("maximumAllowed");
      minimumRequired = (Integer)input.getIntObject("minimumRequired");
      missingDependents = (boolean)input.getBoolean("missingDependents");
      oneOffVersionInfo = (OneOffVersionInfo)input.readObject("oneOffVersionInfo",oneOffVersionInfo,OneOffVersionInfo.class,true);
      placeHolder = (boolean)input.getBoolean("placeHolder");
      referenceControl = (EPMCADReferenceControl)input.readObject("referenceControl",referenceControl,EPMCADReferenceControl.class,false);
      revisionNumber = (int)input.getInt("revisionNumber");
      rootItemReference = (ObjectReference)input.readObject("rootItemReference",rootItemReference,ObjectReference.class,true);
      template = (TemplateInfo)input.readObject("template",template,TemplateInfo.class,true);
      typeDefinitionReference = (TypeDefinitionReference)input.readObject("typeDefinitionReference",typeDefinitionReference,TypeDefinitionReference.class,true);
      verified = (boolean)input.getBoolean("verified");

   }

   /**
    * Reader for the current layout. skipSuper set to true means the caller has already read the
    * superclass data, so reading it again would shift every field. The method always returns true.
    */
   boolean readVersion4880647909089904462L (ObjectInput input, long EXTERNALIZATION_VERSION, boolean skipSuper)
   throws IOException, ClassNotFoundException {
      if (!skipSuper) {
         super.readExternal(input);
      }
               asStoredConfigReference = (ObjectReference)input.readObject();
               authoringAppVersionReference = (EPMAuthAppVersionRef)input.readObject();
               boxExtents = (EPMBoxExtents)input.readObject();
               containerReference = (WTContainerRef)input.readObject();
               dbKeySize = (int)input.readInt();
               derived = (boolean)input.readBoolean();
               description = (String)input.readObject();
               expression = (String)input.readObject();
               extentsValid = (boolean)input.readBoolean();
               familyTableStatus = (int)input.readInt();
               format = (DataFormatReference)input.readObject();
               interopInfo = (InteropInfo)input.readObject();
               lengthScale = (Double)input.readObject();
               maximumAllowed = (Integer)input.readObject();
               minimumRequired = (Integer)input.readObject();
               missingDependents = (boolean)input.readBoolean();
               oneOffVersionInfo = (OneOffVersionInfo)input.readObject();
               placeHolder = (boolean)input.readBoolean();
               referenceControl = (EPMCADReferenceControl)input.readObject();
               revisionNumber = (int)input.readInt();
               rootItemReference = (ObjectReference)input.readObject();
               template = (TemplateInfo)input.readObject();
               typeDefinitionReference = (TypeDefinitionReference)input.readObject();
               verified = (boolean)input.readBoolean();
               // Mirrors the writer: the content-related block is present only in non-PDS streams.
               if (!(input instanceof PDSObjectInput)) {
               contentVector = (Vector)input.readObject();
               effVector = (Vector)input.readObject();
               federatableInfo = (FederatableInfo)input.readObject();
               hasContents = (boolean)input.readBoolean();
               httpVector = (Vector)input.readObject();
               operation = (HttpContentOperation)input.readObject();
               primary = (ContentItem)input.readObject();
               theAttributeContainer = (AttributeContainer)input.readObject();

               }
               return true;
      }

   /**
    * Picks a reader by version. The current UID uses the reader above, and two other fixed
    * versions go to readers on EPMDocument. Any other value goes to readOldVersion.
    */
   protected boolean readVersion(EPMDocument thisObject, ObjectInput input, long EXTERNALIZATION_VERSION,
   boolean spr, boolean skipSuper)
   throws IOException, ClassNotFoundException {
      boolean superHasReadExternal;
      // Example: a stream written by writeExternal here carries EXTERNALIZATION_VERSION_UID, so it
      // takes this branch and reads the layout exactly as written.
      if (EXTERNALIZATION_VERSION == EXTERNALIZATION_VERSION_UID) {
         superHasReadExternal = readVersion4880647909089904462L(input,EXTERNALIZATION_VERSION, skipSuper);
      } else if (EXTERNALIZATION_VERSION == -3631708184502426123L) {
         superHasReadExternal = ((EPMDocument)this).readVersion_3631708184502426123L(input,EXTERNALIZATION_VERSION, skipSuper);
      } else if (EXTERNALIZATION_VERSION == 2481771402836305255L) {
         superHasReadExternal = ((EPMDocument)this).readVersion2481771402836305255L(input,EXTERNALIZATION_VERSION, skipSuper);
      } else {
         // In this class readOldVersion always throws InvalidClassException. The next lines are
         // reached only when an override returns normally.
         superHasReadExternal = readOldVersion(input,EXTERNALIZATION_VERSION, spr,skipSuper);
         if (input instanceof PDSObjectInput) {
            // After an older blob has been read from the persistent layer, this requests a
            // rewrite, presumably so the blob is stored again in the current layout.
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
         }
      }
      return superHasReadExternal;
   }

   /**
    * Exposes the superclass readVersion, so a subclass can read the inherited layout without going
    * through the dispatch in this class.
    */
   protected boolean super_readVersion_EPMDocument(_EPMDocument obj,
                     ObjectInput input, 
                     long EXTERNALIZATION_VERSION, boolean spr,
                     boolean skipSuper)
             throws IOException, ClassNotFoundException {
                 return super.readVersion(obj,input,EXTERNALIZATION_VERSION,spr,skipSuper);
   }

   boolean readOldVersion(ObjectInput input, long EXTERNALIZATION_VERSION, boolean spr, boolean skipSuper) 
   throws IOException, ClassNotFoundException {
      // The message includes both the stream's version and the local one, so it shows which layout
      // the data came from.
      throw new InvalidClassException(CLASSNAME,"Local class not compatible: stream classdesc externalizationVersionUID=" + EXTERNALIZATION_VERSION + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }
}
