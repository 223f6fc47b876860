package wt.ixb.publicforhandlers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.facade.ixb.IxbDocument;
import wt.inf.container.WTContainerRef;
import wt.ixb.parallelImport.ExistingNewPartitionedDataset;
import wt.ixb.publicforapps.Importer;
import wt.log4j.LogR;
import wt.util.WTException;

/**
 * Splits imported documents into those matching existing objects and new ones, by their ufid.
 *
 */
public class ExistingObjectPicker
{
   protected static final Logger LOGGER = LogR.getLogger("wt.ixb.handlers");

   /**
    * Default grouped search for the existing objects according to the ufid attribute of the provided IxbDocument.
    * 
    * @param remoteDocuments
    *           list of IxbDocuments to query.
    * @param importer
    *           - current ixb importer
    * @return
    *           importedObjectsSet: the documents partitioned into existing and new objects
    */
   public static ExistingNewPartitionedDataset findAmongExistingObjectsBatchDefault(List<IxbDocument> remoteDocuments, Importer importer) throws WTException {
	      LOGGER.info("ClassExporterImporterTemplate.findAmongExistingObjectsBatchDefault() start");
	      ExistingNewPartitionedDataset importedObjectsSet = new ExistingNewPartitionedDataset();
	      HashMap<String, IxbDocument> docsInterestedInByUfid = new HashMap<String, IxbDocument>();

	      HashMap<WTContainerRef, List<String>> ufidsByContainer = new HashMap<WTContainerRef, List<String>>();
	      List<String> ufidsWithoutContainer = new ArrayList<String>();
	      for (int oidx = 0; oidx < remoteDocuments.size(); oidx++) {
	         IxbDocument onecon = remoteDocuments.get(oidx);
	         String ufid = onecon.getValue("ObjectID/ufid");
	         // Documents without a ufid are classed as new without any lookup.
	         if (ufid == null) {
	            importedObjectsSet.addNewObject(onecon);
	         } else {
	            // The trimmed ufid is the map key. A repeated ufid keeps only the last document,
	            // and the earlier one is not put into either partition.
	            ufid = ufid.trim();
	            docsInterestedInByUfid.put(ufid, onecon);

	            WTContainerRef containerRef = IxbHndHelper.getContainerRefFromImporter(onecon, importer);
	            if (containerRef == null) {//ufids without a container are kept apart from the per-container groups
					ufidsWithoutContainer.add(ufid);
				} else {
					List<String> ufidList = ufidsByContainer.get(containerRef);
	               if (ufidList == null) {
	                  ufidList = new ArrayList<String>();
	                  ufidsByContainer.put(containerRef, ufidList);
	               }
	               ufidList.add(ufid);
	            }

	         }

	      }
	      if (LOGGER.isTraceEnabled()) {
	         LOGGER.trace("ClassExporterImporterTemplate.findAmongExistingObjectsBatchDefault(): ufids" + ufidsByContainer);
	      }
	      
	      // Ufids are queried one container at a time, so each lookup is scoped to the container
	      // resolved for the document.
	      for (Map.Entry<WTContainerRef, List<String>> entry : ufidsByContainer.entrySet()) {
	         Map<String, ?> objectsOfUfidStrings = IxbHndHelper.getObjectsOfUfidStrings(entry.getValue(), importer, entry.getKey());
	         Set<String> ufidsOfContainer = new HashSet<String>(entry.getValue());
	         
	         for (Map.Entry<String, IxbDocument> entryEnt : docsInterestedInByUfid.entrySet()) {
	            if (!ufidsOfContainer.contains(entryEnt.getKey())) {
	               continue;
	            }
	            // A document counts as existing when its ufid resolves to an object in this
	            // container's query result.
	            Object contentHolderObj = objectsOfUfidStrings.get(entryEnt.getKey());
	            if (contentHolderObj != null) {
	               importedObjectsSet.addExistingObject(entryEnt.getValue());
	            } else {
	               importedObjectsSet.addNewObject(entryEnt.getValue());
	            }
	         }

	      }
	      // Ufids without a container are looked up one at a time, as in the single-element default find.
	      for (String ufid : new HashSet<String>(ufidsWithoutContainer)) {
	         if (IxbHndHelper.getObjectOfUfidString(ufid, importer, null) != null) {
	            importedObjectsSet.addExistingObject(docsInterestedInByUfid.get(ufid));
	         } else {
	            importedObjectsSet.addNewObject(docsInterestedInByUfid.get(ufid));
	         }
	      }
	      
	      LOGGER.info("ClassExporterImporterTemplate.findAmongExistingObjectsBatchDefault() end");
	      return importedObjectsSet;
	   }



}
