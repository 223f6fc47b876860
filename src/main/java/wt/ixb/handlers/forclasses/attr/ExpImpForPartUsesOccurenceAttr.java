/*
 * Exports and imports the uses-occurrences of an occurrenceable link as "occurence" child elements
 * carrying name, global id, optional transform, build status, component id, quantity and
 * occurrence IBAs. On import, occurrences already on the link are paired with incoming elements by
 * global id: matched ones are updated, unmatched existing ones are deleted, and leftover elements
 * become new occurrences. Updates and creations are held in a per-handler OccurrencesAccumulator
 * and saved in batches sized by importBatchSize, with the remainder written by
 * finalizeImportObjects. When set, the optional link and occurrence-data maps act as preloaded
 * caches that replace per-object service queries.
 */
package wt.ixb.handlers.forclasses.attr;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.vecmath.Matrix4d;

import wt.facade.ixb.IxbElement;
import wt.facade.ixb.profile.ProfilePoint;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.litevalue.AbstractValueView;
import wt.ixb.handlers.forattributes.ExpImpForIBAAttr;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.occurrence.OccurrenceHelper;
import wt.occurrence.OccurrenceableLink;
import wt.occurrence.UsesOccurrence;
import wt.occurrence.UsesOccurrenceUserIBAs;
import wt.part.BuildStatus;
import wt.part.PartUsesOccurrence;
import wt.part.Quantity;
import wt.part.QuantityUnit;
import wt.pom.PersistenceException;
import wt.pom.Transaction;
import wt.pom.UniquenessException;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

@ExportableType(
    handlerType = "Attribute",
    className = OccurrenceableLink.class,
    generateCode = false
)
public class ExpImpForPartUsesOccurenceAttr extends _ExpImpForPartUsesOccurenceAttr {

   public static final String XML_ATTR_OCCURRENCE = "occurence";

   public static final String VALUE_SEPERATOR = "#";

   /**
    * Read once from local properties when the class loads; -1 (the default, also used on
    * IOException) means accumulated occurrences are saved only on flush.
    */
   public static int importBatchSize;

   /**
    * Maps an occurrence global id to the identifier assigned to it, so repeated imports of the
    * same global id reuse one identifier on this handler instance.
    */
   Map<String, Long> occGlobalIdToOccIdMap = new HashMap<>();

   /**
    * When non-null, it serves as a cache from link to its occurrence collection and replaces the
    * per-link service query.
    */
   WTKeyedMap linkToOccurrenceMap = null;

   /**
    * When non-null, it supplies each occurrence's IBA data collection instead of querying the
    * occurrence service per occurrence.
    */
   WTKeyedMap occurrenceToOccurrenceDataMap = null;

   /**
    * Created lazily by getOccurrencesAccumulator, so its batch size is fixed by importBatchSize at
    * first use.
    */
   OccurrencesAccumulator occurrencesAccumulator;

   @Override
   public void exportAttribute(Object ob, IxbElement element, Exporter exporter) throws WTException {
      // The profile point is closed in finally; if the export threw, a failure while closing is
      // attached as suppressed so the original error still propagates.
      ProfilePoint pp = ProfilePoint.profileAction("_ExpImpForPartUsesOccurrenceAttr_exportAttribute");
      Throwable e = null;

      try {
         _exportAttribute(ob, element, exporter);
      } catch (Throwable t) {
         e = t;
         throw t;
      } finally {
         if (pp != null) {
            if (e != null) {
               try {
                  pp.close();
               } catch (Throwable closeError) {
                  e.addSuppressed(closeError);
               }
            } else {
               pp.close();
            }
         }

      }

   }

