/*
 * Reconciles the cached server copy of one standalone CAD document with its incoming neutral
 * description. It edits cache objects in place and marks them modified or for deletion; nothing is
 * persisted directly here. preUpload pulls the document out of any family table. upload clears
 * parameter and feature values, syncs document properties and collects ghost-resolved dependencies
 * into processedDependencies. postUpload removes family-table cells not recorded in
 * processedColumnNames, then syncs attributes. The other public steps sync model items and their
 * links, member and reference links, alternate representations and choice assignments, mostly by
 * diffing cached entries against neutral ones into create, update and remove sets.
 */
package wt.epm.upload;

import com.ptc.windchill.option.model.Choice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import wt.conflict.ConflictServerHelper;
import wt.conflict.ResolutionType;
import wt.epm.EPMBoxExtents;
import wt.epm.EPMCADReferenceControl;
import wt.epm.EPMDocSubType;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.alternaterep.AlternateRepresentation;
import wt.epm.alternaterep.EPMDefinitionRule;
import wt.epm.alternaterep.EPMRepRuleType;
import wt.epm.alternaterep.EPMResultRule;
import wt.epm.alternaterep.EPMRuleActionType;
import wt.epm.alternaterep.EPMSubstituteRepInfo;
import wt.epm.alternaterep.RuleProcessorUtil;
import wt.epm.annotation.EPMStructureAnnotation;
import wt.epm.annotation.EPMStructureAnnotationData;
import wt.epm.annotation.EPMStructureAnnotationType;
import wt.epm.delegate.EPMOperationWrapper;
import wt.epm.modelitems.ModelItem;
import wt.epm.modelitems.ModelItemBomDesignation;
import wt.epm.modelitems.ModelItemLink;
import wt.epm.modelitems.ModelItemStatus;
import wt.epm.modelitems.ModelItemSubType;
import wt.epm.modelitems.ModelItemType;
import wt.epm.modelitems.link.ModelItemPartLink;
import wt.epm.ndi.EPMNDAlternateRepresentation;
import wt.epm.ndi.EPMNDAttribute;
import wt.epm.ndi.EPMNDAttributeDefinition;
import wt.epm.ndi.EPMNDBoxExtents;
import wt.epm.ndi.EPMNDChoice;
import wt.epm.ndi.EPMNDChoiceAssignment;
import wt.epm.ndi.EPMNDComponent;
import wt.epm.ndi.EPMNDDefinitionRule;
import wt.epm.ndi.EPMNDDependency;
import wt.epm.ndi.EPMNDDocument;
import wt.epm.ndi.EPMNDId;
import wt.epm.ndi.EPMNDMemberLink;
import wt.epm.ndi.EPMNDModelItem;
import wt.epm.ndi.EPMNDModelItemExt;
import wt.epm.ndi.EPMNDModelItemLink;
import wt.epm.ndi.EPMNDModelItemPartLink;
import wt.epm.ndi.EPMNDOption;
import wt.epm.ndi.EPMNDReferenceControl;
import wt.epm.ndi.EPMNDReferenceLink;
import wt.epm.ndi.EPMNDResultRule;
import wt.epm.ndi.EPMNDSpaceId;
import wt.epm.ndi.EPMNDStructAddMatchingAnnotation;
import wt.epm.ndi.EPMNDStructReplaceAnnotation;
import wt.epm.ndi.EPMNDStructUpdateMatchingAnnotation;
import wt.epm.ndi.EPMNDStructureAnnotation;
import wt.epm.ndi.EPMNDSubstituteRepInfo;
import wt.epm.ndi.EPMNDTransform;
import wt.epm.structure.EPMDependencyLink;
import wt.epm.structure.EPMMemberLink;
import wt.epm.structure.EPMReferenceLink;
import wt.epm.structure.Transform;
import wt.epm.upload.CacheDocument.CacheAlternateRepresentation;
import wt.epm.upload.CacheDocument.CacheAlternateRepresentation.CacheDefinitionRule;
import wt.epm.upload.CacheDocument.CacheAlternateRepresentation.CacheResultRule;
import wt.epm.upload.CacheDocument.CacheChoiceMappableChoiceLink;
import wt.epm.upload.CacheDocument.CacheDependencyLink;
import wt.epm.util.EPMException;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectToObjectLink;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.generic.GenericHelper;
import wt.part.Quantity;
import wt.part.QuantityUnit;
import wt.session.SessionServerHelper;
import wt.type.TypeDefinitionReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionReference;

public class EPMUploadStandalone extends EPMUploadDocument
{
   /**
    * Family-table column names recorded during this upload, each mapped to the Boolean first
    * stored for it. It stays null until addProcessedColumn runs, and while it is null cleanupCells
    * removes every cell.
    */
   private Map processedColumnNames = null;
   /**
    * Dependencies handed back by the ghost resolver in prepareDependencies. processDependencies
    * and populateChoiceInfo read this list instead of the neutral document's raw dependency list,
    * so it must be filled before either of them runs.
    */
   private Collection<EPMNDDependency> processedDependencies = new ArrayList<EPMNDDependency>();

   private static final String EPMRESOURCE = "wt.epm.util.EPMResource";


   /**
    * Binds this handler to the upload run and to its neutral document through the base class.
    */
   public EPMUploadStandalone( EPMUpload upload, EPMNDDocument nddocument ) throws WTException
   {
      super( upload, nddocument );
   }


   /**
    * Read-only view over the live list: callers see later additions but cannot change the list
    * through it.
    */
   public Collection<EPMNDDependency> getProcessedDependencies()
   {
      return Collections.unmodifiableCollection(processedDependencies);
   }

   /**
    * Appends without checking for duplicates, so the same dependency added twice appears twice.
    */
   public void addProcessedDependency(EPMNDDependency processedDependency)
   {
      processedDependencies.add(processedDependency);
   }

   public void addProcessedDependencies(Collection<EPMNDDependency> processedDependencies)
   {
      this.processedDependencies.addAll(processedDependencies);
   }


   /**
    * Runs before upload(). A cached generic first has all of its instances detached from its
    * family table, with none kept. Then a cached instance or generic is itself extracted.
    * extractInstances reads this document's getInstances(), so it is walked before
    * extractFromFamilyTable runs on the same document.
    */
   @Override
   public void preUpload() throws WTException
   {
      CacheDocument cacheDocument = getCachedDocument(true, true);

      if(cacheDocument != null)
      {
         boolean cacheInstance = cacheDocument.isInstance();
         boolean cacheGeneric = cacheDocument.isGeneric();

         // shift() opens a nested log level that the matching back() below closes; the two calls
         // must stay paired on every path.
         if(EPMUpload.tracer != null)
            EPMUpload.tracer.log("nd=standalone, cache=(" + (cacheInstance ? " ins" : "") + (cacheGeneric ? " gen" : "") + ")").shift();

         if(cacheGeneric)
            extractInstances(cacheDocument);

         if(cacheInstance || cacheGeneric)
            cacheDocument.extractFromFamilyTable();

         if(EPMUpload.tracer != null)
            EPMUpload.tracer.back();
      }
   }


   protected Map getProcessedColumnNames()
   {
      return processedColumnNames;
   }



   /**
    * Forgets a recorded column and returns the Boolean it held. It returns null when the column
    * was absent or nothing has been recorded yet. A forgotten column's cells become eligible for
    * removal in cleanupCells.
    */
   public Boolean removeProcessedColumn(String columnName)
   {
      Boolean lastValue = null;
      if(processedColumnNames != null)
         lastValue = (Boolean)processedColumnNames.remove(columnName);
      return lastValue;
   }

   /**
    * Records a column only the first time and returns the value already stored; when that value is
    * non-null, the new one is ignored. For example, addProcessedColumn("C", true) followed by
    * addProcessedColumn("C", false) returns null and then TRUE, and the map keeps TRUE.
    */
   public Boolean addProcessedColumn(String columnName, boolean value)
   {
      Boolean lastValue = null;
      if(processedColumnNames == null)
         processedColumnNames = new HashMap();
      else
         lastValue = (Boolean)processedColumnNames.get(columnName);

      if(lastValue == null)
         processedColumnNames.put(columnName, new Boolean(value));
      return lastValue;
   }



   /**
    * Removes every family-table cell whose key is not a key of the given map; a null map removes
    * all cells. Keys are gathered in a first pass and removed in a second, so the cell map is not
    * changed while its key set is being iterated.
    */
   protected void cleanupCells(Map processedColumnNames) throws WTException
   {
      Iterator iter;
      CacheDocument cacheDocument = getCachedDocument();
      if(cacheDocument != null)
      {
         Collection cellsFound;
         Map map = cacheDocument.getCacheFamilyTableCells();
         if(map != null)
         {
            cellsFound = new ArrayList(map.size());
            for(iter = map.keySet().iterator(); iter.hasNext(); )
            {
               String cellKey = (String)iter.next();
               if(processedColumnNames == null || !processedColumnNames.containsKey(cellKey))
               {
                  cellsFound.add(cellKey);
               }
            }
            if(cellsFound.size() > 0)
            {
               // Modifiability is checked once, and only when at least one cell will go; if the
               // check throws, no cell has been removed yet.
               cacheDocument.checkModifiability();
               for(iter = cellsFound.iterator(); iter.hasNext(); )
                  cacheDocument.removeFamilyTableCell((String)iter.next());
            }
         }
      }
   }



   /**
    * Applies the same two-pass pattern as cleanupCells to the columns of the cached family table.
    * Columns absent from the given map, or all columns when the map is null, are removed after one
    * modifiability check.
    */
   protected void cleanupColumns(Map processedColumnNames) throws WTException
   {
      Iterator iter;
      CacheDocument cacheDocument = getCachedDocument();
      if(cacheDocument != null)
      {
         Collection columnsFound;
         CacheFamilyTable cft = cacheDocument.getCacheFamilyTable();
         if(cft != null)
         {
            Map map = cft.getCacheFamilyTableColumns();
            if(map != null)
            {
               columnsFound = new ArrayList(map.size());
               for(iter = map.keySet().iterator(); iter.hasNext(); )
               {
                  String column = (String)iter.next();
                  if(processedColumnNames == null || !processedColumnNames.containsKey(column))
                  {
                     columnsFound.add(column);
                  }
               }
               if(columnsFound.size() > 0)
               {
                  cacheDocument.checkModifiability();
                  for(iter = columnsFound.iterator(); iter.hasNext(); )
                     cft.removeFamilyTableColumn((String)iter.next());
               }
            }
         }
      }
   }


   /**
    * Marks every cached parameter value and every cached feature value for deletion. upload()
    * calls this before processProperties, so the cached values start out marked. Each value
    * collection is copied into a list before iterating, so marking cannot disturb the map being
    * read.
    */
   protected void markParamFeatValuesAsDeleted() throws WTException
   {
      CacheDocument cacheDocument = getCachedDocument();
      if(cacheDocument != null)
      {
         Map paramValues = cacheDocument.getCacheParameterValues();
         if(paramValues != null)
         {
            for(Iterator iter = new ArrayList(paramValues.values()).iterator(); iter.hasNext(); )
               ((CacheObject)iter.next()).setMarkedForDeletion(true);
         }

         Map featValues = cacheDocument.getCacheFeatureValues();
         if(featValues != null)
         {
            for(Iterator iter = new ArrayList(featValues.values()).iterator(); iter.hasNext(); )
               ((CacheObject)iter.next()).setMarkedForDeletion(true);
         }
      }
   }

   /**
    * Detaches every instance of the generic; with no exception document, no instance is kept.
    */
   protected static void extractInstances(CacheDocument cacheDocument) throws WTException
   {
      extractInstances(cacheDocument, null);
   }


   /**
    * Walks the instances of a cached generic, recursing into nested generics. An instance is kept
    * only when exceptNDDocument has an instance with the same CAD name. A kept instance stays in
    * the family table only under the neutral top generic's name. If it is itself a generic, its
    * own instances are checked against that neutral instance. Every other instance loses its
    * family table and generic, and so do all of its nested instances.
    */
   protected static void extractInstances(CacheDocument cacheDocument, EPMUploadGeneric exceptNDDocument) throws WTException
   {
      if(EPMUpload.tracer != null)
      {
         EPMUpload.tracer.log("extractInstances(except: " + exceptNDDocument + "): from=" + cacheDocument.getCacheName()).shift();
      }

      Set instances = cacheDocument.getInstances();
      if(instances != null)
      {
         // Iterates over a copy, because detaching instances can change the generic's instance
         // set.
         for(Iterator iter = new ArrayList(instances).iterator(); iter.hasNext(); )
         {
            CacheDocument cacheInstance = (CacheDocument)iter.next();
            EPMUploadInstance instance = null;
            String genericName = null;
            // Without an exception document, instance stays null and every cached instance takes
            // the detach branch below.
            if(exceptNDDocument != null)
            {
               instance = exceptNDDocument.getInstance(cacheInstance.getDocument().getCADName());
               genericName = exceptNDDocument.getNDTopGenericCadName();
            }

            if(EPMUpload.tracer != null)
            {
               EPMUpload.tracer.log("nd=" + instance + ", cache=" + cacheInstance.getCacheName()).shift();
            }

            // Detach branch. A modifiable instance is deleted outright and its family-table
            // membership is marked changed. A non-modifiable instance keeps its variant link and
            // is only flagged for removal from the workspace.
            if(instance == null)
            {
               cacheInstance.deleteFamilyTable();
               if(cacheInstance.isModifiable())
               {
                  cacheInstance.deleteGeneric();
                  cacheInstance.markForDeletion();
                  cacheInstance.markFamilyTableMemberAsModified();
               }
               else
               {
                  cacheInstance.deleteGenericAndKeepVariantLink();
                  cacheInstance.setStatus(CacheDocument.STATUS_REMOVE_FROM_WORKSPACE);
               }

               // Its own instances are then detached with no exception, and the parent generic's
               // family-table membership is marked modified.
               extractInstances(cacheInstance);
               cacheDocument.markFamilyTableMemberAsModified();
            }
            else
            {
               // Kept branch: the instance's family table is deleted unless it belongs to
               // genericName, the neutral top generic.
               cacheInstance.deleteFamilyTableUnless(genericName);
               // A kept instance that is itself a generic filters its instances against its own
               // neutral counterpart; for any other kept instance, everything below it is
               // detached.
               if(instance instanceof EPMUploadGeneric)
                  extractInstances(cacheInstance, (EPMUploadGeneric)instance);
               else
                  extractInstances(cacheInstance);
            }
            if(EPMUpload.tracer != null)
            {
               EPMUpload.tracer.back();
            }
         }
      }

      if(EPMUpload.tracer != null)
      {
         EPMUpload.tracer.back();
      }
   }



   /**
    * The three steps run in a fixed order. Parameter and feature values are first marked for
    * deletion, then document properties are synced. Last, the ghost resolver fills
    * processedDependencies, which later dependency and choice processing read.
    */
   @Override
   public void upload() throws WTException
   {
      markParamFeatValuesAsDeleted();
      processProperties();
      prepareDependencies();
   }

   /**
    * Runs after upload(). Cells of columns never recorded through addProcessedColumn are removed
    * first, then document attributes are synced.
    */
   @Override
   public void postUpload() throws WTException
   {
      cleanupCells(processedColumnNames);
      processAttributes();
   }


