/*
 * Wraps one EPMDownload built from a workspace and an object collection, and hands out its neutral
 * data, dependency links and family table members, casting each to the kind the caller asked for.
 * Every accessor reaches logNeutralData, directly or through getEPMNeutralData. The constructor
 * records the download's profiler in a per-thread list, which printProfileData prints and then
 * empties.
 */
package wt.epm.ndi.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import wt.epm.EPMDocument;
import wt.epm.download.EPMDownload;
import wt.epm.download.EPMDownloadHelper;
import wt.epm.download.EPMNDPersistable;
import wt.epm.familytable.EPMFamilyTable;
import wt.epm.ndi.EPMDerivedRepNeutralData;
import wt.epm.ndi.EPMDocumentNeutralData;
import wt.epm.ndi.EPMNDDerivedRepSet;
import wt.epm.ndi.EPMNDDerivedRepresentation;
import wt.epm.ndi.EPMNDDocument;
import wt.epm.ndi.EPMNDFamilyTableMember;
import wt.epm.ndi.EPMNDMemberLink;
import wt.epm.ndi.EPMNDReferenceLink;
import wt.epm.ndi.EPMNeutralData;
import wt.epm.structure.EPMMemberLink;
import wt.epm.structure.EPMReferenceLink;
import wt.epm.upload.EPMNDDump;
import wt.epm.util.log.EPMLogger;
import wt.epm.workspaces.EPMWorkspace;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.util.WTException;

public class EPMDownloadData {
	private static final EPMLogger logger = EPMLogger
			.getLogger(EPMDownloadData.class);
	/**
	 * One list per thread; the constructor clears it before adding, so it holds at most the
	 * profiler of the latest download built on that thread.
	 */
	private static ThreadLocal<List<NDICacheProfiler>> profilers = new ThreadLocal<List<NDICacheProfiler>>() {
		protected synchronized List<NDICacheProfiler> initialValue() {
			return new ArrayList<NDICacheProfiler>();
		}
	};

	private static List<NDICacheProfiler> getProfilers() {
		return profilers.get();
	}

	private EPMDownload download = null;

	public EPMDownloadData(EPMWorkspace workspace, WTCollection wtcollection)
			throws WTException {
		getProfilers().clear();
		download = EPMDownloadHelper.createEPMDownload(workspace, wtcollection);
		getProfilers().add(download.getProfiler());
	}

	public static void printProfileData() {
		for (NDICacheProfiler profiler : getProfilers()) {
			profiler.printProfileData();
		}
		getProfilers().clear();
	}

	public EPMNeutralData getEPMNeutralData() throws WTException {
		logNeutralData();
		return download.getNeutralData();
	}

	public EPMDocumentNeutralData getEPMDocumentNeutralData()
			throws WTException {
		// Throws ClassCastException if the download's neutral data is not document data; the
		// derived-representation getter below casts the same way.
		return (EPMDocumentNeutralData) getEPMNeutralData();
	}

	public EPMDerivedRepNeutralData getEPMDerivedRepNeutralData()
			throws WTException {
		return (EPMDerivedRepNeutralData) getEPMNeutralData();
	}

	public EPMNDMemberLink getEPMNDMemberLink(EPMMemberLink link)
			throws WTException {
		logNeutralData();
		// Both link getters share one download lookup and differ only in the cast applied to its
		// result.
		return (EPMNDMemberLink) download
				.getEPMNDDependencyLink(link);
	}

	public EPMNDReferenceLink getEPMNDReferenceLink(
			EPMReferenceLink link) throws WTException {
		logNeutralData();
		return (EPMNDReferenceLink) download
				.getEPMNDDependencyLink(link);
	}

	public EPMNDFamilyTableMember getEPMNDFamilyTableMember(EPMFamilyTable table, EPMDocument document) throws WTException {
		logNeutralData();
	    return download.getEPMNDFamilyTableMember(table, document);
	}

	public WTKeyedMap getDocumentMap() throws WTException {
		logNeutralData();
		// Keys are references built from each neutral document's object id, values are the neutral
		// documents; two documents with the same id leave only the later one.
		Collection documents = getEPMDocumentNeutralData().getDocuments();

		WTKeyedMap map = new WTKeyedHashMap();
		for (EPMNDDocument document : (Collection<EPMNDDocument>) documents) {
			map.put(
					ObjectReference.newObjectReference(document
							.getObjectId()), document);
		}

		return map;
	}

	public WTKeyedMap getDerivedRepresentationMap() throws WTException {
		// First pass: index every derived representation of every set by its object id, a later
		// one replacing an earlier one with the same id.
		WTKeyedHashMap repMap = new WTKeyedHashMap();
		for (EPMNDDerivedRepSet repSet : (Collection<EPMNDDerivedRepSet>) getEPMDerivedRepNeutralData()
				.getDerivedRepresentationSets()) {
			for (EPMNDDerivedRepresentation representation : repSet
					.getDerivedRep()) {
				repMap.put(
						representation.getObjectId(),
						representation);
			}
		}
		// Second pass: key by the persistent EPMDocument behind each neutral document, keeping
		// only documents whose identifier matches an indexed representation; the others are left
		// out, so the result may be empty.
		WTKeyedHashMap documentMap = new WTKeyedHashMap();
		for (EPMNDPersistable persistable : ((Collection<EPMNDPersistable>) getEPMDocumentNeutralData()
				.getDocuments())) {
			EPMDocument document = (EPMDocument) persistable
					.getPersistable();
			ObjectIdentifier objectIdentifier = PersistenceHelper
					.getObjectIdentifier(document);
			if (repMap.containsKey(objectIdentifier)) {
				documentMap.put(document,
						repMap.get(objectIdentifier));
			}
		}

		return documentMap;
	}

	/**
	 * Read once when the class loads, so enabling debug later starts no dumps; each instance
	 * copies the value into its flag when created.
	 */
	public static boolean log = logger.isDebugEnabled();
	private boolean loged = !log;

	// Dumps the neutral data once per instance when debug logging is enabled.
	private void logNeutralData() throws WTException {
		// The flag is set before the dump because the dump calls getEPMNeutralData, which
		// re-enters this method; the set flag ends that recursion.
		if (!this.loged) {
			this.loged = true;
			EPMNDDump.dump(getEPMNeutralData());
		}
	}
}