   private void _exportAttribute(Object ob, IxbElement element, Exporter exporter) throws WTException {
      // Any exception inside the loop is only logged, so export of this link stops quietly and the
      // element keeps whatever occurrence children were already added.
      try {
         Iterator occurrences = this.getUsesOccurrencesForLink((OccurrenceableLink)ob).persistableIterator();

         while(occurrences.hasNext()) {
            PartUsesOccurrence occ = (PartUsesOccurrence)occurrences.next();
            IxbElement e = element.addElement("occurence");
            e.addValue("name", occ.getName());
            e.addValue("occGlobalId", occ.getUsesOccurrenceGlobalId());
            if (occ.isHasTransform()) {
               Matrix4d matrix = occ.toMatrix4d();
               StringBuffer buffer = new StringBuffer();

               // Row-major 4x4 matrix, values separated by "#"
               for(int i = 0; i < 4; ++i) {
                  for(int j = 0; j < 4; ++j) {
                     buffer.append(matrix.getElement(i, j));
                     // Every value except the last one at (3,3) is followed by "#", giving 16
                     // numbers and 15 separators.
                     if (i != 3 || j != 3) {
                        buffer.append("#");
                     }
                  }
               }

               e.addValue("transformString", buffer.toString());
            }

            if (occ.getBuildStatus() != null) {
               e.addValue("buildStatus", occ.getBuildStatus().toString());
            }

            if (occ.getComponentID() != null) {
               e.addValue("componentId", occ.getComponentID().intValue());
            }

            // The quantity is read without a null check, so an occurrence without a quantity ends
            // in the logged catch below.
            String quantityAmount = String.valueOf(occ.getQuantity().getAmount());
            String quantityUnit = occ.getQuantity().getUnit().toString();
            e.addValue("quantityAmount", quantityAmount);
            e.addValue("quantityUnit", quantityUnit);
            // Each IBA holder is exported through the IBA attribute handler as a nested part of
            // the occurrence element.
            WTCollection occurrenceDataCol = this.getUsesOccurrenceIBAs(occ);
            if (occurrenceDataCol != null) {
               Iterator iterator = occurrenceDataCol.persistableIterator();

               while(iterator.hasNext()) {
                  UsesOccurrenceUserIBAs occurrenceIBAData = (UsesOccurrenceUserIBAs)iterator.next();
                  IxbHndHelper.exportAttribute(ExpImpForIBAAttr.class, occurrenceIBAData, e, exporter);
               }
            }
         }

      } catch (Exception ex) {
         LogHelper.devExc(ex, "Exception in ExpImpForPartUsesOccurenceAttr, ob=<" + ob + ">");
      }
   }

   private WTCollection getUsesOccurrenceIBAs(PartUsesOccurrence occurrence) throws WTException, RemoteException {
      Object occurrenceDatasCollection = null;
      // If a preloaded map is set, an occurrence absent from it yields null and nothing is
      // queried; otherwise a one-element collection is sent to the service and the entry for this
      // occurrence is taken from its result.
      if (this.occurrenceToOccurrenceDataMap != null) {
         occurrenceDatasCollection = (WTCollection)this.occurrenceToOccurrenceDataMap.get(occurrence);
      } else {
         WTCollection occCol = new WTArrayList();
         occCol.add(occurrence);
         occurrenceDatasCollection = (WTCollection)OccurrenceHelper.service.getUsesOccurrenceData(occCol).get(occurrence);
      }

      return (WTCollection)occurrenceDatasCollection;
   }

   @Override
   public void checkConflictForAttribute(Object ob, IxbElement el, Importer imp) throws WTException {
   }

   @Override
   public Object importAttribute(Object ob, IxbElement el, Importer imp) throws WTException {
      // Same profiling wrapper as exportAttribute; the result is returned only when no exception
      // was thrown.
      ProfilePoint pp = ProfilePoint.profileAction("_ExpImpForPartUsesOccurrenceAttr_importAttribute");
      Throwable e = null;

      Object result;
      try {
         result = _importAttribute(ob, el, imp);
      } catch (Throwable t) {
         e = t;
         throw t;
      } finally {
         if (pp != null) {
            if (e != null) {
               try {
                  pp.close();
               } catch (Throwable closeError) {
                  e.addSuppressed(closeError);
               }
            } else {
               pp.close();
            }
         }

      }

      return result;
   }