   /**
    * Copies document-level properties from the neutral document onto the cached EPMDocument. Each
    * field is touched only when it differs, so the document is marked modified only for real
    * changes. Nothing happens when either document is missing, and a property veto is rethrown as
    * an EPMException.
    */
   public void processProperties() throws WTException
   {
      CacheDocument cacheDocument = getCachedDocument();
      EPMNDDocument nddocument = getNDDocument();
      if(cacheDocument == null || nddocument == null)
         return;

      EPMDocument eo = cacheDocument.getDocument();
      try
      {
         // DocSubType
         EPMDocSubType docSubType = nddocument.getSubType();
         EPMDocSubType oldDocSubType = eo.getDocSubType();
         // The sub type counts as changed when exactly one side is null or the old value differs
         // by equals. A change marks both the document and its master modified.
         if((oldDocSubType == null && docSubType != null) ||
               (oldDocSubType != null && !oldDocSubType.equals(docSubType)))
         {
            eo.setDocSubType(docSubType);
            cacheDocument.markAsModified();
            cacheDocument.markAsModifiedMaster();
         }

         // DbKeySize
         int dbKeySize = nddocument.getDbKeySize();
         if(eo.getDbKeySize() != dbKeySize)
         {
            eo.setDbKeySize(dbKeySize);
            cacheDocument.markAsModified();
         }

         // ReferenceControl
         EPMNDReferenceControl rc = nddocument.getReferenceControl();
         EPMCADReferenceControl orc = eo.getReferenceControl();

         // Reference control has three cases. It is cleared when the neutral side has none, and
         // created from the neutral values when the cached side has none. Otherwise the existing
         // object is updated field by field and set back onto the document only if a field
         // changed.
         if(rc == null)
         {
            if(orc != null)
            {
               eo.setReferenceControl(null);
               cacheDocument.markAsModified();
            }
         }
         else if(orc == null)
         {
            eo.setReferenceControl(EPMCADReferenceControl.newEPMCADReferenceControl( rc.getGeomRestr(), rc.isGeomRestrRecursive(), rc.getScope(), rc.getViolRestriction() ) );
            cacheDocument.markAsModified();
         }
         else
         {
            boolean updateReferenceControl = false;
            if(orc.getGeomRestr() != rc.getGeomRestr())
            {
               updateReferenceControl = true;
               orc.setGeomRestr( rc.getGeomRestr() );
            }

            if(orc.isGeomRestrRecursive() != rc.isGeomRestrRecursive())
            {
               updateReferenceControl = true;
               orc.setGeomRestrRecursive( rc.isGeomRestrRecursive() );
            }

            if(orc.getScope() != rc.getScope())
            {
               updateReferenceControl = true;
               orc.setScope( rc.getScope() );
            }

            if(orc.getViolRestriction() != rc.getViolRestriction())
            {
               updateReferenceControl = true;
               orc.setViolRestriction( rc.getViolRestriction() );
            }

            if(updateReferenceControl)
            {
               eo.setReferenceControl(orc);
               cacheDocument.markAsModified();
            }
         }

         // BoxExtents
         EPMNDBoxExtents be = nddocument.getBoxExtents();
         EPMBoxExtents obe = eo.getBoxExtents();
         // Box extents are cleared when the neutral side has none. Otherwise they are rebuilt
         // whenever the cached box is missing or any of its six corner coordinates differs.
         if(be == null)
         {
            if(obe != null)
            {
               eo.setBoxExtents(null);
               cacheDocument.markAsModified();
            }
         }
         else
         {
            boolean updateBoxExtents = false;
            if(obe == null)
            {
               updateBoxExtents = true;
            }
            else
            {
               // The cached corners are stored as lists of three Double values, with index 0 to 2
               // for x, y and z. A null entry counts as a difference and forces the rebuild.
               List aXYZ = obe.getAxyz();
               Double ax = (Double)aXYZ.get(0),
                  ay = (Double)aXYZ.get(1),
                  az = (Double)aXYZ.get(2);
               List bXYZ = obe.getBxyz();
               Double bx = (Double)bXYZ.get(0),
                  by = (Double)bXYZ.get(1),
                  bz = (Double)bXYZ.get(2);

               // The comparison is exact. Cached A(0,0,0) B(1,1,1) against neutral A(0,0,0)
               // B(1,1,2) differs only in bz, and that alone replaces the whole box.
               updateBoxExtents = (ax == null || ax.doubleValue() != be.getAx() ) ||
                  ( ay == null || ay.doubleValue() != be.getAy() ) ||
                  ( az == null || az.doubleValue() != be.getAz() ) ||
                  ( bx == null || bx.doubleValue() != be.getBx() ) ||
                  ( by == null || by.doubleValue() != be.getBy() ) ||
                  ( bz == null || bz.doubleValue() != be.getBz() );
            }
            if(updateBoxExtents)
            {
               // A new extents object is built from all six neutral values rather than patching
               // the stored one.
               EPMBoxExtents boxExtents = EPMBoxExtents.newEPMBoxExtents();
               boxExtents.setCorners( be.getAx(), be.getAy(), be.getAz(),
                  be.getBx(), be.getBy(), be.getBz() );
               eo.setBoxExtents(boxExtents);
               cacheDocument.markAsModified();
            }
         }
      }
      catch( WTPropertyVetoException ex )
      {
         throw new EPMException( ex );
      }
   }


   /**
    * Runs the ghost resolver over this document and appends what it returns to
    * processedDependencies. Returns early, adding nothing, when either the cached or the neutral
    * document is missing.
    */
   public void prepareDependencies() throws WTException
   {
      Cache cache = getUpload().getCache();
      CacheDocument cacheDocument = getCachedDocument();
      EPMNDDocument nddocument = getNDDocument();
      if(cacheDocument == null || nddocument == null)
         return;

      Collection dependencies = nddocument.getDependencies();
      addProcessedDependencies( getUpload().getGhostResolver().processGhosts(this ) );
   }


   /**
    * Model items are processed first, because link creation looks parents and children up among
    * the cached model items and throws when one is missing. Part links come last, so they can
    * attach to items created in the first step.
    */
   public void processModelItemsAndModelItemLinks() throws WTException
   {
      processModelItems();
      processModelItemLinks();
      processModelItemPartLinks();
   }

   /**
    * Syncs part links only for neutral model items of the extended kind, and only when the
    * matching cached item is file based or is the document's root item. Part links of every other
    * item are left untouched.
    */
   private void processModelItemPartLinks() throws WTException
   {
      EPMNDDocument nddocument = getNDDocument();
      CacheDocument cacheDocument = getCachedDocument();

      if (nddocument!= null && cacheDocument != null)
      {
         Collection modelItems = nddocument.getModelItems();

         if (modelItems != null)
         {
            for(Iterator iter = modelItems.iterator(); iter.hasNext();)
            {
               EPMNDModelItem ndModelItem = (EPMNDModelItem)iter.next();

               if (ndModelItem instanceof EPMNDModelItemExt)
               {

                  Collection ndRelatedPartLinks = ((EPMNDModelItemExt) ndModelItem).getRelatedPartLinks();

                  CacheDocument.CacheModelItem cacheModelItem = cacheDocument.getModelItem(ndModelItem.getUniqueId());

                  //If it is not a part based model item it could be a root / component
                  if (cacheModelItem.getModelItem().isFilebased() ||
                        (cacheDocument.getRootModelItem() != null && cacheDocument.getRootModelItem().getModelItem().getUniqueId().equals(ndModelItem.getUniqueId())))
                  {
                     processModelItemPartLinks(ndRelatedPartLinks, cacheModelItem);
                  }
               }
            }
         }
      }
   }

   /**
    * Diffs the cached part links of one model item against the neutral ones. It then creates the
    * new links, syncs the matching ones and marks the remaining cached links for deletion.
    */
   private void processModelItemPartLinks(Collection<EPMNDModelItemPartLink> ndRelatedPartLinks, CacheDocument.CacheModelItem cacheModelItem)
      throws WTException
   {
      Map modelItemPartLinks = cacheModelItem.getModelItemPartLinks();
      Collection toCreate = new ArrayList();
      Map toUpdate = new HashMap();
      Collection toRemove = new ArrayList();
      diffModelItemPartLinks(modelItemPartLinks, ndRelatedPartLinks, toCreate, toUpdate, toRemove);


      if (!toCreate.isEmpty())
      {
         for(Iterator iter = toCreate.iterator(); iter.hasNext();)
         {
            EPMNDModelItemPartLink ndModelItemPartLink = (EPMNDModelItemPartLink)iter.next();
            // A new link carries the neutral link type, the as-stored name and the target part
            // master id.
            cacheModelItem.createNewCacheModelItemPartLink( ndModelItemPartLink.getLinkType(),ndModelItemPartLink.getToAsStoredName() , ndModelItemPartLink.getToPartMasterId() );
         }
      }

      if (!toUpdate.isEmpty())
      {
         syncModelItemPartLink(toUpdate, cacheModelItem);
      }


      if (!toRemove.isEmpty())
      {
         for(Iterator iter = toRemove.iterator(); iter.hasNext();)
         {
            CacheDocument.CacheModelItemPartLink cacheModelItemPartLink = (CacheDocument.CacheModelItemPartLink)iter.next();
            cacheModelItemPartLink.markForDeletion();
         }
      }
   }

   /**
    * Each entry pairs a cached link with its neutral counterpart, matched by part master id. Both
    * the persistable link and its cache mirror are updated, so the two stay consistent.
    */
   private void syncModelItemPartLink(Map<CacheDocument.CacheModelItemPartLink, EPMNDModelItemPartLink> toUpdate,
      CacheDocument.CacheModelItem cacheModelItem)
   throws WTException
   {
      for(Iterator iter = toUpdate.entrySet().iterator(); iter.hasNext();)
      {
         Map.Entry entry = (Map.Entry)iter.next();
         CacheDocument.CacheModelItemPartLink cacheModelItemPartLink = (CacheDocument.CacheModelItemPartLink)entry.getKey();
         EPMNDModelItemPartLink ndModelItemPartLink = (EPMNDModelItemPartLink)entry.getValue();

         ModelItemPartLink modelItemPartLink = (ModelItemPartLink)cacheModelItemPartLink.getPersistableObject();

         // A link-type change marks the owning model item modified, while an as-stored-name change
         // below marks the link itself modified.
         if(ndModelItemPartLink.getLinkType() != cacheModelItemPartLink.getLinkType())
         {
            try
            {
               modelItemPartLink.setLinkType(ndModelItemPartLink.getLinkType());
               cacheModelItemPartLink.setLinkType(ndModelItemPartLink.getLinkType());
               cacheModelItem.markAsModified();
            }
            catch(WTPropertyVetoException wtpve)
            {
               throw new WTException(wtpve);
            }
         }


         // The neutral as-stored name is expected to be non-null, since equals is called on it.
         if(!ndModelItemPartLink.getToAsStoredName().equals(cacheModelItemPartLink.getAsStoredName()))
         {
            try
            {
               modelItemPartLink.setAsStoredName(ndModelItemPartLink.getToAsStoredName());
               cacheModelItemPartLink.setAsStoredName(ndModelItemPartLink.getToAsStoredName());
               cacheModelItemPartLink.markAsModified();
            }
            catch(WTPropertyVetoException wtpve)
            {
               throw new WTException(wtpve);
            }
         }
      }
   }

   /**
    * Keys are part master ids. Every cached link starts as a removal candidate in a copy of the
    * map. A neutral link to an already-linked master moves that cached link into toUpdate; a link
    * to an unknown master goes to toCreate. For example, cached links to M1 and M2 against neutral
    * links to M2 and M3 give create M3, update M2 and remove M1. A null neutral collection removes
    * every cached link.
    */
   private void diffModelItemPartLinks(Map modelItemPartLinks, Collection<EPMNDModelItemPartLink> ndRelatedPartLinks, Collection<EPMNDModelItemPartLink> toCreate, Map<CacheDocument.CacheModelItemPartLink,EPMNDModelItemPartLink> toUpdate, Collection<CacheDocument.CacheModelItemPartLink> toRemove) throws WTException
   {
      Map toRemoveTemp = new HashMap(modelItemPartLinks);
      if (ndRelatedPartLinks != null)
      {
         for(Iterator iter = ndRelatedPartLinks.iterator(); iter.hasNext();)
         {
            EPMNDModelItemPartLink ndRelatedPartLink = (EPMNDModelItemPartLink)iter.next();

            ObjectIdentifier partMasterId = ndRelatedPartLink.getToPartMasterId();
            if (modelItemPartLinks.get(partMasterId) != null)
            {
               //Potential Update candidate
               CacheDocument.CacheModelItemPartLink cacheModelItemPartLink = (CacheDocument.CacheModelItemPartLink)modelItemPartLinks.get(partMasterId);
               toUpdate.put(cacheModelItemPartLink,ndRelatedPartLink);
               toRemoveTemp.remove(partMasterId);
            }
            else
            {
               //New
               toCreate.add(ndRelatedPartLink);
            }
         }
      }

      //Remove the ones left
      toRemove.addAll(toRemoveTemp.values());
   }

   /**
    * Instance entry point that hands the neutral model items to the static overload; does nothing
    * when either document is missing.
    */
   private void processModelItemLinks() throws WTException
   {
      Cache cache = getUpload().getCache();
      CacheDocument cacheDocument = getCachedDocument();
      EPMNDDocument nddocument = getNDDocument();
      if(cacheDocument != null && nddocument != null)
      {
         processModelItemLinks(cache, cacheDocument, nddocument, nddocument.getModelItems());
      }
   }

   /**
    * Works in two passes. Each neutral model item's own dependencies become links under that item.
    * The document-level model-item dependencies become links under the document's root model item.
    */
   private static void processModelItemLinks(Cache cache, CacheDocument cacheDocument, EPMNDDocument nddocument, Collection<EPMNDModelItem> ndModelItems) throws WTException
   {
      //Process ModelItem Links
      if (ndModelItems != null && ndModelItems.size() != 0)
      {
         for(Iterator iter = ndModelItems.iterator(); iter.hasNext();)
         {
            EPMNDModelItem ndModelItem = (EPMNDModelItem)iter.next();
            Collection ndModelItemLinks = ndModelItem.getDependencies();
            processModelItemLinks(cache, cacheDocument, ndModelItem.getUniqueId(), ndModelItemLinks);
         }
      }

      //process for Docuemnt ModelItemDependencies => could be components...
      Collection ndModelItemDependencies = nddocument.getModelItemDependencies();

      if (ndModelItemDependencies != null && ndModelItemDependencies.size() != 0)
      {
         //Check if theCacheDocument has a RootItem
         CacheDocument.CacheModelItem cacheRootModelItem = cacheDocument.getRootModelItem();

         // When the document has no root item yet, a COMPONENT stub is built from the neutral
         // document name. It is registered with the cache as the document's new root and given a
         // cache entry, so the links below have a parent.
         if(cacheRootModelItem == null)
         {
            //Create the ROOT Model Item stub
            ModelItem rootModelItem = ModelItem.newModelItem("rootUniqueId_" + nddocument.getName(), "rootUniqueName_" + nddocument.getName(), ModelItemType.toModelItemType("COMPONENT"), cacheDocument.getDocument(),false);
            cache.addNewRootModelItem(rootModelItem,cacheDocument.getDocument());
            cacheRootModelItem = cacheDocument.createCacheModelItem(rootModelItem, true);
         }

         // The root's unique id is the parent key under which the document-level links are synced.
         String parentId = cacheRootModelItem.getModelItem().getUniqueId();

         processModelItemLinks(cache, cacheDocument, parentId, ndModelItemDependencies);
      }
      else
      {
         //If nddocument has no ModelItem or ModelItemDependencies and the cacheDocument has a ModelItem and an ublinked EO links need to be removed
         CacheDocument.CacheModelItem cacheRootModelItem = cacheDocument.getRootModelItem();
         // With no document-level dependencies, an existing root item is dropped: the document's
         // root reference is cleared and the root is marked for deletion. This happens regardless
         // of the neutral model items themselves.
         if (cacheRootModelItem != null)
         {
            try
            {
               cacheDocument.getDocument().setRootItem(null);
               cacheDocument.markAsModified();
               cacheRootModelItem.markForDeletion();
            }
            catch(WTPropertyVetoException ex)
            {
                throw new WTException("Cannot set Model Item Root for EMPDocument " + cacheDocument.getDocument().getCADName());
            }
         }
      }
   }

   /**
    * Syncs the links under one parent model item, and an unknown parent throws. Only a file-based
    * parent or the document's root may carry links; any other parent is left as it is. With no
    * cached links, all neutral links are created. With no neutral links, all cached links are
    * removed. Otherwise the two sides are diffed by link unique id.
    */
   private static void processModelItemLinks(Cache cache, CacheDocument cacheDocument, String parentId,
      Collection<EPMNDModelItemLink> ndModelItemLinks)
      throws WTException
   {
      if(parentId == null || cacheDocument == null)
         return;

      CacheDocument.CacheModelItem cacheParent = (CacheDocument.CacheModelItem)cacheDocument.getModelItem(parentId);

      if (cacheParent == null)
         throw new WTException("Cannot find the Model Item: " + parentId);

      //Only Parts could be have children
      if (!cacheParent.getModelItem().isFilebased() &&
            (cacheDocument.getRootModelItem() == null ||
                  !cacheDocument.getRootModelItem().getModelItem().getUniqueId().equals(parentId)))
      {
         return;
      }

      Map cacheModelItemLinks = cacheParent.getModelItemLinks();

      //if no links on the Cache -> New Model Items Links
      if (cacheModelItemLinks == null || cacheModelItemLinks.size() == 0 )
      {
         if(ndModelItemLinks ==  null || ndModelItemLinks.size() == 0)
            return;
         else
            createNewModelItemLinks(cache, cacheDocument, parentId, ndModelItemLinks);
      }
      //if no links on the ND -> delete all cache links connected to the part
      else if(ndModelItemLinks ==  null || ndModelItemLinks.size() == 0)
      {
         removeModelItemLinks(cacheModelItemLinks.values(), cacheParent);
      }
      //Else Diff on basis of unique IDs
      else
      {
         List toCreate = new ArrayList();
         Map toUpdate = new HashMap();
         List toRemove = new ArrayList();
         diffModelItemLinks(cacheModelItemLinks, ndModelItemLinks, toCreate, toUpdate, toRemove);
         if(toCreate.size() > 0)
         {
            createNewModelItemLinks(cache, cacheDocument, parentId, toCreate);
         }
         if(toUpdate.size() > 0)
         {
            updateModelItemLinks(cache, cacheDocument, toUpdate);
         }
         if(toRemove.size() > 0 )
         {
            removeModelItemLinks( toRemove, cacheParent );
         }
      }
   }

   /**
    * Marks each link for deletion unless the parent itself is already deleted; in that case
    * nothing is marked.
    */
   private static void removeModelItemLinks(Collection cacheModelItemLinks, CacheDocument.CacheModelItem cacheParent) throws WTException
   {
      if (cacheModelItemLinks != null && cacheModelItemLinks.size() > 0)
      {
         for(Iterator iter = cacheModelItemLinks.iterator(); iter.hasNext();)
         {
            CacheDocument.CacheModelItemLink cacheModelItemLink = (CacheDocument.CacheModelItemLink)iter.next();

            //If this model Item has been marked for deletion... Just do nothing...
            if (!cacheParent.isDeleted())
               cacheModelItemLink.markForDeletion();
         }
      }
   }

