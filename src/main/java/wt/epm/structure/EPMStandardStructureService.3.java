package wt.epm.structure;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.build.BuildHelper;
import wt.build.BuildReference;
import wt.build.BuildableLink;
import wt.epm.EPMAuthoringAppType;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.build.EPMBuildHistory;
import wt.epm.build.EPMBuildRule;
import wt.epm.build.EPMDerivedRepHistory;
import wt.epm.build.EPMDerivedRepRule;
import wt.epm.modelitems.ModelItem;
import wt.epm.modelitems.ModelItemLink;
import wt.epm.modelitems.ModelItemMaster;
import wt.fc.PersistenceHelper;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedHashMap;
import wt.org.WTPrincipal;
import wt.part.QuantityUnit;
import wt.part.WTPart;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.vc.VersionControlHelper;
import wt.vc.wip.WorkInProgressHelper;

/**
 * <code>EPMStandardStructureService</code> is an implementation of the <code>EPMStructureService</code> and
 * <code>EPMSrvStructureService</code> API.
 */


public class EPMStandardStructureService extends StandardManager implements EPMStructureService, EPMSrvStructureService, Serializable
{
	/**
	 * This method determines which of the EPMDocuments in a collection have a corresponding image.
	 * 
	 * @return A WTKeyedMap whose keys are EPMDocument objects and whose values are collections of EPMDocument objects.
	 */


	@Override
	public WTKeyedMap getImages(WTCollection collection, boolean directOnly)
		throws WTException
	{
		// A null type applies no authoring-application condition.
		return getImages(collection, directOnly, null);
	}


