/*
 * Exports and imports WTDocumentDependencyLink objects, which join a describedBy end and a
 * describes end. Export writes the local id, both ends' ufids and the link attributes. On import,
 * isLinkIgnored decides whether to skip a link, createLinkObject builds it, and persistLinkObject
 * stores a batch while holding ownership of the linked objects. doNotIgnoreForDocIterCaseSet is
 * the state shared between isLinkIgnored, which records a link id when the predecessor iteration
 * already has the link, and persistLinkObject, which reads it to decide whether ownership is
 * grabbed. That state only carries over if the same handler instance serves both calls.
 */
package wt.ixb.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import wt.doc.WTDocument;
import wt.doc.WTDocumentDependencyLink;
import wt.doc.WTDocumentMaster;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.profile.ProfilePoint;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTList;
import wt.fc.collections.WTValuedMap;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.handlers.forclasses.attr.ExpImpForWTDocumentDependencyLinkAttr;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ExpImpForLinkObject;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.ixb.util.IXBOwnershipHelper;
import wt.part.WTPartMaster;
import wt.util.WTException;
import wt.vc.VersionControlHelper;

@ExportableType(handlerType = "Class", rootTag = "WTDocumentDependencyLink", className = WTDocumentDependencyLink.class, superClass = ExpImpForLinkObject.class, generateCode = false)
public class ExpImpForWTDocumentDependencyLink extends _ExpImpForWTDocumentDependencyLink {

	/**
	 * Keys are the link's ObjectID ufid, or its localId when no ufid exists; nothing in this class
	 * removes entries.
	 */
	protected Set<String> doNotIgnoreForDocIterCaseSet = new HashSet<String>();

	@Override
	protected String getRootTag() {
		return "WTDocumentDependencyLink";
	}

	@Override
	protected void exportAttributes(Object ob, IxbDocument currentDoc, Exporter exporter) throws WTException {

		PP("exportAttributes started");

		try {
			WTDocumentDependencyLink dependencyLink = (WTDocumentDependencyLink) ob;

			// The local id is exported outside the profiling block, before the role references.
			IxbHndHelper.exportAttribute(ExpImpForLocalIdAttr.class, dependencyLink, currentDoc, exporter);
			
            // Try-with-resources closes the profile point even if one of the exports throws.
            try(ProfilePoint profilePoint = ProfilePoint.profileAction("ProfileAction_ExpImpForWTDocumentDependencyLink__exportAttributes"))
            {
			/****** describedBy ******/
			String describedByMasterUfid = IxbHndHelper.getUfidString(dependencyLink.getDescribedBy(), exporter);
			/****** describes ******/
			String describesMasterUfid = IxbHndHelper.getUfidString(dependencyLink.getDescribes(), exporter);

			// These paths are the role tags from getLinkRoleBTag and getLinkRoleATag with "/ufid"
			// appended, so import finds the ends where export wrote them.
			currentDoc.addValue("describedBy/ObjectReference/ufid", describedByMasterUfid);
			currentDoc.addValue("describes/ObjectReference/ufid", describesMasterUfid);

			/**
             * export the attributes
             */
			IxbHndHelper.exportAttribute(ExpImpForWTDocumentDependencyLinkAttr.class, dependencyLink, currentDoc, exporter);
            }

			PP("exportAttributes finished");
		} catch (Exception ex) {
			// Failures are logged and then rethrown, so export does not continue without these attributes.
			LogHelper.devExc(ex, "Exception in ExpImpForWTDocumentDependencyLink::exportAttributes, ob=<" + ob + ">");
		}
	}

	@Override
	public void checkConflicts(IxbElement couple, Importer importer) throws WTException {

		/**
		 * Let's call the default implementation.
		 */
		super.checkConflicts(couple, importer);
	}