   private Object _importAttribute(Object ob, IxbElement el, Importer imp) throws WTException {
      OccurrenceableLink partUsageLink = (OccurrenceableLink)ob;

      try {
         // Flags the current transaction's global map before any occurrence is touched, so code
         // that reads this key during this transaction sees it set.
         Transaction.getGlobalMap().put("StandardWTPartBuildService.PART_IXB_KEY ", Boolean.TRUE);
         // Holds the incoming elements; matching removes entries, so afterwards only unmatched
         // elements remain and are created as new occurrences.
         Collection existosMap = new ArrayList();
         Enumeration newOccurrenceData = el.getElements("occurence");

         while(newOccurrenceData.hasMoreElements()) {
            existosMap.add((IxbElement)newOccurrenceData.nextElement());
         }

         // Working collection for this link; matched entries are removed from it through the
         // iterator, leaving only occurrences to delete.
         WTCollection existingOccurrences = this.getUsesOccurrencesForLink(partUsageLink);
         // Key is the existing occurrence and value is its incoming element; each element matches
         // at most one occurrence because of the break and removal.
         Map matchedOccurrences = new HashMap(existingOccurrences.size() * 2);
         Iterator iterator = existingOccurrences.persistableIterator();
         UsesOccurrence occurrence;
         Iterator elementIterator;
         IxbElement ixbOccurrence;
         String occGlobalId;

         // Pair existing occurrences with imported elements by global id
         while(iterator.hasNext()) {
            occurrence = (UsesOccurrence)iterator.next();

            for(elementIterator = existosMap.iterator(); elementIterator.hasNext(); ) {
               ixbOccurrence = (IxbElement)elementIterator.next();
               occGlobalId = ixbOccurrence.getValue("occGlobalId");
               // Elements without an occGlobalId never match, so they always lead to a new
               // occurrence.
               if (occGlobalId != null && occGlobalId.equals(occurrence.getUsesOccurrenceGlobalId())) {
                  matchedOccurrences.put(occurrence, ixbOccurrence);
                  iterator.remove();
                  elementIterator.remove();
                  break;
               }
            }
         }

         // Existing occurrences without a matching element are deleted
         if (existingOccurrences.size() > 0) {
            WTCollection deletionColl = new WTHashSet();
            deletionColl.addAll(existingOccurrences);
            // Deletion runs immediately, while updates and creations below go through the
            // accumulator and may be saved later.
            PersistenceHelper.manager.delete((WTSet)deletionColl);
         }

         if (matchedOccurrences.size() > 0) {
            WTKeyedMap occurrencesToUpdate = new WTKeyedHashMap();
            elementIterator = matchedOccurrences.keySet().iterator();

            while(elementIterator.hasNext()) {
               occurrence = (UsesOccurrence)elementIterator.next();
               ixbOccurrence = (IxbElement)matchedOccurrences.get(occurrence);
               this.setAttributesOnOccurrence(occurrence, ixbOccurrence, imp);
               // The map value is the IBA data collection built for the occurrence; it may be null
               // when a persistent occurrence has no incoming IBA values.
               occurrencesToUpdate.put(occurrence, this.constructOccurrenceData(occurrence, ixbOccurrence, imp));
            }

            Transaction.getGlobalMap().put("StandardOccurrenceService.SOS_USE_PRE_ASSIGNED_OCCURRENCE_CONTEXT ", Boolean.TRUE);
            this.getOccurrencesAccumulator().addOccurrencesToUpdate(occurrencesToUpdate);
         }

         // Remaining elements become new occurrences
         if (existosMap.size() > 0) {
            WTKeyedMap occurrencesToCreate = new WTKeyedHashMap();
            elementIterator = existosMap.iterator();

            while(elementIterator.hasNext()) {
               ixbOccurrence = (IxbElement)elementIterator.next();
               occurrence = null;

               PartUsesOccurrence newOccurrence;
               try {
                  // Each new occurrence is created on this same link; a property veto becomes a
                  // WTException, which the generic catch below logs.
                  newOccurrence = PartUsesOccurrence.newPartUsesOccurrence(partUsageLink);
               } catch (WTPropertyVetoException e) {
                  throw new WTException(e);
               }

               this.setAttributesOnOccurrence(newOccurrence, ixbOccurrence, imp);
               occurrencesToCreate.put(newOccurrence, this.constructOccurrenceData(newOccurrence, ixbOccurrence, imp));
            }

            Transaction.getGlobalMap().put("StandardOccurrenceService.SOS_USE_PRE_ASSIGNED_OCCURRENCE_CONTEXT ", Boolean.TRUE);
            this.getOccurrencesAccumulator().addOccurrencesToCreate(occurrencesToCreate);
         }
      } catch (UniquenessException e) {
         // Uniqueness failures are only logged; persistence failures are rethrown; any other
         // exception is printed, logged and swallowed, and the link is still returned.
         LogHelper.devExc(e, "Exception in importAttribute of ExpImpForPartUsesOccurenceAttr :");
      } catch (PersistenceException e) {
         e.printStackTrace();
         throw e;
      } catch (Exception e) {
         e.printStackTrace();
         LogHelper.devExc(e, "Exception in ExpImpForPartUsesOccurenceAttr, ob=<" + partUsageLink + ">");
      }

      return partUsageLink;
   }