	public WTKeyedMap getImages(WTCollection collection, boolean directOnly, EPMAuthoringAppType image_type)
		throws WTException
	{
		WTKeyedHashMap images = new WTKeyedHashMap();

		// An empty collection skips all queries and leaves the map empty.
		if (collection.size() > 0)
		{
			QuerySpec qs1 = null;
			// The expand is narrowed to documents whose master's authoring application matches
			// only when a type is given.
			if (image_type != null)
			{
				qs1 = new QuerySpec(EPMDocument.class);
				SearchCondition sc = new SearchCondition(EPMDocument.class, "master>authoringApplication", "=", image_type.toString());
				qs1.appendWhere(sc);
			}
			WTHashSet derrep_hists = (WTHashSet)
				EPMSrvStructureHelper.service.expand(collection, EPMDerivedRepHistory.class, "built", qs1,
					new NavigateCollectors.LinksObjects(new WTHashSet()));

			HashMap build_derrep_hists = new HashMap();
			EPMDocument built;
			EPMDocument built_by;
			for (Iterator it = derrep_hists.persistableIterator(); it.hasNext();) //Create unique build_derrep_hists
			{
				EPMDerivedRepHistory derrep_hist = (EPMDerivedRepHistory)it.next();
				built = (EPMDocument)derrep_hist.getBuilt();
				built_by = (EPMDocument)derrep_hist.getBuiltBy();
				Long id1 = new Long(built.getBranchIdentifier());
				Long id2 = new Long(built_by.getBranchIdentifier());
				EPMDocument latest_derrep_target = null;
				// The key joins the two branch identifiers as text, so one history is kept per
				// pair of built and built-by branches. For example, branches 12 and 345 give the
				// key "12345".
				EPMDerivedRepHistory latest_derrep_hist = (EPMDerivedRepHistory)build_derrep_hists.get(id1 + "" + id2);
				if (latest_derrep_hist == null)
					build_derrep_hists.put(id1 + "" + id2, derrep_hist);
				else
					latest_derrep_target = (EPMDocument)latest_derrep_hist.getBuilt();
				// A kept history is replaced only when this one's built iteration comes later in
				// the series, so each branch pair ends up with its latest built iteration. On the
				// first put the target is null and nothing is replaced.
				if (latest_derrep_target != null && latest_derrep_target.getIterationIdentifier().getSeries().lessThan(built.getIterationIdentifier().getSeries()))
					build_derrep_hists.put(id1 + "" + id2, derrep_hist);
			}

			// This map is keyed by the built document, so when several built-by documents share a
			// built document, only the last one put remains.
			WTKeyedHashMap unique_hists = new WTKeyedHashMap(build_derrep_hists.values().size(), 2);
			for (Iterator it = build_derrep_hists.values().iterator(); it.hasNext();)
			{
				EPMDerivedRepHistory derrep_hist = (EPMDerivedRepHistory)it.next();
				unique_hists.put((EPMDocument)derrep_hist.getBuilt(), derrep_hist);
			}

			WTPrincipal current_user = SessionHelper.manager.getPrincipal();
			// This iterates the branch-pair map rather than unique_hists, so removing from
			// unique_hists here does not disturb the loop. For a working copy checked out by the
			// current user, the original is dropped and the working copy's image is shown.
			// Otherwise the working copy itself is dropped.
			for (Iterator it = build_derrep_hists.values().iterator(); it.hasNext();)
			{
				EPMDerivedRepHistory derrep_hist = (EPMDerivedRepHistory)it.next();
				built = (EPMDocument)derrep_hist.getBuilt();
				if (WorkInProgressHelper.isWorkingCopy(built))
				{
					if (WorkInProgressHelper.isCheckedOut(built, current_user))
						unique_hists.remove((EPMDocument)WorkInProgressHelper.service.originalCopyOf(built));
					else
						unique_hists.remove(built);
				}
			}
			WTKeyedMap built_by_map = new WTKeyedHashMap();
			for (Iterator it = unique_hists.values().iterator(); it.hasNext();)
			{
	    		EPMDerivedRepHistory derrep_hist = (EPMDerivedRepHistory)it.next();
				if (directOnly && !derrep_hist.isDirect())
					continue;
				// Images are grouped by built-by document, then by build rule ID.
				HashMap trans_map = (HashMap)built_by_map.get((EPMDocument)derrep_hist.getBuiltBy());
				if (trans_map == null)
				{
					trans_map = new HashMap();
					built_by_map.put((EPMDocument)derrep_hist.getBuiltBy(), trans_map);
				}
				WTHashSet built_set = (WTHashSet)trans_map.get(derrep_hist.getBuildRuleID());
				if (built_set == null)
				{
					built_set = new WTHashSet();
					trans_map.put(derrep_hist.getBuildRuleID(), built_set);
				}
				built_set.add((EPMDocument)derrep_hist.getBuilt());
			}
			
			for (Iterator it = built_by_map.wtKeySet().persistableIterator(); it.hasNext();)
			{
				EPMDocument built_by_epm = (EPMDocument)it.next();
				HashMap trans_map = (HashMap)built_by_map.get(built_by_epm);
				ArrayList result = new ArrayList();
				
				// The TreeSet sorts the rule IDs, so each result list follows ascending rule ID
				// rather than hash order. This requires the IDs to be mutually comparable.
				for (Iterator tran_it = new TreeSet(trans_map.keySet()).iterator(); tran_it.hasNext();)
				{
					result.add((WTHashSet)trans_map.get(tran_it.next()));
				}

				images.put(built_by_epm, result);
			}
		}
		// Read access is checked on every image in the result after the map is complete. On empty
		// input this set is empty.
		WTHashSet all_images = new WTHashSet();
		for (Iterator im_it = images.wtKeySet().persistableIterator(); im_it.hasNext();)
		{
			List sub_images = (List)images.get((EPMDocument)im_it.next());
			for (int i = 0; i < sub_images.size(); i++)
				all_images.addAll((WTHashSet)sub_images.get(i));
		}
		
		AccessControlHelper.manager.checkAccess(all_images, AccessPermission.READ);
		
		return images;
	}


