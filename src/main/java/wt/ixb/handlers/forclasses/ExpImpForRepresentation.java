/*
 * Moves DerivedImage representations and their markups between the export XML and the database.
 * Export writes the representation through the registered attribute handlers. On import,
 * checkConflicts checks the elements and their markups first. Then createObject supplies a
 * placeholder, importAttribute binds it to its Representable, and storeObject persists it, its
 * content and its markups in one transaction. The import path is chosen per element by whether
 * repContent holds repCI children, and that choice is kept in the shared repCIExists flag. Without
 * repCI, importAttribute loads the zipped content through the visualization helper, and the later
 * steps pass the object through untouched.
 */
package wt.ixb.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.beans.PropertyVetoException;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.ZipInputStream;

import javax.media.j3d.BoundingBox;
import javax.vecmath.Point3d;

import wt.access.AccessControlHelper;
import wt.access.AccessControlServerHelper;
import wt.access.AccessPermission;
import wt.access.AdHocControlled;
import wt.access.SecurityLabeled;
import wt.admin.AdministrativeDomain;
import wt.admin.DomainAdministered;
import wt.admin.DomainAdministeredHelper;
import wt.content.ApplicationData;
import wt.content.ContentHelper;
import wt.content.ContentHolder;
import wt.content.ContentRoleType;
import wt.content.ContentServerHelper;
import wt.epm.EPMDocConfigSpec;
import wt.epm.EPMDocument;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.staging.IxbArtifactIXStatus;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.ObjectVectorIfc;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.filter.NavigationCriteria;
import wt.ixb.automation.AutomationHelper;
import wt.ixb.clientAccess.StandardIXBService;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictResolution;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.logging.IxLoggingIfc;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.IxbDocumentWrapper;
import wt.ixb.publicforapps.contextData.IXFidelity;
import wt.ixb.publicforhandlers.ImpOfObjectRefIfc;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.IxbRefHandlersManager;
import wt.ixb.publicforhandlers.LogHelper;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.ixb.publicforhandlers.imp.IXBImpConflictRB;
import wt.org.WTPrincipalReference;
import wt.org.ixb.handlers.forattributes.ConflictResolutions;
import wt.ownership.Ownable;
import wt.ownership.OwnershipHelper;
import wt.ownership.ixb.handlers.forattributes.ExpImpForOwnershipAttr;
import wt.pom.Transaction;
import wt.representation.Representable;
import wt.representation.Representation;
import wt.representation.RepresentationContributor;
import wt.representation.RepresentationHelper;
import wt.session.SessionMgr;
import wt.ufid.Federatable;
import wt.util.FileUtil;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.config.PersistableConfigSpec;
import wt.viewmarkup.DerivationType;
import wt.viewmarkup.DerivedImage;
import wt.viewmarkup.MarkUp;
import wt.viewmarkup.MarkUpType;
import wt.viewmarkup.TheMarkUpTheViewable;
import wt.viewmarkup.ViewMarkUpHelper;
import wt.viewmarkup.WTMarkUp;
import wt.wvs.VisualizationHelperFactory;
import wt.wvs.VisualizationHelperIfc;

/**
 * Handles DerivedImage for representations
 */
@ExportableType(
    handlerType="Class",
    className=DerivedImage.class,
    generateCode=true,
    rootTag="Representation",
    preStoreAttributes={
        Federatable.class,
        Ownable.class,
        AdHocControlled.class,
        DerivedImage.class
        },
    postStoreAttributes={
        Persistable.class
        }
 )
public class ExpImpForRepresentation extends _ExpImpForRepresentation
{
    // One logger is shared by every instance and is used both for progress messages and for errors
    // that are logged and then ignored.
    private final static IxLoggingIfc logger = LogHelper.getLogger(ExpImpForRepresentation.class);

    public static final String XML_TAG_REPRESENTABLE_OBJ_REF     = "RepresentableObjectRef";
    public static final String XML_REP_CONTENT                   = "repContent";
    public static final String XML_REP_CONTENT_ID                = "id";
    public static final String XML_REP_CONTENT_ITEM              = "repCI";
    public static final String XML_REP_MARKUP                    = "repMarkUp";
    public static final String XML_MARKUP_CONTENT_ITEM           = "markupCI";
    // A slash path, "repContent/id", so that getValue on the representation element reaches the id
    // child of repContent directly. unzipRepresentationContent and addContentFilesImported use it
    // this way.
    public static final String XML_ATTR_REPRESENTATION_CONTENT_ID = XML_REP_CONTENT + "/" + XML_REP_CONTENT_ID;
    public static final String XML_ATTR_MARK_UP_TYPE             = "MarkUpType";
    public static final String XML_ATTR_MARK_UP_NAME             = "name";
    public static final String XML_ATTR_MARK_UP_DESCRIPTION      = "description";
    public static final String XML_ATTR_MARK_UP_ADDITIONAL_INFO  = "additionalInfo";
    public static final String XML_ATTR_MARK_UP_ALLOW_COPY_FORWARD = "allowCopyForward";
    // Read in two places: getAdditionalImportPriority gives one extra priority point when it is
    // true, and loadRepresentation passes it as the default flag.
    private static final String XML_ATTR_REPRESENTATION_DEFAULT    = "default";
    private static final String XML_ATTR_REPRESENTATION_DESCR      = XML_ATTR_MARK_UP_DESCRIPTION;
    private static final String XML_ATTR_REPRESENTATION_NAME       = XML_ATTR_MARK_UP_NAME;
    // The four bounding box and octree attributes hold text. createBoundingBox and createOctree
    // parse them, and addBoundingBox and addOctTree apply the results only when the matching has
    // flag is also "true".
    private static final String XML_ATTR_REPRESENTATION_HASBOUNDINGBOX                  = "hasBoundingBox";
    private static final String XML_ATTR_REPRESENTATION_BOUNDINGBOX                     = "boundingBox";
    private static final String XML_ATTR_REPRESENTATION_HASOCTREE                       = "hasOctree";
    private static final String XML_ATTR_REPRESENTATION_OCTREE                          = "octree";

    // A child element added to an import element to carry data only this handler uses between
    // phases. checkConflicts writes skipObjectImport into it, and markup import reads it back.
    // storeObject reads DerivedFromOID and isLatestConfigSpec from it.
    private static final String XML_TAG_REP_HANDLER_PRIVATE_CACHE      = "RepresentationHandlerPrivateCache";
    private static final String XML_ATTR_SKIP_OBJECT_IMPORT            = "skipObjectImport";
    private static final String XML_ATTR_CACHED_DERIVED_FROM_OID       = "DerivedFromOID";
    private static final String XML_ATTR_CACHED_IS_LATEST_CONFIG_SPEC  = "isLatestConfigSpec";


    // Allowed and default resolutions for ownership conflicts, filled once by the static block
    // below. checkConflicts and checkConflictsForRepMarkUps both pass this object to the ownership
    // conflict check.
    public static final ConflictResolutions OWNERSHIP_CONFLICT_RESOLUTIONS = new ConflictResolutions();
    static {
      // One variable is reused, but each conflict type gets its own new set, so the four
      // registrations do not share a set. The capacities given to HashSet do not limit its size.
      HashSet<IXBConflictResolution> resolutions;
      // secured info conflict for the ownedByRef
      resolutions = new HashSet(2);
      // A secured owner reference allows only one outcome, so the current user is both the only
      // choice and the default.
      resolutions.add(IXBConflictResolution.SET_CURRENT_USER);
      OWNERSHIP_CONFLICT_RESOLUTIONS.setResolutions(IXBConflictType.PRINCIPAL_REF_SECURED_INFO_CONFLICT,
                                                    resolutions,
                                                    IXBConflictResolution.SET_CURRENT_USER);

      // user not found for the ownedByRef
      resolutions = new HashSet(3);
      // A missing user may be replicated or replaced by the current user, and replication is the
      // default.
      resolutions.add(IXBConflictResolution.CREATE_REPLICATED_USER);
      resolutions.add(IXBConflictResolution.SET_CURRENT_USER);
      OWNERSHIP_CONFLICT_RESOLUTIONS.setResolutions(IXBConflictType.PRINCIPAL_REF_USER_NOT_FOUND_MAY_BE_REPLICATED,
                                                    resolutions,
                                                    IXBConflictResolution.CREATE_REPLICATED_USER);

      // Participant not found for the ownedByRef
      resolutions = new HashSet(3);
      // A missing participant can only be replaced by the current user.
      resolutions.add(IXBConflictResolution.SET_CURRENT_USER);
      OWNERSHIP_CONFLICT_RESOLUTIONS.setResolutions(IXBConflictType.PRINCIPAL_REF_PARTICIPANT_NOT_FOUND,
                                                    resolutions,
                                                    IXBConflictResolution.SET_CURRENT_USER);

      // existing owner is not the same as the existing ownedByRef
      resolutions = new HashSet(3);
      // When the existing owner differs from the imported one, the object attribute may be
      // changed, which is the default, or the current user may be set.
      resolutions.add(IXBConflictResolution.CHANGE_OBJECT_ATTRIBUTE);
      resolutions.add(IXBConflictResolution.SET_CURRENT_USER);
      OWNERSHIP_CONFLICT_RESOLUTIONS.setResolutions(IXBConflictType.PRINCIPAL_REF_EXISTING_OBJECT_ATTRIBUTE_CONFLICT,
                                                    resolutions,
                                                    IXBConflictResolution.CHANGE_OBJECT_ATTRIBUTE);
    }


    // Per-instance state, not per element: importAttribute, importObjectsAttributesAfterStore and
    // storeObject each set it from the element at hand before reading it, so every element in a
    // batch follows its own path.
    private boolean repCIExists = false;

    public ExpImpForRepresentation()
    {
        super();
    }

    @Override
    public String getObjectClassName()
    {
        // Returns the class name field inherited from the base handler rather than a literal.
        return className;
    }