   public Map<String, Long> getOccGlobalIdToOccIdMap() {
      return this.occGlobalIdToOccIdMap;
   }

   public void setOccGlobalIdToOccIdMap(Map<String, Long> occGlobalIdToOccIdMap) {
      this.occGlobalIdToOccIdMap = occGlobalIdToOccIdMap;
   }

   /**
    * Applies incoming values to the occurrence; optional values absent from the element leave the
    * existing value unchanged, but the name is always set, even to null.
    */
   private void setAttributesOnOccurrence(UsesOccurrence occ, IxbElement ixbOccurrence, Importer imp) throws WTException {
      try {
         String name = ixbOccurrence.getValue("name");
         String occGlobalId = ixbOccurrence.getValue("occGlobalId");
         String transformString = ixbOccurrence.getValue("transformString");
         String buildStatus = ixbOccurrence.getValue("buildStatus");
         String componentId = ixbOccurrence.getValue("componentId");
         String quantityAmount = ixbOccurrence.getValue("quantityAmount");
         String quantityUnit = ixbOccurrence.getValue("quantityUnit");
         // Transform, build status, component id and quantity are set through a cast to
         // PartUsesOccurrence, so the occurrence passed in must be of that type.
         if (transformString != null) {
            Matrix4d matrix4d = this.stringToMatrix4d(transformString);
            ((PartUsesOccurrence)occ).setTransform(matrix4d);
         }

         occ.setName(name);
         // A blank or missing global id skips identifier handling entirely, leaving the
         // occurrence's global id and identifier as they were.
         if (occGlobalId != null && occGlobalId.trim().length() > 0) {
            Transaction.getGlobalMap().put("StandardOccurrenceService.SOS_USE_PRE_ASSIGNED_OCCURRENCE_ID ", Boolean.TRUE);
            occ.setUsesOccurrenceGlobalId(occGlobalId);
            // A new occurrence reuses an identifier already recorded for its global id or takes
            // the next sequence value and records it; a persistent one records its current
            // identifier instead.
            if (!PersistenceHelper.isPersistent(occ)) {
               Long id = this.occGlobalIdToOccIdMap.get(occGlobalId);
               if (id == null) {
                  id = OccurrenceHelper.service.getNextSequence(false);
                  this.occGlobalIdToOccIdMap.put(occGlobalId, id);
               }

               occ.setUsesOccurrenceIdentifier(id);
            } else {
               Long id = occ.getUsesOccurrenceIdentifier();
               this.occGlobalIdToOccIdMap.put(occGlobalId, id);
            }
         }

         if (buildStatus != null) {
            BuildStatus buildSt = BuildStatus.toBuildStatus(buildStatus);
            // Imported occurrences that were built are reset to be built again
            if (BuildStatus.BUILT.equals(buildSt)) {
               buildSt = BuildStatus.TO_BE_BUILT;
            }

            ((PartUsesOccurrence)occ).setBuildStatus(buildSt);
         }

         // For example, "7" becomes Integer 7; a non-numeric value throws NumberFormatException,
         // which reaches the generic catch in _importAttribute.
         if (componentId != null) {
            ((PartUsesOccurrence)occ).setComponentID(Integer.valueOf(componentId));
         }

         // Quantity is changed only when both amount and unit are present, for example "2.0" with
         // a unit string gives a Quantity of 2.0 in that unit.
         if (quantityAmount != null && quantityUnit != null) {
            ((PartUsesOccurrence)occ).setQuantity(Quantity.newQuantity(Double.valueOf(quantityAmount), QuantityUnit.toQuantityUnit(quantityUnit)));
         }
      } catch (WTPropertyVetoException e) {
         throw new WTException(e);
      }
   }