   /**
    * The map runs from neutral link to cached link, the reverse of the part-link map. The child is
    * re-pointed first, then the link's own fields are synced.
    */
   private static void updateModelItemLinks(Cache cache, CacheDocument cacheDocument, Map toUpdate) throws WTException
   {
      if (toUpdate != null)
      {
         for(Iterator iter = toUpdate.entrySet().iterator(); iter.hasNext();)
         {
            Map.Entry entry = (Map.Entry)iter.next();
            EPMNDModelItemLink ndModelItemLink = (EPMNDModelItemLink)entry.getKey();
            CacheDocument.CacheModelItemLink cacheModelItemLink =(CacheDocument.CacheModelItemLink) entry.getValue();

            //Sync up child
            syncModelItemLinkChild(cacheDocument, ndModelItemLink, cacheModelItemLink );
            syncModelItemLink(ndModelItemLink, cacheModelItemLink);
         }
      }

   }

   /**
    * Re-points the link to a new child master when the neutral child unique id differs from the
    * current child's. If the new child is not in the cache, the link keeps its old child and no
    * error is raised.
    */
   private static void syncModelItemLinkChild(CacheDocument cacheDocument, EPMNDModelItemLink ndModelItemLink, CacheDocument.CacheModelItemLink cacheModelItemLink)
         throws WTException
   {
      ModelItemLink modelItemLink = cacheModelItemLink.getModelItemLink();

      if (!modelItemLink.getChildMaster().getUniqueId().equals(ndModelItemLink.getChildUniqueId()))
      {
         //Get the MIL Child
         CacheDocument.CacheModelItem cacheChild = (CacheDocument.CacheModelItem)cacheDocument.getModelItem(ndModelItemLink.getChildUniqueId());

         if (cacheChild != null)
         {
            try
            {
               modelItemLink.setChildMaster(cacheChild.getModelItem().getMaster());
               cacheModelItemLink.markAsModified();
            }
            catch(WTPropertyVetoException ex)
            {
                throw new WTException("Could not update child for ModelItemLink " + modelItemLink.getUniqueId());
            }
         }
      }
   }

   /**
    * Keys are link unique ids. All cached links start in toRemove, and each neutral match takes
    * its cached link out again. What remains are cached links absent from the neutral side;
    * unmatched neutral links go to toCreate.
    */
   private static void diffModelItemLinks(Map cacheModelItemLinks, Collection<EPMNDModelItemLink> ndModelItemLinks,
      List toCreate, Map toUpdate, List toRemove) throws WTException
   {
      CacheDocument.CacheModelItem cacheDocModelItem = null;
      ModelItem docModelItem = null;
     //diff
     toRemove.addAll(cacheModelItemLinks.values());
     for(Iterator iter = ndModelItemLinks.iterator(); iter.hasNext();)
     {
        EPMNDModelItemLink ndModelItemLink = (EPMNDModelItemLink)iter.next();
        CacheDocument.CacheModelItemLink cacheModelItemLink = (CacheDocument.CacheModelItemLink)cacheModelItemLinks.get(ndModelItemLink.getUniqueId());


        if (cacheModelItemLink != null)
        {
           toUpdate.put(ndModelItemLink, cacheModelItemLink);
           toRemove.remove(cacheModelItemLink);
        }
        else
        {
           toCreate.add(ndModelItemLink);
        }

     }
   }

   /**
    * Creates each neutral link under the same parent; the first invalid link throws and stops the
    * rest.
    */
   private static void createNewModelItemLinks(Cache cache, CacheDocument cacheDocument, String parentId,
         Collection<EPMNDModelItemLink> ndModelItemLinks)
         throws WTException
   {
      if (ndModelItemLinks != null)
      {
         for(Iterator iter = ndModelItemLinks.iterator(); iter.hasNext();)
         {
            EPMNDModelItemLink ndModelItemLink = (EPMNDModelItemLink)iter.next();
            createNewModelItemLink(cache, cacheDocument, parentId, ndModelItemLink);
         }
      }
   }

   /**
    * Returns null for a null parent id or a null link. Both ends must already be cached model
    * items; a missing parent or child raises an EPMException naming the link. The new link gets
    * the neutral unique id, link type and optional soft type, then is synced like an existing
    * link, so every field starts from the neutral values.
    */
   private static CacheDocument.CacheModelItemLink createNewModelItemLink(Cache cache, CacheDocument cacheDocument,
         String parentId, EPMNDModelItemLink ndModelItemLink)
         throws WTException
   {
      CacheDocument.CacheModelItem cacheParent = null;
      CacheDocument.CacheModelItem cacheChild = null;
      CacheDocument.CacheModelItemLink retValue = null;

      if(parentId == null || ndModelItemLink == null)
         return retValue;

      cacheParent = (CacheDocument.CacheModelItem)cacheDocument.getModelItem(parentId);
      cacheChild = (CacheDocument.CacheModelItem)cacheDocument.getModelItem(ndModelItemLink.getChildUniqueId());

      if(cacheParent == null)
         throw new EPMException("Invalid model item link \"" + ndModelItemLink.getUniqueId() + "\" parent does not exist \"" + parentId + "\"");

      if(cacheChild == null)
         throw new EPMException("Invalid model item link \"" + ndModelItemLink.getUniqueId() + "\" child does not exist \"" + ndModelItemLink.getChildUniqueId() + "\"");

      TypeDefinitionReference softTypeRef = null;
      if(ndModelItemLink.getSoftType() != null)
         softTypeRef = ndModelItemLink.getSoftType().getTypeDefinitionReference();

      retValue = cacheDocument.createNewModelItemLink(cacheParent, cacheChild, ndModelItemLink.getUniqueId(), ndModelItemLink.getLinkType(), softTypeRef);

      syncModelItemLink(ndModelItemLink, retValue);

      return retValue;
   }

   /**
    * Copies reference designator, quantity, orientation, item number, item name and attributes
    * from the neutral link, marking the cached link modified for each change. A property veto
    * becomes an EPMException.
    */
   private static void syncModelItemLink(EPMNDModelItemLink ndModelItemLink, CacheDocument.CacheModelItemLink cacheModelItemLink)
         throws WTException
   {
      String newRefDes = null, oldRefDes = null;
      ModelItemLink modelItemLink = cacheModelItemLink.getModelItemLink();
      try
      {
         // RefDes
         newRefDes = ndModelItemLink.getReferenceDesignator();
         // Empty text is treated as null, so an empty neutral designator and a missing stored one
         // count as equal.
         if(newRefDes != null && newRefDes.equals(""))
            newRefDes = null;
         oldRefDes = modelItemLink.getReferenceDesignator();
         if(!compareObjectsNullsEqual(newRefDes, oldRefDes))
         {
            modelItemLink.setReferenceDesignator(newRefDes);
            cacheModelItemLink.markAsModified();
         }

         // quantity
         Quantity newQty = ndModelItemLink.getQuantity();
         // A null neutral quantity leaves the stored quantity unchanged; only a non-null quantity
         // that differs replaces it.
         if(newQty != null && !newQty.equals(modelItemLink.getQuantity()))
         {
            modelItemLink.setQuantity(newQty);
            cacheModelItemLink.markAsModified();
         }

         // Orientation
         EPMNDTransform logicalOrientation = ndModelItemLink.getOrientation();
         if(logicalOrientation==null) {
            if(modelItemLink.getOrientation() != null)
            {
               modelItemLink.setOrientation(null);
               cacheModelItemLink.markAsModified();
            }
         } else {
            // compute the matrix here
            double[] rot1 = logicalOrientation.getRotation1();
            double[] rot2 = logicalOrientation.getRotation2();
            double[] rot3 = logicalOrientation.getRotation3();
            double[] trans = logicalOrientation.getTranslation();
            Matrix3d rot = new Matrix3d(
               rot1[0], rot1[1], rot1[2],
               rot2[0], rot2[1], rot2[2],
               rot3[0], rot3[1], rot3[2] );
            Vector3d t = new Vector3d(trans[0],trans[1],trans[2]);
            Matrix4d matrix = new Matrix4d(rot, t, 1.0);
            Transform t2 = modelItemLink.getOrientation();
            if(t2 == null) {
               modelItemLink.setOrientation(Transform.newTransform(matrix));
               cacheModelItemLink.markAsModified();
            } else if(!matrix.equals(t2.toMatrix4d())){
               modelItemLink.setOrientation(Transform.newTransform(matrix));
               cacheModelItemLink.markAsModified();
            }
         }



         // Item Number
         Integer newItemNumber = ndModelItemLink.getItemNumber();
         // Item number uses null-aware equality, so clearing it on the neutral side clears it
         // here.
         if(!compareObjectsNullsEqual(newItemNumber, modelItemLink.getItemNumber()))
         {
            modelItemLink.setItemNumber(newItemNumber);
            cacheModelItemLink.markAsModified();
         }

         // Item Name
         String newItemName = ndModelItemLink.getItemName();
         // Empty item names are normalized to null, like the designator.
         if(newItemName != null && newItemName.equals(""))
            newItemName = null;

         if(!compareObjectsNullsEqual(newItemName, modelItemLink.getItemName()))
         {
            modelItemLink.setItemName(newItemName);
            cacheModelItemLink.markAsModified();
         }

         // Attribute sync reports whether anything changed, and that result decides the extra
         // modified mark.
         Collection ndAttr = ndModelItemLink.getAttributes();
         if(EPMAttributeHelper.processAttributes(cacheModelItemLink, ndAttr))
            cacheModelItemLink.markAsModified();
      }
      catch( WTPropertyVetoException ex )
      {
         throw new EPMException( ex );
      }
   }

   /**
    * Instance entry point for model-item sync; does nothing when either document is missing.
    */
   private void processModelItems() throws WTException
   {
      Cache cache = getUpload().getCache();
      CacheDocument cacheDocument = getCachedDocument();
      EPMNDDocument nddocument = getNDDocument();
      if(cacheDocument != null && nddocument != null)
      {
         Collection ndModelItems = nddocument.getModelItems();
         processModelItems(cache, cacheDocument, ndModelItems);
      }
   }

   /**
    * Syncs a document's cached model items with the neutral list. With no cached items, all
    * neutral items are created. With no neutral items, eligible cached items are removed.
    * Otherwise a diff by unique id feeds create, update and remove.
    */
   private static void processModelItems(Cache cache, CacheDocument cacheDocument, Collection<EPMNDModelItem> ndModelItems) throws WTException
   {
      if (cacheDocument != null)
      {
         Map cacheModelItems = cacheDocument.getModelItems();
         //if no links on the Cache -> New Model Items Links
         if (cacheModelItems == null || cacheModelItems.size() == 0 )
         {
            if(ndModelItems ==  null || ndModelItems.size() == 0)
               return;
            else
               createNewModelItems(cache, cacheDocument, ndModelItems);
         }
         //if no links on the ND -> delete all cache links connected to the part
         else if(ndModelItems ==  null || ndModelItems.size() == 0)
         {
            removeModelItems(cacheDocument, cacheModelItems.values());
         }
         //Else Diff on basis of unique IDs
         else
         {
            List toCreate = new ArrayList();
            Map toUpdate = new HashMap();
            List toRemove = new ArrayList();
            diffModelItems(cacheModelItems, ndModelItems, toCreate, toUpdate, toRemove);
            if(toCreate.size() > 0)
            {
               createNewModelItems(cache, cacheDocument,toCreate );
            }
            if(toUpdate.size() > 0)
            {
               updateModelItems(cache, cacheDocument,toUpdate);
            }
            if(toRemove.size() > 0 )
            {
               removeModelItems( cacheDocument, toRemove );
            }
         }

      }
   }

   /**
    * Marks for deletion only file-based items and the document's root item. Any other cached item
    * survives, even when the neutral side no longer lists it.
    */
   private static void removeModelItems(CacheDocument cacheDocument, Collection cacheModelItems) throws WTException
   {
      if (cacheModelItems != null && cacheModelItems.size() > 0)
      {
         for(Iterator iter = cacheModelItems.iterator(); iter.hasNext();)
         {
            CacheDocument.CacheModelItem cacheModelItem = (CacheDocument.CacheModelItem)iter.next();


            //Only file based ModelItems and the Root Item are deleted
            if(!cacheModelItem.getModelItem().isFilebased() &&
                 (cacheDocument.getRootModelItem() == null ||
                        !cacheDocument.getRootModelItem().getModelItem().getUniqueId().equals(cacheModelItem.getModelItem().getUniqueId()))
              )

               continue;

            cacheModelItem.markForDeletion();
         }
      }
   }

   /**
    * The map runs from neutral item to cached item. As with removal, only file-based items and the
    * root are synced; other items keep their stored values.
    */
   private static void updateModelItems(Cache cache, CacheDocument cacheDocument, Map toUpdate) throws WTException
   {
      if (toUpdate != null)
      {
         for(Iterator iter = toUpdate.entrySet().iterator(); iter.hasNext();)
         {
            Map.Entry entry = (Map.Entry)iter.next();
            EPMNDModelItem ndModelItem = (EPMNDModelItem)entry.getKey();
            CacheDocument.CacheModelItem cacheModelItem =(CacheDocument.CacheModelItem) entry.getValue();

            boolean resumeOperation = true;

           //Exclude all Model Items not created by the Import or the Root
          if(!cacheModelItem.getModelItem().isFilebased() &&
                 (cacheDocument.getRootModelItem() == null ||
                        !cacheDocument.getRootModelItem().getModelItem().getUniqueId().equals(cacheModelItem.getModelItem().getUniqueId()))
              )
            resumeOperation = false;
          if(resumeOperation)
             syncModelItem(ndModelItem, cacheModelItem);
         }
      }
   }

   /**
    * Keys are model item unique ids. Every cached item starts in toRemove and is taken out again
    * when the neutral list names it; unmatched neutral items go to toCreate.
    */
   private static void diffModelItems(Map<String, CacheDocument.CacheModelItem> cacheModelItems, Collection<EPMNDModelItem> ndModelItems,
      List toCreate, Map toUpdate, List toRemove) throws WTException
   {
      CacheDocument.CacheModelItem cacheDocModelItem = null;
      ModelItem docModelItem = null;
      //diff
      toRemove.addAll(cacheModelItems.values());
      for(Iterator iter = ndModelItems.iterator(); iter.hasNext();)
      {
         EPMNDModelItem ndModelItem = (EPMNDModelItem)iter.next();
         CacheDocument.CacheModelItem cacheModelItem = (CacheDocument.CacheModelItem)cacheModelItems.get(ndModelItem.getUniqueId());


         if (cacheModelItem != null)
         {
            toUpdate.put(ndModelItem, cacheModelItem);
            toRemove.remove(cacheModelItem);
         }
         else
         {
            toCreate.add(ndModelItem);
         }
      }
   }

   /**
    * Create new model items
    **/
   protected static void createNewModelItems(Cache cache, CacheDocument cacheDocument, Collection<EPMNDModelItem> ndModelItems) throws WTException
   {
      // Each neutral item goes through createNewModelItem outside export mode, so items that are
      // not file based produce no cache entry.
      if (ndModelItems != null)
      {
         for(Iterator iter = ndModelItems.iterator(); iter.hasNext();)
         {
            EPMNDModelItem ndModelItem = (EPMNDModelItem)iter.next();
            CacheDocument.CacheModelItem newCacheModelItem =
                 createNewModelItem(cache, cacheDocument, ndModelItem,false);
         }
      }
   }

   /**
    * Create new model item
    * cache - Cache reference
    * cacheDocument - cacheDocument
    * ndModelItem - EPM Representation of the ModelItem
    * exportMode - indicates if the operation is occuring in export mode
    * A CacheModelItem
    **/
   private static CacheDocument.CacheModelItem createNewModelItem(Cache cache, CacheDocument cacheDocument, EPMNDModelItem ndModelItem, boolean exportMode) throws WTException
   {
      CacheDocument.CacheModelItem modelItem = null;
      TypeDefinitionReference softTypeRef = null;

      //Only file based ModelItems are imported
      if (!ndModelItem.isFilebased() && !exportMode)
         return modelItem ;

     // Create the model item
     if(ndModelItem.getSoftType() != null)
     {
       softTypeRef = ndModelItem.getSoftType().getTypeDefinitionReference();
     }

     // The cache entry is created with the neutral identity and type data, then filled from the
     // neutral item by syncModelItem, so new and updated items share one copy path.
     modelItem = cacheDocument.createNewModelItem(ndModelItem.getUniqueId(), ndModelItem.getName(), ndModelItem.isFilebased(), ndModelItem.getType(), ndModelItem.getSubType(), softTypeRef,exportMode);

     syncModelItem(ndModelItem, modelItem);
     return modelItem;
   }

  /**
   * Compares objects accounting for possible null values
   * Equality is defined as:
   * -both values are null or
   * -both objects are NOT null and equals(object1) returns true.
   * first - first object to compare
   * second - second object to comapre
   **/
   private static boolean compareObjectsNullsEqual(Object first, Object second)
   {
      // The first argument's equals decides: compareObjectsNullsEqual("a", null) is false, and
      // compareObjectsNullsEqual(null, null) is true.
      if(first == null)
      {
         return second == null ? true : false;
      }
      else
      {
         return first.equals(second);
      }
   }