    /**
     * Adds attributes to the element for this class and its attribute handlers.
     * Without high fidelity only an empty ownership element is exported.
     * @param obj object to represent
     * @param element IXB node being populated
     * @param exporter call back for attribute exporting
     * @throws WTException
     */
    @Override
    public void exportAttributes(Object obj, IxbElement element, Exporter exporter) throws WTException
    {
        // This class's own attributes are written first. Each later call resolves a handler by
        // interface name through the registry and appends that handler's attributes to the same
        // element, in a fixed order.
        exportAttribute( obj, element, exporter );
        IxbHndHelper.exportAttribute( clientRegistryHandler.resolveHandlerName( Persistable.class.getName() ), obj, element, exporter);
        IxbHndHelper.exportAttribute( clientRegistryHandler.resolveHandlerName( Federatable.class.getName() ), obj, element, exporter);
        // Ownership is written only at high fidelity. Otherwise an empty "ownership" element with
        // no ownerRef is added. On import, checkConflicts leaves such an element out of the
        // ownership check, and importObjectsAttributes removes it before the attributes are
        // imported.
        if (IXFidelity.HIGH.equals(exporter.getContextData().getIXFidelity()))
        {
            IxbHndHelper.exportAttribute( clientRegistryHandler.resolveHandlerName( Ownable.class.getName() ), obj, element, exporter);
        }
        else
        {
            element.addElement("ownership");
        }
        IxbHndHelper.exportAttribute( clientRegistryHandler.resolveHandlerName( AdHocControlled.class.getName() ), obj, element, exporter);
        // The DerivedImage handler runs last, after the identity, ownership and access attributes
        // are in the element.
        IxbHndHelper.exportAttribute( clientRegistryHandler.resolveHandlerName( DerivedImage.class.getName() ), obj, element, exporter);
    }


    /**
     * Checks existing allowed conflicts for the DerivedImage
     * @param elements - List of IxbElement
     * @param importer Importer object
     * @exception wt.util.WTException
     */
    @Override
    public void checkConflicts(List<IxbElement> elements, Importer importer) throws WTException
    {
        // Pairs each incoming element with the matching object already in the system, if any. All
        // the batch checks below work on this same list.
        List<IxbHndHelper.ElementObjectPair> pairs = _findAmongExistingObjects(elements, importer);
        // Runs the batch conflict check of each attribute handler in turn over the same pairs,
        // with this handler passed as the caller.
        IxbHndHelper.checkConflictForAttributeBatch( clientRegistryHandler.resolveHandlerName(Federatable.class.getName()), pairs, importer, this);
        IxbHndHelper.checkConflictForAttributeBatch( clientRegistryHandler.resolveHandlerName(AdHocControlled.class.getName()), pairs, importer, this);
        IxbHndHelper.checkConflictForAttributeBatch( clientRegistryHandler.resolveHandlerName(DerivedImage.class.getName()), pairs, importer, this);
        IxbHndHelper.checkConflictForAttributeBatch( clientRegistryHandler.resolveHandlerName(Persistable.class.getName()), pairs, importer, this);
        List<IxbHndHelper.ElementObjectPair> candidates = null;
        for (IxbHndHelper.ElementObjectPair pair : pairs)
        {
            // Picks the pairs whose element either has no ownership element or has one with an
            // ownerRef. An empty ownership element, as written at lower fidelity, carries nothing
            // to check and is left out.
            IxbElement okNoOwnership = pair.element.getElement("ownership");
            if (null == okNoOwnership || null != okNoOwnership.getElement("ownerRef")) // this element has ownership info, check it out
            {
                // The list is created only when the first candidate appears, and it is sized to
                // the number of pairs, so it never needs to grow.
                if (null == candidates)
                {
                    // if most of the handler's elements have ownership info, don't over allocate
                    candidates = new ArrayList(pairs.size());
                }
                candidates.add(pair);
            }
        }
        if (null != candidates)
        {
            // Only the candidates are checked for ownership, using this class's resolutions. When
            // no element has ownership info the call is skipped.
            ExpImpForOwnershipAttr.checkConflictForAttributeBatch(candidates,
                                                                  importer,
                                                                  this,
                                                                  OWNERSHIP_CONFLICT_RESOLUTIONS);
        }

        // Markups are checked after the representation itself, over the same list of elements.
        checkConflictsForRepMarkUps(elements, importer);
    }


    /**
     * Get the order value for this handler.
     * This order value is used to determine the order in which the handlers will be called during the XML import to create objects.
     * @return Objects importing priority.
     */
    @Override
    public int getImportPriority() throws WTException
    {
        // A fixed base priority. getAdditionalImportPriority is added to it per element.
        return 60;
    }

   /**
    * Adds 1 to the import priority of a default representation.
    * @param element the representation element
    * @return the additional priority to be added to getImportPriority
    */
   @Override
   public int getAdditionalImportPriority(IxbElement element)
           throws WTException
   {
       // getBooleanValue gives null when the attribute is absent. Only an explicit true adds one,
       // so a default representation gets 61 and every other one gets 60.
       Boolean defaultRepr = element.getBooleanValue(XML_ATTR_REPRESENTATION_DEFAULT);
       if (defaultRepr != null && defaultRepr.booleanValue())
       {
           return 1;
       }
       return 0;
   }


    /**
     * Create an object defaulting to transient.
     * @param element
     * @param importer
     * @return
     * @throws WTException
     */
    @Override
    public Object createObject(IxbElement element, Importer importer) throws WTException
    {
        DerivedImage result = null;

        try
        {
            // Builds a transient DerivedImage with the placeholder name "---". If the setter
            // vetoes, the exception is swallowed and null is returned.
            result = DerivedImage.newDerivedImage("---");
        }
        catch (WTPropertyVetoException ignore) {}

        return result;
    }

    /**
     * Removes ownership sub elements that carry no owner reference, then imports the attributes.
     * @param pairs
     * @param importer
     * @return
     * @throws WTException
     */
    @Override
    public List<IxbHndHelper.ElementObjectPair> importObjectsAttributes(List<IxbHndHelper.ElementObjectPair> pairs, Importer importer)
    throws WTException
    {

        // Removes any ownership element that has no ownerRef before the base import runs, so the
        // Ownable handler never receives an empty owner. This is the same test checkConflicts uses
        // to leave such elements out.
        for (IxbHndHelper.ElementObjectPair pair : pairs)
        {
            IxbElement okNoOwnership = pair.element.getElement("ownership");
            if (null != okNoOwnership && null == okNoOwnership.getElement("ownerRef"))
            {
                pair.element.removeChildElement(okNoOwnership);
            }
        }
        // The base class imports the attributes for the remaining elements and returns the pairs
        // it processed.
        return super.importObjectsAttributes(pairs, importer);
    }

    /**
     * Imports the attributes after store, only when the repCI elements are present in the XML.
     */
    @Override
    public List<IxbHndHelper.ElementObjectPair> importObjectsAttributesAfterStore(List<IxbHndHelper.ElementObjectPair> pairs, Importer importer)
    throws WTException
    {
        // Without repCI the object was already built in importAttribute, so after-store attributes
        // are not imported for that element.
        List<IxbHndHelper.ElementObjectPair> withRepCI = new ArrayList();
        // Pairs without repCI are collected into result, and the pairs with repCI go to withRepCI.
        List<IxbHndHelper.ElementObjectPair> result = new ArrayList();
        for (IxbHndHelper.ElementObjectPair pair : pairs)
        {
            // The shared flag is overwritten for each pair and read at once, so every pair is
            // sorted by its own element.
            setRepCliElementPresent(pair.element);
            if (isRepCliElementPresentsInXML())
                withRepCI.add(pair);
            else
                result.add(pair);
        }
        // When no element has repCI, the input list is returned unchanged and the base class is
        // not called at all.
        if(withRepCI.isEmpty()){
          return pairs;
        }
        // When every element has repCI, the whole list goes to the base class in its original
        // order.
        if (result.isEmpty())
        {
            return super.importObjectsAttributesAfterStore(pairs, importer);
        }
        // Mixed batch: the pairs without repCI come first, then what the base class returns. For
        // input [A no repCI, B repCI, C no repCI] the result is [A, C, B'], so the order can
        // differ from the input.
        List<IxbHndHelper.ElementObjectPair> stored = super.importObjectsAttributesAfterStore(withRepCI, importer);
        if (null != stored)
        {
            result.addAll(stored);
        }
        return result;
    }


    /**
     * Import the Representation's attributes which come after any Federatable attributes.
     * Without repCI elements the representation is loaded from its content right away.
     * @param obj to import into
     * @param element being imported
     * @param importer call back for attribute importing
     * @throws WTException
     */
    @Override
    public Object importAttribute(Object obj, IxbElement element, Importer importer) throws WTException
    {
        // The base class imports the declared attributes first. findRepresentable then throws if
        // the reference element names no class, has no handler, or matches nothing, so refby is
        // not null after this line.
        DerivedImage       repr   = (DerivedImage)super.importAttribute(obj, element, importer);
        Representable      refby  = findRepresentable(element.getElement(XML_TAG_REPRESENTABLE_OBJ_REF), importer);

        // Sets the shared flag for this element. This throws when repContent is missing, which
        // stops the import of the element here.
        setRepCliElementPresent(element);
        if(!isRepCliElementPresentsInXML())
        {
            try
            {
                logger.info(" Loading the Representation using the x20/22 (RDRLoader) logic when no repCLi element resides in the import xml.");
                // This can yield null when unzipping fails, the Representable is null, or the load
                // fails. A null result is raised as an error.
                repr = (DerivedImage)createAndLoadRepesentation(element,importer,refby);
                // A null result turns into an error that names the element through
                // getObjectDisplayID.
                if (null == repr)
                {
                    throw new WTException("Failed to load the Representation for " + getObjectDisplayID(null, element, importer));
                }
            }
            catch (IOException e)
            {
                throw new WTException(e, "Error trying to load the Representation using the x20/22 logic when no repCLi element resides in the import xml.");
            }
        }
        else if (PersistenceHelper.isPersistent(repr))
        {
            // On update, a stored representation must keep its Representable. The stored reference
            // is compared with a new reference to the found object, and any difference throws.
            if (!repr.getRepresentableReference().equals(ObjectReference.newObjectReference(refby)))
            {
                throw new WTException(getObjectDisplayID(repr, element, importer) + " cannot change Representable during import update.");
            }
        }
        else
        {
            try
            {
                // New representation: bind it to the Representable. A veto is logged together with
                // the element's ufid and then raised again as a WTException.
                repr.setRepresentable(refby);
            }
            catch (WTPropertyVetoException e)
            {
                String msg = "Failed to set Representable for "+element.getValue("ObjectID/ufid");
                logger.error(msg);
                logger.logException( e );
                throw new WTException(e, msg);
            }
            // The new representation takes its administrative domain from the Representable, which
            // is cast to DomainAdministered for this.
            DomainAdministeredHelper.setAdminDomain(repr, DomainAdministeredHelper.getAdminDomain((DomainAdministered)refby));
        }

        return repr;
    }

