/*
 * Keeps ERP material records in step with part versions and answers navigation queries about them.
 * At startup it registers two listeners: one sees each new part version and creates, or copies
 * from the upstream version, an ERPMaterial for it; the other removes materials and their plant
 * data when an ERPMaterialSet is deleted. Each part master owns at most one ERPMaterialSet,
 * reached through ERPMaterialLink, and each ERPMaterial holds that set's numeric OID plus a
 * revision label rather than a link. Navigation goes from a part to its master, then to the set,
 * then through an OwnershipNavigationDelegate to the owning version, and uses that version's label
 * to pick the material. The inner StandardStructService follows describe and reference links from
 * those materials in batches, keeping only latest, visible and readable document iterations.
 */
package wt.esi;

import com.ptc.core.meta.common.TypeIdentifier;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.admin.DomainAdministered;
import wt.admin.DomainAdministeredHelper;
import wt.associativity.NCServerHolder;
import wt.doc.WTDocument;
import wt.doc.WTDocumentMaster;
import wt.enterprise.CopyFactory;
import wt.epm.EPMDocument;
import wt.fc.Link;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.ObjectVectorIfc;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.SourceLinkMapResultProcessor;
import wt.fc.collections.CollectionsServerHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTValuedHashMap;
import wt.iba.value.service.IBAValueHelper;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.occurrence.IBAHelper;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.pds.StatementSpec;
import wt.projmgmt.admin.Project2;
import wt.query.ClassAttribute;
import wt.query.CompositeQuerySpec;
import wt.query.NavigateSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SubSelectExpression;
import wt.sandbox.SandboxCheckinLink;
import wt.sandbox.SandboxCheckoutLink;
import wt.sandbox.SandboxHelper;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.type.TypeDefinitionReference;
import wt.type.TypedUtility;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.ObjectToVersionLink;
import wt.vc.VersionControlHelper;
import wt.vc.VersionControlServiceEvent;
import wt.vc.Versioned;
import wt.vc.config.MultipleLatestConfigSpec;
import wt.vc.views.Variation1;
import wt.vc.views.Variation2;
import wt.vc.views.View;
import wt.vc.views.ViewManageable;
import wt.vc.views.ViewReference;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
 * Standard Implementation to ERPMaterialService
 */
public class StandardERPMaterialService extends StandardManager implements ERPMaterialService
{

	/**
	 * Resource bundle named in every WTException this class raises, for both the NULL_ARGUMENT key
	 * and the "50" key.
	 */
	private static final String		RESOURCE				= "wt.esi.esiResource";
	/**
	 * Class name handed to the CREATE access check in createERPMaterial(WTPart), so permission is
	 * judged for the ERPMaterial type in the part's domain, not for the part.
	 */
	private static final String		ERP_MATERIAL_CLASSNAME	= "wt.esi.ERPMaterial";

	private static final Logger		logger					= LogR.getLogger(StandardERPMaterialService.class.getName());