    /**
     * Determines which of the EPMDocuments in a collection have a corresponding image.
     * 
     * @return A WTKeyedMap whose keys are EPMDocument objects and whose values are collections of EPMDocument objects.
     *
     */
	@Override
	public WTKeyedMap getImages(WTCollection collection, boolean directOnly, boolean includeAncestors) throws WTException
	{
		WTKeyedMap images = getImages(collection, directOnly);
	
		if (!includeAncestors)
			return images;
	
		// latest iterations without an image are looked up through their derived representation rules
		WTHashSet versionless = new WTHashSet();
		for (Iterator it = collection.subCollection(EPMDocument.class, true).persistableIterator(); it.hasNext(); )
		{
			EPMDocument epm = (EPMDocument)it.next();
			if (images.get(epm) == null)
				versionless.add(epm);
		}
	
		// The documents are refreshed before the latest-iteration test, so that test sees their
		// current iteration.
		CollectionsHelper.manager.refresh(versionless);
		WTHashSet mustAdd = new WTHashSet();
		for (Iterator it = versionless.persistableIterator(); it.hasNext(); )
		{
			EPMDocument epm = (EPMDocument)it.next();
			// Only latest iterations that have no image fall back to their derived representation
			// rules.
			if (VersionControlHelper.isLatestIteration(epm))
				mustAdd.add(epm);
		}
	
		if (mustAdd.size() > 0)
		{
			// The rules are expanded for the whole collection, not only for the documents in
			// mustAdd.
			WTHashSet my_built_by = (WTHashSet)EPMSrvStructureHelper.service.expand(collection, EPMDerivedRepRule.class, "buildTarget", null,
					new NavigateCollectors.LinksObjects(new WTHashSet()));
	
			if (my_built_by.size() > 0)
			{
				// drop rules whose target is an original checked out by the current user,
				// or a working copy not checked out by the current user
				WTPrincipal current_user = SessionHelper.manager.getPrincipal();
				for (Iterator it = my_built_by.persistableIterator(); it.hasNext(); )
				{
					EPMDerivedRepRule rule = (EPMDerivedRepRule)it.next();
					EPMDocument built = (EPMDocument)rule.getBuildTarget();
					if (!WorkInProgressHelper.isWorkingCopy(built) && WorkInProgressHelper.isCheckedOut(built, current_user))
						it.remove();
					else if (WorkInProgressHelper.isWorkingCopy(built) && !WorkInProgressHelper.isCheckedOut(built, current_user))
					{
							it.remove();
					}
				}
			}

			// now create a structure that maps build source (BuiltBy) - build rule - build targets (Built).
			WTKeyedMap built_by_map = new WTKeyedHashMap();
	
			// Rules are grouped by build source, then by rule unique ID, giving the same shape as
			// the history-based result.
			for (Iterator it = my_built_by.persistableIterator(); it.hasNext(); )
			{
				EPMDerivedRepRule derrep_rule = (EPMDerivedRepRule)it.next();
				if (directOnly && !derrep_rule.isDirect())
					continue;
				EPMDocument built_by_epm = (EPMDocument)derrep_rule.getBuildSource();
				HashMap trans_map = (HashMap)built_by_map.get(built_by_epm);
				if (trans_map == null)
				{
					trans_map = new HashMap();
					built_by_map.put(built_by_epm, trans_map);
				}
				WTHashSet built_set = (WTHashSet)trans_map.get(derrep_rule.getUniqueID());
				if (built_set == null)
				{
					built_set = new WTHashSet();
					trans_map.put(derrep_rule.getUniqueID(), built_set);
				}
	
				built_set.add((EPMDocument)derrep_rule.getBuildTarget());
			}

			for (Iterator it = built_by_map.wtKeySet().persistableIterator(); it.hasNext();)
			{
				EPMDocument built_by_epm = (EPMDocument)it.next();
				HashMap trans_map = (HashMap)built_by_map.get(built_by_epm);
				ArrayList result = new ArrayList();
				for (Iterator tit = new TreeSet(trans_map.keySet()).iterator(); tit.hasNext();)
					result.add((WTHashSet)trans_map.get(tit.next()));
	
				// Putting here replaces any entry already present for the same source document.
				images.put(built_by_epm, result);
			}		
		}
		
		WTHashSet all_images = new WTHashSet();
		for (Iterator im_it = images.wtKeySet().persistableIterator(); im_it.hasNext(); )
		{
			List sub_images = (List)images.get((EPMDocument)im_it.next());
			for (int i = 0; i < sub_images.size(); i++)
				all_images.addAll((WTHashSet)sub_images.get(i));
		}
		
		// The read check covers images from both the histories and the rules.
		AccessControlHelper.manager.checkAccess(all_images, AccessPermission.READ);
		
		return images;
	}
	
	/**
	 * This method returns a map whose keys are BuildableLink objects and whose values are
	 * sets of the EPMMemberLink and ModelItemLink objects they are built from.
	 * 
	 * @return WTKeyedMap
	 */
	
