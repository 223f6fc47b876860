package wt.epm;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import wt.epm.util.EPMContainerHelper;
import wt.epm.util.EPMException;
import wt.epm.util.EPMResource;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.Folder;
import wt.folder.FolderEntry;
import wt.folder.FolderHelper;
import wt.folder.Foldered;
import wt.iba.value.service.IBAValueHelper;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContained;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.LifeCycleTemplateReference;
import wt.method.MethodContext;
import wt.org.WTPrincipal;
import wt.part.WTPart;
import wt.series.MultilevelSeries;
import wt.session.SessionHelper;
import wt.team.TeamManaged;
import wt.team.TeamTemplate;
import wt.team.TeamTemplateReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlHelper;
import wt.vc.VersionIdentifier;
import wt.vc.Versioned;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
 * Revises WTParts and EPMDocuments as one batch inside a single transaction.
 */
class ReviseManagerUtility {

	private static final String EPMRESOURCE = "wt.epm.util.EPMResource";

	/**
	 * Handles reviseAll request. Performs revise on all of the input objects.
	 * Uses the revise label given in the options if specified, otherwise uses the next revise label.
	 * Creates revise transactionally.
	 * @param reviseOptions Contains the details of revise option.
	 * @return The map containing new generated objects for the input objects.
	 * @throws WTException
	 */
	static WTKeyedMap reviseAll(WTKeyedMap reviseOptions) throws WTException {

		// Set to null after commit, so the rollback in finally only runs when commit was not
		// reached.
		wt.pom.Transaction transaction = null;
		try {

			transaction = new wt.pom.Transaction();
			transaction.start();

			WTPrincipal user = SessionHelper.manager.getPrincipal();
			// The context flag is removed in finally, so it is cleared on every exit, including
			// exceptions.
			setEPMMultiReviseInProgress(true);

			WTHashSet nextLabelReviseList = new WTHashSet();
			WTKeyedHashMap rootReviseList = new WTKeyedHashMap();
			Iterator entries;

			// determine the list of objects which will be revised using
			// 1) revise label specified in the options or
			// 2) next revise label
			for (entries = reviseOptions.entrySet().iterator(); entries.hasNext();) {

				WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) entries.next();
				Versioned object = (Versioned) entry.getKeyAsPersistable();
				// Every input is validated before any version is created. One invalid object
				// aborts the whole batch.
				validateObjectToRevise(object, user);
				ReviseOptions options = (ReviseOptions) entry.getValue();
				// WTParts take options.part. Every other validated input (an EPMDocument) takes
				// options.document.
				ReviseOptions.ObjectOptions objectDetails = (object instanceof WTPart) ? options.part : options.document;

				// if revise label not null, then this object will be
				// revised using that label
				if (objectDetails.versionId != null) {
					rootReviseList.put(object, new Object[] { objectDetails.versionId, VersionControlHelper.firstIterationId(object) });
				} else {
					// revise label is null, then this object will be revised
					// using the next revise label.
					// Add it into list of objects, for which next revise
					// label will be calculated using
					// revise label service
					nextLabelReviseList.add(object);
				}
			}

			if (!nextLabelReviseList.isEmpty()) {
				// calculate the next revise labels for objects and add them into
				// their corresponding group
				Map reviseLabels = VersionControlHelper.service.getNextReviseLabels(nextLabelReviseList, 1);
				for (entries = reviseLabels.entrySet().iterator(); entries.hasNext();) {
					WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) entries.next();
					Versioned object = (Versioned) entry.getKeyAsPersistable();
					List revLabels = (List) entry.getValue();
					// An object whose label list comes back empty gets no entry in rootReviseList.
					if (!revLabels.isEmpty()) {
						String reviseLabel = (String) revLabels.get(revLabels.size() - 1);
						MultilevelSeries labelSeries = VersionControlHelper.getVersionIdentifierSeries(object);
						// The second argument is the count of dot-separated parts of the label,
						// e.g. 2 for "A.1".
						labelSeries.setValueWithValidation(reviseLabel, (new StringTokenizer(reviseLabel, ".")).countTokens());
						VersionIdentifier revLabel = VersionIdentifier.newVersionIdentifier(labelSeries);
						rootReviseList.put(object, new Object[] { revLabel, VersionControlHelper.firstIterationId(object) });
					}
				}
			}

			// All new versions are created in one call. The result is keyed by the input objects.
			WTValuedMap objectNewVersions = VersionControlHelper.service.newVersions(rootReviseList, true);

			// get the generated objects for corresponding input objects
			for (entries = reviseOptions.entrySet().iterator(); entries.hasNext();) {
				WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) entries.next();
				Versioned object = (Versioned) entry.getKeyAsPersistable();
				object = (Versioned) objectNewVersions.getPersistable(object);

