/*
 * Exports and imports SupportingDataFor links and also carries each link's affected data
 * reference, which is neither of the two roles. On export, prepareForExport looks up the ufids of
 * the affected data references in one batch and stores them in a method-local map;
 * exportAttributes later reads that map to write a ufid for each link. On import, prepareForImport
 * drops elements whose affected data is ignored or does not resolve to a Changeable2, then caches
 * the remaining element-to-reference map. importObjectsAttributes then sets those references on
 * the new links and clears the cache. The import priority is computed once, when the class loads,
 * from another handler's priority.
 */
package wt.change2.ixb;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.change2.Changeable2;
import wt.change2.SupportingDataFor;
import wt.change2.SupportingMaterial;
import wt.change2.VersionableChangeItem;
import wt.change2.ixb.attr.ExpImpChangeHelper;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.IxbHndCommonHelper;
import wt.facade.ixb.profile.ProfilePoint;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.collections.CollectionsServerHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.log4j.LogR;
import wt.method.MethodLocal;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Ufid;
import wt.util.InstalledProperties;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

@ExportableType(handlerType = "Class",
   className = SupportingDataFor.class,
   generateCode = false,
   superClass = ExpImpForChangeLink.class,
   rootTag = "SupportingDataFor")
public class ExpImpForSupportingDataFor extends _ExpImpForSupportingDataFor
{

   private static final Logger logger = LogR.getLogger(ExpImpForSupportingDataFor.class.getName());
   private static final String LINK_TAG = "SupportingDataFor";
   /**
    * Holds state from prepareForExport for exportAttributes, mapping each affected data reference
    * to its Ufid.
    */
   private static MethodLocal<WTKeyedMap> affectedDataToUfids = new MethodLocal<>();
   /**
    * Holds state from prepareForImport for importObjectsAttributes, mapping each element to its
    * deflated affected data reference. importObjectsAttributes calls get() on it without a null
    * check, so prepareForImport must have set it first.
    */
   private static MethodLocal<Map<IxbElement, ObjectReference>> affectedDataMapCache = new MethodLocal<>();
   /**
    * Set once by the static initializer below and returned unchanged by getImportPriority.
    */
   private static Integer IMPORT_PRIORITY = null;

   static
   {
      // Fallback priority, kept when the other handler cannot be loaded, instantiated or asked for
      // its priority.
      int importPriority = 81;
      try
      {
         // Loading the handler by name means that a missing class only triggers the catch below,
         // and this class still initializes.
         ClassExporterImporterTemplate theMarkupOntheViewableClassHandler = (ClassExporterImporterTemplate) Class.forName(
            "wt.ixb.handlers.forclasses.ExpImpForTheMarkUpTheViewable").newInstance();
         if (theMarkupOntheViewableClassHandler != null)
         {
            logger.debug("Incrementing priority from the TheMarkUpTheViewable IXB handler.");
            // Sets the priority one above the other handler's, so a returned 90 becomes 91.
            importPriority = theMarkupOntheViewableClassHandler.getImportPriority() + 1;
         }
      }
      catch (ClassNotFoundException | InstantiationException | IllegalAccessException | WTException e)
      {
         // The failure is logged at WARN when a particular installed property is present and at
         // ERROR otherwise. In both cases the default of 81 is kept.
         Level level = InstalledProperties.isInstalled("PTC.ServiceCenter") ? Level.WARN : Level.ERROR;
         logger.log(level, "Unable to calculate import priority using the TheMarkUpTheViewable IXB handler.", e);
      }
      IMPORT_PRIORITY = importPriority;
   }

   @Override
   public int getImportPriority() throws WTException
   {
      return IMPORT_PRIORITY;
   }

   @Override
   protected String getRootTag()
   {
      return LINK_TAG;
   }

   @Override
   protected Class<?> getLinkClass()
   {
      return SupportingDataFor.class;
   }

   @Override
   public void prepareForExport(final wt.fc.collections.WTCollection exportableObj, final wt.ixb.publicforapps.Exporter exporter)
      throws WTException
   {
      try (final ProfilePoint ppInTxFct = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "prepareForExport_all"))
      {
         try (final ProfilePoint ppSuper = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "prepareForExport_super"))
         {
            super.prepareForExport(exportableObj, exporter);
         }

