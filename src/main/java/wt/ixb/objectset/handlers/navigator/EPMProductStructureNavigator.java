package wt.ixb.objectset.handlers.navigator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import wt.doc.DocumentMaster;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.EPMFamily;
import wt.epm.build.EPMBuildHistory;
import wt.epm.build.EPMBuildRule;
import wt.epm.build.EPMBuildRuleAssociationLink;
import wt.epm.build.EPMDerivedRepHistory;
import wt.epm.build.EPMDerivedRepRule;
import wt.epm.familytable.EPMFamilyTable;
import wt.epm.modelitems.ModelItem;
import wt.epm.modelitems.ModelItemContainedIn;
import wt.epm.modelitems.ModelItemLink;
import wt.epm.modelitems.ModelItemMaster;
import wt.epm.navigator.CollectItem;
import wt.epm.navigator.EPMNavigateHelper;
import wt.epm.navigator.relationship.LinkRelationship;
import wt.epm.query.Query;
import wt.epm.structure.EPMContainedIn;
import wt.epm.structure.StructureServiceUtility;
import wt.epm.util.EPMHelper;
import wt.fc.BinaryLink;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTHashSet;
import wt.inf.container.WTContainerRef;
import wt.ixb.epm.handlers.EPMHndHelper;
import wt.ixb.epm.handlers.EPMIxbFilters;
import wt.ixb.objectset.ObjectSetHelper;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.method.MethodContext;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.representation.RepresentableLink;
import wt.util.EnumeratorVector;
import wt.util.WTException;
import wt.vc.Mastered;
import wt.vc.config.ConfigHelper;
import wt.vc.config.ConfigSpec;

/**
 * Ixb navigators working with EPMs.
 */
public class EPMProductStructureNavigator extends GeneralNavigator
{
	private static final String GENERIC_ID_CACHE= "EPMProductStructureNavigator.genericIDCache";

	/*
	 * @see wt.ixb.objectset.handlers.navigator.GeneralNavigator#getTopLevelObjectLocalizedImage(wt.fc.Persistable)
	 */
	public String getTopLevelObjectLocalizedImage(Persistable persistable) throws WTException
	{
		// The cast assumes the top-level object is always an EPMDocument.
		String lev = IxbHndHelper.getDisplayIdentityForIxb((EPMDocument) persistable);
		return lev;
	}
	
	public boolean canBeUsedAsTopLevelObject(Persistable p)
	throws WTException
	{
		 
		// The general checks of the superclass must pass before the version-specific check is
		// made.
		if (!super.canBeUsedAsTopLevelObject(p))
			return false;
		EPMDocument epm = (EPMDocument) p;
		EPMDocumentMaster epmMaster= (EPMDocumentMaster) epm.getMaster();
		// A document is a valid top-level object only when it is the first version the navigation
		// yields for its master; any other iteration of the same master is rejected.
		Enumeration en= navigateFromEPMDocumentMasterToVersion(epmMaster);
		// now let's see what we got:
		if (en.hasMoreElements())
		{
			EPMDocument top= (EPMDocument) en.nextElement();
			Persistable persInstance= epm;
			// Object identifiers are compared rather than the objects, so two instances loaded
			// separately for the same row still match.
			if (persInstance.getPersistInfo().getObjectIdentifier().equals(top.getPersistInfo().getObjectIdentifier()))
			{
				PP("canBeUsedAsTopLevelObject res=true:  identity=<"+ top.getIdentity()+ ">");
				return true;
			}
			PP("canBeUsedAsTopLevelObject res=false: identity=<"+ top.getIdentity()+ ">");
		}
		// else nothing can be:
		return false;
	}