    /**
     * Stores each object after updating handler specific attributes to it.
     * @param pairs the element and object pairs to store
     * @param importer interface to callback for the importing session
     * @return a collection of the object(s) stored
     * @exception if any failure throws
     */
    @Override
    public WTList updateObjects(List<IxbHndHelper.ElementObjectPair> pairs, Importer importer)
    throws WTException
    {
        // The initial capacity is the pair count times four thirds plus one, so 3 pairs give 5.
        // Each pair is stored separately through storeObject. An exception from any pair stops the
        // loop, and no list is returned.
        WTList results = new WTArrayList(pairs.size()*4/3+1);
        for (IxbHndHelper.ElementObjectPair pair : pairs)
        {
            results.add(storeObject(pair.object, pair.element, importer));
        }
        return results;
    }

    @Override
    public Object storeObject(Object rawRepr, IxbElement element, Importer importer)
    throws WTException
    {
        // Returns the object unstored when this element has no repCI, because
        // createAndLoadRepesentation has already persisted it through the visualization loader.
        setRepCliElementPresent(element);
        if(!isRepCliElementPresentsInXML())
        {
          return rawRepr;
        }
        DerivedImage repr   = (DerivedImage) rawRepr;
        Object       result = null;

        // The start time is written through logEndTime and is later used to log the time
        // storeObject took.
        long startTime = System.currentTimeMillis();
        logger.logEndTime(Long.toString(startTime));

        // Both repContent and its id are required. The id names the zipped content that
        // unzipRepContentToTempDir reads.
        IxbElement rep       = element.getElement(XML_REP_CONTENT);
        if (null == rep)
            throw new WTException("Missing " + XML_REP_CONTENT + " element for " + getObjectDisplayID(repr,element,importer));

        String repId = rep.getValue(XML_REP_CONTENT_ID);
        if (null == repId)
            throw new WTException("Missing " + XML_ATTR_REPRESENTATION_CONTENT_ID + " element for " + getObjectDisplayID(repr,element,importer));

        Enumeration erepCI = rep.getElements(XML_REP_CONTENT_ITEM);

        if (null != erepCI && erepCI.hasMoreElements())
        {
            // The server save directory is used as the unzip target. The finally block below
            // empties and deletes it whether the import succeeds or fails.
            File tmpDir = StandardIXBService.getSaveDirectoryOnServer();
            if (null == tmpDir)
                throw new WTException("Failed to get a temp dir for storing " + getObjectDisplayID(repr,element,importer));

            String         oid               = null;
            String         isLatestConfSpec  = null;
            // isNewRepr and the default flag are captured before anything changes them. store
            // makes the object persistent and the default flag is cleared below, and post
            // processing needs the original values.
            boolean        isNewRepr         = !PersistenceHelper.isPersistent(repr);
            boolean        wasDefault        = repr.isDefaultRepresentation();
            Transaction    trxn              = null;
            boolean        success           = false;
            DerivedImage   processedRepr;

            RepresentationContributor contributor = null;
            boolean isLatestConfigSpec = false;

            // get private data
            IxbElement privateCache = element.getElement(XML_TAG_REP_HANDLER_PRIVATE_CACHE);

            // The private cache is optional. Without a DerivedFromOID there is no contributor, and
            // isLatestConfigSpec stays false because the cached flag is read only when an OID is
            // present.
            if (null != privateCache)
            {
                oid = privateCache.getValue(XML_ATTR_CACHED_DERIVED_FROM_OID);

                if (null != oid)
                {
                    // The cached reference string is resolved to the object it names, and the
                    // result is cast to RepresentationContributor.
                    contributor = (RepresentationContributor)getObjectFromRef(oid);

                    isLatestConfSpec = privateCache.getValue(XML_ATTR_CACHED_IS_LATEST_CONFIG_SPEC);
                    // Only the text "true", in any case, turns on the latest config spec. An
                    // absent value or any other text leaves it false.
                    isLatestConfigSpec = (null != isLatestConfSpec && isLatestConfSpec.equalsIgnoreCase("true"));
                }
            }



            // Unzips before the try. If unzipping fails, the method has already cleaned up and
            // thrown, so the finally block below is not entered.
            String tmpDirPath = unzipRepContentToTempDir(repId, importer, tmpDir);

            try
            {
                // Recomputes the canonical path of the same directory. This is the path that post
                // processing receives and that the finally block deletes.
                tmpDirPath = tmpDir.getCanonicalPath();

                if (wasDefault)
                {
                    // The stored object is written with the default flag off. wasDefault carries
                    // the original value to post processing.
                    repr.setDefaultRepresentation(false);
                }

                Representable refby = repr.getRepresentable();

                ObjectReference derivedFromRef = null;
                ObjectReference contributorRef = null;

                if (null != contributor)
                {
                    // contributorRef stays null when the private cache named no contributor.
                    contributorRef = ObjectReference.newObjectReference(contributor);
                }

                // Branch here depending upon whether this is a create or an update
                if (isNewRepr)
                {
                    Map securityStuff = null;

                    // Security labels come from the contributor when there is one, otherwise from
                    // the Representable. If a contributor exists but is not SecurityLabeled, no
                    // labels are copied, even from the Representable.
                    if (null == contributor && SecurityLabeled.class.isInstance(refby))
                    {
                        securityStuff = AccessControlHelper.manager.getSecurityLabels((SecurityLabeled)refby);
                    }
                    else if (null != contributor && SecurityLabeled.class.isInstance(contributor))
                    {
                        securityStuff = AccessControlHelper.manager.getSecurityLabels((SecurityLabeled)contributor);
                    }

                    // Labels are applied only when the map is non-empty.
                    if (null != securityStuff && !securityStuff.isEmpty())
                    {
                        AccessControlServerHelper.manager.setSecurityLabels(repr, securityStuff, false);
                    }

                    // For a new representation, derivedFromRef stays null, which later lets the
                    // latest config spec criteria be set.
                    repr.setDerivedFromReference(contributorRef);
                }
                else
                {
                    // On update, the derived-from may be set when either the current or the
                    // incoming value is absent. In that case an absent incoming contributor clears
                    // an existing derived-from. Two different values throw: a representation
                    // derived from document A with a cache naming document B is rejected.
                    derivedFromRef = repr.getDerivedFromReference();
                    if (derivedFromRef == null || derivedFromRef.getReferencedClass() == null || contributorRef == null )
                    {
                      // nothing to compare against, just set the derived from
                      repr.setDerivedFromReference(contributorRef);
                    }
                    else if (!derivedFromRef.equals(contributorRef))
                    {
                        throw new WTException("Derived from is not allowed to change from " + derivedFromRef + " to " + contributorRef + " for " + repr);
                    }
                }

                // Start Transaction
                trxn = new Transaction();
                // One transaction covers the store or update, config spec, octrees, post
                // processing and markups. trxn stays non-null until commit, so the finally block
                // rolls back on any failure.
                trxn.start();
                if (isNewRepr)
                {
                    // A new representation with no owner, or an owner reference to no class, gets
                    // the session principal as owner before it is stored.
                    WTPrincipalReference ref = OwnershipHelper.getOwnerReference(repr);
                    if ((null == ref) || (null == ref.getReferencedClass()))
                    {
                            OwnershipHelper.setOwner(repr, SessionMgr.getPrincipal());
                    }
                    // store returns the persisted instance, which replaces repr for every later
                    // step.
                    repr = (DerivedImage) PersistenceHelper.manager.store(repr);
                }
                else
                {
                    // An update first deletes all existing content in its own transaction and then
                    // updates the object in place.
                    prepareForUpdatingRepresentation(repr);
                    PersistenceServerHelper.manager.update(repr);
                }

                // The latest config spec is kept only when the contributor is an EPMDocument and
                // the derivation type is EPM. In every other case a warning is logged and the flag
                // is turned off.
                if (isLatestConfigSpec)
                {
                    if ((null == contributor) ||
                        (!EPMDocument.class.isInstance(contributor)) ||
                        (!repr.getDerivationType().equals(DerivationType.EPM)))
                    {
                        logger.warn("Ignored latest EPM config spec for " + getObjectDisplayID(repr,element,importer) + " because the derived from is absent, or is not an EPMDocument, or is not from EPM structure");
                        isLatestConfigSpec = false;
                    }
                }

                // The criteria are set only when no derived-from existed before. This is always
                // the case for a new representation, and for an update only when the stored
                // reference was null.
                if (isLatestConfigSpec && null == derivedFromRef)
                {
                    // A single latest-active EPM config spec is created in the Representable's
                    // domain. It is wrapped in navigation criteria with no filters and set as the
                    // representation's derived-from criteria.
                    EPMDocConfigSpec epmConfigSpec = EPMDocConfigSpec.newEPMDocConfigSpec();
                    epmConfigSpec.setLatestActive();
                    DomainAdministeredHelper.setAdminDomain(epmConfigSpec, DomainAdministeredHelper.getAdminDomain((DomainAdministered)refby));

                    NavigationCriteria nc = NavigationCriteria.newNavigationCriteria();
                    List<PersistableConfigSpec> configSpecs = Arrays.asList(new PersistableConfigSpec[] { epmConfigSpec });
                    List filters = new ArrayList();
                    nc.setConfigSpecs(configSpecs);
                    nc.setFilters(filters);
                    ViewMarkUpHelper.service.setDerivedFromNavigationCriteria(nc, repr);
                }

                // set Octrees if any
                WTSet reprs = new WTHashSet(2);
                // The octrees are set through the service on a one-element set that holds the
                // stored representation.
                reprs.add(repr);
                RepresentationHelper.service.setOctrees(reprs);

                // newAppDataInstance only builds ApplicationData objects. The map from contentId
                // to those objects, together with the unzipped directory, goes to
                // postProcessImportedRepresentation, whose returned representation becomes the
                // result of this method.
                Map contentToAppData = processRepContentFiles(repr, erepCI);

                // call post processing
                processedRepr = (DerivedImage)VisualizationHelperFactory.HELPER.
                    postProcessImportedRepresentation(repr,contributor,isLatestConfigSpec,isNewRepr,wasDefault,tmpDirPath,contentToAppData);

                // Markups are imported against the stored repr, not the post-processed one. Their
                // content files are read from the same unzipped directory.
                importRepMarkUps(repr, rep, importer, tmpDir);

                // Done w/ transaction
                trxn.commit();
                // Clearing trxn after commit keeps the finally block from rolling back. success
                // also changes the log wording and decides whether the document is marked skipped.
                trxn = null;
                success = true;
                // The content id is recorded with the importer only after a successful commit.
                importer.addContentFilesImported(element.getValue( XML_ATTR_REPRESENTATION_CONTENT_ID));
            }
            catch(IOException ioe)
            {
                // IO and veto failures are rethrown as WTException after the finally block has
                // cleaned up.
                throw new WTException(ioe);
            }
            catch (PropertyVetoException pve)
            {
                throw new WTException(pve);
            }
            finally
            {
                try
                {
                    // Cleanup runs on every outcome. It removes the directory contents and then
                    // the directory itself, and it only logs failures so that they do not hide the
                    // original exception.
                    if (null != tmpDir && tmpDir.exists())
                    {
                        if (null != tmpDirPath)
                        {
                            FileUtil.deleteDirectory(tmpDirPath, true);
                        }
                        if (tmpDir.exists())
                        {
                            if (!tmpDir.delete())
                            {
                                logger.error("Ignored error - failed to delete temp directory " + (null == tmpDirPath ? "" : tmpDirPath + " " ) + "after " + (success ? "successfully importing" : "failure to import") + " representation " + getObjectDisplayID(repr, element, importer));
                            }
                        }
                    }
                }
                catch (IOException ioEx)
                {
                    logger.error("Ignored error - failed to delete temp directory " + (null == tmpDirPath ? "" : tmpDirPath + " " ) + "after " + (success ? "successfully importing" : "failure to import") + " representation " + getObjectDisplayID(repr,element,importer));
                    logger.logException(ioEx);
                }
                finally
                {
                    try
                    {
                        // A transaction still present here never reached commit, so it is rolled
                        // back.
                        if (null != trxn)
                        {
                            trxn.rollback();
                        }
                    }
                    finally
                    {
                        // On failure, an element that is itself an IxbDocument is marked SKIPPED.
                        // A wrapper is unwrapped first so that the status goes on the underlying
                        // document.
                        if (!success && IxbDocument.class.isInstance(element))
                        {
                            // Mark the document to be skipped
                            List<IxbDocument> skipDocs = new ArrayList(2);
                            IxbDocument doc = (IxbDocument)element;
                            if (IxbDocumentWrapper.class.isInstance(doc))
                                doc = ((IxbDocumentWrapper)doc).getOrginalDoc();
                            skipDocs.add(doc);

                            try
                            {
                                // A failure to set the status is logged and swallowed. The
                                // original exception, if any, keeps propagating.
                                importer.setDocumentsStatus(skipDocs, IxbArtifactIXStatus.SKIPPED);
                            }
                            catch (WTException setDocStatusFailure)
                            {
                                logger.error("Ignored error - failed to set document skipped after failure to import representation " + getObjectDisplayID(repr,element,importer));
                                logger.logException(setDocStatusFailure);
                            }
                        }
                    }
                }
            }

            // Reached only on success. It logs the end time and the elapsed milliseconds since the
            // start of the method.
            long endTime = System.currentTimeMillis();
            logger.logEndTime(Long.toString(endTime));
            logger.devLog("-> createRepresentation() took " + String.valueOf((endTime - startTime)) + " ms");

            result = processedRepr;
        }
        else
        {
            // An empty repCI enumeration means there is no content to store, which is treated as
            // an error.
            throw new WTException("Missing representation content for " + getObjectDisplayID(repr,element,importer));
        }

        return result;
    }