   /**
    * Sync the cache to the representation
    * EPMNDModelItem - EPM Representation of the ModelItem
    * CacheModelItem - Cache Representation of the ModelItem
    **/
   private static void syncModelItem(EPMNDModelItem ndModelItem, CacheDocument.CacheModelItem cacheModelItem) throws WTException
   {
      // Every field follows the same pattern: read the neutral value, compare it with the stored
      // one, and only when they differ set it and mark the item modified.
      ModelItemSubType newSubType = null, oldSubType = null;
      ModelItem modelItem = cacheModelItem.getModelItem();
      try
      {
         // ItemSubType
         newSubType = ndModelItem.getSubType();
         oldSubType = modelItem.getItemSubType();
         if(!compareObjectsNullsEqual(newSubType, oldSubType))
         {
            modelItem.setItemSubType(newSubType);
            cacheModelItem.markAsModified();
         }
         // Status
         ModelItemStatus newStatus = ndModelItem.getStatus();
         ModelItemStatus objStatus = modelItem.getStatus();
         if(!compareObjectsNullsEqual(newStatus, objStatus))
         {
            modelItem.setStatus(newStatus);
            cacheModelItem.markAsModified();
         }

        // Revision number
         Integer newRevNumber = ndModelItem.getRevisionNumber();

         if(!compareObjectsNullsEqual(newRevNumber, modelItem.getRevisionNumber()))
         {
            modelItem.setRevisionNumber(newRevNumber);
            cacheModelItem.markAsModified();
         }

         //OwnerID
         long newOwnerId = ndModelItem.getOwnerId();
         // Owner id is a primitive long, so it is compared directly without null handling.
         if(newOwnerId != modelItem.getOwnerId())
         {
            modelItem.setOwnerId(newOwnerId);
            cacheModelItem.markAsModified();
         }


         //BomDesignation
         ModelItemBomDesignation newBomDesignation = ndModelItem.getBomDesignation();
         ModelItemBomDesignation modelItemBomDesignation = modelItem.getBomDesignation();

         if(!compareObjectsNullsEqual(newBomDesignation, modelItemBomDesignation))
         {
            modelItem.setBomDesignation(newBomDesignation);
            cacheModelItem.markAsModified();
         }


         // Description
         String newDescription =ndModelItem.getDescription();
         // Description, internal name and name all map empty text to null before comparing.
         if(newDescription != null && newDescription.equals(""))
            newDescription = null;
         if(!compareObjectsNullsEqual(newDescription, modelItem.getDescription()))
         {
            modelItem.setDescription(newDescription);
            cacheModelItem.markAsModified();
         }

         //InternalName
         String newInternalName =ndModelItem.getInternalName();
         if(newInternalName != null && newInternalName.equals(""))
            newInternalName = null;
         if(!compareObjectsNullsEqual(newInternalName, modelItem.getInternalName()))
         {
            modelItem.setInternalName(newInternalName);
            cacheModelItem.markAsModified();
         }

         //Control Characteristic
         Boolean newControlCharacteristic = ndModelItem.getControlCharacteristic();
         if(!compareObjectsNullsEqual(newControlCharacteristic, modelItem.getControlCharacteristic()))
         {
            modelItem.setControlCharacteristic(newControlCharacteristic);
            cacheModelItem.markAsModified();
         }

         //Name
         String newName =ndModelItem.getName();
         if(newName != null && newName.equals(""))
            newName = null;
         if(!compareObjectsNullsEqual(newName, modelItem.getName()))
         {
            modelItem.setName(newName);
            cacheModelItem.markAsModified();
         }

         Collection ndAttr = ndModelItem.getAttributes();
         if(EPMAttributeHelper.processAttributes(cacheModelItem, ndAttr))
            cacheModelItem.markAsModified();
      }
      catch( WTPropertyVetoException ex )
      {
         throw new EPMException( ex );
      }
   }


   /**
    * Syncs dependency links from processedDependencies rather than from the neutral document. If
    * upload() has not filled that list, the empty collection makes every cached dependency link of
    * the document be marked for deletion.
    */
   public void processDependencies() throws WTException
   {
      Cache cache = getUpload().getCache();
      CacheDocument cacheDocument = getCachedDocument();
      EPMNDDocument nddocument = getNDDocument();
      if(cacheDocument != null && nddocument != null)
      {
         //get Processed Dependenies... Use Local Dependency Value...
         Collection ndDependencies = getProcessedDependencies();
         processDependencies(cache, cacheDocument, ndDependencies);
      }
   }

   /**
    * Instance entry point that passes the neutral alternate representations to
    * processAlternateReps.
    */
   public void processAlternateRepresentations() throws WTException
   {
      CacheDocument cacheDocument = getCachedDocument();
      EPMNDDocument nddocument = getNDDocument();
      if (cacheDocument != null && nddocument != null)
      {
         Collection ndAlternateReps = nddocument.getAlternateRepresentations();
         processAlternateReps(cacheDocument, ndAlternateReps);
      }
   }

   /**
    * Validates the neutral alternate representations, then updates the cached ones when any exist,
    * or creates new ones otherwise. With no neutral representations, every cached one is marked
    * for deletion.
    */
   public static void processAlternateReps(CacheDocument cacheDocument, Collection ndAlternateReps) throws WTException
   {
      if (cacheDocument != null)
      {
         Collection cacheAlternateReps = cacheDocument.getAlternateRepresentations();

         if (ndAlternateReps != null && ndAlternateReps.size() > 0)
         {
            EPMNDResultRule ndResultRule = null;
            // Each representation that has result rules must have exactly one rule without a
            // reference-designator path, and every other rule's path must start at the root node.
            // A second pathless rule, a path not starting at the root, or no pathless rule at all
            // each raises a non-overridable conflict.
            for(Iterator iter = ndAlternateReps.iterator(); iter.hasNext();)
            {
               EPMNDAlternateRepresentation ndAltRep = (EPMNDAlternateRepresentation)iter.next();
               Collection ndResultRules = ndAltRep.getResultRules();


               // A representation without result rules skips this validation entirely.
               if (ndResultRules == null || ndResultRules.size() == 0)
                  continue;

               boolean rootResultFound = false;
               for(Iterator i=ndResultRules.iterator();i.hasNext();)
               {
                  EPMNDResultRule rule = (EPMNDResultRule)i.next();
                  EPMNDId[] refDesPath = rule.getRefDesPath();
                  if (refDesPath == null)
                  {
                     //Check for multiple root result rules
                     if (rootResultFound)
                     {
                        throw new EPMUploadNonoverridableConflictException(cacheDocument.getDocument(),"wt.epm.upload.EPMUploadConflictsRB", "49");
                     }
                     rootResultFound = true;
                  }
                  else
                  {
                     // Only the first path element is checked against the root node path.
                     if (!RuleProcessorUtil.ROOTNODEPATH.equals(refDesPath[0].getId().toString()))
                     {
                        throw new EPMUploadNonoverridableConflictException(cacheDocument.getDocument(),"wt.epm.upload.EPMUploadConflictsRB", "40");
                     }
                  }
               }

               if (!rootResultFound)
               {
                  throw new EPMUploadNonoverridableConflictException(cacheDocument.getDocument(),"wt.epm.upload.EPMUploadConflictsRB", "46");
               }
            }

            if (cacheAlternateReps !=  null && cacheAlternateReps.size() > 0)
            {
                updateAlternateRepresentations(cacheDocument, ndAlternateReps, cacheAlternateReps);
            }
            else
            {
               createNewAlternateRepresentations(cacheDocument, ndAlternateReps);
            }
         }
         else
         {
            if ( cacheAlternateReps != null && cacheAlternateReps.size() > 0 )
               removeAlternateRepresentations( cacheAlternateReps );
         }
      }
   }


   /**
    * At most one neutral representation is accepted here; more raise a non-overridable conflict.
    * Every cached representation is synced against that one: header fields first, then result
    * rules, and finally definition rules when the checks allow them to be replaced.
    */
   private static void updateAlternateRepresentations(CacheDocument cacheDocument, Collection ndAlternateReps,
      Collection cacheAlternateReps)  throws WTException
   {
      //Only one alternate represenation allowed
      if(ndAlternateReps.size() > 1)
         throw new EPMUploadNonoverridableConflictException( cacheDocument.getDocument(),
                                                             "wt.epm.upload.EPMUploadConflictsRB",
                                                             "42" );

      for(Iterator i=ndAlternateReps.iterator();i.hasNext();)
      {
         EPMNDAlternateRepresentation ndAlternateRep = (EPMNDAlternateRepresentation)i.next();
         Collection ndDefinitionRules = ndAlternateRep.getDefinitionRules();
         Collection ndResultRules = ndAlternateRep.getResultRules();
         Map cachedDefinedResultRules = null;
         Map cacheDefinitionRulesMap = null;
         CacheAlternateRepresentation cacheAlternateRep = null;

         for( Iterator iter = cacheAlternateReps.iterator(); iter.hasNext(); )
         {
            cacheAlternateRep = (CacheAlternateRepresentation)iter.next();

            //perform sync first
            syncAlternateReps( ndAlternateRep, cacheAlternateRep );

            cacheDefinitionRulesMap = cacheAlternateRep.getCacheDefinitionRulesMap();
            cachedDefinedResultRules = cacheAlternateRep.getCachedDefinedResultRules();
            boolean deleteDefinitionRules = false;


            // With no defined result rules cached yet, the neutral ones are created directly. A
            // representation with no neutral result rules skips the rest of this iteration,
            // including the definition-rule step.
            if(cachedDefinedResultRules == null || cachedDefinedResultRules.size() == 0)
            {
               //No annotations on the represenation yet, create new...
               if (ndResultRules == null || ndResultRules.size() == 0)
                  continue;
               deleteDefinitionRules = checkDefRuleDeleteAllowed(cacheDocument, cacheDefinitionRulesMap.values());
               cacheAlternateRep.createNewResultRules( ndResultRules, true );
            }
            else
            {
               //Check if there are any result rules to add.. If not throw exception
               if (ndResultRules == null || ndResultRules.size() == 0)
               {
                  throw new EPMUploadNonoverridableConflictException(cacheDocument.getDocument(),"wt.epm.upload.EPMUploadConflictsRB", "51");
               }

               Collection toCreate = new ArrayList();
               Map toUpdate = new HashMap();
               Collection toRemove = new ArrayList();

                //Do Diff
                diffResultRules(cachedDefinedResultRules, ndResultRules, toCreate, toUpdate, toRemove);

                // Any created or removed result rule means the definition rules may need
                // replacing, which checkDefRuleDeleteAllowed permits or refuses.
                if(toCreate.size() > 0 || toRemove.size() > 0 )
                   deleteDefinitionRules = checkDefRuleDeleteAllowed(cacheDocument, cacheDefinitionRulesMap.values());
                boolean reassociationNeeded = false;

                if(toRemove.size() > 0)
                {
                   cacheAlternateRep.removeResultRules( toRemove );
                   reassociationNeeded = true;
                }
                if(toCreate.size() > 0)
                {
                   cacheAlternateRep.createNewResultRules( toCreate, false );
                   reassociationNeeded = true;
                }
                if(toUpdate.size() > 0)
                {
                   // An update asks for that permission only when a rule really changed and
                   // permission was not already granted.
                   if(updateResultRules(cacheAlternateRep, toUpdate) )
                   {
                      reassociationNeeded = true;
                      if (!deleteDefinitionRules)
                         deleteDefinitionRules = checkDefRuleDeleteAllowed(cacheDocument, cacheDefinitionRulesMap.values());
                   }
                }

                //Recreate the placeholders for the good measure
                if(reassociationNeeded)
                {
                   // After any change to the result rules, placeholder rules are rebuilt from the
                   // defined rules and added as cache result rules.
                   Map  placeHolderRules = cacheAlternateRep.createPlaceHolderResultRules( cacheAlternateRep.getExistingDefinedRules(true) );
                   if ( placeHolderRules != null && placeHolderRules.size() > 0)
                      cacheAlternateRep.createCacheResultRules( placeHolderRules.values() );
                }
            }

           // Replacing definition rules removes all cached ones, then creates new ones from the
           // existing defined rules.
           if(deleteDefinitionRules)
           {
              //Delete pre existing definition rules and create new ones....
              cacheAlternateRep.removeDefinitionRules( cacheDefinitionRulesMap.values() );
              cacheAlternateRep.createNewDefinitionRules( cacheAlternateRep.getExistingDefinedRules(false) );
           }
         }
      }
   }


   /**
    * Keys are definition rule order numbers. Matched cached rules go to toUpdate and leave
    * toRemove; unmatched neutral rules go to toCreate.
    */
   private static void diffDefinitionRules(Map<Integer, CacheDefinitionRule> cacheDefinitionRules, Collection<EPMNDDefinitionRule> ndDefinitionRules, Collection toCreate, Map toUpdate, Collection toRemove) throws WTException
   {
      CacheDefinitionRule cacheDefinitionRule = null;
      EPMDefinitionRule eoDefinitionRule = null;
      //diff
      toRemove.addAll(cacheDefinitionRules.values());
      for(Iterator iter = ndDefinitionRules.iterator(); iter.hasNext();)
      {
         EPMNDDefinitionRule ndDefinitionRule = (EPMNDDefinitionRule)iter.next();
         cacheDefinitionRule = (CacheDocument.CacheAlternateRepresentation.CacheDefinitionRule)cacheDefinitionRules.get(ndDefinitionRule.getOrder());

         if (cacheDefinitionRule != null)
         {
            toUpdate.put(ndDefinitionRule, cacheDefinitionRule);
            toRemove.remove(cacheDefinitionRule);
         }
         else
         {
            toCreate.add(ndDefinitionRule);
         }

      }
   }

   /**
    * Keys are reference-designator paths joined by getPathAsString. The root rule has a null path,
    * so it matches a cached rule stored under a null key. All cached rules start in toRemove.
    */
   private static void diffResultRules(Map<String, CacheResultRule> cacheAltRepResultRules, Collection<EPMNDResultRule> ndResultRules, Collection toCreate, Map toUpdate, Collection toRemove) throws WTException
   {
      CacheResultRule cacheResultRule = null;
      EPMResultRule eoResultRule = null;
      //diff
      toRemove.addAll(cacheAltRepResultRules.values());
      for(Iterator iter = ndResultRules.iterator(); iter.hasNext();)
      {
         EPMNDResultRule ndResultRule = (EPMNDResultRule)iter.next();
         cacheResultRule = (CacheResultRule)cacheAltRepResultRules.get(getPathAsString( ndResultRule.getRefDesPath() ) );

         if (cacheResultRule != null)
         {
            toUpdate.put(ndResultRule, cacheResultRule);
            toRemove.remove(cacheResultRule);
         }
         else
         {
            toCreate.add(ndResultRule);
         }

      }
   }



   /**
    * Syncs each matched pair of neutral and cached definition rules.
    */
   private static void updateDefinitionRules(CacheAlternateRepresentation cacheAlternateRep, Map toUpdate ) throws WTException
   {
      if (toUpdate != null)
      {
         for(Iterator iter1 = toUpdate.entrySet().iterator(); iter1.hasNext();)
         {
            Map.Entry entry = (Map.Entry)iter1.next();
            EPMNDDefinitionRule ndRule = (EPMNDDefinitionRule)entry.getKey();
            CacheDefinitionRule cacheRule = (CacheDefinitionRule)entry.getValue();

            syncDefinitionRules(cacheAlternateRep, ndRule, cacheRule);
         }
      }

   }


   /**
    * Returns true when at least one rule changed. Every pair is synced even after the first
    * change, so the loop does not stop early.
    */
   private static boolean updateResultRules(CacheAlternateRepresentation cacheAlternateRep, Map toUpdate ) throws WTException
   {
      boolean retValue = false;
      if (toUpdate != null)
      {
         for(Iterator iter1 = toUpdate.entrySet().iterator(); iter1.hasNext();)
         {
            Map.Entry entry = (Map.Entry)iter1.next();
            EPMNDResultRule ndRule = (EPMNDResultRule)entry.getKey();
            CacheResultRule cacheRule = (CacheResultRule)entry.getValue();

            if (syncResultRules(cacheAlternateRep, ndRule, cacheRule))
               retValue = true;
         }
      }
      return retValue;
   }

   /**
    * Copies the representation id, general attributes, application attributes and master
    * representation id, marking the representation modified per change. A veto becomes a
    * WTException.
    */
   private static void syncAlternateReps(EPMNDAlternateRepresentation ndAltRep, CacheAlternateRepresentation cacheAltRep) throws WTException
   {
      AlternateRepresentation altRep = cacheAltRep.getAlternateRepresentation();

      try
      {
        //alternateRepID
         int newAlternateRepID = ndAltRep.getAlternateRepID();
         if (newAlternateRepID != altRep.getAlternateRepID())
         {
            altRep.setAlternateRepID( newAlternateRepID );
            cacheAltRep.markAsModified();
         }

         //Gen Attrs
         int newGenAttrs = ndAltRep.getGenAttrs();
         if (newGenAttrs != altRep.getGenAttrs())
         {
            altRep.setGenAttrs( newGenAttrs );
            cacheAltRep.markAsModified();
         }

         //App Attrs
         int newAppAttrs = ndAltRep.getAppAttrs();
         if (newAppAttrs != altRep.getAppAttrs())
         {
            altRep.setAppAttrs( newAppAttrs );
            cacheAltRep.markAsModified();
         }

         //Master Rep ID
         int newMasterRepID = ndAltRep.getMasterRepID();
         if (newMasterRepID != altRep.getMasterRepID())
         {
            altRep.setMasterRepID( newMasterRepID );
            cacheAltRep.markAsModified();
         }
      }
      catch( WTPropertyVetoException ex )
      {
         throw new WTException( ex );
      }
   }