         try (final ProfilePoint ppLocal = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "prepareForExport_local"))
         {
            // Uses the exporter's delta set for this link class first. When that returns null, it
            // falls back to every SupportingDataFor in the exportable collection.
            WTCollection deltaObjsForExport = IxbHndHelper.getDeltaObjectsForExport(exporter, getLinkClass());
            if (deltaObjsForExport == null)
            {
               deltaObjsForExport = new WTHashSet(exportableObj.subCollection(SupportingDataFor.class, true));
            }
            final WTValuedMap map = new WTValuedHashMap(deltaObjsForExport.size());

            //Populate the map with AffectedData
            for (SupportingDataFor supportingDataFor : (Collection<SupportingDataFor>) deltaObjsForExport.persistableCollection())
            {
               ObjectReference affectedDataReference = supportingDataFor.getAffectedDataReference();
               // Links with no affected data reference are left out of the map, so no ufid is
               // looked up for them and exportAttributes later writes none.
               if (affectedDataReference != null)
               {
                  map.put(supportingDataFor, affectedDataReference);
               }
            }

            //Map the AffectedDatas to ufids this can be used later in method exportAttributes.
            final WTKeyedMap mapOfAffectedDataToUfids;
            try (final ProfilePoint ppGetUfids = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "prepareForExport_getUfids"))
            {
               // The references are inflated, and then every ufid is fetched in a single service
               // call instead of one call per link.
               CollectionsServerHelper.inflate(map);
               mapOfAffectedDataToUfids = FederatableServerHelper.service.getUfids(map.wtValues());
            }
            // Must be stored before exportAttributes runs for any link, because that method has no
            // other source for these ufids.
            affectedDataToUfids.set(mapOfAffectedDataToUfids);
            mapOfAffectedDataToUfids.wtKeySet().deflate();
            map.wtValues().deflate();
         }
      }

   }

   @Override
   protected void exportAttributes(final Object objToExport, final IxbDocument doc, final Exporter exporter) throws WTException
   {
      try (final ProfilePoint ppInTxFct = ProfilePoint.profileAction(EXPORT_PROFILE_PREFIX + "exportAttributes_all"))
      {
         super.exportAttributes(objToExport, doc, exporter);
         ObjectReference objRef = ((SupportingDataFor) objToExport).getAffectedDataReference();
         // This is null when prepareForExport did not set it. In that case the ufid element is
         // skipped without error.
         WTKeyedMap mapOfAffectedDataToUfids = affectedDataToUfids.get();
         // A reference with a null key cannot be matched against the map, so it is skipped too.
         if (mapOfAffectedDataToUfids != null && objRef != null && objRef.getKey() != null)
         {
            Ufid ufid = (Ufid) mapOfAffectedDataToUfids.get(objRef);
            if (ufid != null)
            {
               // Writes the ufid's XML image under the same path that prepareForImport later
               // resolves.
               doc.addValue("affectedDataReference/ObjectReference/ufid", IxbHndCommonHelper.getUfidXmlImage(ufid));
            }
         }
         if (logger.isDebugEnabled())
         {
            ExpImpChangeHelper.logAttribute(logger, doc, "affectedDataReference/ObjectReference/ufid");
         }
      }

   }

   @Override
   public void prepareForImport(final List<IxbElement> listOfAllElements, final Importer importer) throws WTException
   {
      try (final ProfilePoint ppInTxFct = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "prepareForImport_all"))
      {
         try (final ProfilePoint ppSuper = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "prepareForImport_super"))
         {
            super.prepareForImport(listOfAllElements, importer);
         }

         try (final ProfilePoint ppLocal = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "prepareForImport_local"))
         {
            // Matches the path that exportAttributes writes the ufid under, so imported elements
            // are resolved through the value that was exported.
            String itemName = "affectedDataReference/ObjectReference";

            //Remove the elements whose affected data link is ignored.
            List<IxbElement> listOfIgnorableElements = new ArrayList<>();
            for (IxbElement ixbElement : listOfAllElements)
            {
               if (IxbHndHelper.isLinkIgnored(ixbElement, importer, itemName, true))
               {
                  // Each ignored element is logged before it is collected for removal.
                  logLinkIgnoreMessage(ixbElement);
                  listOfIgnorableElements.add(ixbElement);
               }
            }

            if (!listOfIgnorableElements.isEmpty())
            {
               // Ignored elements are removed from the caller's list in place, so every holder of
               // that list stops seeing them.
               listOfAllElements.removeAll(listOfIgnorableElements);
            }

            Map<IxbElement, Object> elementToObjMap = Collections.emptyMap();
            // The lookup is skipped for an empty list, which leaves the empty map as the result.
            if (!listOfAllElements.isEmpty())
            {
               elementToObjMap = (Map) IxbHndHelper.getEndOftheLink(listOfAllElements, importer, itemName, false, null);
            }
            //The Affected Data info is cached as ObjectReferences for importObjectsAttributes.
            Map<IxbElement, ObjectReference> returnElementToObjRefMap = new HashMap<>(elementToObjMap.size());
            //Iterate through the map and transform the retrieved objects into ObjectReferences.
            for (Map.Entry<IxbElement, Object> entry : elementToObjMap.entrySet())
            {
               // Keeps only ends that resolve to a Changeable2. Any other value is dropped,
               // including a null from an unresolved end.
               if (entry.getValue() instanceof Changeable2)
               {
                  ObjectReference objectReference = ObjectReference.newObjectReference((Persistable) entry.getValue());
                  // Deflated so the cache holds only a reference, not the object, until
                  // importObjectsAttributes runs.
                  objectReference.deflate();
                  returnElementToObjRefMap.put(entry.getKey(), objectReference);
                  if (logger.isDebugEnabled())
                  {
                     logger.debug("Found affected data reference : " + objectReference);
                  }
               }
            }

            // Elements with no usable affected data are dropped from the caller's list. For
            // example, of five elements, if one is ignored and one resolves to a non-Changeable2,
            // three remain.
            listOfAllElements.retainAll(returnElementToObjRefMap.keySet());
            affectedDataMapCache.set(returnElementToObjRefMap);
         }
      }

   }

   @Override
   public List<IxbHndHelper.ElementObjectPair> importObjectsAttributes(final List<IxbHndHelper.ElementObjectPair> elementAndObjectPairs,
      final Importer importer) throws WTException
   {
      try (final ProfilePoint ppInTxFct = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "importObjectsAttributes_all"))
      {
         final List<IxbHndHelper.ElementObjectPair> importedPairs;
         try (final ProfilePoint ppSuper = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "importObjectsAttributes_super"))
         {
            importedPairs = super.importObjectsAttributes(elementAndObjectPairs, importer);
         }

         try (final ProfilePoint ppLocal = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "importObjectsAttributes_local"))
         {
            //Assuming everything is still in order so that we won't have to check whether the elements are null here.
            for (IxbHndHelper.ElementObjectPair elementObjectPair : importedPairs)
            {
               SupportingDataFor supportingDataFor = (SupportingDataFor) elementObjectPair.object;
               // Looked up with the same element that prepareForImport used as the key.
               ObjectReference affectedDataReference = affectedDataMapCache.get().get(elementObjectPair.element);
               if (affectedDataReference != null)
               {
                  try
                  {
                     supportingDataFor.setAffectedDataReference(affectedDataReference);
                  }
                  catch (WTPropertyVetoException e)
                  {
                     // A property veto from the setter is rethrown as WTException, which ends the
                     // whole batch.
                     throw new WTException(e);
                  }
               }
               else
               {
                  // A missing reference is only logged, together with both role references, and
                  // the link is still returned without it.
                  logger.error("SupportingDataFor affected reference was null for role objects " + supportingDataFor.getRoleAObjectRef() + ", "
                     + supportingDataFor.getRoleBObjectRef());
               }
            }
            // Cleared after each batch so that a later batch in the same context does not pick up
            // these references.
            affectedDataMapCache.get().clear();
            return importedPairs;
         }
      }
   }

   @Override
   protected Object createLinkObject(final IxbElement element, final Importer importer, final Persistable roleA, final Persistable roleB)
      throws WTException
   {
      // Role A must be a SupportingMaterial and role B a VersionableChangeItem. Any other type
      // fails at the cast.
      return SupportingDataFor.newSupportingDataFor((SupportingMaterial) roleA, (VersionableChangeItem) roleB);
   }

   @Override
   protected String getLinkRoleATag()
   {
      return "supportingDataFor/ObjectReference";
   }

   @Override
   protected String getLinkRoleBTag()
   {
      return "supportingData/ObjectReference";
   }

   @Override
   protected boolean isRoleAFirst()
   {
      return true;
   }

   @Override
   protected String getLinkResourceEntry()
   {
      return "172";
   }

   /**
    * Prefixes for the profiling point names used by this class.
    */
   private static final String EXPORT_PROFILE_PREFIX = "ProfAction_CME_" + ExpImpForSupportingDataFor.class.getSimpleName() + "_";

   private static final String IMPORT_PROFILE_PREFIX = "ProfAction_CMI_" + ExpImpForSupportingDataFor.class.getSimpleName() + "_";
}