    // Checks every repMarkUp under the given representation elements. It removes markups whose
    // type conflicts or whose modify access is missing, then runs the attribute and ownership
    // checks on the rest. A null or empty list returns at once.
    private void checkConflictsForRepMarkUps(List<IxbElement> elements, Importer importer) throws WTException
    {
        if (null == elements || elements.isEmpty())
        {
            return; //-------------------------->>
        }

        // gather mark ups
        List<IxbElement> repMarkUps = new ArrayList();
        IxbElement       repContent;
        Enumeration      emarkUps;
        String           skipToString;
        for (IxbElement rep : elements)
        {
            // Representation elements already flagged to skip are left out, so their markups are
            // never checked.
            skipToString = getPrivateCacheValue(rep, XML_ATTR_SKIP_OBJECT_IMPORT);
            if (null != skipToString && skipToString.equalsIgnoreCase(Boolean.TRUE.toString()))
                continue;

            repContent = rep.getElement(XML_REP_CONTENT);
            if (null != repContent)
            {
                // Every repMarkUp under repContent is gathered into one list, so the checks below
                // run once for the whole batch.
                emarkUps = repContent.getElements(XML_REP_MARKUP);
                if (null != emarkUps && emarkUps.hasMoreElements())
                {
                    while (emarkUps.hasMoreElements())
                    {
                        repMarkUps.add((IxbElement)emarkUps.nextElement());
                    }
                }
            }
        }

        if (repMarkUps.isEmpty())
        {
            // no markups - no conflicts
            return; //-------------------------->>
        }

        // Find the mark up objects
        List<IxbHndHelper.ElementObjectPair> pairs = _findAmongExistingObjects(repMarkUps, importer);

        // mru maps each existing, non-conflicting markup to its element. It is created only when
        // the first such markup appears.
        WTKeyedMap mru = null;
        Iterator<IxbHndHelper.ElementObjectPair> repMarkUpItr = pairs.iterator();
        while (repMarkUpItr.hasNext())
        {
            IxbHndHelper.ElementObjectPair pair = repMarkUpItr.next();

            MarkUp repMU = (MarkUp)pair.object;

            // checkMarkUpTypeConflict returns true when there is no conflict, so the value is
            // negated here.
            boolean hasConflict = !checkMarkUpTypeConflict(repMU, pair.element, importer);

            // if marked as conflict, remove from the current MarkUp set
            if ( !hasConflict && repMU != null)
            {
                // A new markup has a null object and never enters mru, so only existing ones are
                // access checked.
                if (null == mru)
                {
                    mru = new WTKeyedHashMap();
                }
                mru.put(repMU, pair.element);
            }

            if (hasConflict)
                repMarkUpItr.remove();
        }

        // If every markup was a type conflict, the list is empty and nothing more is checked.
        if (pairs == null || pairs.isEmpty())
        {
            // no markups remain - no conflicts
            return; //-------------------------->>
        }

        if (null != mru) // check modify access on the existing markups
        {
            // The existing markups are filtered for MODIFY and then for MODIFY_CONTENT. What
            // remains has both permissions.
            ObjectVectorIfc persis = new ObjectVector();
            for (Iterator keyItor = mru.wtKeySet().persistableIterator(); keyItor.hasNext();)
            {
                persis.addElement(keyItor.next());
            }

            persis = AccessControlHelper.manager.filterObjects(persis, AccessPermission.MODIFY);
            if (null != persis && !persis.isEmpty())
            {
                persis = AccessControlHelper.manager.filterObjects(persis, AccessPermission.MODIFY_CONTENT);
            }

            WTCollection allowed = null;
            // allowed is built only when some but not all markups pass. If all pass, the sizes
            // match and nothing is flagged. If none pass, allowed stays null and every persistent
            // markup is flagged. With 3 existing markups of which 2 pass, allowed holds 2 and the
            // third is flagged.
            if (null != persis && !persis.isEmpty() && persis.size() != mru.size())
            {
                allowed = new WTHashSet(WTHashSet.getInitialCapacity(persis.size()));
                for (Enumeration enumAllowed = persis.elements(); enumAllowed.hasMoreElements();)
                {
                    allowed.add((Persistable)enumAllowed.nextElement());
                }
            }

            if (null == persis || persis.size() != mru.size())
            {
                repMarkUpItr = pairs.iterator();
                IxbHndHelper.ElementObjectPair pair;
                IxbElement markUpElement;
                while (repMarkUpItr.hasNext())
                {
                    pair = repMarkUpItr.next();
                    markUpElement = pair.element;
                    MarkUp repMU  = (MarkUp)pair.object;

                    // Each flagged markup gets skipObjectImport in its private cache, so
                    // importRepMarkUps skips it and removeSkippedMarkups keeps it from deletion.
                    // It also gets a non-droppable no-access conflict and is dropped from the
                    // list.
                    if (repMU != null && PersistenceHelper.isPersistent(repMU) && (null == allowed || !allowed.contains(repMU)))
                    {
                        // mark this markup object as conflict
                        addPrivateCacheValue(markUpElement, XML_ATTR_SKIP_OBJECT_IMPORT, Boolean.TRUE.toString());

                        String markUpObjDisplay = getObjectDisplayID(repMU, markUpElement, importer);
                        importer.generalConflictSet.addConflict( IXBConflictType.NO_MODIFY_ACCESS_ON_OBJECT,
                                                         new IXBImpConflict( "wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
                                                                             IXBImpConflictRB.NO_MODIFY_ACCESS_ON_OBJECT,
                                                                             new Object[] { markUpObjDisplay },
                                                                             XML_REP_MARKUP,
                                                                             markUpObjDisplay,
                                                                             markUpObjDisplay,
                                                                             false
                                                                            ),
                                                         markUpElement,
                                                         importer,
                                                         null);

                        repMarkUpItr.remove();
                    }
                }
            }
        }

        // If access filtering removed every markup, nothing is left to check.
        if (pairs.isEmpty())
        {
            // no markups remain - no conflicts
            return; //-------------------------->>
        }

        // The remaining markups go through the same attribute checks as the representation, except
        // the DerivedImage one.
        IxbHndHelper.checkConflictForAttributeBatch( clientRegistryHandler.resolveHandlerName(Federatable.class.getName()), pairs, importer, this);

        IxbHndHelper.checkConflictForAttributeBatch( clientRegistryHandler.resolveHandlerName(AdHocControlled.class.getName()), pairs, importer, this);

        IxbHndHelper.checkConflictForAttributeBatch( clientRegistryHandler.resolveHandlerName(Persistable.class.getName()), pairs, importer, this);

        // Ownership candidates are chosen with the same rule as in checkConflicts: no ownership
        // element, or one with an ownerRef.
        List<IxbHndHelper.ElementObjectPair> candidates = null;
        for (IxbHndHelper.ElementObjectPair pair : pairs)
        {
            IxbElement okNoOwnership = pair.element.getElement("ownership");
            if (null == okNoOwnership || null != okNoOwnership.getElement("ownerRef")) // this element has ownership info, check it out
            {
                if (null == candidates)
                {
                    // if most of the handler's elements have ownership info, don't over allocate
                    candidates = new ArrayList(pairs.size());
                }
                candidates.add(pair);
            }
        }
        if (null != candidates)
        {
            ExpImpForOwnershipAttr.checkConflictForAttributeBatch(candidates, importer, this, OWNERSHIP_CONFLICT_RESOLUTIONS);
        }
    }