	/**
	 *   Returns the EPM versions of the given master. Each version is replaced
	 *   by its non-working copy in the public domain; nulls and duplicates are skipped.
	 *   @param p has to be EPMDocumentMaster
	 *   @return EPM versions following the EPM master
	 */
	public Enumeration navigateFromEPMDocumentMasterToVersion (Persistable p)
	throws WTException
	{
		EPMDocumentMaster epmDocMaster = (EPMDocumentMaster)p; 
		
		QueryResult r= null;
		// Outside the applet the iterations are filtered by filterObjects; inside it the
		// container's EPM document config spec selects them instead.
		if (ObjectSetHelper.isNonApplet())
		{
			// not in the applet: filter the iterations instead of applying a config spec
			r = filterObjects(epmDocMaster, EPMDocument.class);
		} else
		{// this means we are still in the APPLET so use configspec
			// get config spec and use it
			ConfigSpec cs = getEPMDocConfigSpec();
			r = ConfigHelper.service.filteredIterationsOf(epmDocMaster, cs);
		}
		
		EnumeratorVector v= new EnumeratorVector();
		while(r.hasMoreElements())
		{
			// Each filtered iteration is swapped for its public-domain non-working copy; several
			// iterations can map to the same copy, hence the duplicate check.
			Object d = ObjectSetHelper.getNonWorkingCopyInPublicDomain(r.nextElement());
			
			// check for duplicate
			if(d!= null && !v.contains(d)) v.addElement(d);
		}
		return v;
	}
	
	/**
	 * Returns the versions of the given document master, each replaced by its
	 * non-working copy in the public domain; nulls and duplicates are skipped.
	 * @param p DocumentMaster
	 * @return Document versions following the document master
	 */
	public Enumeration navigateFromDocumentMasterToVersion(Persistable p) throws WTException
	{
		DocumentMaster master= (DocumentMaster) p;
		 
		QueryResult qr;
		if (ObjectSetHelper.isNonApplet())
		{
			// The master is filtered against EPMDocument as the version class even though the
			// input is a DocumentMaster.
			qr= filterObjects( (Mastered) master, EPMDocument.class);
		} else
		{// this means we are still in the APPLET so use configspec
			// get config spec and use it
			ConfigSpec cs = getEPMDocConfigSpec();
			qr = ConfigHelper.service.filteredIterationsOf( (Mastered) master, cs);
		}
		EnumeratorVector ev= new EnumeratorVector();
		
		while (qr.hasMoreElements())
		{
			// substitute the iteration with the one which is in the public domain
			Object epm= ObjectSetHelper.getNonWorkingCopyInPublicDomain(qr.nextElement());
			if (epm!= null && !ev.contains(epm))
			{
				ev.addElement(epm);
			}
		}
		return ev;
	}
	
	
	/**
	 * Navigates from an EPMDocument to its family: the instances, the top generic,
	 * the compatible contained-in links and their family tables.
	 * A generic is processed only once per method context.
	 * @param p EPMDocument
	 * @return instances, generic, compatible links and family tables
	 * @throws WTException
	 */
	public static Enumeration navigateFromEPMDocumentToCompatibleFamily(Persistable p)
	throws WTException
	{
		PP("navigateFromEPMDocumentToCompatibleFamily ("+ PersistenceHelper.getObjectIdentifier(p)+ ")");
		EnumeratorVector evec= new EnumeratorVector();
		
		// get the input epm and its EPMFamily:
		EPMDocument epm= (EPMDocument) p;
		EPMFamily family= EPMFamily.getEPMFamily(epm);
		if (null != family)
		{
			EPMDocument topGeneric= family.getGeneric();
			// The generic cache lives in the current MethodContext, so a family is emitted once
			// per context even when it is reached from several instances or from the generic
			// itself; a new context starts with an empty cache.
			if (!isAlreadyVisited( topGeneric))
			{
				List instances= family.getInstances();
				List compatibleContainedInList= family.getCompatibleLinks();
				List debugVecInstances= new ArrayList();
				for (int i=0; i<instances.size(); i++)
				{
					
					EPMDocument inst= (EPMDocument) instances.get(i);
					evec.add(inst);
					
					// Debug labels are built from CAD name and object id for the log lines written
					// after marking.
					debugVecInstances.add(inst.getCADName()+ "("+ PersistenceHelper.getObjectIdentifier(inst).getId()+ ")" );
				}
				evec.add(topGeneric);
				
				List debugCompatibleContainedInList= new ArrayList();
				for (int i=0; i<compatibleContainedInList.size(); i++)
				{
					EPMContainedIn cil= (EPMContainedIn) compatibleContainedInList.get(i);
					// Compatible links are expected to point at family tables; each link is
					// emitted together with its table.
					EPMFamilyTable ft= (EPMFamilyTable) cil.getContainedIn();
					evec.add(cil);
					evec.add(ft);
					debugCompatibleContainedInList.add(ft.getName()+ "("+ PersistenceHelper.getObjectIdentifier(ft).getId()+ ")");
				}

				// Marking happens only after the whole family has been added, so an exception
				// above leaves the generic unmarked and a later call will retry it.
				markAsVisited(topGeneric);
				PP("Top Generic - " + PersistenceHelper.getObjectIdentifier(topGeneric));
				PP("Instances: "+ debugVecInstances);
				PP("Compatible Contained In: "+ debugCompatibleContainedInList);
			}
		}
		return evec;
	}
	