	/**
	 * Both listeners are registered under this service's conceptual classname. Any part version
	 * stored or material set deleted before startup runs is not seen by them.
	 */
	@Override
	protected void performStartupProcess()
	{
		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname())
		{

			@Override
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException, WTPropertyVetoException
			{
				// Fires when new versions are stored, inside the storing transaction (vetoable), so
				// an exception thrown here stops the versioning.
				WTCollection wtcollection = (WTCollection) ((VersionControlServiceEvent) event).getEventTarget();

				// Collections with no WTPart members return at once, so other versioned types
				// never reach createERPMaterial.
				if (!wtcollection.containsInstance(WTPart.class))
					return;

				Iterator iterator = wtcollection.persistableIterator(WTPart.class, true);
				while (iterator.hasNext())
				{
					WTPart part = (WTPart) iterator.next();
					// Parts are handled one by one. An exception from any part leaves the loop and
					// the vetoable event, so one failing part stops the whole batch.
					createERPMaterial(part);
				}
			}

		}, VersionControlServiceEvent.generateEventKey("NEW_VERSION"));

		/**
		 * POST DELETE event on ERPMaterialSet
		 */
		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname())
		{

			// Runs after ERPMaterialSet rows are deleted. The ERPMaterials of a set point at it
			// only through the stored numeric OID, so delete(ERPMaterialSet) finds them by query
			// and removes them and their plant data.
			@Override
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException
			{
				WTCollection wtcollection = (WTCollection) ((PersistenceManagerEvent) event).getEventTarget();
				if (!wtcollection.containsInstance(ERPMaterialSet.class))
				{
					return;
				}

				Iterator iterator = wtcollection.persistableIterator(ERPMaterialSet.class, true);
				while (iterator.hasNext())
				{
					ERPMaterialSet ermSet = (ERPMaterialSet) iterator.next();
					// The set passed here is already deleted, but its persist info still gives the
					// OID used to find its materials.
					delete(ermSet);
				}
			}

		}, PersistenceManagerEvent.generateEventKey("POST_DELETE"));
	}


	/**
	 * The constructor is private, so this factory is the way to get an instance. It calls
	 * initialize before handing the instance out.
	 */
	public static StandardERPMaterialService newStandardERPMaterialService() throws WTException
	{
		StandardERPMaterialService instance = new StandardERPMaterialService();
		instance.initialize();
		return instance;
	}

	private StandardERPMaterialService()
	{
	}

	/**
	 * Matches on both set OID and revision label. It returns null for no match and also for more
	 * than one match, so a caller can tell the cases apart only from the log: for set 42 with two
	 * "B" rows, an error is logged and null is returned.
	 */
	@Override
	public ERPMaterial findERPMaterial(long erpMaterialSetOID, String revisionLabel) throws WTException
	{
		QuerySpec qs = new QuerySpec(ERPMaterial.class);
		qs.appendWhere(new SearchCondition(ERPMaterial.class, "erpMaterialSetOID", SearchCondition.EQUAL, erpMaterialSetOID), new int[] { 0 });
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(ERPMaterial.class, "revisionLabel", SearchCondition.EQUAL, revisionLabel), new int[] { 0 });
		QueryResult result = PersistenceHelper.manager.find((StatementSpec) qs);
		if (result.size() == 0)
		{
			if (logger.isDebugEnabled())
			{
				String message = String.format("Could not find ERPMaterial with emsOID=%d and revisionLabel=%s", erpMaterialSetOID, revisionLabel);
				logger.debug(message);
			}
			return null;
		}
		else if (result.size() > 1)
		{
			String message = String.format("Found more that one ERPMaterial with emsOID=%d and revisionLabel=%s", erpMaterialSetOID, revisionLabel);
			logger.error(message);
			return null;
		}

		return (ERPMaterial) result.nextElement();
	}

	/**
	 * Returns every revision's material for the set. The list is empty, not null, when there are
	 * none.
	 */
	private List<ERPMaterial> findERPMaterials(long erpMaterialSetOID) throws WTException
	{
		QuerySpec qs = new QuerySpec(ERPMaterial.class);
		qs.appendWhere(new SearchCondition(ERPMaterial.class, "erpMaterialSetOID", SearchCondition.EQUAL, erpMaterialSetOID), new int[] { 0 });
		QueryResult result = PersistenceHelper.manager.find((StatementSpec) qs);
		List<ERPMaterial> materials = new ArrayList<ERPMaterial>();

		while (result.hasMoreElements())
		{
			materials.add((ERPMaterial) result.nextElement());
		}

		return materials;
	}

	/**
	 * The flag goes straight through as the last argument of PersistenceHelper.navigate. In this
	 * file true is used where plant data objects are expected (delete, isPlantPresent), and false
	 * where link rows are cast. Null elements are dropped from the list.
	 */
	private List<Persistable> navigateERPPartSpecificPlantDataLink(ERPMaterial ermMaterial, boolean resolveFromMaster) throws WTException
	{
		QueryResult result = PersistenceHelper.navigate(ermMaterial, "plantData", ERPPartSpecificPlantDataLink.class, resolveFromMaster);
		List<Persistable> objects = new ArrayList<Persistable>();

		while (result.hasMoreElements())
		{
			Persistable object = (Persistable) result.nextElement();

			if (object != null)
			{
				objects.add(object);
			}
		}

		return objects;
	}

	/**
	 * Short form with no NC server holder and no view. Each overload builds a fresh delegate from
	 * ERPMaterialDelegateFactory.
	 */
	@Override
	public ERPMaterial navigateERPMaterialLink(ViewManageable viewManageable) throws WTException
	{
		return navigateERPMaterialLink(viewManageable, null, null);
	}

	@Override
	public ERPMaterial navigateERPMaterialLink(ViewManageable viewManageable, NCServerHolder ncholder) throws WTException
	{
		return navigateERPMaterialLink(viewManageable, ncholder, null);
	}

	@Override
	public ERPMaterial navigateERPMaterialLink(ViewManageable viewManageable, NCServerHolder ncholder, View view) throws WTException
	{
		OwnershipNavigationDelegate delegate = new ERPMaterialDelegateFactory().getOwnershipNavigationDelegate();
		return navigateERPMaterialLink(delegate, viewManageable, ncholder, view);
	}

	/**
	 * Resolution path: the part's master gives the set, and the delegate maps the part to its
	 * owning version using the set's view and variations plus the caller's holder and view. That
	 * version's label then selects the material. For example, a part whose owner resolves to
	 * version "B", under a set with OID 100, gives findERPMaterial(100, "B"). Any step that finds
	 * nothing returns null.
	 */
	ERPMaterial navigateERPMaterialLink(OwnershipNavigationDelegate delegate, ViewManageable viewManageable, NCServerHolder ncholder, View view) throws WTException
	{
		if (delegate == null)
		{
			logger.error("The value of \"delegate\" in method navigateERPMaterialLink cannot be null");
			Object[] _args = { "delegate" };
			throw new WTException(RESOURCE, "NULL_ARGUMENT", _args);
		}
		if (viewManageable == null)
		{
			logger.error("The value of \"viewManageable\" in method navigateERPMaterialLink cannot be null");
			Object[] _args = { "viewManageable" };
			throw new WTException(RESOURCE, "NULL_ARGUMENT", _args);
		}

		// The set belongs to the master, so every version of the part shares it. Only the label
		// found below tells the materials apart.
		ERPMaterialSet ermSet = findERPMaterialSet(viewManageable.getMaster());
		if (ermSet == null)
		{
			if (logger.isDebugEnabled())
			{
				String message = String.format("Could not find ERPMaterialSet for \"viewManageable\" %s", viewManageable.toString());
				logger.debug(message);
			}
			return null;
		}

		// get ermaterial to part version
		ViewManageable vm = delegate.navigateToOwner(viewManageable, ermSet.getView() == null ? null : (View) ermSet.getView().getObject(), ermSet.getVariation1(), ermSet.getVariation2(), ncholder, view);
		if (vm == null)
		{
			if (logger.isDebugEnabled())
			{
				String message = String.format("Could not navigate to owner for \"viewManageable\" %s", viewManageable.toString());
				logger.debug(message);
			}
			return null;
		}

		if (!(vm instanceof Versioned))
		{
			if (logger.isDebugEnabled())
			{
				String message = String.format("Could not navigate to owner that is an instance of Versioned");
				logger.debug(message);
			}
			return null;
		}

		// Only the version label is used, not the iteration, so every iteration of version B maps
		// to the same material.
		ERPMaterial erpMaterial = findERPMaterial(ermSet.getPersistInfo().getObjectIdentifier().getId(), ((Versioned) vm).getVersionIdentifier().getValue());
		return erpMaterial;
	}

	@Override
	public WTKeyedMap navigateERPMaterialLink(WTCollection viewManageables) throws WTException
	{
		return navigateERPMaterialLink(viewManageables, null, null);
	}

	@Override
	public WTKeyedMap navigateERPMaterialLink(WTCollection viewManageables, NCServerHolder ncholder) throws WTException
	{
		return navigateERPMaterialLink(viewManageables, ncholder, null);
	}

	@Override
	public WTKeyedMap navigateERPMaterialLink(WTCollection viewManageables, NCServerHolder ncholder, View view) throws WTException
	{
		OwnershipNavigationDelegate delegate = new ERPMaterialDelegateFactory().getOwnershipNavigationDelegate();
		return navigateERPMaterialLink(delegate, viewManageables, ncholder, view);
	}

	/**
	 * Objects that are not ViewManageable are skipped, and parts with no material get no entry.
	 * The returned map can therefore be smaller than the input.
	 */
	WTKeyedMap navigateERPMaterialLink(OwnershipNavigationDelegate delegate, WTCollection viewManageables, NCServerHolder ncholder, View view) throws WTException
	{
		WTKeyedMap erpMaterialsMap = new WTKeyedHashMap();
		Iterator iterator = viewManageables.persistableIterator();

		while (iterator.hasNext())
		{
			Persistable target = (Persistable) iterator.next();

			if (target instanceof ViewManageable)
			{
				ERPMaterial ermaterial = navigateERPMaterialLink(delegate, (ViewManageable) target, ncholder, view);

				if (ermaterial != null)
				{
					erpMaterialsMap.put(target, ermaterial);
				}
			}
		}

		return erpMaterialsMap;
	}
	
	/**
	 * Follows the erpMaterials role of ERPMaterialLink from the master. Only the first result is
	 * taken. It returns null when the master has no set.
	 */
	@Override
	public ERPMaterialSet findERPMaterialSet(Mastered master) throws WTException
	{
		QueryResult result = PersistenceHelper.manager.navigate(master, "erpMaterials", ERPMaterialLink.class, true);
		if (!result.hasMoreElements())
		{
			if (logger.isDebugEnabled())
			{
				String message = String.format("Could not find ERPMaterialSet for \"master\" %s", master.toString());
				logger.debug(message);
			}
			return null;
		}

		return (ERPMaterialSet) result.nextElement();
	}

	/**
	 * Returns the stored material when one already exists for (set OID, label), so repeated calls
	 * create no duplicates. A new material takes its domain from the given object and its type
	 * only when typeRef is not null. The object returned by save is the persisted one.
	 */
	protected ERPMaterial createERPMaterial(DomainAdministered domainAdministered, TypeDefinitionReference typeRef, long ermSetOID, String revisionLabel) throws WTException, WTPropertyVetoException
	{
		ERPMaterial existingERPMaterial = findERPMaterial(ermSetOID, revisionLabel);

		if (existingERPMaterial != null)
		{
			return existingERPMaterial;
		}

		ERPMaterial ermat = ERPMaterial.newERPMaterial(ermSetOID, revisionLabel);
		DomainAdministeredHelper.copyDomain(domainAdministered, ermat);

		if (typeRef != null)
		{
			ermat.setTypeDefinitionReference(typeRef);
		}

		return (ERPMaterial) PersistenceHelper.manager.save(ermat);
	}

	/**
	 * Deletes each material's plant data first, then the material. Plant data is reached by
	 * navigating from the material, so the material must still exist while its plant data is
	 * collected.
	 */
	protected void delete(ERPMaterialSet erpMaterialSetToDelete) throws WTException
	{
		if (erpMaterialSetToDelete == null)
		{
			return;
		}

		List<ERPMaterial> ermToDelete = findERPMaterials(erpMaterialSetToDelete.getPersistInfo().getObjectIdentifier().getId());

		if (ermToDelete == null)
		{
			return;
		}

		for (ERPMaterial ermat : ermToDelete)
		{
			// The true flag yields the plant data objects themselves, so the plant data is
			// deleted, not just its links.
			Iterator<Persistable> iteratorErpPart = navigateERPPartSpecificPlantDataLink(ermat, true).iterator();

			while (iteratorErpPart.hasNext())
			{
				PersistenceHelper.manager.delete(iteratorErpPart.next());
			}

			PersistenceHelper.manager.delete(ermat);
		}
	}

	/**
	 * Short forms fill in a null holder and a null view before reaching the delegate-based method.
	 */
	@Override
	public WTCollection navigateERPPartSpecificPlantDataLink(ViewManageable viewManageable, boolean isERPMaterialMaster) throws WTException
	{
		return navigateERPPartSpecificPlantDataLink(viewManageable, null, null, isERPMaterialMaster);
	}

	@Override
	public WTCollection navigateERPPartSpecificPlantDataLink(ViewManageable viewManageable, NCServerHolder ncholder, boolean isERPMaterialMaster) throws WTException
	{
		return navigateERPPartSpecificPlantDataLink(viewManageable, ncholder, null, isERPMaterialMaster);
	}

	@Override
	public WTCollection navigateERPPartSpecificPlantDataLink(ViewManageable viewManageable, NCServerHolder ncholder, View view, boolean isERPMaterialMaster) throws WTException
	{
		OwnershipNavigationDelegate delegate = new ERPMaterialDelegateFactory().getOwnershipNavigationDelegate();
		return navigateERPPartSpecificPlantDataLink(delegate, viewManageable, ncholder, view, isERPMaterialMaster);
	}

	/**
	 * Returns an empty WTArrayList, never null, when the part has no material.
	 */
	WTCollection navigateERPPartSpecificPlantDataLink(OwnershipNavigationDelegate delegate, ViewManageable viewManageable, NCServerHolder ncholder, View view, boolean isERPMaterialMaster) throws WTException
	{
		WTCollection erpPlantData = new WTArrayList();
		ERPMaterial erpMaterial = navigateERPMaterialLink(delegate, viewManageable, ncholder, view);

		if (erpMaterial == null)
		{
			return erpPlantData;
		}

		// isERPMaterialMaster goes on as the navigate flag, so it decides whether plant data
		// objects or link rows come back.
		List<Persistable> plantdataLinks = navigateERPPartSpecificPlantDataLink(erpMaterial, isERPMaterialMaster);
		Iterator<Persistable> persistableIterator = plantdataLinks.iterator();

		while (persistableIterator.hasNext())
		{
			Persistable obj = persistableIterator.next();
			erpPlantData.add(obj);
		}

		return erpPlantData;
	}

	@Override
	public WTKeyedMap navigateERPPartSpecificPlantDataLink(WTCollection viewManageables, boolean isERPMaterialMaster) throws WTException
	{
		return navigateERPPartSpecificPlantDataLink(viewManageables, null, null, isERPMaterialMaster);
	}

	@Override
	public WTKeyedMap navigateERPPartSpecificPlantDataLink(WTCollection viewManageables, NCServerHolder ncholder, boolean isERPMaterialMaster) throws WTException
	{
		return navigateERPPartSpecificPlantDataLink(viewManageables, ncholder, null, isERPMaterialMaster);
	}

	@Override
	public WTKeyedMap navigateERPPartSpecificPlantDataLink(WTCollection viewManageables, NCServerHolder ncholder, View view, boolean isERPMaterialMaster) throws WTException
	{
		OwnershipNavigationDelegate delegate = new ERPMaterialDelegateFactory().getOwnershipNavigationDelegate();
		return navigateERPPartSpecificPlantDataLink(delegate, viewManageables, ncholder, view, isERPMaterialMaster);
	}

	/**
	 * Unlike the batch material lookup, every ViewManageable input gets an entry here, possibly an
	 * empty collection.
	 */
	WTKeyedMap navigateERPPartSpecificPlantDataLink(OwnershipNavigationDelegate delegate, WTCollection viewManageables, NCServerHolder ncholder, View view, boolean isERPMaterialMaster) throws WTException
	{
		WTKeyedMap erpMaterialsMap = new WTKeyedHashMap();
		Iterator iterator = viewManageables.persistableIterator();

		while (iterator.hasNext())
		{
			Persistable target = (Persistable) iterator.next();

			if (target instanceof ViewManageable)
			{
				WTCollection erpPlantdata = navigateERPPartSpecificPlantDataLink(delegate, (ViewManageable) target, ncholder, view, isERPMaterialMaster);
				erpMaterialsMap.put(target, erpPlantdata);
			}
		}

		return erpMaterialsMap;
	}

	/**
	 * Returns false for a null material. A null viewRef matches plant data that has no view,
	 * either a null reference or one whose object is null. A given viewRef must equal the plant
	 * data's view reference. Objects that are not ERPPartSpecificPlantData are ignored.
	 */
	@Override
	public boolean isPlantPresent(ERPMaterial ermat, ViewReference viewRef) throws WTException
	{
		if (ermat == null)
		{
			return false;
		}

		boolean bFound = false;

		Iterator<Persistable> iteratorErpPart = navigateERPPartSpecificPlantDataLink(ermat, true).iterator();
		// The loop stops at the first match, so a later non-matching entry cannot reset bFound to
		// false.
		while (iteratorErpPart.hasNext() && !bFound)
		{
			Persistable erpPersistable = iteratorErpPart.next();

			if (erpPersistable instanceof ERPPartSpecificPlantData)
			{
				ERPPartSpecificPlantData erpPlantData = (ERPPartSpecificPlantData) erpPersistable;

				if (viewRef == null)
				{
					if (erpPlantData.getView() == null || erpPlantData.getView().getObject() == null)
					{
						bFound = true;
					}
				}
				else
				{
					bFound = viewRef.equals(erpPlantData.getView());
				}
			}
		}

		return bFound;
	}

	@Override
	public WTKeyedMap navigateDescribedBys(WTCollection iterations) throws WTException
	{
		return navigateDescribedBys(iterations, null, null);
	}

	@Override
	public WTKeyedMap navigateDescribedBys(WTCollection iterations, NCServerHolder ncholder) throws WTException
	{
		return navigateDescribedBys(iterations, ncholder, null);
	}

	/**
	 * A new StructService instance is built per call, with the describedBy role and the document
	 * describe link class. The result map is keyed by the ERPMaterials found for the iterations,
	 * not by the iterations.
	 */
	@Override
	public WTKeyedMap navigateDescribedBys(WTCollection iterations, NCServerHolder ncholder, View view) throws WTException
	{
		return new StandardStructService().navigate(iterations, ncholder, view, "describedBy", ERPMaterialDocumentDescribeLink.class);
	}

	@Override
	public WTKeyedMap navigateReferences(WTCollection iterations) throws WTException
	{
		return navigateReferences(iterations, null, null);
	}

	@Override
	public WTKeyedMap navigateReferences(WTCollection iterations, NCServerHolder ncholder) throws WTException
	{
		return navigateReferences(iterations, ncholder, null);
	}

	/**
	 * Reference links are returned without the latest-iteration narrowing that the describe
	 * navigations apply.
	 */
	@Override
	public WTKeyedMap navigateReferences(WTCollection iterations, NCServerHolder ncholder, View view) throws WTException
	{
		return new StandardStructService().navigateReferences(iterations, ncholder, view);
	}

	@Override
	public WTKeyedMap navigateEPMDescribedBys(WTCollection iterations) throws WTException
	{
		return navigateEPMDescribedBys(iterations, null, null);
	}

	@Override
	public WTKeyedMap navigateEPMDescribedBys(WTCollection iterations, NCServerHolder ncholder) throws WTException
	{
		return navigateEPMDescribedBys(iterations, ncholder, null);
	}

	/**
	 * Same path as navigateDescribedBys, with the EPM document describe link class instead.
	 */
	@Override
	public WTKeyedMap navigateEPMDescribedBys(WTCollection iterations, NCServerHolder ncholder, View view) throws WTException
	{
		return new StandardStructService().navigate(iterations, ncholder, view, "describedBy", ERPMaterialEPMDocumentDescribeLink.class);
	}

	/**
	 * Unlike the four-argument createERPMaterial, this does not check whether a material already
	 * exists for the new label. The new material takes the source's set OID, domain, type and IBA
	 * values before it is saved. The links are copied after the save so they point at the stored
	 * material.
	 */
	protected ERPMaterial duplicateERPMaterial(ERPMaterial ermaterialToDuplicate, String newRevisionLabel) throws WTException, WTPropertyVetoException
	{
		ERPMaterial newERPMaterial = ERPMaterial.newERPMaterial(ermaterialToDuplicate.getErpMaterialSetOID(), newRevisionLabel);

		newERPMaterial.setDomainRef(ermaterialToDuplicate.getDomainRef());
		TypeDefinitionReference ref = ermaterialToDuplicate.getTypeDefinitionReference();

		if (ref != null)
		{
			newERPMaterial.setTypeDefinitionReference(ref);
		}

		IBAHelper.copyIBAValues(ermaterialToDuplicate, newERPMaterial);
		ERPMaterial theNewERPMaterial = (ERPMaterial) PersistenceHelper.manager.save(newERPMaterial);

		duplicateDocumentDescribeLinks(ermaterialToDuplicate, theNewERPMaterial);
		duplicateDocumentReferenceLinks(ermaterialToDuplicate, theNewERPMaterial);
		duplicateEPMDocumentDescribeLinks(ermaterialToDuplicate, theNewERPMaterial);
		// plant data links
		duplicatePartSpecificPlantDataLinks(ermaterialToDuplicate, theNewERPMaterial);

		return theNewERPMaterial;
	}

	/**
	 * Called for each new version of a part. Creates the ERPMaterialSet and
	 * ERPMaterial for the part, or duplicates the ERPMaterial of the upstream
	 * version, when the current user may create an ERPMaterial and the part
	 * type is configured for automated creation.
	 */
	protected void createERPMaterial(WTPart part) throws WTException, WTPropertyVetoException
	{
		// A null part raises the "50" message rather than returning quietly.
		if (part == null)
		{
			throw new WTException(RESOURCE, "50", null);
		}

		// If the current user does not have permission to create an
		// ERPMaterial, then stop.
		if (AccessControlHelper.manager.hasAccess(SessionHelper.manager.getPrincipal(), ERP_MATERIAL_CLASSNAME, part.getDomainRef(), null, AccessPermission.CREATE) == false)
		{
			return;
		}

		// If the Soft Type of the newly given part does not match
		// any of the specific Soft Types then stop.
		Set soft = ERPMaterialConfigurationHelper.service.getSoftTypesForAutomatedERPMaterialCreation(part.getContainerReference());
		TypeIdentifier type = TypedUtility.getTypeIdentifier(part);

		if (isPartDescendentOf(type, soft) == false)
		{
			return;
		}

		// The first version of a master with no set creates the set with this part's view and
		// variations, then the material for the current label.
		ERPMaterialSet ermSet = findERPMaterialSet(part.getMaster());
		if (ermSet == null)
		{
			// Create an ERPMaterialSet and its first ERPMaterial
			ERPMaterialSet theMrgSet = createERPMaterialSet((WTPartMaster) part.getMaster(), part.getView(), part.getVariation1(), part.getVariation2());

			if (theMrgSet == null)
			{
				throw new WTException(RESOURCE, "50", null);
			}

			// A null type reference leaves the new material with its default type, and its domain
			// is copied from the part.
			createERPMaterial(part, null, theMrgSet.getPersistInfo().getObjectIdentifier().getId(), part.getVersionIdentifier().getValue());
		}
		else
		{
			// With a set already present, a material is only ever copied from the upstream
			// version. A part with no upstream object, or whose view or variations differ from the
			// set's, gets nothing.
			OwnershipNavigationDelegate delegate = new ERPMaterialDelegateFactory().getOwnershipNavigationDelegate();

			if (delegate.areViewVariationsDifferent(part, ermSet.getView() == null ? null : (View) ermSet.getView().getObject(), ermSet.getVariation1(), ermSet.getVariation2()))
			{
				// View or variations differ from those of the ERPMaterialSet.
				return;
			}

			ObjectReference planned = delegate.navigateUpstream(part);

			if (planned == null)
			{
				// No upstream object.
				return;
			}

			Persistable srcObj = planned.getObject();

			if (srcObj == null || !(srcObj instanceof Versioned))
			{
				// source does not exist or is not an instance of Versioned
				return;
			}

			String newPartRevision = part.getVersionIdentifier().getValue();
			String cadPartRevision = ((Versioned) srcObj).getVersionIdentifier().getValue();

			// Labels are compared without regard to case, so "a" and "A" count as the same
			// revision and nothing is copied.
			if (newPartRevision.equalsIgnoreCase(cadPartRevision))
			{
				// Same version on both ends of the link, nothing to do
				return;
			}

			// Looked up through ERPMaterialHelper.service rather than a direct call. For example,
			// a new version "B" whose upstream object is at "A" copies material A to label B. If A
			// has no material, nothing is created.
			ERPMaterial importMat = ERPMaterialHelper.service.findERPMaterial(ermSet.getPersistInfo().getObjectIdentifier().getId(), cadPartRevision);
			if (importMat != null)
			{
				// Duplicate ERPMaterial objects to new part revisions.
				duplicateERPMaterial(importMat, part.getVersionIdentifier().getValue());
				return;
			}

			return;
		}
	}

	/**
	 * Returns the ERPMaterialSet of the given part master, creating it and its
	 * ERPMaterialLink when there is none yet.
	 */
	protected ERPMaterialSet createERPMaterialSet(WTPartMaster partMast, ViewReference view, Variation1 optVariationOne, Variation2 optVariationTwo) throws WTException
	{
		if (partMast == null)
		{
			throw new WTException(RESOURCE, "50", null);
		}

		ERPMaterialSet ermSet = findERPMaterialSet(partMast);
		if (ermSet != null)
		{
			return ermSet;
		}

		// Create 'other side'
		ermSet = ERPMaterialSet.newERPMaterialSet();
		// The view reference is rebuilt from the referenced View object, and a null view stays
		// null.
		ermSet.setView(view != null ? ViewReference.newViewReference((View) view.getObject()) : null);
		ermSet.setVariation1(optVariationOne);
		ermSet.setVariation2(optVariationTwo);
		ERPMaterialSet theMrgSet = (ERPMaterialSet) PersistenceHelper.manager.save(ermSet);

		// Create relationship between 'partMast' and 'other side' (e.g. ERPMaterialLink)
		ERPMaterialLink link = ERPMaterialLink.newERPMaterialLink(partMast, theMrgSet);
		ERPMaterialLink theLink = (ERPMaterialLink) PersistenceHelper.manager.store(link);

		return theMrgSet;
	}

	// Copies the document describe links to the new ERPMaterial
	protected void duplicateDocumentDescribeLinks(ERPMaterial fromERMaterial, ERPMaterial toMaterial) throws WTException, WTPropertyVetoException
	{
		// The false flag yields the link rows, so each old link is available to copy along with
		// its IBA values.
		QueryResult qr = PersistenceHelper.manager.navigate(fromERMaterial, "describedBy", ERPMaterialDocumentDescribeLink.class, false);

		if ((qr != null) && (qr.hasMoreElements() == true))
		{
			while (qr.hasMoreElements() == true)
			{
				ERPMaterialDocumentDescribeLink erpDocDescLinkToClone = (ERPMaterialDocumentDescribeLink) qr.nextElement();
				WTDocument doctarget = (WTDocument) erpDocDescLinkToClone.getOtherObject(fromERMaterial);
				// duplicateDocument returns its argument, so the new link describes the same
				// document as the old one. A subclass can override these protected methods to copy
				// the document instead.
				WTDocument newTarget = duplicateDocument(doctarget);

				// copyRelationship builds a link from the document to toMaterial modelled on the
				// old link. The describes role places the document on the other side.
				ERPMaterialDocumentDescribeLink newLink = (ERPMaterialDocumentDescribeLink) CopyFactory.copyRelationship(doctarget, newTarget, toMaterial, erpDocDescLinkToClone, "describes");

				try
				{
					WTValuedHashMap objectWithCopyResultingObject = new WTValuedHashMap();
					objectWithCopyResultingObject.put(newLink, erpDocDescLinkToClone);
					// IBA values are copied from the old link to the new one. A RemoteException is
					// wrapped in a WTException so the caller sees one exception type.
					IBAValueHelper.service.copyAttributes(objectWithCopyResultingObject, false);
				}
				catch (RemoteException re)
				{
					throw new WTException(re);
				}
			}
		}
	}

	/**
	 * Same pattern as the describe links, but the other side is a WTDocumentMaster reached through
	 * the referencedBy role.
	 */
	protected void duplicateDocumentReferenceLinks(ERPMaterial fromERMaterial, ERPMaterial toMaterial) throws WTException, WTPropertyVetoException
	{
		QueryResult qr = PersistenceHelper.manager.navigate(fromERMaterial, "references", ERPMaterialDocumentReferenceLink.class, false);

		if ((qr != null) && (qr.hasMoreElements() == true))
		{
			while (qr.hasMoreElements() == true)
			{
				ERPMaterialDocumentReferenceLink erpDocRefLinkToClone = (ERPMaterialDocumentReferenceLink) qr.nextElement();
				WTDocumentMaster docMastertarget = (WTDocumentMaster) erpDocRefLinkToClone.getOtherObject(fromERMaterial);
				WTDocumentMaster newdocMastertarget = duplicateDocument(docMastertarget);
				ERPMaterialDocumentReferenceLink newLink = (ERPMaterialDocumentReferenceLink) CopyFactory.copyRelationship(docMastertarget, newdocMastertarget, toMaterial, erpDocRefLinkToClone, "referencedBy");

				try
				{
					WTValuedHashMap objectWithCopyResultingObject = new WTValuedHashMap();
					objectWithCopyResultingObject.put(newLink, erpDocRefLinkToClone);
					IBAValueHelper.service.copyAttributes(objectWithCopyResultingObject, false);
				}
				catch (RemoteException re)
				{
					throw new WTException(re);
				}
			}
		}
	}

	/**
	 * Same pattern for EPM documents, using the describedBy role on the EPM link class.
	 */
	protected void duplicateEPMDocumentDescribeLinks(ERPMaterial fromERMaterial, ERPMaterial toMaterial) throws WTException, WTPropertyVetoException
	{
		QueryResult qr = PersistenceHelper.manager.navigate(fromERMaterial, "describedBy", ERPMaterialEPMDocumentDescribeLink.class, false);

		if ((qr != null) && (qr.hasMoreElements() == true))
		{
			while (qr.hasMoreElements() == true)
			{
				ERPMaterialEPMDocumentDescribeLink erpDocDescLinkToClone = (ERPMaterialEPMDocumentDescribeLink) qr.nextElement();
				EPMDocument doctarget = (EPMDocument) erpDocDescLinkToClone.getOtherObject(fromERMaterial);
				EPMDocument newTarget = duplicateDocument(doctarget);

				ERPMaterialEPMDocumentDescribeLink newLink = (ERPMaterialEPMDocumentDescribeLink) CopyFactory.copyRelationship(doctarget, newTarget, toMaterial, erpDocDescLinkToClone, "describes");

				try
				{
					WTValuedHashMap objectWithCopyResultingObject = new WTValuedHashMap();
					objectWithCopyResultingObject.put(newLink, erpDocDescLinkToClone);
					IBAValueHelper.service.copyAttributes(objectWithCopyResultingObject, false);
				}
				catch (RemoteException re)
				{
					throw new WTException(re);
				}
			}
		}
	}

	/**
	 * Each overload returns the object it is given, so duplicated materials share their documents
	 * and masters with the source.
	 */
	protected WTDocument duplicateDocument(WTDocument sourceDoc)
	{
		return sourceDoc;
	}

	protected WTDocumentMaster duplicateDocument(WTDocumentMaster sourceDocMast)
	{
		return sourceDocMast;
	}

	protected EPMDocument duplicateDocument(EPMDocument sourceEPMDoc)
	{
		return sourceEPMDoc;
	}

	// Copies the plant data and its links to the new ERPMaterial
	protected void duplicatePartSpecificPlantDataLinks(ERPMaterial fromERMaterial, ERPMaterial toMaterial) throws WTException, WTPropertyVetoException
	{
		QueryResult qr = PersistenceHelper.manager.navigate(fromERMaterial, "plantData", ERPPartSpecificPlantDataLink.class, false);

		if ((qr != null) && (qr.hasMoreElements() == true))
		{
			while (qr.hasMoreElements() == true)
			{
				ERPPartSpecificPlantDataLink thePlantDataLinkToClone = (ERPPartSpecificPlantDataLink) qr.nextElement();
				ERPPartSpecificPlantData thePlantDataToClone = (ERPPartSpecificPlantData) thePlantDataLinkToClone.getOtherObject(fromERMaterial);
				ERPPartSpecificPlantData newPlantData = duplicatePartSpecificPlantData(thePlantDataToClone);
				
				ERPPartSpecificPlantDataLink newLink = (ERPPartSpecificPlantDataLink) CopyFactory.copyRelationship(thePlantDataToClone, newPlantData, toMaterial, thePlantDataLinkToClone,
						"erpMaterial");
				IBAHelper.copyIBAValues(thePlantDataLinkToClone, newLink);
			}
		}
	}

	protected ERPPartSpecificPlantData duplicatePartSpecificPlantData(ERPPartSpecificPlantData partPlantData) throws WTException, WTPropertyVetoException
	{
		// Copies the view, storage location, domain, type when present and IBA values into a new
		// plant data object, then saves it. The saved object is what the new link refers to.
		ERPPartSpecificPlantData duplicatePlantData = ERPPartSpecificPlantData.newERPPartSpecificPlantData();

		// Plant data with no view is copied without a view.
		duplicatePlantData.setView(partPlantData.getView() != null ? ViewReference.newViewReference((View) partPlantData.getView().getObject()) : null);
		duplicatePlantData.setStorageLocation(partPlantData.getStorageLocation());

		duplicatePlantData.setDomainRef(partPlantData.getDomainRef());
		TypeDefinitionReference ref = partPlantData.getTypeDefinitionReference();

		if (ref != null)
		{
			duplicatePlantData.setTypeDefinitionReference(ref);
		}

		IBAHelper.copyIBAValues(partPlantData, duplicatePlantData);
		ERPPartSpecificPlantData newData = (ERPPartSpecificPlantData) PersistenceHelper.manager.save(duplicatePlantData);
		return newData;
	}

	// True if 'type' descends from any of the given type names
	private boolean isPartDescendentOf(TypeIdentifier type, Set<String> soft) 
	{
		Iterator it = soft.iterator();

		while (it.hasNext())
		{
			String partType = (String) it.next();
			TypeIdentifier typeid = TypedUtility.getTypeIdentifier(partType.trim());

			// If 'type' is partType, or a subtype of it, then return.
			if (type.isDescendedFrom(typeid))
			{
				return true;
			}
		}

		return false;
	}
	
	// This class has the methods necessary to find latest 
	// iteration of the describedBy role objects related to
	// a collection of Iterated objects.
	//	
	// Also has a method that finds latest iteration of 
	// references related to a collection of Iterated objects.
	class StandardStructService
	{

		/**
		 * The link class must be an ObjectToVersionLink subclass, because the later filtering
		 * casts each link to that type. Steps: map iterations to materials, gather the distinct
		 * materials, fetch all their links in one navigate query, restore the links, keep only
		 * latest readable documents, then map each material to its surviving links.
		 */
		public WTKeyedMap navigate(WTCollection iterations, NCServerHolder ncholder, View view, String role, Class linkClass) throws WTException
		{
			if (iterations == null)
			{
				String RESOURCE = "wt.esi.esiResource";
				Object args[] = { "iterations" };
				throw new WTException(RESOURCE, "NULL_ARGUMENT", args);
			}

			if (!ObjectToVersionLink.class.isAssignableFrom(linkClass))
			{
				throw new WTException("Invalid class: " + linkClass + " is not a child class of " + ObjectToVersionLink.class);
			}

			WTKeyedMap erpMaterialsMap = StandardERPMaterialService.this.navigateERPMaterialLink(iterations, ncholder, view);

			// A hash set removes repeats when several parts resolve to the same material, so each
			// material is queried once.
			WTCollection ms = new WTHashSet();

			Iterator i = erpMaterialsMap.values().iterator();

			while (i.hasNext())
			{
				Object o = i.next();
				ms.add(o);
			}

			NavigateSpec ns = PersistenceHelper.buildNavigateSpec(ms, role, linkClass, false);

			SourceLinkMapResultProcessor processor = new SourceLinkMapResultProcessor(ms, role, linkClass);

			// The processor records, per source material, the query keys of its links in the given
			// role. That key-to-list map is what inflateLinksAndRoleObjects expects.
			PersistenceHelper.manager.find(ns, processor);

			Map targetSourceMap = processor.getTargetMap();

			// A null map from the processor yields an empty map rather than null.
			if (targetSourceMap == null)
			{
				return new WTKeyedHashMap(0);
			}

			WTKeyedMap map2 = inflateLinksAndRoleObjects(targetSourceMap);

			// roleBObject is the role holding the document side of each link. latestDescribes
			// narrows those documents, and getIterationsToLinksMap keeps only the links that reach
			// the survivors.
			return getIterationsToLinksMap(latestDescribes(map2, "roleBObject"), "roleBObject", map2);
		}

		/**
		 * Same batch navigation as navigate, but fixed to the references role. It returns every
		 * restored reference link per material, with no latest or access narrowing.
		 */
		public WTKeyedMap navigateReferences(WTCollection iterations, NCServerHolder ncholder, View view) throws WTException
		{
			if (iterations == null)
			{
				String RESOURCE = "wt.esi.esiResource";
				Object args[] = { "iterations" };
				throw new WTException(RESOURCE, "NULL_ARGUMENT", args);
			}

			WTKeyedMap erpMaterialsMap = StandardERPMaterialService.this.navigateERPMaterialLink(iterations, ncholder, view);
			WTCollection ms = new WTHashSet();

			Iterator i = erpMaterialsMap.values().iterator();

			while (i.hasNext())
			{
				Object o = i.next();
				ms.add(o);
			}

			NavigateSpec ns = PersistenceHelper.buildNavigateSpec(ms, "references", ERPMaterialDocumentReferenceLink.class, false);
			SourceLinkMapResultProcessor processor = new SourceLinkMapResultProcessor(ms, "references", ERPMaterialDocumentReferenceLink.class);
			PersistenceHelper.manager.find(ns, processor);

			Map targetSourceMap = processor.getTargetMap();

			if (targetSourceMap == null)
			{
				return new WTKeyedHashMap(0);
			}

			return inflateLinksAndRoleObjects(targetSourceMap);
		}

		/**
		Restores the links whose query keys are held in the WTList values
		of the given map and returns a new WTKeyedMap from each key of the
		map to a WTList of the restored links.
		@param map
		   Key objects are assumed to be query keys of Persistable objects.
		   Values are assumed to be WTList objects containing query keys
		   of Link objects.
		
		@return The map of keys to restored links.
		  
		@exception wt.util.WTException
		*/
		protected WTKeyedMap inflateLinksAndRoleObjects(Map map) throws WTException
		{
			return inflateLinksAndRoleObjects(map, -1);
		}

		/**
		 * Any map that is not a WTKeyedMap is first copied into one, with the optional query key
		 * column index when it is zero or more. Every link reference from every row is gathered
		 * and restored in a single call, then each row's list is rebuilt by matching identifiers.
		 * For example, M1→[L1, L2] and M2→[L3] restores three links, and M1's new list is [L1,
		 * L2].
		 */
		protected WTKeyedMap inflateLinksAndRoleObjects(Map map, int queryKeyColumnIndex) throws WTException
		{

			Object obj = null;
			WTKeyedMap wtkm;
			if (map instanceof WTKeyedMap)
			{
				wtkm = (WTKeyedMap) map;
			}
			else
			{

				if (queryKeyColumnIndex < 0)
				{
					wtkm = new WTKeyedHashMap(WTKeyedHashMap.getInitialCapacity(map.size()));
				}
				else
				{
					wtkm = new WTKeyedHashMap(WTKeyedHashMap.getInitialCapacity(map.size()), queryKeyColumnIndex);
				}

				Iterator it = map.entrySet().iterator();
				while (it.hasNext())
				{
					Map.Entry entry = (Map.Entry) it.next();
					wtkm.put(entry.getKey(), entry.getValue());
				}

			}

			WTCollection links = new WTArrayList(wtkm.size());

			Iterator collsIterator = wtkm.values().iterator();

			while (collsIterator.hasNext())
			{

				WTList list_o_stuff = (WTList) collsIterator.next();
				for (int i = 0; i < list_o_stuff.size(); i++)
				{
					links.add(list_o_stuff.getReference(i));
				}

			}

			// One batch restore fills in the link objects for all rows, instead of one database
			// round trip per link.
			CollectionsServerHelper.manager.restore(links);

			WTKeyedMap repopulatedMap;

			if (queryKeyColumnIndex > 0)
			{
				repopulatedMap = new WTKeyedHashMap(WTKeyedHashMap.getInitialCapacity(map.size()), queryKeyColumnIndex);
			}
			else
			{
				repopulatedMap = new WTKeyedHashMap(WTKeyedHashMap.getInitialCapacity(map.size()));
			}

			Iterator rmIt = wtkm.entrySet().iterator();
			while (rmIt.hasNext())
			{

				// We are iterating over the rowsReferences.
				WTKeyedMap.WTEntry rowEntry = (WTKeyedMap.WTEntry) rmIt.next();

				Object kObj = rowEntry.getKey();

				WTList forget_this_column = (WTList) rowEntry.getValue();

				WTList popColumn = new WTArrayList(forget_this_column.size());

				for (int cellCount = 0; cellCount < forget_this_column.size(); cellCount++)
				{
					// Each row's stored keys are compared against every restored link, so the work
					// grows with rows times links. The rebuilt list follows the order of the
					// stored keys.
					ObjectIdentifier queryKey = (ObjectIdentifier) forget_this_column.getQueryKey(cellCount);

					Iterator linksIterator = links.persistableIterator();
					while (linksIterator.hasNext())
					{
						Link persistentLink = (Link) linksIterator.next();

						if (PersistenceHelper.getObjectIdentifier(persistentLink).equals(queryKey))
						{
							popColumn.add(persistentLink);
						}
					}
				}

				repopulatedMap.put(kObj, popColumn);
			}

			return repopulatedMap;

		}

		// Filters out objects from roleBSideObjectsMap to only iterations that 
		// are latest in their series.
		private WTKeyedMap latestDescribes(WTKeyedMap roleBSideObjectsMap, String otherSideRole) throws WTException
		{
			WTKeyedMap irMap = filterOtherSideRoleObjects(roleBSideObjectsMap, otherSideRole);

			WTKeyedMap latestMap = new WTKeyedHashMap(WTKeyedHashMap.getInitialCapacity(irMap.size()));

			Iterator it = irMap.entrySet().iterator();

			while (it.hasNext())
			{
				WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) it.next();

				Persistable key = entry.getKeyAsPersistable();

				QueryResult qr = toQueryResult((WTList) entry.getValue());

				QueryResult qr2 = latestDescribe(key, qr);

				WTCollection wtc = toWTCollection(qr2);

				latestMap.put(key, wtc);
			}

			return latestMap;

		}

		// Makes sure that than the source/roleA side objects are linked to the latest
		// iterations of the roleB/target side objects. 
		private WTKeyedMap filterOtherSideRoleObjects(WTKeyedMap roleBSideObjectsMap, String otherSideRole) throws WTException
		{
			WTKeyedMap irMap = new WTKeyedHashMap(WTKeyedHashMap.getInitialCapacity(roleBSideObjectsMap.size()));

			Iterator it0 = roleBSideObjectsMap.entrySet().iterator();

			while (it0.hasNext())
			{
				Map.Entry entry = (Map.Entry) it0.next();
				irMap.put(entry.getKey(), entry.getValue());
			}

			WTCollection irCollection = new WTArrayList(irMap.size());

			Iterator it = irMap.entrySet().iterator();

			while (it.hasNext())
			{
				WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) it.next();

				WTList removeVals = (WTList) entry.getValue();

				Persistable replacement = null;

				WTCollection staleIterations = new WTArrayList(removeVals.size());

				Iterator removeIt = removeVals.persistableIterator();
				while (removeIt.hasNext())
				{
					ObjectToVersionLink describes = (ObjectToVersionLink) removeIt.next();
					// The material is taken from the first link only. Every link in one row shares
					// the same source, so the remaining links need not be checked.
					if (replacement == null)
					{
						replacement = describes.getOtherObject((Persistable) describes.getRoleObject(otherSideRole));
						irCollection.add(replacement);
					}
					Iterated idIterated = (Iterated) describes.getRoleObject(otherSideRole);
					if (!idIterated.isLatestIteration())
					{
						staleIterations.add(describes);
					}
				}

				// Stale links are gathered first and removed afterwards, so the list is not
				// changed while it is being iterated.
				Iterator staleObjects = staleIterations.persistableIterator();
				while (staleObjects.hasNext())
				{
					removeVals.remove(staleObjects.next());
				}
			}

			// At this point in the execution we have narrowed down our
			// rows by eliminating non-latest iterations from our
			// otherSideRole objects collection.

			WTKeyedMap targetSourceValueMap = new WTKeyedHashMap(WTKeyedHashMap.getInitialCapacity(irMap.size()));

			Iterator it2 = irCollection.persistableIterator();
			while (it2.hasNext())
			{
				Persistable iterated = (Persistable) it2.next();

				// The material's query key is compared with each row key in turn to find its row.
				// The first equal key ends the search.
				ObjectIdentifier key_foo = PersistenceHelper.getObjectIdentifier(iterated);

				WTList versionedTargetResults = null;

				// Use the iterated object's key to get the goods
				Iterator kvs = irMap.entrySet().iterator();
				while (kvs.hasNext())
				{
					WTKeyedMap.WTEntry temp_kv = (WTKeyedMap.WTEntry) kvs.next();

					if (key_foo.equals(temp_kv.getKeyAsQueryKey()))
					{
						versionedTargetResults = (WTList) temp_kv.getValue();
						break;
					}
				}

				// Now get the versionedTarget contexts
				WTCollection versionedTargetCollection = null;

				if (versionedTargetResults != null)
				{
					versionedTargetCollection = new WTArrayList(versionedTargetResults.size());

					for (int i = 0; i < versionedTargetResults.size(); i++)
					{
						// The object at index i should point to the roleB
						// object that is latest in its series.
						ObjectToVersionLink describedPersistent = (ObjectToVersionLink) versionedTargetResults.getPersistable(i);
						versionedTargetCollection.add(describedPersistent.getRoleObject(otherSideRole));
					}

					targetSourceValueMap.put(iterated, versionedTargetCollection);
				}
			}

			return targetSourceValueMap;
		}

		/**
		 * Narrows one material's document iterations to those that are latest under
		 * MultipleLatestConfigSpec. Sandbox-hidden ones are dropped unless the material is hidden
		 * too, as are ones in another project. When a project iteration and a library iteration of
		 * the same master are both present, the library one is dropped. Finally, any iteration the
		 * session cannot read is removed.
		 */
		protected QueryResult latestDescribe(Persistable roleASideObject, QueryResult qr) throws WTException
		{

			QueryResult inputResults = qr;
			// Input iterations are indexed by identifier so that a working copy's predecessor can
			// be found later without another query.
			HashMap<ObjectIdentifier, Iterated> oid2iterated = new HashMap<ObjectIdentifier, Iterated>(inputResults.size());
			while (inputResults.hasMoreElements())
			{
				Iterated iterated = (Iterated) inputResults.nextElement();
				ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(iterated);
				oid2iterated.put(oid, iterated);
			}

			// reset to the start of the result enumeration
			inputResults.reset();
			QueryResult rs = new MultipleLatestConfigSpec(true).process(inputResults);

			WTContainerRef roleARef;
			boolean roleAIsInProject;

			roleARef = (roleASideObject instanceof WTContained) ? ((WTContained) roleASideObject).getContainerReference() : null;
			// True when the material's container reference names Project2 or a superclass or
			// interface of it. Objects that are not contained count as outside any project.
			roleAIsInProject = roleARef != null ? roleARef.getReferencedClass().isAssignableFrom(Project2.class) : false;

			boolean roleAHidden = SandboxHelper.isObjectHidden(roleASideObject);

			// build a collection of all the target-versioned objects
			// minus the ones that are hidden or in another Project
			ObjectVector latestIterationsCollection = new ObjectVector();

			// The first map holds iterations in the material's own project with their master ids.
			// The second holds non-project iterations by numeric OID as BigDecimal, to match the
			// id type returned by the queries below. The set holds those non-project iterations'
			// master ids.
			HashMap<Iterated, ObjectIdentifier> liProjIterToLibIterMap = new HashMap<Iterated, ObjectIdentifier>(rs.size());
			HashMap<BigDecimal, Iterated> liProjIterHashMap = new HashMap<BigDecimal, Iterated>(rs.size());
			HashSet<ObjectIdentifier> libIterationSet = new HashSet<ObjectIdentifier>(rs.size());

			while (rs.hasMoreElements())
			{
				Iterated wv = (Iterated) rs.nextElement();
				boolean wvIsHidden = SandboxHelper.isObjectHidden(wv);

				// if this object is hidden but the roleA is not, then skip it
				if (!roleAHidden && wvIsHidden)
					continue;

				// check if this object is in a different Project than the roleA -- if so skip it
				if (roleAIsInProject && wv instanceof WTContained)
				{
					WTContainerRef wvRef = ((WTContained) wv).getContainerReference();
					// When the material is in a project, iterations in that same project are kept
					// and recorded. Non-project iterations are kept and recorded as library
					// candidates, and iterations in any other project are dropped.
					if (wvRef.equals(roleARef))
					{
						latestIterationsCollection.addElement(wv);
						liProjIterToLibIterMap.put(wv, (ObjectIdentifier) wv.getMasterReference().getKey());
					}
					else if (!(wv instanceof WTContained) || !((WTContained) wv).getContainerReference().getReferencedClass().isAssignableFrom(Project2.class))
					{
						latestIterationsCollection.addElement(wv);
						// remember it for the checkout check below
						ObjectIdentifier wvMasterId = (ObjectIdentifier) wv.getMasterReference().getKey();
						BigDecimal wvOid = BigDecimal.valueOf(PersistenceHelper.getObjectIdentifier(wv).getId());
						liProjIterHashMap.put(wvOid, wv);
						libIterationSet.add(wvMasterId);
					}
				}
				else if (!(wv instanceof WTContained) || !((WTContained) wv).getContainerReference().getReferencedClass().isAssignableFrom(Project2.class))
				{
					latestIterationsCollection.addElement(wv);
				}
			}

			// nothing to do if we dont have this kind of object in a Project
			if (!liProjIterToLibIterMap.isEmpty())
			{
				Map<Class, Set<Long>> objectsInProjects = new HashMap<Class, Set<Long>>();

				long[] branchIds = new long[rs.size()];
				int idx = 0;
				// find objects that are being checked out of the library to one Project or the other.
				for (Iterated wv : liProjIterToLibIterMap.keySet())
				{
					ObjectIdentifier wvMasterId = liProjIterToLibIterMap.get(wv);
					if (libIterationSet.contains(wvMasterId))
					{
						// find its 'sandbox' version and exclude it
						if (SandboxHelper.isObjectHidden(wv))
						{
							if ((wv instanceof Workable) && WorkInProgressHelper.isWorkingCopy(((Workable) wv)))
							{
								// The predecessor must be among the input iterations, since it is
								// looked up only in oid2iterated.
								Iterated roleiter = (Iterated) oid2iterated.get(((Iterated) wv).getIterationInfo().getPredecessor().getKey());
								addToObjectsInProjectsMap(roleiter, objectsInProjects);
							}
							else
							{
								addToObjectsInProjectsMap(wv, objectsInProjects);
							}
						}
						else
						{
							long branch = -1;
							if (wv instanceof Workable && WorkInProgressHelper.isWorkingCopy(((Workable) wv)))
							{
								Iterated roleiter = (Iterated) oid2iterated.get(((Iterated) wv).getIterationInfo().getPredecessor().getKey());
								branch = roleiter.getBranchIdentifier();
							}
							else
							{
								branch = wv.getBranchIdentifier();							
							}
							branchIds[idx++] = branch;
						}
					}
				}

				if (objectsInProjects.size() > 0 || idx > 0)
				{
					QueryResult resultCollection = new QueryResult();

					if (objectsInProjects.size() > 0)
					{
						Object[] keys = objectsInProjects.keySet().toArray();

						//OuterJoin Subquery
						CompositeQuerySpec outerJoinSubquery = new CompositeQuerySpec();
						// One query per runtime class is joined into a single composite query,
						// because each subquery names its class with descendants excluded.
						outerJoinSubquery.setAdvancedQueryEnabled(true);

						for (int i = 0; i < keys.length; i++)
						{
							QuerySpec qs, subquerySpec;
							try
							{
								//Create subselect to get the Branch_Ids
								subquerySpec = new QuerySpec();
								subquerySpec.setAdvancedQueryEnabled(true);
								// The subquery selects branch ids of iterations of this class that
								// are roleB of a SandboxCheckinLink whose roleA id is in the
								// collected set. The main query then selects the ids of latest
								// iterations in those branches.
								int idx0 = subquerySpec.appendClassList(SandboxCheckinLink.class, false);

								int idx6 = subquerySpec.appendClassList(((Class) keys[i]), false);
								subquerySpec.setDescendantsIncluded(false, idx6);
								subquerySpec.appendSelectAttribute("iterationInfo.branchId", idx6, false);

								subquerySpec.appendWhere(new SearchCondition(SandboxCheckinLink.class, "roleAObjectRef.key.id", convertToArrayOfLongs(objectsInProjects.get((Class) keys[i]))),
										new int[] { idx0 });
								subquerySpec.appendAnd();
								subquerySpec.appendWhere(new SearchCondition(SandboxCheckinLink.class, "roleBObjectRef.key.id", Iterated.class, "thePersistInfo.theObjectIdentifier.id"), new int[] {
										idx0, idx6 });

								//Create main query
								qs = new QuerySpec();
								qs.setAdvancedQueryEnabled(true);
								int[] classIdx = new int[1];
								classIdx[0] = qs.appendClassList(((Class) keys[i]), false);
								qs.setDescendantsIncluded(false, classIdx[0]);

								qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", 0, false);
								qs.appendWhere(VersionControlHelper.getSearchCondition((Class) keys[i], true), classIdx);
								qs.appendAnd();
								qs.appendWhere(
										new SearchCondition(new ClassAttribute(((Class) keys[i]), "iterationInfo.branchId"), "IN", new SubSelectExpression(subquerySpec)),
										classIdx);

								//Add the sub-query to the composite
								outerJoinSubquery.addComponent(qs);
							}
							catch (WTPropertyVetoException e)
							{
								throw new WTException(e);
							}
						}
						resultCollection.append(PersistenceServerHelper.manager.query(outerJoinSubquery).getObjectVectorIfc());
					}

					if (idx > 0)
					{
						QuerySpec checkoutQuery = new QuerySpec();
						checkoutQuery.setAdvancedQueryEnabled(true);

						int[] idx79 = new int[1];

						idx79[0] = checkoutQuery.appendClassList(SandboxCheckoutLink.class, false);

						// Selects the roleA iteration ids of checkout links whose roleB branch is
						// among the collected branch ids.
						checkoutQuery.appendWhere(new SearchCondition(SandboxCheckoutLink.class, "roleBObjectRef.key.branchId", branchIds), new int[] { idx79[0] });
						checkoutQuery.appendSelectAttribute("roleAObjectRef.key.id", 0, false);

						resultCollection.append(PersistenceServerHelper.manager.query(checkoutQuery).getObjectVectorIfc());
					}

					while (resultCollection.hasMoreElements())
					{
						// Each row is an Object array whose first column is an id as BigDecimal.
						// Rows that match a recorded library iteration remove it from the kept
						// collection.
						Object[] idValue = (Object[]) resultCollection.nextElement();
						BigDecimal roleAiterationId = (BigDecimal) idValue[0];
						if (liProjIterHashMap.containsKey(roleAiterationId))
						{
							latestIterationsCollection.removeElement(liProjIterHashMap.get(roleAiterationId));
						}
					}
				}
			}

			// and here we have our latest iterations collection
			rs = new QueryResult(latestIterationsCollection);

			// this is for security access check
			ObjectVector auths = new ObjectVector();
			while (rs.hasMoreElements())
			{
				Iterated t = (Iterated) rs.nextElement();
				// if we have access to read -- add to collection and continue
				try
				{
					// checkAccess throws NotAuthorizedException for an unreadable iteration. The
					// catch leaves it out, so the result can shrink without any error reaching the
					// caller.
					AccessControlHelper.manager.checkAccess(t, AccessPermission.READ);
					auths.addElement(t);
				}
				catch (NotAuthorizedException e)
				{
				}
			}

			return new QueryResult(auths);

		}

		/**
		 * Wraps the collection's persistables in a QueryResult so they can go through
		 * latestDescribe.
		 */
		private QueryResult toQueryResult(WTCollection wtc) throws WTException
		{
			ObjectVectorIfc ovi = new ObjectVector(new Vector(wtc.size()));
			Iterator it = wtc.persistableIterator();
			while (it.hasNext())
			{
				ovi.addElement(it.next());
			}

			return new QueryResult(ovi);

		}

		/**
		 * Drains the QueryResult, so the caller's result is exhausted afterwards.
		 */
		private WTCollection toWTCollection(QueryResult qr)
		{
			WTCollection wtc = new WTArrayList(qr.size());

			while (qr.hasMoreElements())
			{
				wtc.add(qr.nextElement());
			}

			return wtc;
		}

		/**
		 * Groups OIDs by exact runtime class, since each check-in subquery is built per class with
		 * descendants excluded.
		 */
		private void addToObjectsInProjectsMap(Iterated iterated, Map<Class, Set<Long>> objectsInProjectsMap)
		{
			Set<Long> oidSet = objectsInProjectsMap.get(iterated.getClass());
			if (oidSet == null)
			{
				oidSet = new HashSet<Long>();
				objectsInProjectsMap.put(iterated.getClass(), oidSet);
			}
			oidSet.add(PersistenceHelper.getObjectIdentifier(iterated).getId());
		}

		/**
		 * Unboxes each Long into a primitive array for the IN condition. The order follows the
		 * set's iteration order.
		 */
		private long[] convertToArrayOfLongs(Set<Long> objectsInProjectsSet)
		{
			long[] longs = new long[objectsInProjectsSet.size()];
			Object[] obj = objectsInProjectsSet.toArray();
			for (int i = 0; i < obj.length; i++)
			{
				longs[i] = (long) ((Long) obj[i]);
			}
			return longs;
		}

		// Returns a WTKeyedHashMap. Key is the original source object, values are
		// WTCollections of the links whose other side role object is among the
		// latest iterations in latestDescribesMap.
		private WTKeyedMap getIterationsToLinksMap(WTKeyedMap latestDescribesMap, String otherSideRole, WTKeyedMap roleBSideObjectsMap) throws WTException
		{
			WTKeyedMap finalLinkMap = new WTKeyedHashMap(WTKeyedHashMap.getInitialCapacity(latestDescribesMap.size()));

			Iterator it = latestDescribesMap.entrySet().iterator();

			while (it.hasNext())
			{
				WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) it.next();

				Persistable key = entry.getKeyAsPersistable();

				WTList describes = (WTList) entry.getValue();

				WTCollection links = new WTArrayList(describes.size());

				if (describes.size() > 0)
				{

					// The full link list for the same material key comes from the inflated map,
					// and a link is kept when its document is among the survivors.
					WTList allLinks = (WTList) roleBSideObjectsMap.get(key);

					for (int i = 0; i < allLinks.size(); i++)
					{
						Link lnk = (Link) allLinks.getPersistable(i);

						if (describes.contains(((Iterated) lnk.getRoleObject(otherSideRole))))
						{
							links.add(lnk);
						}
					}

					finalLinkMap.put(key, links);
				}
			}

			return finalLinkMap;
		}
	}
}