   /**
    * Syncs one definition rule field by field. Action and representation types compare by
    * identity, and statement and substitute id are null-aware. Scope compares by its computed path
    * string but stores the neutral scope object.
    */
   private static void syncDefinitionRules(CacheAlternateRepresentation cacheAltRep, EPMNDDefinitionRule ndRule, CacheDefinitionRule cacheRule) throws WTException
   {
      EPMDefinitionRule definitionRule = cacheRule.getDefinitionRule();
      try
      {
        //Action Type
         EPMRuleActionType newActionType = ndRule.getActionType();
         if (newActionType != definitionRule.getActionType() )
         {
            definitionRule.setActionType( newActionType );
            cacheRule.markAsModified();
         }

         //Representation Type
         EPMRepRuleType newRepType = ndRule.getRepresentationType();
         if (newRepType != definitionRule.getRepresentationType() )
         {
            definitionRule.setRepresentationType( newRepType );
            cacheRule.markAsModified();
         }


         //Level
         int newLevel = ndRule.getLevel();
         if (newLevel != definitionRule.getLevel() )
         {
            definitionRule.setLevel( newLevel );
            cacheRule.markAsModified();
         }

         //Statement
         String newStatement = ndRule.getStatement();
         if (newStatement == null)
         {
            if (definitionRule.getStatement() != null)
            {
               definitionRule.setStatement(null);
               cacheRule.markAsModified();
            }
         }
         else
         {
            String oldStatement = definitionRule.getStatement();
            if (oldStatement == null || !newStatement.equals(oldStatement))
            {
               definitionRule.setStatement(newStatement);
               cacheRule.markAsModified();
            }
         }

         //Sub ND ID
         String newSubstituteNdID = ndRule.getSubstituteNdID();
         if (newSubstituteNdID == null)
         {
            if (definitionRule.getSubstituteNdID() != null)
            {
               definitionRule.setSubstituteNdID(null);
               cacheRule.markAsModified();
            }
         }
         else
         {
            String oldSubstituteNdID = definitionRule.getSubstituteNdID();
            if (oldSubstituteNdID == null || !newSubstituteNdID.equals(oldSubstituteNdID))
            {
               definitionRule.setSubstituteNdID( newSubstituteNdID );
               cacheRule.markAsModified();
            }
         }
         //Scope
         String newScopePath = RuleProcessorUtil.getScopePath(ndRule.getScope());
         String oldScopePath = RuleProcessorUtil.getScopePath(definitionRule.getScope());
         if (newScopePath == null)
         {
            if (oldScopePath != null)
            {
               definitionRule.setScope(null);
               cacheRule.markAsModified();
            }
         }
         else
         {
            if (oldScopePath == null || !newScopePath.equals(oldScopePath))
            {
               definitionRule.setScope(ndRule.getScope());
               cacheRule.markAsModified();
            }
         }

         // Substitute Representation Info
         EPMNDSubstituteRepInfo newSubRepInfo = ndRule.getSubstituteRepInfo();
         EPMSubstituteRepInfo oldSubRepInfo = definitionRule.getSubstituteRepInfo();

         //If we are trying to set a new Substitute Rep info
		 boolean fixedSubRepInfo = false;
         // Substitute representation info is replaced by a freshly built object when its state id,
         // type or state name differs, and built new when none was stored. When both sides exist,
         // the neutral state name must be non-null, since equals is called on it.
         if (newSubRepInfo != null)
         {
            //Substitute Rep Info already set
            if (oldSubRepInfo != null )
            {
               if (newSubRepInfo.getStateID() != oldSubRepInfo.getStateID() ||
                   newSubRepInfo.getType() != oldSubRepInfo.getType() ||
                   !newSubRepInfo.getStateName().equals(oldSubRepInfo.getStateName()))
               {
                  EPMSubstituteRepInfo newRepInfo = EPMSubstituteRepInfo.newEPMSubstituteRepInfo();
                  newRepInfo.setStateID(newSubRepInfo.getStateID());
                  newRepInfo.setType(newSubRepInfo.getType());
                  if(!fixedSubRepInfo){
                     newRepInfo.setStateName(newSubRepInfo.getStateName());
                  }
                  definitionRule.setSubstituteRepInfo(newRepInfo);
                  cacheRule.markAsModified();
               }
            }
            else
            {
               EPMSubstituteRepInfo newRepInfo = EPMSubstituteRepInfo.newEPMSubstituteRepInfo();
               newRepInfo.setStateID(newSubRepInfo.getStateID());
               newRepInfo.setType(newSubRepInfo.getType());
               newRepInfo.setStateName(newSubRepInfo.getStateName());
               definitionRule.setSubstituteRepInfo(newRepInfo);
               cacheRule.markAsModified();
            }
         }
         else if(oldSubRepInfo != null)
         {
            // When the neutral rule has no info but the stored rule does, the info is cleared and
            // the rule marked modified.
            if(!fixedSubRepInfo){
                definitionRule.setSubstituteRepInfo(null);
            }
            cacheRule.markAsModified();
         }
      }
      catch( WTPropertyVetoException ex )
      {
         throw new WTException( ex );
      }
   }

   /**
    * Syncs one result rule and returns whether anything changed; updateResultRules turns that
    * result into the reassociation trigger.
    */
   private static boolean syncResultRules(CacheAlternateRepresentation cacheAltRep, EPMNDResultRule ndRule, CacheResultRule cacheRule) throws WTException
   {

      boolean modified = false;
      EPMResultRule resultRule = cacheRule.getResultRule();

      try
      {
        //Action Type
         EPMRuleActionType newActionType = ndRule.getActionType();
         if (newActionType != resultRule.getActionType() )
         {
            resultRule.setActionType( newActionType );
            cacheRule.markAsModified();
            modified = true;
         }

         //Representation Type
         EPMRepRuleType newRepType = ndRule.getRepresentationType();
         if (newRepType != resultRule.getRepresentationType() )
         {
            resultRule.setRepresentationType( newRepType );
            cacheRule.markAsModified();
            modified = true;
         }

         //Defined boolean
         if (!resultRule.isDefined())
         {
            // A rule matched from the neutral side is set to defined if it was not.
            resultRule.setDefined( true );
            cacheRule.markAsModified();
            modified = true;
         }

         //Gen Attrs
         int newAttrs = ndRule.getAttrs();
         if (newAttrs!= resultRule.getAttrs() )
         {
            resultRule.setAttrs( newAttrs );
            cacheRule.markAsModified();
            modified = true;
         }
         //SetBy
         int newSetBy = ndRule.getSetBy();
         if (newSetBy != resultRule.getSetBy() )
         {
            resultRule.setSetBy( newSetBy );
            cacheRule.markAsModified();
            modified = true;
         }

         // A neutral substitute path is traced through the representation's member links. Element
         // 0 of the result is the path string; element 1 is the member link, when one is found.
         EPMNDId[] newSubstitutePath = ndRule.getSubstitutePath();
         Integer oldSubstituteCompID = resultRule.getSubstituteCompID();
         String oldSubstituteNDId = resultRule.getSubstituteNDId();

         String path = null;
         Object[] compIDResult = null;


         if (newSubstitutePath != null)
         {
            compIDResult = cacheAltRep.traceMemberLink(newSubstitutePath);
            path = (String)compIDResult[0];
         }

         //If a substitute path is specified and the existing rule is a substitute rule
         if(newSubstitutePath != null && resultRule.getActionType() == EPMRuleActionType.toEPMRuleActionType("SUBSTITUTE"))
         {
            // The action type tested above is the one just synced from the neutral rule. For a
            // SUBSTITUTE rule, the component id, neutral id and space name come from the traced
            // member link. They are rewritten only when the neutral id or the component id differs
            // from what is stored.
            if (compIDResult != null && compIDResult[1] != null)
            {
               EPMMemberLink memberLink = (EPMMemberLink)compIDResult[1];
               boolean substituteModified = false;
               //Set the compID
               String newSubstiteNDId = memberLink.getUniqueNDId();
               if (!newSubstiteNDId.equals(oldSubstituteNDId))
               {
                  substituteModified = true;
               }
               Integer newSubstituteCompID = memberLink.getIdentifier();
               if (newSubstituteCompID != null)
               {
                  if ( !newSubstituteCompID.equals(oldSubstituteCompID) )
                     substituteModified = true;
               }
               else if(oldSubstituteCompID != null )
                  substituteModified = true;

               if(substituteModified)
               {
                  resultRule.setSubstituteCompID(newSubstituteCompID);
                  resultRule.setSubstituteNDId(newSubstiteNDId);
                  resultRule.setSubstituteSpaceName(memberLink.getIdentifierSpaceName());
                  cacheRule.markAsModified();
                  modified = true;
               }
            }
         }
         else
         {
            // Otherwise, a rule that still holds a substitute neutral id has all its substitute
            // fields and its representation info cleared.
            if(oldSubstituteNDId != null )
            {
               resultRule.setSubstituteCompID(null);
               resultRule.setSubstituteNDId(null);
               resultRule.setSubstituteSpaceName(null);
               cacheRule.markAsModified();
               resultRule.setSubstituteRepInfo(null);
               modified = true;
            }
         }

         EPMNDSubstituteRepInfo newSubRepInfo = ndRule.getSubstituteRepInfo();
         EPMSubstituteRepInfo oldSubRepInfo = resultRule.getSubstituteRepInfo();

         // Representation info follows the same replace-when-different pattern used for definition
         // rules.
         if (newSubRepInfo != null)
         {
            //Substitute Rep Info already set
            if (oldSubRepInfo != null )
            {
               if (newSubRepInfo.getStateID() != oldSubRepInfo.getStateID() ||
                   newSubRepInfo.getType() != oldSubRepInfo.getType() ||
                   !newSubRepInfo.getStateName().equals(oldSubRepInfo.getStateName()))
               {
                  EPMSubstituteRepInfo newRepInfo = EPMSubstituteRepInfo.newEPMSubstituteRepInfo();
                  newRepInfo.setStateID(newSubRepInfo.getStateID());
                  newRepInfo.setType(newSubRepInfo.getType());
                  newRepInfo.setStateName(newSubRepInfo.getStateName());
                  resultRule.setSubstituteRepInfo(newRepInfo);
                  cacheRule.markAsModified();
                  modified = true;
               }
            }
            else
            {
               EPMSubstituteRepInfo newRepInfo = EPMSubstituteRepInfo.newEPMSubstituteRepInfo();
               newRepInfo.setStateID(newSubRepInfo.getStateID());
               newRepInfo.setType(newSubRepInfo.getType());
               newRepInfo.setStateName(newSubRepInfo.getStateName());
               resultRule.setSubstituteRepInfo(newRepInfo);
               cacheRule.markAsModified();
               modified = true;
            }
         }
         else if(oldSubRepInfo != null)
         {
            // The substitute rep info of SUBSTITUTE_BY_ENVELOPE rules is kept
            if (resultRule.getActionType() != EPMRuleActionType.toEPMRuleActionType("SUBSTITUTE_BY_ENVELOPE") || resultRule.getRepresentationType() != EPMRepRuleType.toEPMRepRuleType("SUBSTITUTE_BY_ENVELOPE"))
            {
               // Without neutral info, stored info is dropped unless the rule's action type and
               // representation type are both SUBSTITUTE_BY_ENVELOPE.
               resultRule.setSubstituteRepInfo(null);
               cacheRule.markAsModified();
               modified=true;
            }
         }

         // For an envelope rule with a traced path, the path is recorded against the rule. If a
         // rule already exists at that path, it becomes this rule's referenced rule.
         if( path != null && resultRule.getActionType() == EPMRuleActionType.toEPMRuleActionType("SUBSTITUTE_BY_ENVELOPE") && resultRule.getRepresentationType() == EPMRepRuleType.toEPMRepRuleType("SUBSTITUTE_BY_ENVELOPE"))
         {
            CacheResultRule cacheResultRule = null;
            cacheAltRep.getSubstituteRule2SubstiPathMap().put(  resultRule, path );
            //If the rule already exists.. Set the reference rule
            if ( (cacheResultRule = cacheAltRep.getRuleByPath(path) ) != null )
            {
                  resultRule.setReferencedRule(cacheResultRule.getResultRule());
                  modified = true;
            }
         }
      }
      catch( WTPropertyVetoException ex )
      {
         throw new WTException( ex );
      }
      return modified;
   }


   /**
    * Syncs a document's dependency links with the given neutral dependencies; a null collection
    * skips everything, including derived-rule cleanup. A document whose image was converted to
    * standalone also has its derived representation rules marked for deletion.
    */
   public static void processDependencies(Cache cache, CacheDocument cacheDocument, Collection ndDependencies) throws WTException
   {
      if (cacheDocument != null && ndDependencies != null)
      {
         Map cacheDependencies = cacheDocument.getDependencyLinks();

         if (cacheDependencies == null || cacheDependencies.size() == 0 )
         {
            if(ndDependencies ==  null || ndDependencies.size() == 0)
               return;
            else
               createNewDependencies(cache, cacheDocument, ndDependencies);
         }
         //if no links on the ND -> delete all cache links connected to the part
         else if(ndDependencies ==  null || ndDependencies.size() == 0)
         {
            removeDependencies(cacheDependencies.values());
         }
         //Else Diff on basis of unique IDs
         else
         {
            List toCreate = new ArrayList();
            Map toUpdate = new HashMap();
            List toRemove = new ArrayList();
            diffDependencies(cacheDependencies, ndDependencies, toCreate, toUpdate, toRemove);
            if(toCreate.size() > 0)
            {
               createNewDependencies(cache, cacheDocument,toCreate );
            }
            if(toUpdate.size() > 0)
            {
               updateDependencies(cache, cacheDocument,toUpdate);
            }
            if(toRemove.size() > 0 )
            {
               removeDependencies( toRemove );
            }
         }

         if(cacheDocument.isImageConvertedToStandalone())
         {
            removeDerivedRepRules(cacheDocument.getDerivedRepRules());
         }
      }
   }



   /**
    * Keys are dependency unique ids. A neutral dependency with no cached link is created. A cached
    * link of the other kind, member versus reference, is recreated: the neutral one goes to
    * toCreate and the old link to toRemove. Otherwise the link is updated when its target master
    * is unchanged, and recreated when the target changed or is missing, except that an annotated
    * member link is updated in place. Unmatched cached links are removed.
    */
   protected static void diffDependencies(Map localDependencies, Collection dependencies, Collection toCreate, Map toUpdate, Collection toRemove) throws WTException
   {

      if(dependencies != null && dependencies.size() != 0 )
      {
         if(localDependencies != null && localDependencies.size() != 0)
         {
            Iterator it = null;
            // Copy of the cached keys. Each matched id is taken out, leaving the ids whose links
            // must be removed.
            Set deps = new HashSet(localDependencies.keySet());
            EPMNDDependency dependency = null;
            CacheDependencyLink localDependencyLink = null;
            WTCollection objectsModified = null;

            for(it = dependencies.iterator();it.hasNext();)
            {
               dependency = (EPMNDDependency) it.next();
               String uniqueID = dependency.getUniqueId();
               localDependencyLink = (CacheDependencyLink)localDependencies.get(uniqueID);
               if(localDependencyLink == null)
               {
                  toCreate.add(dependency);
               }
               else
               {
                  //check if the dependency link object is the same type...
                  if( !( ( (dependency instanceof EPMNDMemberLink) &&
                           (localDependencyLink.getPersistableObject() instanceof EPMMemberLink) ) ||
                           ( (dependency instanceof EPMNDReferenceLink) &&
                             (localDependencyLink.getPersistableObject() instanceof EPMReferenceLink))
                     ))
                  {
                     deps.remove(uniqueID);
                     toCreate.add(dependency);
                     toRemove.add(localDependencyLink);
                     continue;
                  }
                  else
                  {
                     //Collect the target documents whose CAD name differs from the ND one
                     ObjectIdentifier targetMasterId = dependency.getToMasterId();
                     // For a same-kind link, the cached target document with the neutral master id
                     // must carry the neutral CAD name. Each mismatching target is collected.
                     if (targetMasterId !=null)
                     {
                        CacheDocument cDocument = (CacheDocument)localDependencyLink.getCache().getCacheDocumentByMasterObjectIdentifier(targetMasterId);
                        if (cDocument!=null)
                        {
                           EPMDocument document = cDocument.getDocument();
                           if(!dependency.getToCadName().equals(document.getCADName()))
                           {
                              if(objectsModified == null )
                              {
                                objectsModified = new WTArrayList();
                              }
                              objectsModified.add(document);
                           }
                        }
                     }
                  }

                  //Check if RoleB changed: if it has, this is a recreate case not update
                  ObjectToObjectLink oToO = (ObjectToObjectLink)localDependencyLink.getPersistableObject();
                  ObjectIdentifier newChildMasterObjectId = (ObjectIdentifier)dependency.getToMasterId();
                  ObjectIdentifier roleBObjectId  = (ObjectIdentifier)oToO.getRoleBObjectId();

                  //Check if the object ids are the same
                  if(newChildMasterObjectId == null || !newChildMasterObjectId.equals(roleBObjectId))
                  {
                     //The 2 child object ids are not the same: annotated member links are updated, the rest is recreated
                     if (localDependencyLink.getPersistableObject() instanceof EPMMemberLink && dependency instanceof EPMNDMemberLink)
                     {
                        // An annotated member link keeps its identity even when its target master
                        // changes; updateDependencies then leaves its child as it is.
                        if (((EPMMemberLink)localDependencyLink.getPersistableObject()).isAnnotated())
                        {
                           deps.remove(uniqueID);
                           toUpdate.put(dependency, localDependencyLink);
                        }
                        else
                        {
                           deps.remove(uniqueID);
                           toCreate.add(dependency);
                           toRemove.add(localDependencyLink);
                        }
                     }
                     else
                     {
                        deps.remove(uniqueID);
                        toCreate.add(dependency);
                        toRemove.add(localDependencyLink);
                     }
                  }
                  else
                  {
                    deps.remove(uniqueID);
                    toUpdate.put(dependency, localDependencyLink);
                  }
               }
            }

            // Raised only after every dependency was examined, so one conflict lists all the
            // renamed targets at once.
            if(objectsModified!=null){
               throw new EPMUploadNonoverridableConflictException(objectsModified, "wt.epm.upload.EPMUploadConflictsRB", "21");
            }

            if(deps.size() > 0)
            {
               Collection value = new ArrayList(deps.size());
               Iterator depsIter = deps.iterator();
               while(depsIter.hasNext())
               {
                  Object key = depsIter.next();
                  value.add(localDependencies.get(key));
               }
               if(value.size() > 0)
                  toRemove.addAll(value);
            }
         }
         else
         {
            // No cached links: every neutral dependency is new.
            toCreate.addAll(dependencies);
         }
      }
      else
      {
         //Remove all exisiting Dependency Links
         toRemove.addAll(localDependencies.values());
      }
   }