	/**
	 * Ignore rules apply only when establishing missing relationships is off. The link is ignored
	 * if its describedBy end is ignored. If the describes end is ignored, the link is kept only
	 * when the describedBy document's same-branch predecessor already has the link.
	 */
	@Override
	public boolean isLinkIgnored(IxbElement currentNode, Importer importer) throws WTException {

		PP("isLinkIgnored started");

		try(ProfilePoint profilePoint = ProfilePoint.profileAction("ProfileAction_ExpImpForWTDocumentDependencyLink__isLinkIgnored"))
		{

			boolean ignoreLink = false;

			/*****
			 * 0) First check if the flag was set to import/export the
			 * dependencies.
			 */
			if (!importer.getContextData().isEstablishMissingRelationships()) {
				/*****
				 * 1) check if "describedBy" is ignored - if yes then ignore the
				 * link.
				 */
				if (IxbHndHelper.isLinkIgnored(currentNode, importer, getLinkRoleBTag(), false)) {
					ignoreLink = true;

				} else {
					// Resolved only when the describedBy end is not ignored, so the predecessor
					// lookup has a document to start from.
					Persistable roleBObj = getRoleBObject(currentNode, importer);

					if (roleBObj != null && IxbHndHelper.isLinkIgnored(currentNode, importer, getLinkRoleATag(), isCheckNotCreateLinkForRoleA())) {
						boolean foundPredecessorLink = false;

						/*****
						 * 2) If the predecessor in the same branch already has
						 * the link to the same "describes" object - set
						 * foundPredecessorLink=true and remember the link in
						 * doNotIgnoreForDocIterCaseSet.
						 */

						if (!IxbHndHelper.isLinkIgnored(currentNode, importer, getLinkRoleBTag(), true)) {
							WTDocument doc = (WTDocument) (roleBObj);

							WTDocument doc_predecessor = (WTDocument) VersionControlHelper.service.predecessorOf(doc);

							// Only a predecessor on the same branch counts, so a first iteration
							// of a new branch never rescues the link.
							if (doc_predecessor != null && doc.getBranchIdentifier() == doc_predecessor.getBranchIdentifier()) {
								Persistable roleAObj = getRoleAObject(currentNode, importer);

								if (roleAObj != null) {
									// Any existing link of this class between the describes object
									// and the predecessor is enough; the number of results does
									// not matter.
									if (PersistenceServerHelper.manager.query(getLinkClass(), roleAObj, "describes", doc_predecessor).hasMoreElements()) {
										foundPredecessorLink = true;
										// Stores the link id (isCheckOnly=false) so that
										// persistLinkObject can later grab ownership for this
										// batch.
										setDoNotIgnoreForDocIterCase(currentNode, importer, false);
									}
								}
							}
						}

						if (!foundPredecessorLink)
							ignoreLink = true;
					}
				}
			}
			/*******
			 * The ignoring section is over. We will check If the link for the
			 * object is ignored and adjust the logs/message...
			 */

			if (ignoreLink) {
				/**
				 * If the object is ignored, add it to the ignore-list so that
				 * the link-object is not created.
				 */
				String localId = currentNode.getValue("ObjectID/ufid");

				// Same ufid-then-localId order as setDoNotIgnoreForDocIterCase, so both use
				// matching identifiers.
				if (localId == null)
					localId = currentNode.getValue("ObjectID/localId");

				// Registering the id keeps the link object from being created later in the import.
				importer.addToNotCreateLinkObjects(localId);

				LogHelper.userLog("109", localId, 10);
			}

			PP("isLinkIgnored finished");

			return ignoreLink;

		} 
	}

	@Override
	protected Object createLinkObject(IxbElement currentNode, Importer imp, Persistable s1, Persistable s2) throws WTException {

		PP("createLinkObject started");

		try 
		{

			try(ProfilePoint profilePoint = ProfilePoint.profileAction("ProfileAction_ExpImpForWTDocumentDependencyLink__createLinkObject"))
			{

			// Both ends are cast to WTDocument; a failed cast is caught below like any other
			// error.
			WTDocumentDependencyLink docDependencyLink = WTDocumentDependencyLink.newWTDocumentDependencyLink((WTDocument) s1, (WTDocument) s2);
			
			/**
             * import the attributes of the dependency link-object
             */
			IxbHndHelper.importAttribute(ExpImpForWTDocumentDependencyLinkAttr.class, docDependencyLink, currentNode, imp);

			PP("createObject finished");

			return docDependencyLink;
			}

		} catch (Exception ex) {
			String s1_str = s1.getPersistInfo().getObjectIdentifier().toString();
			String s2_str = s2.getPersistInfo().getObjectIdentifier().toString();

			LogHelper.devExc(ex, "ExpImpForWTDocumentDependencyLink: could not create a WTDocumentDependencyLink; s1=<" + s1_str + ">, s2=<" + s2_str + ">");

			// Errors are logged and turned into a null link instead of an exception, so callers
			// must handle null.
			return null;
		}
		
	}