    // Returns true when there is no conflict. Only a markup that already exists and is persistent
    // is compared. A new one always passes.
    private boolean checkMarkUpTypeConflict(MarkUp objectAlreadyInCatalog, IxbElement element, Importer importer) throws WTException
    {
        boolean noConflict = true;

        String markUpType = element.getValue(XML_ATTR_MARK_UP_TYPE);
        // The element's MarkUpType text is converted to the enum before it is compared with the
        // stored type.
        MarkUpType expectedMarkUpType = MarkUpType.toMarkUpType(markUpType);
        if (objectAlreadyInCatalog != null && PersistenceHelper.isPersistent(objectAlreadyInCatalog))
        {
            // When the types differ, the element is flagged to skip, an error is logged, and a
            // non-droppable attribute conflict is recorded that names the attribute, the object,
            // the imported value and the stored value.
            if (!expectedMarkUpType.equals(objectAlreadyInCatalog.getMarkUpType()))
            {
                // mark this markup object as conflict
                addPrivateCacheValue(element, XML_ATTR_SKIP_OBJECT_IMPORT, Boolean.TRUE.toString());

                String markUpObjDisplay = getObjectDisplayID(objectAlreadyInCatalog, element, importer);
                logger.error("Can't update " +  markUpObjDisplay+ " - got " + XML_ATTR_MARK_UP_TYPE+ " of '" + markUpType + "', expected '" + objectAlreadyInCatalog.getMarkUpType().toString() + "'.");
                importer.generalConflictSet.addConflict( IXBConflictType.EXISTING_OBJECT_ATTRIBUTE_CONFLICT,
                        new IXBImpConflict( "wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
                                            IXBImpConflictRB.EXISTING_OBJECT_ATTRIBUTE_CONFLICT,
                                            new String[] {
                                              XML_ATTR_MARK_UP_TYPE, markUpObjDisplay,  markUpType, objectAlreadyInCatalog.getMarkUpType().toString() },
                                              XML_ATTR_MARK_UP_TYPE,
                                              markUpType,
                                              markUpObjDisplay,
                                       false),  // Not droppable
                         element,
                         importer,
                         null);

                noConflict = false;
            }
        }

        return noConflict;
    }



    /**
     * Unzips the representation content and loads it, then adds the bounding box and octree.
     * @param repXMLElem the representation element
     * @param importer the importer
     * @param refby the representable
     * @return the loaded representation, or null if it could not be loaded
     */
    private Representation createAndLoadRepesentation(IxbElement repXMLElem, Importer importer, Representable refby) throws IOException,WTException
    {
        // The zipped content is unzipped to the server save directory, loaded through the
        // visualization helper, and then fetched back by name to apply the bounding box and
        // octree. The result is null when unzipping fails, refby is null, or loading returns
        // false. The directory is deleted in every case.
        File tempDir = StandardIXBService.getSaveDirectoryOnServer();
        VisualizationHelperIfc vizHelper = VisualizationHelperFactory.HELPER;
        Representation rep = null;
        try
        {
            // When unzip returns false, loading is skipped entirely.
            if(unzipRepresentationContent(tempDir,repXMLElem,importer) && refby != null )
            {
                String name = repXMLElem.getValue(XML_ATTR_REPRESENTATION_NAME);
                logger.info("Un-zipping successful, not load the representation using x20/22 logic.");
                if(loadRepresentation(repXMLElem, importer,refby,tempDir,vizHelper,name))
                {
                    logger.info("Loading successful, not get loaded representation and add bounding box and ocTree.");
                    // The bounding box is applied first and the octree second, both to the
                    // representation fetched by name. They are set on the returned object, and
                    // nothing in this method stores it again.
                    rep = addOctTree(repXMLElem, addBoundingBox(repXMLElem,vizHelper.getRepresentation(refby, name)));
                }
            }
        }
        finally
        {
            // Deletion errors are logged and ignored, so they never replace an exception raised by
            // the load.
            if (null != tempDir && tempDir.exists())
            {
                try
                {
                    FileUtil.deleteDirectory(tempDir.getCanonicalPath(), true);
                }
                catch (IOException ioEx)
                {
                    logger.error("Ignored error - failed to delete temp directory " + tempDir.getAbsolutePath());
                    logger.logException(ioEx);
                }
                if (tempDir.exists() && !tempDir.delete())
                {
                    logger.error("Ignored error - failed to delete temp directory " + tempDir.getAbsolutePath());
                }
            }
        }
        return rep;
    }

    /**
     * Sets the octree from the element when it has one.
     * @param repXMLElem the representation element
     * @param rep the representation to update
     * @throws WTException
     */
    private Representation addOctTree(IxbElement repXMLElem, Representation rep) throws WTException
    {
        Representation res = rep;
        // Boolean.valueOf is true only for "true" in any case, so an absent attribute reads as
        // false. Both parsed boxes and a true flag are needed before anything is set.
        Boolean hasOctTree = Boolean.valueOf(repXMLElem.getValue(XML_ATTR_REPRESENTATION_HASOCTREE));
        String representationOctTree = repXMLElem.getValue(XML_ATTR_REPRESENTATION_OCTREE);
        BoundingBox[] bBoxes = createOctree(representationOctTree);
        if(bBoxes != null && hasOctTree)
        {
            rep.setOctree(bBoxes);
            try
            {
                rep.setHasOctree(hasOctTree);
            }
            catch (WTPropertyVetoException e)
            {
                throw new WTException(e);
            }
        }
        // res is the same object as rep, returned so that calls can be chained.
        return res;
    }

    /**
     * Sets the bounding box from the element when it has one.
     * @param repXMLElem the representation element
     * @param rep the representation to update
     * @throws WTException
     */
    private Representation addBoundingBox(IxbElement repXMLElem, Representation rep) throws WTException
    {
        Representation res = rep;
        // Same rule as addOctTree: a valid six-number box and a hasBoundingBox of "true" are both
        // required.
        Boolean hasBoundingBox = Boolean.valueOf(repXMLElem.getValue(XML_ATTR_REPRESENTATION_HASBOUNDINGBOX));
        String representationBoundingBox = repXMLElem.getValue(XML_ATTR_REPRESENTATION_BOUNDINGBOX);
        BoundingBox bBox = createBoundingBox(representationBoundingBox);
        if(bBox != null && hasBoundingBox)
        {
            rep.setBoundingBox(bBox);
            try
            {
                rep.setHasBoundingBox(hasBoundingBox);
            }
            catch (WTPropertyVetoException e)
            {
                throw new WTException(e);
            }
        }
        // Returns the same object it was given.
        return res;
    }

    /**
     * create a boundingbox array from the '|' separated boxes.
     * @param representationOctTree
     * @return the boxes, or null if any box is invalid
     */
    public static BoundingBox[] createOctree(String representationOctTree)
    {
        // Both null and the literal text "null" mean no octree.
        BoundingBox[] boundingBoxes = null;
        if ((null == representationOctTree) ||
            (representationOctTree.equals("null")))
        {
            return null;
        }
        // Boxes are separated by "|". Empty text or text made only of separators gives no tokens
        // and returns null.
        StringTokenizer octTokens = new StringTokenizer(representationOctTree, "|");
        int size = octTokens.countTokens();
        if (size < 1)
        {
            return null;
        }
        boundingBoxes = new BoundingBox[size];
        int index = 0;
        while (octTokens.hasMoreTokens())
        {
            // One bad box discards the whole octree. "0 0 0 1 1 1|1 1 1 2 2 2" gives two boxes,
            // but "0 0 0 1 1 1|1 2" gives null.
            BoundingBox b = createBoundingBox(octTokens.nextToken());
            if (b == null)
            {
                return null;
            }
            boundingBoxes[index++] = b;
        }
        return boundingBoxes;
    }

    /**
     * Creates a bounding box from six whitespace separated coordinates.
     * @param boundBoxString
     * @return the box, or null if the string is not valid
     */
    public static BoundingBox createBoundingBox(String boundBoxString)
    {
        BoundingBox boundingBox = null;
        // Null or the literal text "null" returns null.
        if ((null == boundBoxString) ||
            (boundBoxString.equals("null")))
        {
            return null;
        }
        StringTokenizer boundBoxTokenizer = new StringTokenizer(boundBoxString);
        // The tokens are split on whitespace, and exactly six are needed. "0 0 0 10 5 2" gives
        // corners (0,0,0) and (10,5,2). Any other count returns null.
        if (boundBoxTokenizer.countTokens() == 6)
        {
            Point3d point1 = new Point3d(new Double(boundBoxTokenizer.nextToken()).doubleValue(), new Double(boundBoxTokenizer.nextToken()).doubleValue(), new Double(boundBoxTokenizer.nextToken()).doubleValue());
            Point3d point2 = new Point3d(new Double(boundBoxTokenizer.nextToken()).doubleValue(), new Double(boundBoxTokenizer.nextToken()).doubleValue(), new Double(boundBoxTokenizer.nextToken()).doubleValue());
            boundingBox = new BoundingBox(point1, point2);
        }

        return boundingBox;
    }

    /**
     * Loads the representation from the unzipped content in tmpDir.
     * @param repXMLElem
     * @param importer
     * @param representable
     * @param tmpDir
     * @param vizHelper
     * @param name
     * @return whether the load succeeded
     * @throws IOException
     * @throws WTException
     */
    private boolean loadRepresentation(IxbElement repXMLElem, Importer importer,
                                    Representable representable, File tmpDir,
                                    VisualizationHelperIfc vizHelper, String name)
                                    throws IOException,WTException
    {
        boolean res = false;
        // The canonical path of the unzip directory is passed to the helper's load call as its
        // file name argument.
        String pvzFileName = tmpDir.getCanonicalPath();
        String reference = getReferenceFromPersistable(representable);
        //now call the load.
        res = vizHelper.loadRepresentation(pvzFileName, reference, false, name, repXMLElem.getValue(XML_ATTR_REPRESENTATION_DESCR), Boolean.valueOf( repXMLElem.getValue(XML_ATTR_REPRESENTATION_DEFAULT)).booleanValue(), vizHelper.isThumbnailEnabled(), false);
        return res;
    }

    /**
     * @param persistable
     * @return the reference string of the persistable
     * @throws WTException
     */
    private static String getReferenceFromPersistable(Persistable persistable) throws WTException
    {
      // The reference string is built from the object identifier of the persisted object.
      return new ReferenceFactory().getReferenceString(ObjectReference.newObjectReference(persistable.getPersistInfo().getObjectIdentifier()));
    }