	/**
	 * Checks if the generic is already visited.
	 * @param topGeneric EPMDocument generic which might be visited or not ...
	 * @return true if the epm document is already in the set of visited nodes
	 */
	private static boolean isAlreadyVisited(EPMDocument topGeneric)
	{
		MethodContext mc= MethodContext.getContext();
		// A missing cache means nothing has been visited yet in this context, so the check answers
		// false.
		HashSet set= (HashSet) mc.get(GENERIC_ID_CACHE);
		if (null != set)
		{
			if (set.contains(PersistenceHelper.getObjectIdentifier(topGeneric)))
				return true;
		}
		return false;
	}

		/**
		 * Records the generic's object identifier in the method context cache.
		 * @param topGeneric
		 */ 
		private static void markAsVisited(EPMDocument topGeneric)
		{
			MethodContext mc= MethodContext.getContext();
			HashSet set= (HashSet) mc.get(GENERIC_ID_CACHE);
			if (null== set)
			{
				set= new HashSet();
			}
			set.add( PersistenceHelper.getObjectIdentifier(topGeneric));
			
			// The set is put back every time because a new set, created on the first visit, is not
			// yet stored in the context.
			mc.put(GENERIC_ID_CACHE, set);
		}

	protected ConfigSpec getEPMDocConfigSpec()
	throws WTException
	{
		// The config spec is scoped to this navigator's container.
		return EPMHndHelper.newDocConfigSpec(getContainerRef() ); 
	}
	
	/** EPMDoc -> EPMFamilyTable(Generic/Instance) with CompatibleLink ...
	 * 
	 * @param p
	 * @return
	 * @throws WTException
	 */
	public Enumeration navigateFromEPMDocToCompatibleFT(Persistable p)
	throws WTException
	{
		// This delegates to the static family navigation, so the same per-context generic cache
		// applies.
		return navigateFromEPMDocumentToCompatibleFamily( p);
	}

	/**
	 * @param p EPMDocument To get symbolic image
	 * @return a symbolic image, given input objects
	 * @throws WTException
	 */
	public Enumeration navigateFromEPMDocToRepresentation(Persistable p)
	throws WTException
	{
		PP("Entry into navigateFromEPMDocToRepresentation with EPM doc object: " + p.getClassInfo());
		
		QueryResult repQr = null;

		// The boolean argument makes the navigation return the representations on the other side
		// of RepresentableLink rather than the links.
		repQr = PersistenceHelper.manager.navigate(p, "theRepresentation", RepresentableLink.class, true);

		PP("Successfully navigated through the RepresentableLink object, size is: " + repQr.size());
		return repQr;
	}
	