				// apply the LifeCycle, Folder(location) and TeamTemplate on
				// the new object
				ReviseOptions options = (ReviseOptions) entry.getValue();
				ReviseOptions.ObjectOptions objectDetails = (object instanceof WTPart) ? options.part : options.document;
				// The original is passed so the type checks and default folder come from it. The
				// changes go onto the new version.
				updateRevised((Versioned) entry.getKeyAsPersistable(), object, options.teamTemplate, objectDetails);
			}

			// Stored only after updateRevised, so the team, lifecycle and folder settings are
			// saved with the new versions. Attribute containers are refreshed afterwards.
			PersistenceHelper.manager.store(objectNewVersions.wtValues());

			WTCollection newObjects = objectNewVersions.wtValues();
			try {
				IBAValueHelper.service.refreshAttributeContainer(newObjects);
			} catch (RemoteException e) {
				throw new WTException(e);
			}

			transaction.commit();
			transaction = null;

			// The result is built after commit: input object mapped to its new version.
			WTKeyedHashMap revisedObjects = new WTKeyedHashMap();
			for (Iterator entries1 = objectNewVersions.entrySet().iterator(); entries1.hasNext();) {
				WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) entries1.next();
				Versioned iteration = (Versioned) entry.getKeyAsPersistable();
				Versioned object = (Versioned) entry.getValueAsPersistable();
				revisedObjects.put(iteration, object);
			}

			return revisedObjects;
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		} finally {
			setEPMMultiReviseInProgress(false);
			if (transaction != null) {
				transaction.rollback();
			}
		}
	}

	/**
	 * Applies the lifecycle, teamtemplate or folder details to the
	 * revised object
	 *
	 * @param original - object being revised
	 * @param revise - new versioned object
	 * @param teamTemplate
	 * @param objectDetails
	 * @return the revised object
	 * @throws WTException
	 * @throws WTPropertyVetoException
	 */
	private static Versioned updateRevised(Versioned original, Versioned revise, TeamTemplate teamTemplate, ReviseOptions.ObjectOptions objectDetails) throws WTException, WTPropertyVetoException {
		if ((original instanceof TeamManaged) && (teamTemplate != null)) {
			// The team id is cleared so the new version takes the given template instead of the
			// original's team. Nothing changes when the template is null or the original is not
			// TeamManaged.
			TeamTemplateReference tempRef = wt.team.TeamTemplateReference.newTeamTemplateReference(teamTemplate);
			((TeamManaged) revise).setTeamId(null);
			((TeamManaged) revise).setTeamTemplateId(tempRef);
		}

		// The lifecycle is replaced only when the options name one.
		if ((original instanceof LifeCycleManaged) && (objectDetails.lifeCycle != null)) {
			LifeCycleTemplateReference lcRef = objectDetails.lifeCycle.getLifeCycleTemplateReference();
			LifeCycleHelper.setLifeCycle((LifeCycleManaged) revise, lcRef);
		}

		if (original instanceof Foldered) {
			// Without a folder option, the revision is placed in the original's folder.
			Folder folder = objectDetails.folder != null ? objectDetails.folder : FolderHelper.getFolder((FolderEntry) original);
			FolderHelper.assignLocation((FolderEntry) revise, folder);
		}

		return revise;
	}

	//  Sets the context flag for indicating that Multi Revise is in progress.
	private static void setEPMMultiReviseInProgress(boolean inProgress) {
		if (inProgress) {
			// Presence of the key is the signal. Clearing removes the key rather than storing
			// false.
			MethodContext.getContext().put("wt.epm.EPMDocumentManager.EPM_MULTI_REVISE_IN_PROGRESS", Boolean.TRUE);
		} else {
			MethodContext.getContext().remove("wt.epm.EPMDocumentManager.EPM_MULTI_REVISE_IN_PROGRESS");
		}
	}

	/**
	 * Validate whether the input object can be revised or not.
	 * @param object
	 * @param user
	 * @throws WTException
	 */
	private static void validateObjectToRevise(Object object, WTPrincipal user) throws WTException {
		// Checks run in order: type (key 122), then project (176), then checkout by the given user
		// (43). The casts below rely on the type check passing first.
		if (!(object instanceof WTPart) && !(object instanceof EPMDocument)) {
			throw new WTException(EPMRESOURCE, EPMResource.REVISE_NOT_PART_OR_CAD_DOCUMENT, null);
		} else if (EPMContainerHelper.inProject((WTContained) object)) {
			throw new WTException(EPMRESOURCE, EPMResource.FAMILY_TABLE_IN_PROJECT, new Object[] { IdentityFactory.getDisplayIdentity(object) });
		} else if (WorkInProgressHelper.isCheckedOut((Workable) object, user)) {
			throw new EPMException(EPMRESOURCE, EPMResource.REVISE_CHECKED_OUT, new Object[] { ((WTObject) object).getDisplayIdentity() });
		}
	}
}