  /**
   * Creates the links one by one; an invalid target stops the loop with an exception.
   */
  protected static void createNewDependencies(Cache cache, CacheDocument cacheDocument, Collection dependencies) throws WTException
  {
    if(dependencies != null)
    {
      EPMNDDependency dependency = null;
      for(Iterator i = dependencies.iterator(); i.hasNext();)
      {
         dependency = (EPMNDDependency)i.next();
         createNewDependency(cache, cacheDocument, dependency);
      }
   }
 }

  protected static void createNewAlternateRepresentations(CacheDocument cacheDocument, Collection ndAlternateReps) throws WTException
  {
    if(ndAlternateReps != null)
    {
      EPMNDAlternateRepresentation ndAlternateRep = null;
      for(Iterator i = ndAlternateReps.iterator(); i.hasNext();)
      {
         ndAlternateRep = (EPMNDAlternateRepresentation)i.next();
         createNewAlternateRepresentation(cacheDocument, ndAlternateRep);
      }
   }
 }

 /**
  * Creation is delegated to the cached document.
  */
 static public CacheDocument.CacheAlternateRepresentation createNewAlternateRepresentation(CacheDocument cacheDocument, EPMNDAlternateRepresentation ndAlternateRep)
 throws WTException
 {
   return cacheDocument.createNewAlternateRepresentation(ndAlternateRep);
 }



  /**
   * Creates one dependency link from the cached document to the cached document with the neutral
   * target CAD name, and throws an EPMException when that target is not cached. Member links get
   * their as-stored name and optional soft type and are then fully synced. Every other dependency
   * is treated as a reference link.
   */
  static public CacheDocument.CacheDependencyLink createNewDependency(Cache cache, CacheDocument cacheDocument, EPMNDDependency ndDependency) throws WTException
  {

      String targetCadName = ndDependency.getToCadName();
      CacheDocument targetCacheDocument = (CacheDocument)cache.getCacheDocumentByCADName(targetCadName);

      if(targetCacheDocument == null)
      {
         throw new EPMException("Invalid dependency \"" + ndDependency.getUniqueId() + "\" target model name \"" + targetCadName + "\"");
      }

      CacheDependencyLink cd = null;
      if(ndDependency instanceof EPMNDMemberLink)
      {
         TypeDefinitionReference softTypeRef = null;
         if(((EPMNDMemberLink)ndDependency).getSoftType() != null)
            softTypeRef = ((EPMNDMemberLink)ndDependency).getSoftType().getTypeDefinitionReference();
         cd = cacheDocument.createNewMemberLink(targetCacheDocument, ndDependency.getUniqueId(), ndDependency.getType(), ndDependency.getToAsStoredName(), softTypeRef);
         syncMemberLink( cacheDocument.getDocument(), targetCacheDocument.getDocument(), (EPMNDMemberLink)ndDependency, cd);



      }
      else
      {
         TypeDefinitionReference softTypeRef = null;
         EPMNDReferenceLink rl = (EPMNDReferenceLink)ndDependency;
         if(rl.getSoftType() != null)
            softTypeRef = rl.getSoftType().getTypeDefinitionReference();
         cd = cacheDocument.createNewReferenceLink(targetCacheDocument, rl.getUniqueId(), rl.getType(), rl.getReferenceType(), rl.getToAsStoredName(), softTypeRef);
         syncReferenceLink(cacheDocument.getDocument(), (EPMNDReferenceLink)ndDependency, cd );
      }

      return cd;
  }

   /**
    * Copies each member-link field from the neutral link, marking the cached link modified per
    * change. This covers ids, placement, quantity, suppressed and substitute flags, component
    * data, reference control, transform, the fixed flag and, for configurable parents, choice
    * assignments. The common dependency fields are synced last, outside the veto handler.
    */
   protected static void syncMemberLink(EPMDocument parent, EPMDocument child, EPMNDMemberLink memberLink, CacheDependencyLink cacheDepLink ) throws WTException
   {
      EPMMemberLink docEpmMemberLink = (EPMMemberLink) cacheDepLink.getDependencyLink();
      try
      {
         //Update the Ids
         syncMemberLinkIds(memberLink, cacheDepLink);

         // The neutral flag means the opposite of the stored one: neutral unplaced true matches
         // stored placed false. Equal values here therefore mean the two disagree, and the stored
         // flag is set to the negation.
         boolean placed = memberLink.isUnPlaced();
         if (placed == docEpmMemberLink.isPlaced())
         {
            docEpmMemberLink.setPlaced(!placed);
            cacheDepLink.markAsModified();
         }

         Quantity epmQuantity = memberLink.getQuantity();
         // A missing neutral quantity defaults to 1.0 in the parent master's default unit, or in
         // EPMUpload.DEFAULT_QUANTITY_UNIT when that unit is null. For example, a parent whose
         // master has no default unit gets 1.0 of the upload default.
         if(epmQuantity == null) {
            QuantityUnit defaultUnit = null;
            if(parent != null) {
               defaultUnit = ((EPMDocumentMaster)parent.getMaster()).getDefaultUnit();
            }
            if(defaultUnit == null) {
               defaultUnit = EPMUpload.DEFAULT_QUANTITY_UNIT;
            }
            epmQuantity = Quantity.newQuantity(1.0, defaultUnit);
         }

        if(!epmQuantity.equals(docEpmMemberLink.getQuantity()))
         {
            docEpmMemberLink.setQuantity(epmQuantity);
           cacheDepLink.markAsModified();
         }

         boolean suppressed = memberLink.isSuppressed();
         if(docEpmMemberLink.isSuppressed() != suppressed)
         {
            docEpmMemberLink.setSuppressed(suppressed);
            cacheDepLink.markAsModified();
         }

         boolean substitute = memberLink.isSubstitute();
         if(docEpmMemberLink.isSubstitute() != substitute)
         {
            docEpmMemberLink.setSubstitute(substitute);
            cacheDepLink.markAsModified();
         }

         // component name, number && revision number && layerIndex
         EPMNDComponent comp = memberLink.getComponent();
         // Component name maps empty text to null. Without a component, the name is null and the
         // number, revision number and layer index become -1.
         String newName = null, oldName = null;
         newName = (comp == null ? null : comp.getName());
         if(newName!=null && newName.equals(""))
            newName = null;
         if(newName == null)
         {
            oldName = docEpmMemberLink.getName();
            if(oldName != null)
            {
               docEpmMemberLink.setName(newName);
               cacheDepLink.markAsModified();
            }
         }
         else
         {
            oldName = docEpmMemberLink.getName();
            if(!newName.equals(oldName))
            {
               docEpmMemberLink.setName(newName);
               cacheDepLink.markAsModified();
            }
         }

         int newCompNumber = (comp == null ? -1 : comp.getNumber());
         if(docEpmMemberLink.getCompNumber() != newCompNumber)
         {
            docEpmMemberLink.setCompNumber(newCompNumber);
            cacheDepLink.markAsModified();
         }

         int newCompRevNumber = (comp == null ? -1 : comp.getRevNumber());
         if(docEpmMemberLink.getCompRevNumber() != newCompRevNumber)
         {
            docEpmMemberLink.setCompRevNumber(newCompRevNumber);
            cacheDepLink.markAsModified();
         }

          int newCompLayerIdx = (comp == null ? -1 : comp.getLayerIdx());
         if(docEpmMemberLink.getCompLayerIdx() != newCompLayerIdx)
         {
            docEpmMemberLink.setCompLayerIdx(newCompLayerIdx);
            cacheDepLink.markAsModified();
         }

         EPMNDReferenceControl nrc = memberLink.getReferenceControl();
         if(nrc == null)
         {
            if(docEpmMemberLink.getReferenceControl() != null)
            {
               docEpmMemberLink.setReferenceControl(null);
               cacheDepLink.markAsModified();
            }
         }
         else
         {
            // Reference control is replaced with a new object when none is stored or any of its
            // four fields differs.
            EPMCADReferenceControl orc = docEpmMemberLink.getReferenceControl();
            if(orc == null ||
               orc.getGeomRestr() != nrc.getGeomRestr() ||
               orc.isGeomRestrRecursive() != nrc.isGeomRestrRecursive() ||
               orc.getScope() != nrc.getScope() ||
               orc.getViolRestriction() != nrc.getViolRestriction())
            {
               docEpmMemberLink.setReferenceControl(
                  EPMCADReferenceControl.newEPMCADReferenceControl(
                     nrc.getGeomRestr(),
                     nrc.isGeomRestrRecursive(),
                     nrc.getScope(),
                     nrc.getViolRestriction() ) );
               cacheDepLink.markAsModified();
            }
         }

         // Transform matrix - for bulk templates transform is not set
         EPMDocSubType docSubType = ((EPMDocumentMaster)child.getMaster()).getDocSubType();
         EPMNDTransform epmTransform = memberLink.getTransform();
         if( epmTransform != null && docSubType != null && docSubType.equals(EPMDocSubType.toEPMDocSubType("BULKTEMPLATE")) )
         {
          if( docEpmMemberLink.getTransform()!=null ) {
             docEpmMemberLink.setTransform(null);
             cacheDepLink.markAsModified();
          }
          System.out.println("WARNING: Transform for Bulk Component ignored");
         }
         else if(epmTransform==null) {
            if(docEpmMemberLink.getTransform() != null)
            {
               docEpmMemberLink.setTransform(null);
               cacheDepLink.markAsModified();
            }
         }
         else
         {
            // compute the matrix here
            double[] rot1 = epmTransform.getRotation1();
            double[] rot2 = epmTransform.getRotation2();
            double[] rot3 = epmTransform.getRotation3();
            double[] trans = epmTransform.getTranslation();
            Matrix3d rot = new Matrix3d( rot1[0], rot1[1], rot1[2],
                           rot2[0], rot2[1], rot2[2],
                           rot3[0], rot3[1], rot3[2]);
            Vector3d t = new Vector3d(trans[0],trans[1],trans[2]);
            Matrix4d matrix = new Matrix4d(rot, t, 1.0);
            Transform t2 = docEpmMemberLink.getTransform();
            if(t2 == null) {
               docEpmMemberLink.setTransform(Transform.newTransform(matrix));
               cacheDepLink.markAsModified();
            } else if(!matrix.equals(t2.toMatrix4d())){
               docEpmMemberLink.setTransform(Transform.newTransform(matrix));
               cacheDepLink.markAsModified();
            }
         }

         boolean fixed = memberLink.isFixed();
         if(docEpmMemberLink.isFixed()!=fixed) {
            docEpmMemberLink.setFixed(fixed);
            cacheDepLink.markAsModified();
         }

         //Configurable module/assembly specific
         if(GenericHelper.isConfigurable((EPMDocumentMaster)parent.getMaster())){
            processChoiceLinks(cacheDepLink.getCache(),
                               cacheDepLink,
                               memberLink.getChoiceAssignments());
         }

      }
      catch( WTPropertyVetoException ex )
      {
         throw new EPMException( ex );
      }

      //Synch the links
      syncDependency(parent, memberLink, cacheDepLink);
   }


   /**
    * Syncs component identifiers. An Integer neutral id is stored directly as the link identifier,
    * together with the link's space name. An id of any other type, and each additional
    * EPMNDSpaceId, is queued by space name when absent or different. The queue is applied with one
    * addIDs call and one modified mark.
    */
   private static void syncMemberLinkIds(EPMNDMemberLink memberLink, CacheDependencyLink cacheDepLink) throws WTException
   {
      EPMMemberLink docEpmMemberLink = (EPMMemberLink) cacheDepLink.getDependencyLink();
      EPMNDComponent comp = memberLink.getComponent();
      EPMNDId ndID = (comp == null ? null : comp.getId());
      Map idsToSet = new HashMap();

      if(ndID != null)
      {
         Object value = ndID.getId();
         if(value != null)
         {
            String space = cacheDepLink.getSpaceName();
            if(value instanceof Integer)
            {
               if(!value.equals(docEpmMemberLink.getIdentifier()))
               {
                  try
                  {
                     docEpmMemberLink.setIdentifier((Integer)value);
                     docEpmMemberLink.setIdentifierSpaceName(space);
                     cacheDepLink.markAsModified();
                  }
                   catch( WTPropertyVetoException ex )
                   {
                      throw new WTException(ex);
                   }
               }
            }
            else
            {
               Object oID = (Object)cacheDepLink.getIdBySpace(space);
               if(oID == null)
               {
                  idsToSet.put(space, value);
               }
               else
               {
                  if(!value.equals(oID))
                     idsToSet.put(space, value);
               }
            }
         }
      }

      Collection others = memberLink.getOtherSpaceIds();
      if(others!=null && !others.isEmpty()) {
         EPMNDId other = null;
         String space = null;
         Object oID = null, value = null;
         Iterator iter = others.iterator();
         for(;iter.hasNext();)  {
            other = (EPMNDId) iter.next();
            // Other ids that are not space ids carry no space name and are skipped.
            if( !(other instanceof EPMNDSpaceId) )
               continue;
            space = ((EPMNDSpaceId)other).getSpaceName();
            oID = (Object)cacheDepLink.getIdBySpace(space);
            if(oID == null)  {
               idsToSet.put(space, other.getId());
            } else {
               value = other.getId();
               if(!value.equals(oID))
                  idsToSet.put(space, value);
            }
         }
      }

      if(!idsToSet.isEmpty()) {
         cacheDepLink.addIDs(idsToSet);
         cacheDepLink.markAsModified();
      }
   }

   /**
    * Reference links have no extra fields here, only the common dependency fields.
    */
   protected static void syncReferenceLink(EPMDocument parent, EPMNDReferenceLink referenceLink, CacheDependencyLink cacheDepLink ) throws WTException
   {
      syncDependency(parent, referenceLink, cacheDepLink);
   }

   /**
    * Syncs the fields every dependency shares: dependency type, required flag, as-stored child
    * name and attributes.
    */
   protected static void syncDependency(EPMDocument parent, EPMNDDependency depLink, CacheDependencyLink cacheDepLink ) throws WTException
   {
      EPMDependencyLink docDepLink = cacheDepLink.getDependencyLink();
      try
      {
         //DepType
         int newDepType = depLink.getType();
         if (newDepType != docDepLink.getDepType())
         {
            docDepLink.setDepType(newDepType);
            cacheDepLink.markAsModified();
         }

         //Required
         boolean required = depLink.isRequired();

         //setRequired is an unecessary operation if no change of status
         if(docDepLink.isRequired() != required)
         {
            docDepLink.setRequired(required);
            cacheDepLink.markAsModified();
         }

         //asStoredName
         String newAsStoredName = depLink.getToAsStoredName();
         // A null stored name counts as different, so a new name is set even when the neutral name
         // is also null.
         if(docDepLink.getAsStoredChildName() == null ||
               !(docDepLink.getAsStoredChildName()).equals(newAsStoredName))
         {
            docDepLink.setAsStoredChildName(newAsStoredName);
            cacheDepLink.markAsModified();
         }

         Collection ndAttr = depLink.getAttributes();
         if(EPMAttributeHelper.processAttributes(cacheDepLink, ndAttr))
            cacheDepLink.markAsModified();
      }
      catch( WTPropertyVetoException ex )
      {
         throw new EPMException( ex );
      }
   }