    /**
     * Unzips the representation content into tmpDir.
     * @param tmpDir
     * @param repXMLElem
     * @param importer
     * @return false if there is no content id, else the unzip result
     * @throws WTException
     * @throws IOException
     */
    private boolean unzipRepresentationContent(File tmpDir, IxbElement repXMLElem, Importer importer) throws WTException,IOException
    {
        // The content id is read from repContent/id. Without it there is nothing to unzip, and
        // false is returned.
        String pvzId = repXMLElem.getValue(XML_ATTR_REPRESENTATION_CONTENT_ID);
        if (null == pvzId)
        {
          return false;
        }
      InputStream is = importer.getApplicationImportHandler().getContentAsInputStream(pvzId);

      // The stream is wrapped in a BufferedInputStream unless it already is one.
      ZipInputStream zipInStream = new ZipInputStream(BufferedInputStream.class.isInstance(is) ? is : new BufferedInputStream(is));
      boolean b = false;
      try
      {
        logger.info("Un-zipping the pvz file in directory: " + tmpDir.getAbsolutePath());
        // The unzip result is returned as given. Close failures are logged as warnings and do not
        // change it.
        b = FileUtil.unzipFile(zipInStream, tmpDir, true);
      }
      finally
      {
        try {
              if (zipInStream != null) {
                  zipInStream.close();
              }
          } catch (IOException e) {
              logger.warn("Unexpected error when closing pvz input stream - " + e);
          }
          finally {
              // The nested finally closes the content stream even when closing the zip stream
              // fails.
              try {
                  if (is != null) {
                      is.close();
                  }
              } catch (IOException e) {
                  logger.warn("Unexpected error when closing content input stream - " + e);
              }
          }
      }
      return b;
    }

    private static Representable findRepresentable(IxbElement xmlRepRef, Importer importer) throws WTException
    {
        Representable object = null;
        // The class name is trimmed. A blank or absent name, a class with no reference handler, or
        // a lookup that finds nothing each throw, so the method never returns null.
        String        refType = xmlRepRef.getValue("ClassName");
        if (null != refType && !((refType = refType.trim()).isEmpty()))
        {
              // get handler
              ImpOfObjectRefIfc importHandler = IxbRefHandlersManager.getImpRefHandler(importer, refType);
              if (null != importHandler)
              {
                  object = (Representable)importHandler.findObjectFromXML(xmlRepRef, importer);
              }
              else
              {
                  // The error messages name the parent element's ufid so that the failing
                  // representation can be found.
                  throw new WTException("No " + refType + " ObjectRef handler found for " + XML_TAG_REPRESENTABLE_OBJ_REF + " of " + xmlRepRef.getParent().getValue( "ObjectID/ufid" ));
              }

              if (null == object)
              {
                  throw new WTException("Failed to find Representable for " + xmlRepRef.getParent().getValue( "ObjectID/ufid" ));
              }
          }
          else
          {
              throw new WTException("Class name absent for " + XML_TAG_REPRESENTABLE_OBJ_REF + " of " + xmlRepRef.getParent().getValue( "ObjectID/ufid" ));
          }

        return object;
    }

    private void prepareForUpdatingRepresentation(DerivedImage repr) throws WTException, PropertyVetoException
    {
        Transaction trxn = null;
        try
        {
            trxn = new Transaction();

            trxn.start();
            // Deletes every content item of the representation. A null role is passed to fetch the
            // items of all roles. This runs in its own transaction, which is rolled back if the
            // commit is not reached.
            final ContentHolder holder = ContentHelper.service.getContents(repr);
            final QueryResult result = ContentHelper.service.getContentsByRole(holder, (ContentRoleType) null);
            WTCollection currContent = new WTHashSet(result);
            ContentServerHelper.service.deleteContent(currContent);
            trxn.commit();
            trxn = null;
        }
        finally
        {
            if (null != trxn)
            {
                trxn.rollback();
            }
        }
    }