	/**
	 * Makes two passes over the batch: the first decides whether ownership is grabbed, the second
	 * collects the links and their end objects.
	 */
	@Override
	protected List<IxbHndHelper.ElementObjectPair> persistLinkObject(List<IxbHndHelper.ElementObjectPair> objectsToPersist, Importer importer) throws WTException {
		PP("persistLinkObject started");

		try (ProfilePoint profilePoint = ProfilePoint.profileAction("ProfileAction_ExpImpForWTDocumentDependencyLink__persistLinkObject_Batch")) {

			boolean doNotIgnoreForDocIterCase = false;
			IxbElement element = null;

			for (IxbHndHelper.ElementObjectPair pair : objectsToPersist) {
				if (pair == null)
					continue;

				element = pair.element;

				if (null == element)
					continue;

				/*******
				 * Only the first pair with an element is checked.
				 */
				doNotIgnoreForDocIterCase = setDoNotIgnoreForDocIterCase(element, importer, true);
				
				break; 

			}

			boolean isImportForDependencies = importer.getContextData().isEstablishMissingRelationships();

			// Ownership is grabbed when the predecessor case was recorded or when missing
			// relationships are being established.
			boolean isGrabOwnership = doNotIgnoreForDocIterCase || isImportForDependencies;

			WTList dependencyLinks = new WTArrayList();
			WTCollection owner = new WTHashSet();

			for (IxbHndHelper.ElementObjectPair pair : objectsToPersist) {
				if (null == pair)
					continue;

				WTDocumentDependencyLink docDependencyLink = (WTDocumentDependencyLink) pair.object;

				// WTHashSet removes duplicates, so three links sharing one describedBy document
				// add that document once.
				owner.add(docDependencyLink.getDescribedBy()); // Role B of the
																// link
				owner.add(docDependencyLink.getDescribes()); // Role A of the
																// link

				dependencyLinks.add(docDependencyLink);
			}

			WTValuedMap lockedObjectMap = null;

			try {
				if (owner.size() > 0) {
					// Ownership is held only while storing; the finally block releases it even if
					// the store fails.
					lockedObjectMap = IXBOwnershipHelper.takeOwnership(owner, isGrabOwnership);

					PP("Got ownership of " + lockedObjectMap.size() + " docs.");
				}

				// All links in the batch are stored in one call.
				WTList storedList = (WTList) PersistenceHelper.manager.store(dependencyLinks);
			} catch (Exception ex) {
				ex.printStackTrace();

				PP("Exception is storing the Link objects: " + ex.getMessage());
				// Non-WTException failures are wrapped so the method keeps its declared exception
				// type.
				throw (ex instanceof WTException) ? (WTException) ex : new WTException(ex);
			} finally {
				if (lockedObjectMap != null && lockedObjectMap.size() > 0) {
					IXBOwnershipHelper.releaseOwnership(lockedObjectMap);
				}
			}

			PP("persistLinkObject for batch finished");

			// The input list is returned unchanged.
			return objectsToPersist;
		}
	}

	/**
	 * Works in two modes. With isCheckOnly true it reports whether the link id is recorded. With
	 * false it records the id and returns false. If the element has neither ufid nor localId, it
	 * does nothing and returns false.
	 */
	protected boolean setDoNotIgnoreForDocIterCase(IxbElement cpl, Importer imp, boolean isCheckOnly) throws WTException {
		PP("setDoNotIgnoreForDocIterCase started");

		boolean setDoNotIgnore = false;

		String docUfid = cpl.getValue("ObjectID/ufid");

		if (docUfid != null) {
			PP("XML_ATTR_UFID isCheckOnly = " + isCheckOnly + " id=" + docUfid);

			if (isCheckOnly) {
				setDoNotIgnore = doNotIgnoreForDocIterCaseSet.contains(docUfid);
			} else
				doNotIgnoreForDocIterCaseSet.add(docUfid);
		} else {
			String docNumber = cpl.getValue("ObjectID/localId");

			if (docNumber != null) {
				PP("XML_ATTR_LOCAL_ID isCheckOnly = " + isCheckOnly + " id=" + docNumber);

				if (isCheckOnly) {
					setDoNotIgnore = doNotIgnoreForDocIterCaseSet.contains(docNumber);
				} else
					doNotIgnoreForDocIterCaseSet.add(docNumber);
			}
		}

		PP("setDoNotIgnoreForDocIterCase finished");

		return setDoNotIgnore;
	}

	/**
	 * Prefixes every debug message with the class name so the development log shows its source.
	 */
	private static void PP(String msg) {
		LogHelper.devLog("ExpImpForWTDocumentDependencyLink: " + msg);
	}

	@Override
	protected Class getLinkClass() {
		return WTDocumentDependencyLink.class;
	}

	@Override
	protected String getLinkRoleATag() {
		return "describes/ObjectReference";
	}

	@Override
	protected String getLinkRoleBTag() {
		return "describedBy/ObjectReference";
	}

	@Override
	protected Persistable getRoleAObject(IxbElement couple, Importer importer) throws WTException {
		return IxbHndHelper.getEndOftheLink(couple, importer, getLinkRoleATag(), false, WTPartMaster.class);
	}

	@Override
	protected Persistable getRoleBObject(IxbElement couple, Importer importer) throws WTException {
		return IxbHndHelper.getEndOftheLink(couple, importer, getLinkRoleBTag(), false, WTDocumentMaster.class);
	}

	@Override
	protected ExpImpForLinkObject.LinkStoreOwnershipType getLinkStoreOwnershipType() {
		// Ownership is handled for both ends of the link.
		return ExpImpForLinkObject.LinkStoreOwnershipType.ROLES_BOTH;
	}

	@Override
	protected void logMissingEndpointsError(Persistable s1, Persistable s2) throws WTException {
		// Logs user message "75" with no arguments; the two ends are not reported.
		LogHelper.userError("75", new Object[] {});
		return;
	}

	@Override
	protected boolean isDanglingLinkAllowed(IxbElement cpl, Importer imp) {
		// Dangling links are accepted for this link type in every case.
		return true;
	}
}