   /**
    * Imports IBA values into a fresh holder for the occurrence. A non-persistent occurrence always
    * gets a one-element collection, a persistent one only when at least one IBA value was
    * imported, and otherwise null is returned.
    */
   private WTCollection constructOccurrenceData(UsesOccurrence occurrence, IxbElement el, Importer imp) throws WTException {
      WTCollection createOccurrenceData = null;
      UsesOccurrenceUserIBAs newIBAs = UsesOccurrenceUserIBAs.newUsesOccurrenceUserIBAs(occurrence);
      newIBAs = (UsesOccurrenceUserIBAs)IxbHndHelper.importAttribute(ExpImpForIBAAttr.class, newIBAs, el, imp);
      if (!PersistenceHelper.isPersistent(occurrence)) {
         createOccurrenceData = new WTArrayList();
         createOccurrenceData.add(newIBAs);
      } else if (newIBAs.getAttributeContainer() != null) {
         AbstractValueView[] iBAValues = ((DefaultAttributeContainer)newIBAs.getAttributeContainer()).getAttributeValues();
         if (iBAValues != null && iBAValues.length > 0) {
            createOccurrenceData = new WTArrayList();
            createOccurrenceData.add(newIBAs);
         }
      }

      return (WTCollection)createOccurrenceData;
   }

   /**
    * Fills the 4x4 buffer row by row from "#"-separated tokens; with fewer than 16 tokens the
    * remaining cells stay 0.0, so "1#2#3#4" gives a first row of 1 to 4 and zero rows below.
    */
   private Matrix4d stringToMatrix4d(String transformString) {
      Matrix4d matrix4d = null;
      double[][] buffer = new double[4][4];
      StringTokenizer parser = new StringTokenizer(transformString, "#");
      int i = 0;
      int j = 0;

      while(parser.hasMoreTokens()) {
         buffer[i][j] = Double.valueOf(parser.nextToken());
         // Column j advances to 3, then wraps to 0 and row i advances, matching the row-major
         // order written on export.
         if (j < 3) {
            ++j;
         } else {
            j = 0;
            ++i;
         }
      }

      matrix4d = new Matrix4d(buffer[0][0], buffer[0][1], buffer[0][2], buffer[0][3], buffer[1][0], buffer[1][1], buffer[1][2], buffer[1][3], buffer[2][0], buffer[2][1], buffer[2][2], buffer[2][3], buffer[3][0], buffer[3][1], buffer[3][2], buffer[3][3]);
      return matrix4d;
   }

   private WTCollection getUsesOccurrencesForLink(OccurrenceableLink link) throws WTException {
      // With a cache set, a link missing from it gets an empty entry stored. A new WTArrayList
      // built from the cached collection is returned, not the cached object itself.
      if (this.linkToOccurrenceMap != null) {
         WTCollection u = (WTCollection)this.linkToOccurrenceMap.get(link);
         if (u == null) {
            u = new WTArrayList();
            this.linkToOccurrenceMap.put(link, u);
         }

         return new WTArrayList(u);
      } else {
         WTCollection occurrences = new WTArrayList();
         // Without a cache, the service result is drained into a new list; a null result gives an
         // empty list.
         QueryResult rs = OccurrenceHelper.service.getUsesOccurrences(link);
         if (rs != null) {
            while(rs.hasMoreElements()) {
               occurrences.add(rs.nextElement());
            }
         }

         return occurrences;
      }
   }