    private String unzipRepContentToTempDir(String repId, Importer importer, File tmpDir) throws WTException
    {
        String tmpDirPath = null;

        // The content is opened by its id through the import handler and wrapped for unzipping.
        InputStream is = importer.getApplicationImportHandler().getContentAsInputStream(repId);

        ZipInputStream zipInStream = new ZipInputStream(BufferedInputStream.class.isInstance(is) ? is : new BufferedInputStream(is));
        boolean b = false;
        try
        {
            // The path is taken before unzipping so that cleanup and error messages can name the
            // directory.
            tmpDirPath = tmpDir.getCanonicalPath();
            b = FileUtil.unzipFile(zipInStream, tmpDir, true);
            // A false unzip result is raised as an error. An IO failure is wrapped the same way.
            if (!b)
                throw new WTException("Failed to unzip representation content PVZ file to temp dir");
        }
        catch (IOException ioEx)
        {
            throw new WTException(ioEx);
        }
        finally
        {
            try
            {
                // Close failures are logged and ignored. The content stream is closed even when
                // the zip stream fails to close.
                if (zipInStream != null)
                    zipInStream.close();
            }
            catch (IOException e)
            {
                logger.error("Ignored error - failed to close IO after " + (b ? "successfully unzipping" : "failure to unzip") + " PVZ file '" + repId + "' to temp dir" + (null == tmpDirPath ? "." : (" " + tmpDirPath)));
                logger.logException(e);
            }
            finally
            {
                try
                {
                    if (null != is)
                    {
                        is.close();
                    }
                }
                catch (IOException e)
                {
                    logger.error("Ignored error - failed to close ZIP IO after " + (b ? "successfully unzipping" : "failure to unzip") + " PVZ file '" + repId + "' to temp dir" + (null == tmpDirPath ? "." : (" " + tmpDirPath)));
                    logger.logException(e);
                }
                finally
                {
                    // Cleanup happens here only on failure. After success, the caller's finally
                    // block deletes the directory.
                    if (!b)
                    {
                        if (null != tmpDir && tmpDir.exists())
                        {
                            try
                            {
                                if (null != tmpDirPath)
                                {
                                    FileUtil.deleteDirectory(tmpDirPath, true);
                                }
                            }
                            catch (IOException ioEx)
                            {
                                logger.error("Ignored error - failed to delete temp directory " + (null == tmpDirPath ? "" : tmpDirPath + " " ) + "after failure to unzip PVZ file '" + repId);
                                logger.logException(ioEx);
                            }
                            finally
                            {
                                if (tmpDir.exists())
                                {
                                    if (!tmpDir.delete())
                                    {
                                        logger.error("Ignored error - failed to delete temp directory " + (null == tmpDirPath ? "" : tmpDirPath + " " ) + "after failure to unzip PVZ file '" + repId);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return tmpDirPath;
    }

    private Map<String,ApplicationData> processRepContentFiles(DerivedImage repr, Enumeration erepCI)
    throws WTException,PropertyVetoException
    {
        // The map is created only when the first item arrives, so an empty enumeration returns
        // null. A duplicate contentId replaces the earlier entry.
        Map<String,ApplicationData> results = null;
        IxbElement repCI;

        while (erepCI.hasMoreElements())
        {
            // just get the content items for now
            repCI = (IxbElement) erepCI.nextElement();
            // Each item only gets an ApplicationData built for repr. No file is read in this
            // method.
            ApplicationData appData = newAppDataInstance(repr, repCI);
            if (null == results)
            {
                results = new HashMap();
            }
            results.put(repCI.getValue("contentId"),appData);
        }

        return results;
    }

    // Imports the markups under a representation. It deletes existing markups absent from the XML,
    // clears the content of the kept ones, sets attributes, stores the new markups, updates the
    // existing ones, links the new ones to repr, loads their files and rewrites additionalInfo. It
    // returns the markups updated at the end, or null when none are imported.
    private WTCollection importRepMarkUps(DerivedImage repr, IxbElement rep, Importer importer, File tmpDir)
    throws WTException, PropertyVetoException
    {
        Enumeration erepMarkUp;
        List<IxbHndHelper.ElementObjectPair> markUpPairs  = null;
        WTHashSet    currMarkUps  = null;
        List<IxbElement> skipMarkUps = new ArrayList();
        String           skipToString;

        erepMarkUp = rep.getElements(XML_REP_MARKUP);
        if (null != erepMarkUp && erepMarkUp.hasMoreElements())
        {

            // gather mark ups
            List<IxbElement> repMarkUps = new ArrayList();
            while (erepMarkUp.hasMoreElements())
            {
                IxbElement markUpElement = (IxbElement) erepMarkUp.nextElement();
                // Markups flagged during conflict checking are set aside. They are neither
                // imported nor deleted.
                skipToString = getPrivateCacheValue(markUpElement, XML_ATTR_SKIP_OBJECT_IMPORT);
                if (null != skipToString && skipToString.equalsIgnoreCase(Boolean.TRUE.toString()))
                {
                    skipMarkUps.add(markUpElement);
                }
                else
                {
                    repMarkUps.add(markUpElement);
                }
            }

            if (!repMarkUps.isEmpty())
            {

                // Find the mark up objects
                markUpPairs = _findAmongExistingObjects(repMarkUps, importer);

                if ( null != markUpPairs && !markUpPairs.isEmpty())
                {
                    for (IxbHndHelper.ElementObjectPair pair : markUpPairs)
                    {
                        // A markup not found in the system gets a new WTMarkUp with the
                        // placeholder name "---". A persistent match goes into currMarkUps and
                        // will be updated.
                        if (null == pair.object)
                        {
                            // not found among existing objects, so it is new
                            pair.object = WTMarkUp.newWTMarkUp("---");
                        }
                        else if (PersistenceHelper.isPersistent(pair.object))
                        {
                            if (null == currMarkUps)
                            {
                                currMarkUps = new WTHashSet();
                            }
                            currMarkUps.add(pair.object);
                        }
                    }
                }
            }
        }

        // This runs even when no markups are imported. If repr has markups M1 and M2 and the XML
        // lists only M1, then M2 is deleted. If the XML lists none, every unskipped markup is
        // deleted.
        removeDeletedMarkUps(repr, currMarkUps, skipMarkUps, importer);

        // With nothing left to import, the method returns null after the deletions.
        if (null == markUpPairs || markUpPairs.isEmpty())
        {
            // no markups to import
             return null;
        }

        // Remove the current content of the existing markups
        if (null != currMarkUps && !currMarkUps.isEmpty())
        {
            // All content of every role on the kept markups is fetched and deleted in one call, so
            // the imported files replace it fully.
            WTKeyedMap currentContent = ContentHelper.service.getContentsByRole(currMarkUps, null);

            if (null != currentContent && !currentContent.isEmpty())
            {
                WTSet contentsTodelete = new WTHashSet();
                for (Object contentSets : currentContent.values())
                {
                    if (null != contentSets && Collection.class.isInstance(contentSets))
                    {
                        Collection theseContent = (Collection)contentSets;
                        if (!theseContent.isEmpty())
                        {
                            contentsTodelete.addAll(theseContent);
                        }
                    }
                }

                if (!contentsTodelete.isEmpty())
                {
                  ContentServerHelper.service.deleteContent(contentsTodelete);
                }
            }
        }

        // Called on the import pairs before any attribute is set.
        applyAdminLockToObjects(markUpPairs, importer);

        AdministrativeDomain adminDomain = null;
        Map                  inheritedSecurity = null;


        // check if we need to set the domain and security labels of new markup objects
        if (null == currMarkUps || currMarkUps.size() != markUpPairs.size())
        {
            // At least 1 markup object is new, set the viewobject's domain and security labels on the new markups
            adminDomain = DomainAdministeredHelper.getAdminDomain(repr);
            // A markup is new whenever currMarkUps is absent or smaller than the pair list. New
            // markups take repr's domain, and also its security labels when WTMarkUp is
            // SecurityLabeled. An empty label map becomes null so that no labels are set.
            if ( SecurityLabeled.class.isAssignableFrom(WTMarkUp.class))
            {
              inheritedSecurity = AccessControlHelper.manager.getSecurityLabels(repr);
              // for a new markup, we can store an empty map or null
              if (null != inheritedSecurity && inheritedSecurity.isEmpty())
                inheritedSecurity = null;
            }
        }

        // Federation first
        IxbHndHelper.importAttributeBatch( clientRegistryHandler.resolveHandlerName(Federatable.class.getName()), markUpPairs, importer);

        // Remove the ownership elements that have no owner reference
        for (IxbHndHelper.ElementObjectPair pair : markUpPairs)
        {
            // Ownership elements without an ownerRef are removed, the same way as for
            // representations, before the Ownable import.
            IxbElement okNoOwnership = pair.element.getElement("ownership");
            if (null != okNoOwnership && null == okNoOwnership.getElement("ownerRef"))
            {
                pair.element.removeChildElement(okNoOwnership);
            }
        }

        // Ownership and ad hoc access are imported after federation and before the markups are
        // stored.
        IxbHndHelper.importAttributeBatch( clientRegistryHandler.resolveHandlerName(Ownable.class.getName()), markUpPairs, importer);
        IxbHndHelper.importAttributeBatch( clientRegistryHandler.resolveHandlerName(AdHocControlled.class.getName()), markUpPairs, importer);

        for ( IxbHndHelper.ElementObjectPair pair : markUpPairs )
        {

            IxbElement markUpElement = pair.element;
            WTMarkUp markup   = (WTMarkUp) pair.object;

            try
            {
                // Name, description, additional info, type and copy-forward are copied from the
                // element. Any failure, including an unknown type value, is wrapped in
                // WTException.
                markup.setName(markUpElement.getValue(XML_ATTR_MARK_UP_NAME));
                markup.setDescription(markUpElement.getValue(XML_ATTR_MARK_UP_DESCRIPTION));
                markup.setAdditionalInfo(markUpElement.getValue(XML_ATTR_MARK_UP_ADDITIONAL_INFO));
                markup.setMarkUpType((MarkUpType) AutomationHelper.importEnum(markUpElement.getValue(XML_ATTR_MARK_UP_TYPE), MarkUpType.class.getName()));
                markup.setAllowCopyForward(markUpElement.getBooleanValue(XML_ATTR_MARK_UP_ALLOW_COPY_FORWARD));
            }
            catch (Exception e)
            {
                throw new WTException(e);
            }
        }


        WTCollection forStore        = null;
        int initialCapacity = WTHashSet.getInitialCapacity(markUpPairs.size());

        // Both maps are sized with the same capacity helper as the store set.
        Map<WTMarkUp, Timestamp> createStamps = new HashMap(initialCapacity);
        Map<WTMarkUp, Timestamp> modifyStamps = new HashMap(initialCapacity);

        for ( IxbHndHelper.ElementObjectPair pair : markUpPairs )
        {
            WTMarkUp markup = (WTMarkUp) pair.object;

            // gather persistence timestamps
            IxbElement federation = pair.element.getElement("ObjectID/FederationInfo");
            // The stamps are read as millisecond counts, so "1000" becomes a Timestamp one second
            // after the epoch. An absent stamp leaves no entry for that markup.
            if (null != federation)
            {
                IxbElement impData = federation.getElement("additionalPersistInfo");
                if (null != impData)
                {
                    String sql = impData.getValue("createStamp");
                    if (null != sql)
                    {
                        createStamps.put(markup, new Timestamp(Long.valueOf(sql).longValue()));
                    }
                    sql = impData.getValue("modifyStamp");
                    if (null != sql)
                    {
                        modifyStamps.put(markup, new Timestamp(Long.valueOf(sql).longValue()));
                    }
                }
            }

            // existing markups are updated, the others are stored
            if (null == currMarkUps || !currMarkUps.contains(markup))
            {
                // New markups get repr's domain (null when every markup exists) and the session
                // principal as owner when none was imported.
                if (null == forStore)
                {
                    forStore = new WTHashSet(initialCapacity);
                }

                // set domain
                DomainAdministeredHelper.setAdminDomain(markup, adminDomain);

                // set owner
                WTPrincipalReference ownerRef = OwnershipHelper.getOwnerReference(markup);
                if ((null == ownerRef) || (null == ownerRef.getReferencedClass()))
                {
                        OwnershipHelper.setOwner(markup, SessionMgr.getPrincipal());
                }

                forStore.add(markup);
            }
        }

        // New markups are stored with their imported create and modify stamps, after the inherited
        // labels are applied.
        if (null != forStore && !forStore.isEmpty())
        {
            if (null != inheritedSecurity)
            {
                AccessControlServerHelper.manager.setSecurityLabels(forStore, inheritedSecurity, false);
            }
            PersistenceServerHelper.store(forStore, createStamps, modifyStamps);
        }

        // Existing markups are updated with their imported modify stamps.
        if (null != currMarkUps && !currMarkUps.isEmpty())
        {
          PersistenceServerHelper.update(currMarkUps, modifyStamps);
        }

        Map<TheMarkUpTheViewable, Timestamp> viewableTimestamps = null;
        WTCollection forStoreViewable = null;

        for ( IxbHndHelper.ElementObjectPair pair : markUpPairs )
        {
            WTMarkUp markup   =  (WTMarkUp)pair.object;

            // new markups get linked to the Viewable
            if (null == currMarkUps || !currMarkUps.contains(markup))
            {
                // The link map and set are created together when the first new markup is found.
                // Existing markups are already linked and get no link.
                if (null == viewableTimestamps)
                {
                    viewableTimestamps = new HashMap(initialCapacity);
                    forStoreViewable = new WTHashSet(initialCapacity);
                }

                // add the saved MarkUp to the saved Derived Image
                TheMarkUpTheViewable markUpToViewable = TheMarkUpTheViewable.newTheMarkUpTheViewable(markup, repr);
                // The link uses the markup's create stamp for both its create and modify times.
                // When the element had no createStamp, this value is null.
                forStoreViewable.add(markUpToViewable);
                viewableTimestamps.put(markUpToViewable, createStamps.get(markup));
            }

            // set the content for the current element.
            Enumeration erepMarkUpCI = pair.element.getElements(XML_MARKUP_CONTENT_ITEM);
            // Each markupCI file is read from the unzipped directory. A markup with no content
            // items is only logged.
            IxbElement  repCI;
            if (null != erepMarkUpCI && erepMarkUpCI.hasMoreElements())
            {
                while (erepMarkUpCI.hasMoreElements())
                {
                    repCI = (IxbElement) erepMarkUpCI.nextElement();
                    importAppData(markup, repCI, importer, tmpDir);
                }
            }
            else
            {
              logger.error("Ignored error - missing markup files for " + markup.getName() + " (" + pair.element.getValue( "ObjectID/ufid" ) + ")");
            }


            // Replaces the class-name-plus-id text, from the first WTMarkUp class name up to the
            // next "~", with this markup's new identifier. The markup must already be persisted.
            // An additionalInfo that is missing or lacks either marker is kept as it is.
            // The matched text is used as a regex pattern in replaceAll.
            String additionalInfoString = markup.getAdditionalInfo();
            // The markup is persistent at this point, so it has an identifier to put into
            // additionalInfo. With "a wt.viewmarkup.WTMarkUp:12~b", the text between the class
            // name and "~" is replaced by this identifier's text.
            String sObjectIdenefifeir =  PersistenceHelper.getObjectIdentifier(markup).toString();
            int markUpIdStart = (null == additionalInfoString) ? -1 : additionalInfoString.indexOf(WTMarkUp.class.getName());
            int markUpIdEnd = (markUpIdStart < 0) ? -1 : additionalInfoString.indexOf("~", markUpIdStart);
            if (markUpIdEnd >= 0)
            {
                String replacedInfoString = additionalInfoString.replaceAll(additionalInfoString.substring(markUpIdStart, markUpIdEnd), sObjectIdenefifeir );
                markup.setAdditionalInfo(replacedInfoString);
            }
        }

        // Persistable attributes are imported last, after every markup is persistent.
        IxbHndHelper.importAttributeBatch( clientRegistryHandler.resolveHandlerName(Persistable.class.getName()), markUpPairs, importer);

        // The links are stored only when at least one new markup was found.
        if (null != forStoreViewable)
        {
            // the links are stored after the markups they reference
            PersistenceServerHelper.store(forStoreViewable, viewableTimestamps, viewableTimestamps);
        }

        WTCollection currLeftOvers = null;

        // Collects every imported markup for one final update, since additionalInfo may have
        // changed after the store. When both new and existing markups exist, the existing ones are
        // added into forStore.
        if (null == forStore || forStore.isEmpty())
        {
            currLeftOvers = currMarkUps;
        }
        else if (null != currMarkUps && !currMarkUps.isEmpty())
        {
            forStore.addAll(currMarkUps);
            currLeftOvers = forStore;
        }
        else
        {
            currLeftOvers = forStore;
        }

        if (null != currLeftOvers && !currLeftOvers.isEmpty())
        {
            // The final update covers every imported markup, new and existing, and that collection
            // is what the method returns.
            PersistenceServerHelper.manager.update(currLeftOvers, false);
        }
        return currLeftOvers;
    }

    private void removeDeletedMarkUps(DerivedImage repr, WTSet ignore, List<IxbElement> skipMarkUps, Importer importer)
    throws WTException
    {
        // delete the markups on the system that are neither imported nor skipped
        WTSet markUps = getExistingMarkUpOnSystem(repr);
        // Starts from every markup on the system for repr, then takes out the skipped ones and
        // those being imported. Whatever is left is deleted.
        if (markUps.size()>0)
        {
            if (skipMarkUps.size()>0)
                removeSkippedMarkups(markUps, skipMarkUps, importer);

            if (null != ignore)
                markUps.removeAll(ignore);
            if (markUps.size()>0)
            {
              PersistenceHelper.manager.delete(markUps);
            }
        }
    }

    private void removeSkippedMarkups(WTSet existingMarkups, List<IxbElement> skipDeleteMarkups, Importer importer)
    throws WTException
    {

        if (!skipDeleteMarkups.isEmpty())
        {
            // Find the mark up objects
            List<IxbHndHelper.ElementObjectPair> markUpPairs  = _findAmongExistingObjects(skipDeleteMarkups, importer);

            // Only skipped elements that match a persistent markup are taken out of the deletion
            // set. A skipped element with no match has no effect.
            if ( null != markUpPairs && !markUpPairs.isEmpty())
            {
                for (IxbHndHelper.ElementObjectPair pair : markUpPairs)
                {
                    if (null != pair.object && PersistenceHelper.isPersistent(pair.object))
                    {
                        existingMarkups.remove(pair.object);
                    }
                }
            }
        }

    }

    private WTSet getExistingMarkUpOnSystem(DerivedImage repr) throws WTException
    {
        WTHashSet markups = new WTHashSet();
        // Every markup the view-markup service reports for repr is collected, and each is cast to
        // WTMarkUp.
        QueryResult markUpQResult = ViewMarkUpHelper.service.getMarkUps(repr);
        while(markUpQResult.hasMoreElements())
        {
            markups.add((WTMarkUp)markUpQResult.nextElement());
        }
        return markups;
    }

    private ApplicationData newAppDataInstance(ContentHolder contentHolder, IxbElement repCI)
    throws WTException,PropertyVetoException
    {
        String rawcontentId = repCI.getValue("contentId");
        String contentRawRole = repCI.getValue("role");
        String contentId;
        String contentRole;

        // contentId and role must both be present and non-blank after trimming. Otherwise the XML
        // is rejected.
        if (   null == rawcontentId
            || null == contentRawRole
            || (contentId = rawcontentId.trim()).isEmpty()
            || (contentRole = contentRawRole.trim()).isEmpty())
            throw new WTException("Invalid XML - missing contentId or role");

        // The trimmed role text is converted to a ContentRoleType, and a missing fileName falls
        // back to the trimmed contentId.
        ContentRoleType contentRoleType= ContentRoleType.toContentRoleType(contentRole);
        String fileName = repCI.getValue("fileName");
        if(fileName == null)
        {
            //if the fileName is null use the contentId
            fileName = contentId;
        }
        ApplicationData rtnVal = ApplicationData.newApplicationData(contentHolder);
        rtnVal.setFileName(fileName);
        rtnVal.setRole(contentRoleType);
        String descriptor = repCI.getValue("descriptor");
        String descriptorTrimmed;
        // A descriptor is set only when it is non-blank after trimming.
        if(descriptor!=null && !(descriptorTrimmed = descriptor.trim()).isEmpty())
        {
            rtnVal.setDescription(descriptorTrimmed);
        }
        return rtnVal;
    }

    /**
     * Imports the content file of a single content item element from dir into the content holder.
     * @param contentHolder - the holder of the content
     * @param markUpCI - the content item element
     * @param importer -
     * @param dir - where we can expect the content file
     * @return the new ApplicationData
     * @throws wt.util.WTException
     */
    private ApplicationData importAppData( ContentHolder contentHolder
                                          ,IxbElement markUpCI
                                          ,Importer importer
                                          ,File dir
                                         )
    throws WTException,PropertyVetoException
    {
        // The ApplicationData is built first, so a missing contentId or role fails before any file
        // is opened.
        ApplicationData appData = newAppDataInstance(contentHolder, markUpCI);
        InputStream fileToImport = null;
        boolean success = false;
        // The file name is the raw contentId, not trimmed, and it is resolved against dir.
        String filename = markUpCI.getValue("contentId");
        ApplicationData result;

        try
        {
            File contentFile = new File(dir, filename);
            String dirPath = dir.getCanonicalPath();
            // The trailing separator is added so that the prefix test below checks for a real
            // parent directory. Without it, "/tmp/d2/x" would pass for "/tmp/d".
            if (!dirPath.endsWith(File.separator))
            {
                dirPath = dirPath + File.separator;
            }
            // A contentId such as "../x" under "/tmp/d" resolves to "/tmp/x". That path does not
            // start with "/tmp/d/", so an IOException is raised, logged, and rethrown as
            // WTException.
            if (!contentFile.getCanonicalPath().startsWith(dirPath))
            {
                throw new IOException("Content file '" + filename + "' is not located in " + dir);
            }
            fileToImport = new BufferedInputStream(new FileInputStream(contentFile));
            // The file stream becomes the content of the holder, and the ApplicationData returned
            // by the content service is returned.
            result = ContentServerHelper.service.updateContent(contentHolder, appData, fileToImport);
            success = true;
        }
        catch (IOException ioEx)
        {
            String err = "Failed to import application data '" + filename + "' for " + contentHolder;
            logger.error(err);
            logger.logException(ioEx);
            throw new WTException(ioEx, err);
        }
        finally
        {
            // The stream is closed on every outcome. Close failures are logged and ignored.
            if (null != fileToImport)
            {
                try
                {
                    fileToImport.close();
                }
                catch (IOException ioEx)
                {
                    logger.error("Ignored error - failed to close IO after " + (success ? "successfully importing" : "failure to import") + " application data '" + filename + "' for " + contentHolder);
                    logger.logException(ioEx);
                }
            }
        }
        return result;
    }

    private String getPrivateCacheValue(IxbElement rep, String name)
    throws WTException
    {
        String value = null;

        // Returns null when the element has no private cache or the cache lacks the name.
        IxbElement privateCache = getPrivateCache(rep);

        if (null != privateCache)
        {
            value = privateCache.getValue(name);
        }

        return value;
    }

    private IxbElement addPrivateCacheValue(IxbElement rep, String name, String value)
    throws WTException
    {
        IxbElement privateCache = getPrivateCache(rep);

        if (null == privateCache)
        {
            // The cache element is created on first use, so later calls add to the same child.
            privateCache = rep.addElement(XML_TAG_REP_HANDLER_PRIVATE_CACHE);
        }

        privateCache.addValue(name,value);

        return privateCache;
    }

    private IxbElement getPrivateCache(IxbElement rep)
    throws WTException
    {
        return rep.getElement(XML_TAG_REP_HANDLER_PRIVATE_CACHE);
    }

    /**
     * determines if the first config spec of the DerivedImage's derived from navigation criteria is a latest config spec
     * @param repr
     * @return
     * @throws WTException
     */
    public static boolean isLatestConfigSpec(DerivedImage repr)
    throws WTException
    {
        boolean latestSpecDefined = false;

        // Only the first config spec of the derived-from criteria is checked. No criteria or no
        // specs gives false.
        NavigationCriteria nc = repr.getDerivedFromNavigationCriteria();
        if (null != nc)
        {
              List configSpecs = nc.getConfigSpecs();
              if (null != configSpecs && !configSpecs.isEmpty())
              {
                  latestSpecDefined = VisualizationHelperFactory.HELPER.isLatestConfigSpec((PersistableConfigSpec) configSpecs.get(0));
              }
        }

        return latestSpecDefined;
    }



    /**
     * Get the display ID for this object.
     * @param objEle - The XML element representing the new object.
     * @param importer - The importer
     * @return The display ID for the object.
     */
    @Override
    public String getObjectDisplayID(IxbElement objEle, Importer importer) throws WTException
    {
        // Delegates with no object, so only the name, the ufid or the tag can appear in the
        // result.
        return getObjectDisplayID(null, objEle, importer);
    }

    public static String getObjectDisplayID(Persistable repr, IxbElement objEle, Importer importer) throws WTException
    {
        StringBuilder result = null;
        // Composes the ID from the trimmed name, the object's text when it is persistent, and the
        // trimmed ufid. Name "Rep1", a persisted object and ufid "U" give "Rep1 - <object> (U)".
        // Only a ufid gives "U", and with nothing at all the element tag is returned.
        String        name = objEle.getValue("name");
        String        nameTrimmed;
        if (null != name && !(nameTrimmed = name.trim()).isEmpty())
        {
            result = new StringBuilder();
            result.append(nameTrimmed);
        }

        if (null != repr && PersistenceHelper.isPersistent(repr))
        {
            // The " - " separator is added only when a name was already appended.
            result = null == result ? new StringBuilder() : result.append(" - ");
            result.append(repr.toString());
        }

        String ufid = objEle.getValue("ObjectID/ufid");
        String ufidTrimmed;
        if (null != ufid && !(ufidTrimmed = ufid.trim()).isEmpty())
        {
            // The ufid is put in parentheses only when something comes before it.
            boolean hasOtherId = false;
            if (null == result)
            {
                result = new StringBuilder();
            }
            else
            {
                hasOtherId = true;
                result.append(" (");
            }
            result.append(ufidTrimmed);
            if (hasOtherId)
                result.append(")");
        }

        return null != result ? result.toString() : objEle.getTag();
    }

    private static Persistable getObjectFromRef(String oidRef)
    throws WTException
    {
        ReferenceFactory refFact = new ReferenceFactory();

        // The reference string is resolved through ReferenceFactory, and the object it names is
        // returned.
        return refFact.getReference(oidRef).getObject();
    }

  public boolean isRepCliElementPresentsInXML()
      throws WTException
  {
    // Logs and returns the flag left by the last call to setRepCliElementPresent, so it must be
    // called for the element first.
    logger.info("Element repCI present in import xml file: "+repCIExists +".");
    return repCIExists;
  }


  private void setRepCliElementPresent(IxbElement repElem)
      throws WTException
  {
    boolean repCliElemIsPresent = false;
    // A missing repContent throws. The flag is true only when repContent has at least one repCI
    // child. It is reset to false otherwise, so a value from a previous element never carries
    // over.
    IxbElement rep = repElem.getElement(XML_REP_CONTENT);
    if (null == rep)
    {
      throw  new WTException("Missing " + XML_REP_CONTENT);
    }
    Enumeration erepCI = rep.getElements(XML_REP_CONTENT_ITEM);
    if(erepCI != null )
    {
      if(erepCI.hasMoreElements())
      {
        repCliElemIsPresent = true;
      }
    }
    if(repCliElemIsPresent)
    {
        logger.info("Setting the repCIExits flag to true so x20/22 =< logic will be used to import representation.");
        repCIExists = true;
    }
    else
    {
        logger.info("Setting the repCIExits flag to true so x24 => logic will be used to import representation.");
        repCIExists = false;
    }
  }

}