	public Enumeration navigateFromEPMDocumentToBuildObjects(Persistable p)
	throws WTException
	{
		PP("Entry into navigateFromImageToBuildObjects with EPM doc object: " + p.getClassInfo());
		
		Iterator iterator, iter;
		Long buildRuleID = null;
		WTHashSet pool= new WTHashSet();
		EnumeratorVector evec= new EnumeratorVector();
		
		WTHashSet histRules= new WTHashSet();
		
		// get all the derived representation histories for the input object
		if (p instanceof EPMDocument)
		{
			EPMDocument epm= (EPMDocument) p;
			// Only derived documents have derived-representation histories; for any other input
			// the history set stays empty and an empty enumeration is returned.
			if (epm.isDerived())
			{
				pool.add (p);
				histRules = StructureServiceUtility.getDerivedRepHistoriesInSet( pool ); // we will pick all the build RULES from a DRH that we browse ...
			}
		}
		
		// if objects found...proceed...
		if (histRules.size() > 0)
		{
			// only the first derived rep history supplies the build rule id
			iterator = histRules.persistableIterator();
			// Only the first history returned by the set iterator is read; its build rule id
			// selects the rules below. With several histories, which one is first depends on the
			// set's iteration order.
			while (iterator.hasNext())
			{
				EPMDerivedRepHistory drh= (EPMDerivedRepHistory) iterator.next();
				buildRuleID = new Long(drh.getBuildRuleID());
				break;
			}
		
			QuerySpec rulesQs = new QuerySpec(EPMDerivedRepRule.class);
			
			// Rules are matched on their uniqueID column against the build rule id read from the
			// history, not on their persistent object id.
			SearchCondition sc = new SearchCondition(EPMDerivedRepRule.class, "uniqueID", "=", buildRuleID);
			// The condition applies to the first class of the query, index 0; -1 marks that there
			// is no second class.
			int[] where = { 0, -1};
			rulesQs.appendWhere(sc, where);
			 
			QueryResult buildRules= PersistenceHelper.manager.find(rulesQs);
			
			WTHashSet whs= new WTHashSet();
			whs.addAll(histRules);
			
			whs.addAll(buildRules);
			
			EPMIxbFilters.IxbBinaryLinkFilter filter= new EPMIxbFilters.IxbBinaryLinkFilter(getContainerRef());
			// Links are kept only if both role A and role B pass the container filter, so each
			// surviving link is emitted together with both of its ends.
			Collection col= filter.filter( whs, "roleAObject");
			col= filter.filter( col, "roleBObject");
			for ( iter= EPMHelper.getIterator(col);iter.hasNext();)
			{
				BinaryLink bl = (BinaryLink) iter.next();
				evec.add(bl);
				evec.add(bl.getRoleObject("roleAObject"));
				evec.add(bl.getRoleObject("roleBObject"));
			}
		}
		
		PP("Successfully executed navigateFromImageToBuildObjects, number of linksandObjects found: " + evec.size());
		return evec;
	}

	/**
	 * Navigates from an EPMDocument to its contained model items (links and model items),
	 * then from those model items to their ModelItemLink links.
	 * @param p EPMDocument
	 * @return the contained-in links, model items and model item links
	 */
	public static Enumeration navigateFromEPMDocumentToModelItems(Persistable p)
	throws WTException
	{
		PP("navigateFromEPMDocumentToModelItems (" + PersistenceHelper.getObjectIdentifier(p)+ ")");
		EnumeratorVector ev= new EnumeratorVector();
		 
		EPMDocument epm= (EPMDocument) p;
		WTHashSet res= (EPMNavigateHelper.navigate(
						epm,
						new LinkRelationship(EPMDocument.class, ModelItem.class, ModelItemContainedIn.class),
						new CollectItem[]
						{
							CollectItem.LINK, CollectItem.OTHERSIDE
						})
				.getResults( new WTHashSet()));
		
		// No contained model items means there is nothing to follow through ModelItemLink, so the
		// empty result returns early.
		if (0== res.size())
			return ev;
		// else OK ...
		ev.addAll(res.persistableCollection());
		
		// go down the ModelItemLink from the model items found
		Set links= (Set) EPMNavigateHelper.navigate(
						res.subCollection(ModelItem.class),
						new LinkRelationship(ModelItem.class, ModelItemMaster.class, ModelItemLink.class),
						new CollectItem[]
						{
							CollectItem.LINK
						})
				.getResults( new HashSet());
		
		ev.addAll(links);
		PP("navigateFromEPMDocumentToModelItems returns "+ ev);
		
		return ev;
	}
	
	
	/**
	 * Queries the ModelItemPartLink links whose role A is the given model item.
	 * @param p model item
	 * @return model item part links
	 */
	public static Enumeration navigateFromModelItemToPartMaster(Persistable p)
	throws WTException
	{
		PP("navigateFromModelItemTopartMaster ("+ PersistenceHelper.getObjectIdentifier(p)+ ")");
		EnumeratorVector ev= new EnumeratorVector();
		ModelItem mdItem= (ModelItem) p;
		
		if (mdItem != null)
		{
			// The query matches links whose role A id is the given model item; the results are the
			// links themselves, not the part masters.
			Query q0 = new Query("select link from wt.epm.modelitems.link.ModelItemPartLink link where link.aid in (:mdItem)");
			q0.setParam("mdItem",mdItem);
			ev.addAll(q0.executeList("link"));
		}
		
		return ev;
	}
	