   public WTKeyedMap getLinkToOccurrenceMap() {
      return this.linkToOccurrenceMap;
   }

   public void setLinkToOccurrenceMap(WTKeyedMap map) {
      this.linkToOccurrenceMap = map;
   }

   public WTKeyedMap getOccurrenceToOccurrenceDataMap() {
      return this.occurrenceToOccurrenceDataMap;
   }

   public void setOccurrenceToOccurrenceDataMap(WTKeyedMap map) {
      this.occurrenceToOccurrenceDataMap = map;
   }

   /**
    * Lazily created so that every import on this handler shares one accumulator, and thus one
    * pending batch.
    */
   public OccurrencesAccumulator getOccurrencesAccumulator() {
      if (this.occurrencesAccumulator == null) {
         this.occurrencesAccumulator = new OccurrencesAccumulator(importBatchSize);
      }

      return this.occurrencesAccumulator;
   }

   /**
    * Writes whatever the accumulator still holds; nothing happens if no occurrence was ever
    * queued.
    */
   public void finalizeImportObjects() throws WTException {
      if (this.occurrencesAccumulator != null) {
         this.occurrencesAccumulator.flush();
      }

   }

   static {
      try {
         importBatchSize = WTProperties.getLocalProperties().getProperty("wt.ixb.ExpImpForPartUsesOccurenceAttr.importBatchSize", -1);
      } catch (IOException e) {
         importBatchSize = -1;
      }

   }

   /**
    * Collects occurrence-to-IBA-data maps for creation and update separately and saves each map
    * through the occurrence service once its batch size is reached or on flush.
    */
   class OccurrencesAccumulator {
      private int batchSize = 0;
      private WTKeyedMap occurrencesToCreate;
      private WTKeyedMap occurrencesToUpdate;

      public OccurrencesAccumulator(int batchSize) {
         this.occurrencesToCreate = new WTKeyedHashMap();
         this.occurrencesToUpdate = new WTKeyedHashMap();
         this.batchSize = batchSize;
         this.reset();
      }

      /**
       * Merges the new entries and then checks whether the pending create map has reached the
       * batch size.
       */
      public void addOccurrencesToCreate(WTKeyedMap occurencesToAdd) throws WTException {
         this.occurrencesToCreate.putAll(occurencesToAdd);
         this.persistOccurrences(this.occurrencesToCreate, false);
      }

      public void addOccurrencesToUpdate(WTKeyedMap occurencesToAdd) throws WTException {
         this.occurrencesToUpdate.putAll(occurencesToAdd);
         this.persistOccurrences(this.occurrencesToUpdate, false);
      }

      /**
       * Pending updates are saved before pending creations, and both maps are cleared afterwards.
       */
      public void flush() throws WTException {
         if (this.occurrencesToUpdate.size() > 0) {
            this.persistOccurrences(this.occurrencesToUpdate, true);
         }

         if (this.occurrencesToCreate.size() > 0) {
            this.persistOccurrences(this.occurrencesToCreate, true);
         }

         this.reset();
      }

      // Saves when forced or when the batch is full; a negative batch size defers saving until flush
      private void persistOccurrences(WTKeyedMap occurencesMap, boolean force) throws WTException {
         int totalOccurrences = 0;
         if (!force) {
            if (this.batchSize < 0) {
               return;
            }

            totalOccurrences = occurencesMap.size();
         }

         // With batchSize 100, adding 60 then 50 saves all 110 together and clears the map; with
         // batchSize 0 every add is saved at once, because size >= 0 always holds.
         if (force || totalOccurrences >= this.batchSize) {
            OccurrenceHelper.service.saveUsesOccurrenceAndData(occurencesMap, null);
            occurencesMap.clear();
         }

      }

      /**
       * Called from the constructor and after flush; it empties both pending maps.
       */
      private void reset() {
         this.occurrencesToCreate.clear();
         this.occurrencesToUpdate.clear();
      }
   }
}