   /**
    * Syncs the structure annotations of a member link. With none on the neutral side, an annotated
    * link is made unannotated and its cached annotations are removed. Otherwise annotations are
    * rebuilt only when some are cached and their count differs from the neutral count. Equal
    * counts, or no cached map, leave the annotations untouched.
    */
   protected static void syncAnnotations(Cache cache, EPMNDMemberLink ndDepLink, CacheDependencyLink cacheDepLink ) throws WTException
   {

      EPMMemberLink docMemberLink = (EPMMemberLink)cacheDepLink.getDependencyLink();
      try
      {
         //Sync Up Annotations
         EPMNDStructureAnnotation annotations[] = ndDepLink.getStructureAnnotations();

         Map docAnnotations = cacheDepLink.getAnnotations();

         //If no more annotations or if annotations already null
         if(annotations == null || annotations.length == 0)
         {
            if(docMemberLink.isAnnotated())
            {
               docMemberLink.setAnnotated( false );
               if (docAnnotations != null)
               {
                  for(Iterator deletedAnnotationIds = docAnnotations.keySet().iterator(); deletedAnnotationIds.hasNext(); )
                  {
                     cacheDepLink.removeAnnotation((Integer)deletedAnnotationIds.next());
                  }
                  cacheDepLink.markAsModified();
               }
            }
         }
         else
         {
            //Number of annotations differs from the existing ones
            if (docAnnotations != null && docAnnotations.size() != annotations.length)
            {
               Iterator deletedAnnotationsIds = null;
               Collection deletedAnnotations = new HashSet();
               Collection cacheAnnotationData = new HashSet();
               CacheDocument.CacheAnnotation cacheAnnotation = null;
               CacheDocument.CacheAnnotationData cacheAnnotData = null;
               EPMStructureAnnotation eoAnnotationData = null;
               Integer annotationId = null;
               // Existing annotations and their data are collected first and marked for deletion
               // only after the new ones are built.
               if(docAnnotations != null)
               {
                  for( deletedAnnotationsIds = docAnnotations.keySet().iterator(); deletedAnnotationsIds.hasNext(); )
                  {
                     annotationId = (Integer)deletedAnnotationsIds.next();
                     cacheAnnotation = cacheDepLink.getCacheAnnotation(annotationId);
                     eoAnnotationData = cacheDepLink.getStructureAnnotation(annotationId);
                     cacheAnnotData = cacheAnnotation.getCacheAnnotationData();
                     if(cacheAnnotData!=null) {
                        cacheAnnotationData.add(cacheAnnotData);
                     }
                     deletedAnnotations.add(cacheAnnotation);
                  }
               }

               //Check if Multiple Annotations are allowed
               if (annotations.length > 1)
               {
                  // More than one neutral annotation needs the multiple-annotation check, which
                  // throws when that is not allowed.
                  EPMOperationWrapper.checkMultipleStructureAnnotationsAllowed((EPMMemberLink)cacheDepLink.getDependencyLink() );
               }

               //Create new annotations
               EPMNDStructureAnnotation annotation = null;
               EPMStructureAnnotationData annotationData = null;
               CacheDocument.CacheAnnotationData cacheNewAnnotationData = null;
               CacheDocument.CacheAnnotation newAnnotation = null;
               int ordering = 0;
               // New annotations are numbered by position starting at 1. For example, three
               // neutral annotations get orderings 1, 2 and 3 and replace whatever cached ones
               // existed, say two.
               for(int i = 0, l = annotations.length; i < l; i++)
               {
                 annotation = annotations[i];
                 //Assume Ordering is sequential to the EO
                 ordering = i + 1;
                 newAnnotation = cacheDepLink.createNewCacheAnnotation( annotation.getType(), ordering);
                 // Add-matching and update-matching annotations both get data built from their
                 // source and target interfaces. Replace annotations get data naming the cached
                 // documents for their replace-by and replace-using CAD names.
                 if (annotation instanceof EPMNDStructAddMatchingAnnotation)
                  {
                     EPMNDStructAddMatchingAnnotation ndAddMatchingAnnotation = (EPMNDStructAddMatchingAnnotation)annotation;
                     cacheNewAnnotationData = newAnnotation.createNewAnnotationAddMatchingData(ndAddMatchingAnnotation.getSourceInterface(), ndAddMatchingAnnotation.getTargetInterface());
                     newAnnotation.setAnnotationData((EPMStructureAnnotationData)cacheNewAnnotationData.getPersistableObject());
                     newAnnotation.markAsModified();
                  }
                  else if(annotation instanceof EPMNDStructUpdateMatchingAnnotation)
                  {
                     EPMNDStructUpdateMatchingAnnotation ndUpdateMatchingAnnotation = (EPMNDStructUpdateMatchingAnnotation)annotation;
                     cacheNewAnnotationData = newAnnotation.createNewAnnotationAddMatchingData(ndUpdateMatchingAnnotation.getSourceInterface(), ndUpdateMatchingAnnotation.getTargetInterface());
                     newAnnotation.setAnnotationData((EPMStructureAnnotationData)cacheNewAnnotationData.getPersistableObject());
                     newAnnotation.markAsModified();
                  }
                  else if(annotation instanceof EPMNDStructReplaceAnnotation)
                  {
                     EPMNDStructReplaceAnnotation ndReplaceAnnotation = (EPMNDStructReplaceAnnotation)annotation;
                     cacheNewAnnotationData = newAnnotation.createNewAnnotationReplaceData((CacheDocument)cache.getCacheDocumentByCADName(ndReplaceAnnotation.getReplaceByCADName()), (CacheDocument)cache.getCacheDocumentByCADName(ndReplaceAnnotation.getReplaceUsingCADName()));
                     newAnnotation.setAnnotationData((EPMStructureAnnotationData)cacheNewAnnotationData.getPersistableObject());
                     newAnnotation.markAsModified();
                  }
                  cacheDepLink.markAsModified();
               }

               //Delete previous annotations&annotationsData
               for(Iterator iterAnnotData = cacheAnnotationData.iterator(); iterAnnotData.hasNext();)
               {
                  cacheAnnotData = (CacheDocument.CacheAnnotationData)iterAnnotData.next();
                  cacheAnnotData.markForDeletion();
               }
               for(Iterator iterAnnot = deletedAnnotations.iterator(); iterAnnot.hasNext();)
               {
                  cacheAnnotation = (CacheDocument.CacheAnnotation)iterAnnot.next();
                  cacheAnnotation.markForDeletion();
               }

            }
         }
      }
      catch( WTPropertyVetoException ex )
      {
         throw new EPMException( ex );
      }
   }


   /**
    * True for the ADD_UNPLACED, ADD_PACKAGED and ADD_MATCHING annotation types, false for every
    * other type.
    */
   private static boolean isAddAnnotation(EPMStructureAnnotationType annotType)
   {
      if (annotType.equals(EPMStructureAnnotationType.toEPMStructureAnnotationType("ADD_UNPLACED")) ||
          annotType.equals(EPMStructureAnnotationType.toEPMStructureAnnotationType("ADD_PACKAGED")) ||
          annotType.equals(EPMStructureAnnotationType.toEPMStructureAnnotationType("ADD_MATCHING")))
            return true;
      else
         return false;
   }

   /**
    * Applies matched neutral dependencies to their cached links. The child is found by neutral
    * master id when one is given, otherwise by CAD name; a missing child, or a cached link of the
    * wrong kind, throws. After the fields are synced, the link's child role is moved to the
    * resolved child's master when it differs.
    */
   protected static void updateDependencies(Cache cache, CacheDocument cacheDocument, Map dependencies) throws WTException
   {

      if(dependencies != null)
      {
         EPMNDDependency ndDependency = null;
         CacheDependencyLink cacheDepLink = null;
         EPMDependencyLink docDepLink = null;
         Iterator entries = dependencies.entrySet().iterator();
         String childCadName = null;
         CacheDocument child  = null;
         ObjectIdentifier childIdentifier = null;

         while(entries.hasNext())
         {
            Map.Entry entry = (Map.Entry)entries.next();
            ndDependency = (EPMNDDependency)entry.getKey();
            cacheDepLink = (CacheDependencyLink)entry.getValue();
            docDepLink = cacheDepLink.getDependencyLink();

            //Get the child document
            childCadName = ndDependency.getToCadName();
            childIdentifier = (ObjectIdentifier)ndDependency.getToMasterId();
            child = childIdentifier == null ? (CacheDocument)cache.getCacheDocumentByCADName(childCadName) : (CacheDocument)cache.getCacheDocumentByMasterObjectIdentifier(childIdentifier);
            if(child == null)
               throw new EPMException("Invalid dependency \"" + ndDependency.getUniqueId() + "\" target model name \"" + childCadName + "\"");

            //If the structure is member link...
            if(ndDependency instanceof EPMNDMemberLink)
            {
               //Check if we have a member Link
               if(!(docDepLink instanceof EPMMemberLink))
                  throw new EPMException("Invalid dependency type. Dependency unique id is \"" + ndDependency.getUniqueId() +  "\"");
                 syncMemberLink( cacheDocument.getDocument(), child.getDocument(), (EPMNDMemberLink)ndDependency, cacheDepLink );
                 syncAnnotations(cache, (EPMNDMemberLink)ndDependency, (CacheDependencyLink)cacheDepLink);
            }
            else
            {
               //must be a referenceLink...
               if(!(docDepLink instanceof EPMReferenceLink))
                  throw new EPMException("Invalid dependency type. Dependency unique id is \"" + ndDependency.getUniqueId() +  "\"");

               syncReferenceLink((EPMDocument)cacheDocument.getDocument(), (EPMNDReferenceLink)ndDependency, cacheDepLink);
            }

            //Update the child only if there is a new childMaster
            ObjectToObjectLink oToO = (ObjectToObjectLink)docDepLink;
            // A link whose current child already equals the resolved child needs no move.
            EPMDocumentMaster currentChild = (EPMDocumentMaster)oToO.getRoleBObject();
            EPMDocumentMaster resolvedNewChild = (EPMDocumentMaster)child.getDocument().getMaster();

            //Set the Child Reference if the current child is different than the one in the CAD
            if( currentChild != null && currentChild.equals(resolvedNewChild) )
               continue;

            //If we have a new member link
            if(ndDependency instanceof EPMNDMemberLink && docDepLink instanceof EPMMemberLink)
            {
               //If the memberlink is annotated OR it is being annotated now, the child is not updated here
               if (((EPMMemberLink)docDepLink).isAnnotated() ||
                  (((EPMNDMemberLink)ndDependency).getStructureAnnotations() != null &&
                    ((EPMNDMemberLink)ndDependency).getStructureAnnotations().length != 0))
               {
                  // A member link that is annotated, or gets annotations from the neutral side,
                  // keeps its current child.
                  continue;
               }
            }

            // Moving the child also marks the link modified.
            oToO.setRoleBObject((EPMDocumentMaster)child.getDocument().getMaster());
            cacheDepLink.markAsModified();
         }
      }
  }


   /**
    * Marks every cached representation for deletion.
    */
   protected static void removeAlternateRepresentations(Collection cacheAlternateReps) throws WTException
   {
      if (cacheAlternateReps != null && cacheAlternateReps.size() > 0)
      {
         for(Iterator iter = cacheAlternateReps.iterator(); iter.hasNext();)
         {
            CacheDocument.CacheAlternateRepresentation cAlternateRep = (CacheDocument.CacheAlternateRepresentation)iter.next();
            cAlternateRep.markForDeletion();
         }
      }
   }

  /**
   * Iterates over a copy, so marking a link for deletion cannot disturb the collection it came
   * from.
   */
  protected static void removeDependencies(Collection dependencyLinks) throws WTException
  {
      if(dependencyLinks != null && dependencyLinks.size() > 0)
      {
        for(Iterator iter = new ArrayList(dependencyLinks).iterator(); iter.hasNext();)
        {

           CacheDocument.CacheDependencyLink cacheDepLink = (CacheDocument.CacheDependencyLink)iter.next();
           cacheDepLink.markForDeletion();
        }
      }
  }

  /**
   * Marks each derived representation rule for deletion; a null or empty collection does nothing.
   */
  protected static void removeDerivedRepRules(Collection repRules) throws WTException
  {
      if(repRules != null && repRules.size() > 0)
      {
         for(Iterator iter = repRules.iterator(); iter.hasNext();)
         {
            CacheDocument.CacheDerivedRepRule cacheDerivedRepRule = (CacheDocument.CacheDerivedRepRule)iter.next();
            cacheDerivedRepRule.markForDeletion();
         }
      }
  }

   /**
    * Attempts to assign (associate or exclude) choice options listed
    * in the neutral document to the corresponding Windchill document.
    *
    * @throws WTException - if an error occurs
    */
   @SuppressWarnings("unchecked")
   protected void processChoiceLinks()
      throws WTException
   {
      final Cache cache = getUpload().getCache();
      final CacheDocument cacheDocument = getCachedDocument();
      final EPMNDDocument nddocument = getNDDocument();

      // Only a configurable cached document has its own choice assignments synced; member links
      // are handled from syncMemberLink.
      if( (cacheDocument!=null) && (nddocument!=null) && cacheDocument.isConfigurable()) {
         processChoiceLinks( cache,
                             cacheDocument,
                             nddocument.getChoiceAssignments() );
      }
   }

   /**
    * Attempts to assign (associate or exclude) choice options listed
    * in the neutral document to the Windchill document, or to a dependency link.
    *
    * @param cache the current EPMUpload.Cache
    * @param cacheObject the windchill generic object (CacheDocument/CacheDependencyLink)
    *        against which the choice assignments will be made
    * @param choiceAssignments the EPMNDChoiceAssignment(s)
    *
    * @throws WTException - if an error occurs
    */
   @SuppressWarnings("unchecked")
   protected static void processChoiceLinks( final Cache cache,
                                             final CacheObject cacheObject,
                                             final Collection<EPMNDChoiceAssignment> choiceAssignments)
      throws WTException
   {
      if(cacheObject!=null) {
         // Access enforcement is switched off for the whole sync and restored in the finally
         // block, even when the diff or a creation throws.
         final boolean origAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
         try {
            final Map<Choice, Boolean> choicesToCreate = new HashMap<Choice, Boolean>();
            final Collection<CacheChoiceMappableChoiceLink> choicesToRemove = new HashSet<CacheChoiceMappableChoiceLink>();
            diffChoiceAssignments(cache, cacheObject, choiceAssignments, choicesToCreate, choicesToRemove);

            // create the additional choice assignments
            if(! choicesToCreate.isEmpty()) {
               createNewChoiceMappableChoiceLinks(cacheObject, choicesToCreate);
               // The owning object is marked modified once for all creations and once for all
               // removals.
               cacheObject.markAsModified();
            }

            // remove the obsolete choice assignments
            if(! choicesToRemove.isEmpty()) {
               removeChoiceMappableChoiceLinks(choicesToRemove);
               cacheObject.markAsModified();
            }

         }
         finally {
            SessionServerHelper.manager.setAccessEnforced(origAccessEnforced);
         }
      }
   }