	/**
	 * @param wigPartMaster
	 * @return versions
	 * @throws WTException
	 */
	public static Enumeration navigateFromWTPartMasterToVersion (Persistable wigPartMaster)
	throws WTException
	{
		// A fresh navigator instance is created for each call to handle part master versions.
		return new ProductStructureNavigatorWithEPM().navigateFromWTPartMasterToVersion(wigPartMaster);
	}
	
	
	/**
	 * Collects the build rules, build histories and build rule association links of the part,
	 * filtered by role A, together with their role A objects.
	 */
	public static Enumeration navigateFromPartToBuildObjects(WTContainerRef aWTContainerRef, Persistable p)
	throws WTException
	{
		EnumeratorVector ev= new EnumeratorVector();
		 
		QueryResult histRules = null;
		QueryResult histories = null;
		
		QueryResult bheirarchy = null;
		// Both rules and association links are navigated through the buildSource role, and
		// histories through builtBy; all three are gathered before one filter pass.
		histRules= PersistenceHelper.manager.navigate( p, 
				"buildSource",
				EPMBuildRule.class, false);
		
		histories= PersistenceHelper.manager.navigate( p,
						"builtBy",
						EPMBuildHistory.class, false);
		bheirarchy= PersistenceHelper.manager.navigate( p,
				"buildSource",
				EPMBuildRuleAssociationLink.class, false);		
		
		List vobjs= new ArrayList();
		if (histRules.size() > 0)
		{
			vobjs.addAll( histRules.getObjectVectorIfc().getVector());
		}
		
		if (histories.size() > 0)
		{
			vobjs.addAll( histories.getObjectVectorIfc().getVector());
		}
		if (bheirarchy.size() > 0)
		{
			vobjs.addAll( bheirarchy.getObjectVectorIfc().getVector());
		}
		// Nothing was found in any of the three navigations, so the filter is skipped.
		if (0== vobjs.size())
			return ev;
		
		EPMIxbFilters.IxbBinaryLinkFilter filter= new EPMIxbFilters.IxbBinaryLinkFilter(aWTContainerRef);
		// Only role A is filtered and emitted here; role B, the part itself, is not added.
		Collection col= filter.filter( vobjs, "roleAObject");
		
		for (Iterator iter= EPMHelper.getIterator(col);iter.hasNext();)
		{
			BinaryLink bl= (BinaryLink) iter.next();
			ev.add(bl);
			ev.add(bl.getRoleObject("roleAObject"));
		}
		return ev;
	}

	public static Enumeration navigateLatestConfigDescribeLinksProxy(Persistable inp)
	{
		return ProductStructureNavigator.navigateLatestConfigDescribeLinksProxy( inp);
	}

	/**
	 * @param navObj one of proxy links (RequiredRegisteredVersionConfigDescribeLink or LatestInstanceConfigDescribeLinkProxy)
	 * @return
	 */
	public static Enumeration getThisSideObject_ConfigDescribeLinkProxy(Persistable navObj)
	{
		return ProductStructureNavigator.getThisSideObject_ConfigDescribeLinkProxy( navObj);
	}

	public static Enumeration getAllOptionSetMemberLinksAndOptions(Persistable inp)
	throws WTException
	{
		return ProductStructureNavigator.getAllOptionSetMemberLinksAndOptions( inp);
	}

	public static Enumeration navigateFromOptionSetMasterMasterToVersion(Persistable inp)
	throws WTException
	{
		return ProductStructureNavigator.navigateFromOptionSetMasterMasterToVersion( inp);
	}

	public static Enumeration navigateToRegisteredOptionSetLink(Persistable inp)
	throws WTException
	{
		return ProductStructureNavigator.navigateToRegisteredOptionSetLink( inp);
	}

	public static Enumeration getAllChoiceRulesForOptionSet(Persistable inp)
	throws WTException
	{
		return ProductStructureNavigator.getAllChoiceRulesForOptionSet( inp);
	}

	public static Enumeration navigateFromChoiceToOption(Persistable inp)
	throws WTException
	{
		return ProductStructureNavigator.navigateFromChoiceToOption( inp);
	}

	public static Enumeration navigateFromChoiceMasterToVersion(Persistable inp)
	throws WTException
	{
		return ProductStructureNavigator.navigateFromChoiceMasterToVersion( inp);
	}
   
 
 
	/**
	 * Writes the passed string to the development log. 
	 *
	 * @param s String
	 */
	private static void PP(String s)
	{
		LogHelper.devLog("EPMProductStructureNavigator: " + s);
	}

}