	@Override
	public WTKeyedMap getEPMMemberLinks(WTCollection collection)
	    throws WTException
    {
		WTKeyedHashMap links = new WTKeyedHashMap();
		// create a mapping between the BuildReference and the buildable links.
		Hashtable br_links = new Hashtable();
		WTHashSet epm_hists = new WTHashSet();

		for (Iterator it = collection.persistableIterator(); it.hasNext();)
		{
			BuildableLink link = (BuildableLink)it.next();
			// Links not marked as built never appear in the result.
			if (!BuildHelper.isMarkedAsBuilt(link))
				continue;

			BuildReference br = link.getSourceIdentification();
			// One link is kept per role A object and build reference. A later duplicate replaces
			// the earlier one, and the role A reference is queued only on the first occurrence.
			Object old_link = br_links.put(getKey(link.getRoleAObjectId(), br), link);
			if (old_link == null)
				epm_hists.add(link.getRoleAObjectRef());
		}

		if (!br_links.isEmpty())
		{
			epm_hists.inflate();
			WTHashSet my_built_by = (WTHashSet)EPMSrvStructureHelper.service.expand(epm_hists, EPMBuildHistory.class, "builtBy", null,
					new NavigateCollectors.Links(new WTHashSet()));
			WTValuedHashMap built_by_parts = new WTValuedHashMap();
			for (Iterator it = my_built_by.persistableIterator(); it.hasNext();)
			{
				EPMBuildHistory hist = (EPMBuildHistory)it.next();
				// Only build-structure histories are used. A document's history is also keyed by
				// its root item, so model item links under that root resolve to the same history.
				if (!hist.isBuildStructureRole())
					continue;
				built_by_parts.put(hist.getRoleAObject(), hist);
				if (hist.getRoleAObject() instanceof EPMDocument)
				{
					ModelItem item = ((EPMDocument)hist.getRoleAObject()).getRootItem();
					if (item != null)
						built_by_parts.put(item, hist);
				}
			}

			// first process the member links
			if (!built_by_parts.wtKeySet().subCollection(EPMDocument.class, true).isEmpty())
			{
				WTCollection ebep = built_by_parts.wtKeySet().subCollection(EPMDocument.class, true);

				QuerySpec qs = new QuerySpec(EPMMemberLink.class);
			
				//Substitute and suppressed links are left out
			
				SearchCondition suppSC = new SearchCondition(EPMMemberLink.class,"suppressed","FALSE");
				qs.appendWhere(suppSC,0);
				qs.appendAnd();
			
				SearchCondition substSC = new SearchCondition(EPMMemberLink.class,"substitute","FALSE");
				qs.appendWhere(substSC,0);
			
				WTHashSet epmLinks = (WTHashSet)EPMSrvStructureHelper.service.expand(ebep, EPMMemberLink.class, "uses", qs,
					new NavigateCollectors.Links(new WTHashSet()));
				for (Iterator it = epmLinks.persistableIterator(); it.hasNext(); )
				{
					EPMMemberLink object = (EPMMemberLink)it.next();
					// construct the build reference from the build history of the using document
					EPMDocument buildSrc = object.getUsedBy();
					EPMDocumentMaster buildTarget = (EPMDocumentMaster)object.getUses();

					EPMBuildHistory hist = (EPMBuildHistory)built_by_parts.getPersistable(buildSrc);
					WTPart source_part = (WTPart)hist.getRoleBObject(); //can be null

					String identifier = null;
					boolean exclude = true;

					// a single EA quantity is keyed by the used master, any other quantity by the link id
					if (object.getQuantity().getAmount() != 1.0 || !object.getQuantity().getUnit().equals(QuantityUnit.EA))
						exclude = false;
						
					if (exclude)
						identifier = "" + PersistenceHelper.getObjectIdentifier(buildTarget).getId();
					else
						identifier = "" + object.getUniqueLinkID();

					// The reference is the EPMBuildRule class name, a colon and the rule ID. For
					// example, rule 7 gives "wt.epm.build.EPMBuildRule:7".
					BuildReference br = BuildReference.newBuildReference(EPMBuildRule.class.getName() + ":" + hist.getBuildRuleID(), identifier);
					// This matches only when an input link was stored under the same role B object
					// and reference.
					BuildableLink link = (BuildableLink)br_links.get(getKey(PersistenceHelper.getObjectIdentifier(hist.getRoleBObject()), br));
					// If the first key finds no link, an EA quantity retries with the master id
					// alone. Any other unit retries with the master id, "&&" and the unit's text,
					// for example "5001&&" followed by the unit.
					if (link == null)
					{
						// see if second way works
						if (object.getQuantity().getUnit().equals(QuantityUnit.EA))
						{
							identifier = "" + PersistenceHelper.getObjectIdentifier(buildTarget).getId();
							br = BuildReference.newBuildReference(EPMBuildRule.class.getName() + ":" + hist.getBuildRuleID(), identifier);
							link = (BuildableLink)br_links.get(getKey(PersistenceHelper.getObjectIdentifier(hist.getRoleBObject()), br));
						}
						else
						{
							identifier = "" + PersistenceHelper.getObjectIdentifier(buildTarget).getId() + "&&" + object.getQuantity().getUnit();
							br = BuildReference.newBuildReference(EPMBuildRule.class.getName() + ":" + hist.getBuildRuleID(), identifier);
							link = (BuildableLink)br_links.get(getKey(PersistenceHelper.getObjectIdentifier(hist.getRoleBObject()), br));
						}
					}
	
					// Links that match no input link are left out of the result.
					if (link != null)
					{
						WTHashSet bom_links = (WTHashSet)links.get(link);
						if (bom_links == null)
						{
							bom_links = new WTHashSet();
							links.put(link, bom_links);
						}
						bom_links.add(object);
					}
				}
			}
	
			// now process model item links
			if (!built_by_parts.wtKeySet().subCollection(ModelItem.class, true).isEmpty())
			{
				// iterate through epm documents, mark their root items as items for model item links also
				WTHashSet mils = new WTHashSet(built_by_parts.wtKeySet().subCollection(ModelItem.class, true));
				
				// Root items of the documents are added, so their child model item links are
				// expanded as well.
				for (Iterator it = built_by_parts.wtKeySet().persistableIterator(EPMDocument.class, true); it.hasNext();)
				{
					EPMDocument epm = (EPMDocument)it.next();
					if (epm.getRootItem() != null)
						mils.add(epm.getRootItem());
				}
				WTHashSet milLinks = (WTHashSet)EPMSrvStructureHelper.service.expand(mils, ModelItemLink.class, "childMaster",
					null, new NavigateCollectors.Links(new WTHashSet()));
				// build a BuildReference off each ModelItemLink and map the link to it.
				for (Iterator it = milLinks.persistableIterator(); it.hasNext(); )
				{
					ModelItemLink object = (ModelItemLink)it.next();
					// construct the build reference from the build history of the parent item
					ModelItem buildSrc = object.getParent();
					ModelItemMaster buildTarget = (ModelItemMaster)object.getChildMaster();

					// Unlike member links, model item links get no second lookup when the first
					// key finds nothing.
					EPMBuildHistory hist = (EPMBuildHistory)built_by_parts.getPersistable(buildSrc);
					WTPart source_part = (WTPart)hist.getRoleBObject(); //can be null

					String identifier = null;

					boolean exclude = true;

					if (object.getQuantity().getAmount() != 1.0 || !object.getQuantity().getUnit().equals(QuantityUnit.EA))
						exclude = false;

					// a single EA quantity is keyed by the child master, any other quantity by the link id
					if (exclude)
						identifier = "" + PersistenceHelper.getObjectIdentifier(buildTarget).getId();
					else
						identifier = "" + object.getUniqueId();

					BuildReference br = BuildReference.newBuildReference(EPMBuildRule.class.getName() + ":" + hist.getBuildRuleID(), identifier);
					BuildableLink link = (BuildableLink)br_links.get(getKey(PersistenceHelper.getObjectIdentifier(hist.getRoleBObject()), br));

					if (link != null)
					{
						WTHashSet bom_links = (WTHashSet)links.get(link);
						if (bom_links == null)
						{
							bom_links = new WTHashSet();
							links.put(link, bom_links);
						}
						bom_links.add(object);
					}
				}
			}
		}
		// The map is empty when no input link is marked as built.
		return links;
	}
}