   /**
    * Compares existing (windchill document OR dependency links) ChoiceLinks against the
    * neutral doc or member link choice assignments, and returns two maps (or collections) as
    * suggested during a synchronize kind of operation:
    *  one listing the additional choice choice assignments to create, and
    *  one listing the obsolete choice assignments to remove.
    *
    * @param cacheObject the windchill generic object (CacheDocument/CacheDependencyLink)
    *        against which the choice assignments will be made
    * @param choiceAssignments the EPMNDChoiceAssignment(s)
    * @param choicesToCreate Map created by adding all additional choice
    *        assignments needed to be created. They are keyed on the windchill
    *        choice, with the value being the exclude boolean.
    * @param choicesToRemove Collection created by adding all windchill
    *        ChoiceMappableChoiceLink(s) which need to be removed for the windchill
    *        document/link in question.
    *
    * @throws WTException - if an error occurs
    */
   @SuppressWarnings("unchecked")
   private static void diffChoiceAssignments( final Cache cache,
                                              final CacheObject cacheObject,
                                              final Collection<EPMNDChoiceAssignment> choiceAssignments,
                                              final Map<Choice, Boolean> choicesToCreate,
                                              final Collection<CacheDocument.CacheChoiceMappableChoiceLink> choicesToRemove)
      throws WTException
   {
      Map<WTReference, CacheDocument.CacheChoiceMappableChoiceLink> cachedChoiceLinks = null;
      String cachedOptionSetName = null;
      EPMDocument windchillCadDoc = null;
      String doTypeShort_PreFix = null;;
      // A cached document uses its own choice links and option set name. A dependency link uses
      // its own links and option set, but its parent document, role A, is the one reported for
      // missing choices. Any other object type is rejected.
      if(cacheObject instanceof CacheDocument) {
         final CacheDocument cacheDoc = (CacheDocument)cacheObject;
         cachedChoiceLinks = cacheDoc.getChoiceLinks();
         cachedOptionSetName = cacheDoc.getOptionSetName();
         windchillCadDoc = cacheDoc.getDocument();
         doTypeShort_PreFix = "DOCUMENT";
      }
      else if(cacheObject instanceof CacheDependencyLink) {
         final CacheDependencyLink cacheDepLink = (CacheDependencyLink)cacheObject;
         cachedChoiceLinks = cacheDepLink.getChoiceLinks();
         cachedOptionSetName = cacheDepLink.getOptionSetName();
         windchillCadDoc = ((CacheDocument) cache.getCacheObjectByReference(((EPMMemberLink)cacheDepLink.getDependencyLink()).getRoleAObjectRef())).getDocument();
         doTypeShort_PreFix = "DEPENDENCY";
      }
      else {
         throw new WTException("Cannot process choice links for objects of type - " + cacheObject.getClass());
      }

      if(choiceAssignments!=null && !choiceAssignments.isEmpty()) {
         // from the neutral choice assignments, find the equivalent windchill choices
         // saving off those which don't currently have a choice assignment
         final Map<Choice, Boolean> epmChoices = new HashMap<Choice, Boolean>();
         Choice choice = null;
         String choiceCaId = null;
         EPMNDOption epmOption = null;
         EPMNDChoice epmChoice = null;
         CacheChoice cacheChoice = null;
         EPMNDChoiceAssignment epmChoiceAssignment = null;
         Collection missingChoices = null;
         boolean useObjectId = false;
         for(final Iterator<EPMNDChoiceAssignment> iter = choiceAssignments.iterator(); iter.hasNext();) {
            epmChoiceAssignment = iter.next();
            epmChoice = epmChoiceAssignment.getChoice();
            epmOption = epmChoice.getOption();
            if(epmOption==null) {
               throw new WTException("Option not set on ND choice");
            }
            // A choice is looked up by its object id when the neutral choice has one. Otherwise
            // the lookup id is built from the option name, the choice name and, when known, the
            // option set name.
            if(epmChoice.getObjectId()!=null){
               useObjectId = true;
               choiceCaId = epmChoice.getObjectId().getStringValue();
            }
            else{
               useObjectId = false;
               final List<String> choiceName = new ArrayList<String>(3);
               choiceName.add(epmOption.getName());
               choiceName.add(epmChoice.getName());

               if(cachedOptionSetName!=null) {
                  choiceName.add(cachedOptionSetName);
               }
               choiceCaId = EPMUpload.prepareChoiceId(choiceName);
            }
            choice = null;
            cacheChoice = (CacheChoice) cache.getCacheObjectByID(choiceCaId);
            if(cacheChoice!=null) {
               choice = cacheChoice.getChoice();
            }
            // An unresolved choice is skipped. It is recorded as missing only when it was looked
            // up by object id.
            if(choice==null) {
               if(useObjectId){
                  if(missingChoices==null) {
                     missingChoices = new ArrayList();
                  }
                  missingChoices.add(new String[] { epmOption.getName(), epmChoice.getName() });
               }
               continue;
            }

            // else
            epmChoices.put(choice, epmChoiceAssignment.isExcluded());
         }

         // check for mismatch between the neutral document choice options and the
         // corresponding options in windchill
         if(missingChoices!=null && !missingChoices.isEmpty()) {
         // All missing choices are passed together to EPMUpload.processMissingChoices, with the
         // document and the DOCUMENT or DEPENDENCY prefix.
         EPMUpload.processMissingChoices(windchillCadDoc, doTypeShort_PreFix, missingChoices);
         }

         if(cachedChoiceLinks!=null && !cachedChoiceLinks.isEmpty()) {
            // take the choice links from windchill, and check to see which of these are not yet
            // associated/excluded in windchill, and save this to the map to add.
            // the path should already be on the local list of dependency links
            choicesToRemove.addAll(cachedChoiceLinks.values());

            Choice windchillChoice = null;
            boolean epmExcluded = false;
            CacheChoiceMappableChoiceLink choiceMappableChoiceLink = null;
            for(final Iterator<Map.Entry<Choice, Boolean>> iter = epmChoices.entrySet().iterator(); iter.hasNext();) {
               final Map.Entry<Choice, Boolean> entry = iter.next();
               windchillChoice = entry.getKey();
               epmExcluded = entry.getValue().booleanValue();
               choiceMappableChoiceLink = cachedChoiceLinks.get(VersionReference.newVersionReference(windchillChoice));

               if(choiceMappableChoiceLink==null) {
                  choicesToCreate.put(windchillChoice, Boolean.valueOf(epmExcluded));
               }
               else {
                  // A changed exclude flag creates a new link, while the old link stays in the
                  // removal set.
                  if(!(Boolean.valueOf(epmExcluded).equals(Boolean.valueOf(choiceMappableChoiceLink.getChoiceMappableChoiceLink().isExclude())))) {
                     choicesToCreate.put(windchillChoice, Boolean.valueOf(epmExcluded));
                  }
                  else {
                     choicesToRemove.remove(choiceMappableChoiceLink);
                  }
               }
            }
         }
         else {
            // With no cached links, every resolved neutral choice is created.
            choicesToCreate.putAll(epmChoices);
         }
      }
      else if(cachedChoiceLinks!=null) {
         // No neutral assignments: all cached links are removed.
         choicesToRemove.addAll(cachedChoiceLinks.values());
      }
   }

   /**
    * Used to create new Choice exclude/assign links
    * in windchill.
    *
    * @param cacheObject the windchill generic object (CacheDocument/CacheDependencyLink)
    *        for which the  CacheChoiceMappableChoiceLink will be created
    * @param choicesToCreate the windchill Choice(s)
    * @throws WTException - if an error occurs
    */
   protected static void createNewChoiceMappableChoiceLinks( final CacheObject cacheObject,
                                                             final Map <Choice, Boolean> choicesToCreate)
      throws WTException
   {
      if(choicesToCreate!=null && !choicesToCreate.isEmpty()) {
         Choice ch = null;
         boolean ex = false;
         for(final Iterator<Map.Entry<Choice, Boolean>> iter = choicesToCreate.entrySet().iterator(); iter.hasNext();) {
            final Map.Entry<Choice, Boolean> entry = iter.next();
            ch = entry.getKey();
            ex = entry.getValue().booleanValue();
            createNewChoiceMappableChoiceLink(cacheObject, ch, ex);
         }
      }
   }

   /**
    * Used to create a new Choice exclude/assign
    * in windchill.
    *
    * @param cacheObject the windchill generic object (CacheDocument/CacheDependencyLink)
    *        for which the  CacheChoiceMappableChoiceLink will be created
    * @param choice the windchill Choice
    * @return the CacheChoiceMappableChoiceLink created
    * @throws WTException - if an error occurs
    */
   protected static CacheChoiceMappableChoiceLink createNewChoiceMappableChoiceLink(final CacheObject cacheObject, final Choice choice, final boolean exclude)
      throws WTException
   {
      // Returns null for a null object or choice, or for an object that is neither a cached
      // document nor a dependency link.
      CacheChoiceMappableChoiceLink cacheChMbChoLink = null;
      if(cacheObject!=null && choice!=null) {
         if(cacheObject instanceof CacheDocument) {
            cacheChMbChoLink = ((CacheDocument)cacheObject).createNewChoiceMappableChoiceLink(choice, exclude);
         }
         else if(cacheObject instanceof CacheDependencyLink) {
            cacheChMbChoLink = ((CacheDependencyLink)cacheObject).createNewChoiceMappableChoiceLink(choice, exclude);
         }
      }
      return cacheChMbChoLink;
   }

   /**
    * Used to remove CacheChoiceMappableChoiceLink(s)
    * in windchill.
    *
    * @param cacheChMbChoLinks the Collection containing the CacheChoiceMappableChoiceLink(s)
    * @throws WTException - if an error occurs
    */
   protected static void removeChoiceMappableChoiceLinks(final Collection<CacheChoiceMappableChoiceLink> cacheChMbChoLinks)
      throws WTException
   {
      if(cacheChMbChoLinks!=null && cacheChMbChoLinks.size()>0) {
         CacheChoiceMappableChoiceLink cacheChMbChoLink = null;
         for(final Iterator<CacheChoiceMappableChoiceLink> iter = cacheChMbChoLinks.iterator(); iter.hasNext();) {
            cacheChMbChoLink = iter.next();
            cacheChMbChoLink.markForDeletion();
         }
      }
   }



   /**
    * Lazily built map from neutral parameter name to designated attribute name. Once built it is
    * reused, so later changes to the neutral attributes are not seen.
    */
   private Map paramNameToDesignatedName = null;

   /**
    * Records only attributes whose designated name differs from the parameter name. The asserts
    * check the neutral data only when assertions are enabled.
    */
   public Map getNDAttrParamNameToDesignatedName() throws WTException
   {
      if(paramNameToDesignatedName==null)
      {
        paramNameToDesignatedName = new HashMap();
        EPMNDDocument nddocument = getNDDocument();
        if(nddocument!=null)
        {
          Collection attributes = nddocument.getAttributes();
          if(attributes!=null)
          {
            EPMNDAttribute attribute = null;
            EPMNDAttributeDefinition def = null;
            String paramName = null, designatedName = null;
            for(Iterator iter=attributes.iterator(); iter.hasNext(); )
            {
              attribute = (EPMNDAttribute)iter.next();
              assert attribute != null : "NDI ERROR: attribute collection contains null";

              def = attribute.getDefinition();
              assert def != null : "NDI ERROR: attribute definition is null";

              paramName = def.getParamName();
              designatedName = def.getDefName();
              assert designatedName != null : "NDI ERROR: attribute definition name is null";

              if(!designatedName.equals(paramName)) {
                paramNameToDesignatedName.put(paramName, designatedName);
              }
            }
          }
        }
      }
      return paramNameToDesignatedName;
   }

   /**
    * Falls back to the given name when no mapping exists. With a mapping from P1 to Mass,
    * mapNDAttributeName("P1") returns Mass, and any other name comes back unchanged.
    */
   public String mapNDAttributeName(String attributeName) throws WTException
   {
      final String name = (String)getNDAttrParamNameToDesignatedName().get(attributeName);
      return ( (name==null) ? attributeName : name );
   }


   /**
    * Extra attributes keyed by designated name that take part in processAttributes. When non-empty
    * they are merged with the neutral attributes, and an entry here wins over a neutral attribute
    * of the same name.
    */
   protected Map attributes = null;
   public void processAttributes() throws WTException
   {
      CacheDocument cacheDocument = getCachedDocument();
      EPMNDDocument nddocument = getNDDocument();
      if(cacheDocument != null && nddocument != null)
      {
         Collection ndAttr = nddocument.getAttributes();

         // With extra attributes present, neutral attributes are added only for names not already
         // in the map, and the map's values are synced instead of the neutral list. The merge
         // writes into the field, so the added entries remain there for later calls.
         if(attributes!=null && attributes.size()>0)
         {
            if(ndAttr!=null) {
               EPMNDAttribute ndAttribute = null;
               String attrName = null;
               // fill in the extra attributes map with those from the Document
               for(Iterator i=ndAttr.iterator(); i.hasNext();) {
                  ndAttribute = (EPMNDAttribute)i.next();
                  assert ndAttribute != null : "NDI ERROR: attribute collection contains null";
                  assert ndAttribute.getDefinition() != null : "NDI ERROR: attribute definition is null";
                  attrName = ndAttribute.getDefinition().getDefName();
                  assert attrName != null && attrName.length() != 0 : "NDI ERROR: attribute name is null or has zero lebgth";
                  if(!attributes.containsKey(attrName))
                     attributes.put(attrName, ndAttribute);
               }
            }
            ndAttr = attributes.values();
         }
         // Attribute sync reports whether anything changed, and only then is the document marked
         // modified.
         if(EPMAttributeHelper.processAttributes(cacheDocument, ndAttr))
            cacheDocument.markAsModified();
      }
   }


    /**
     * in addition to the normal populateChoiceInfo, here also find
     * the choices for the inclusion& exclusion overrides made specifically for the
     * windchill document being assessed
     */
    @Override
    protected void populateChoiceInfo( final WTCollection objIdOfChoices,
                                       final Map<String, Collection<List<String>>> choiceNames)
        throws WTException
    {
        EPMNDDocument nddocument = getNDDocument();

        if(nddocument!=null)
        {
            // check if the CAD Doc is a module
            if( EPMUpload.isConfigurableModule(nddocument.getType(), nddocument.getSubType())||
                EPMUpload.isConfigurableAssembly(nddocument.getType(), nddocument.getSubType()))
            {
                // keep an union of the choices specified for the CAD Document
                Collection chInfoInNdCadDoc = new ArrayList();
                // Choice object ids go into objIdOfChoices, and option-and-choice name pairs are
                // gathered under the DOCUMENT key when there are any.
                collectChoiceInfo(nddocument.getChoiceAssignments(), objIdOfChoices, chInfoInNdCadDoc);
                if(chInfoInNdCadDoc!=null && !chInfoInNdCadDoc.isEmpty()) {
                    choiceNames.put("DOCUMENT", chInfoInNdCadDoc);
                }

                // keep an union of the choices specified for the dependencies
                final Collection epmDepLinks = getProcessedDependencies();
                if(epmDepLinks!=null && !epmDepLinks.isEmpty()) {
                    Collection chInfoInNdDepLink = new ArrayList();
                    EPMNDDependency ndDependency = null;
                    for(final Iterator i = epmDepLinks.iterator(); i.hasNext(); ){
                        ndDependency = (EPMNDDependency) i.next();
                        if( ndDependency instanceof EPMNDMemberLink) {
                            collectChoiceInfo(((EPMNDMemberLink)ndDependency).getChoiceAssignments(),
                                              objIdOfChoices,
                                              chInfoInNdDepLink);
                        }
                    }
                    if(chInfoInNdDepLink!=null && !chInfoInNdDepLink.isEmpty()) {
                        choiceNames.put("DEPENDENCY", chInfoInNdDepLink);
                    }
                }
            }
        }
    }

    /**
     * Find choice info from the neutral choice assignments
     * @param epmChoiceAssignments Collection of EPMNDChoiceAssignment
     * @param objIdOfChoices collection of WTObjectIdentifier to populate if aventual choice WTObjectId will be present
     * @param choiceNames collection to populate with found choice names
     * @throws WTException
     */
    private void collectChoiceInfo( final Collection<EPMNDChoiceAssignment> epmChoiceAssignments,
                                    final WTCollection objIdOfChoices,
                                    final Collection<List<String>> choiceNames)
        throws WTException
    {
        if(epmChoiceAssignments!=null && !epmChoiceAssignments.isEmpty()) {
            EPMNDChoiceAssignment epmChoiceAssignment = null;
            EPMNDChoice epmChoice = null;
            EPMNDOption epmOption = null;
            List<String> choiceName = null;
            for(final Iterator<EPMNDChoiceAssignment> iter = epmChoiceAssignments.iterator(); iter.hasNext();) {
                epmChoiceAssignment = iter.next();
                epmChoice = epmChoiceAssignment.getChoice();
                // Assignments without a choice are skipped. A choice without an object id must
                // have an option; otherwise a WTException names the choice.
                if(epmChoice!=null){
                    if(epmChoice.getObjectId()!=null){
                        objIdOfChoices.add(epmChoice.getObjectId());
                    }
                    else{
                        epmOption = epmChoice.getOption();
                        if(epmOption==null) {
                            throw new WTException("No Option set on ND choice with name: " + epmChoice.getName());
                        }
                        choiceName = new ArrayList<String>(3);
                        choiceName.add(epmOption.getName());
                        choiceName.add(epmChoice.getName());
                        choiceNames.add(choiceName);
                    }
                }
            }
        }
    }

   /**
    * Decides whether cached definition rules may be replaced. With no rules, or none carrying a
    * statement, the answer is true. If any rule has a statement, a previously recorded resolution
    * decides: overwrite gives true and do-not-overwrite gives false. Without a recorded
    * resolution, an overridable conflict offers both choices.
    */
   private static boolean checkDefRuleDeleteAllowed(CacheDocument cacheDocument, Collection cacheDefRules) throws WTException
   {
      boolean deleteAllowed = true;
      if (cacheDefRules != null && cacheDefRules.size() > 0)
      {
         CacheDefinitionRule cacheDefRule = null;
         for(Iterator iter = cacheDefRules.iterator(); iter.hasNext();)
         {
            cacheDefRule  = (CacheDocument.CacheAlternateRepresentation.CacheDefinitionRule)iter.next();
            if(cacheDefRule.getDefinitionRule().getStatement() != null)
            {
               deleteAllowed = false;
               break;
            }
         }
         if (!deleteAllowed)
         {
            EPMUploadResolutionType resolutionType = (EPMUploadResolutionType)ConflictServerHelper.getResolution(cacheDocument.getDocument(), EPMUploadConflictType.DEF_RULES_ALREADY_EXIST);

            //Check if existing resolution exists
            if(resolutionType != null)
            {
               //If yes delete existing
               if(resolutionType.equals(EPMUploadResolutionType.OVERWRITE_DEFINITION_RULES) )
               {
                  return true;
               }
               else if(resolutionType.equals(EPMUploadResolutionType.DO_NOT_OVERWRITE_DEFINITION_RULES))
               {
                  return false;
               }
            }
            throw new EPMUploadOverridableConflictException( cacheDocument.getDocument(),
                                                             EPMUploadConflictType.DEF_RULES_ALREADY_EXIST,
                                                             new ResolutionType[] { EPMUploadResolutionType.OVERWRITE_DEFINITION_RULES,
                                                                               EPMUploadResolutionType.DO_NOT_OVERWRITE_DEFINITION_RULES},
                                                             "wt.epm.upload.EPMUploadConflictsRB",
                                                             "50" );



         }
      }

      return deleteAllowed;
   }


   /**
    * Joins the path ids with "|": for example, ids 3 and 15 give "3|15". A null path gives null,
    * which is the key the root result rule uses.
    */
   private static String getPathAsString(EPMNDId[] refDesPath) throws WTException
   {
      String retVal = null;
      if (refDesPath != null)
      {
         retVal = "";
         for(int i = 0,l = refDesPath.length; i < l; i++)
         {
            if (retVal.length() > 0)
            {
               retVal += "|";
            }
            retVal += refDesPath[i].getId();
         }
      }
      return retVal;
   }
}
