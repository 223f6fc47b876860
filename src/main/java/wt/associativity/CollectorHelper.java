package wt.associativity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.filter.FilteredStatus;
import wt.filter.NavigationCriteria;
import wt.navigation.cs.CSCollectedFromObj;
import wt.navigation.cs.CSCollectionContext;
import wt.navigation.cs.CSCollectionKind;
import wt.navigation.cs.CSCollectionResult;
import wt.navigation.cs.CSFactory;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Mastered;
import wt.vc.config.ConfigHelper;
import wt.vc.config.LatestConfigSpec;

/**
 * This class is a helper class to access collectors
 */
public class CollectorHelper
{
	/**
	 * Holds settings for one collection run. callCollector stores the result, and every retrieve
	 * method then reads from it. Configure the setters before calling callCollector.
	 */
	private NCServerHolder ncServerHolder;
	private String collectionDefinitionName;
	private String containerOID;
	private Set<String> featureSet;
	/**
	 * Defaults to FILTERED_RETAIN. If it is set to null, callCollector leaves the context's own
	 * visible status unchanged.
	 */
	private FilteredStatus filteredStatus = FilteredStatus.FILTERED_RETAIN;
	private boolean doIncludeMasters = true;
	private boolean doAllowRecursion = false;
	private List<Persistable> parentList;
	private CSCollectionResult collectionResult;

	public CollectorHelper()
	{
	}
	/**
	 * This method sets the server holder for the collector
	 * @param serverHolder NCServerHolder
	 */
	public void setNCServerHolder(NCServerHolder serverHolder)
	{
		ncServerHolder = serverHolder;
	}

	/**
	 * Sets the collection definition name used as the collector key
	 * @param collectionDefinitionName
	 */
	public void setCollectionDefinitionName(String collectionDefinitionName)
	{
		this.collectionDefinitionName = collectionDefinitionName;
	}

	public void setContainerOID(String containerOID)
	{
		this.containerOID = containerOID;
	}

	/**
	 * This method adds a feature to the featureset for the collector
	 * @param collectorFeature String
	 */
	public void addToFeatureSet(String collectorFeature)
	{
		// Null features are ignored, and the set is created lazily, so featureSet stays null until
		// something is added.
		if(collectorFeature == null)
			return;

		if(featureSet == null)
			featureSet = new HashSet<>();

		featureSet.add(collectorFeature);
	}

	/**
	 * Adds a set of collector features to the featureset for the collector
	 * @param collectorFeatureSet Set
	 */
	public void addToFeatureSet(Set<String> collectorFeatureSet)
	{
		if(collectorFeatureSet == null || collectorFeatureSet.isEmpty())
			return;

		if(featureSet == null)
			featureSet = new HashSet<>();

		featureSet.addAll(collectorFeatureSet);
	}

	/**
	 * Sets the filtered status for the collector
	 * @param filteredStatus
	 */
	public void setFilteredStatus(FilteredStatus filteredStatus)
	{
		this.filteredStatus = filteredStatus;
	}

	public void setDoIncludeMasters(boolean doIncludeMasters)
	{
		this.doIncludeMasters = doIncludeMasters;
	}

	public void setDoAllowRecursion(boolean doAllowRecursion)
	{
		this.doAllowRecursion = doAllowRecursion;
	}

	/**
	 * This method sets the parent for the collector
	 * @param parent Persistable
	 */
	public void setParent(Persistable parent)
	{
		// Replaces any parent list set earlier with a list that holds only this parent.
		parentList = new ArrayList<>();
		parentList.add(parent);
	}

	/**
	 * This method sets the parents for the collector
	 * @param parentList List
	 */
	public void setParentList(List<Persistable> parentList)
	{
		// The list is kept by reference, so later changes by the caller affect the next call.
		this.parentList = parentList;
	}

	/**
	 * This method calls the collector
	 * @throws WTException
	 */
	public void callCollector() throws WTException
	{
		callCollector(null);
	}

	/**
	 * This method calls the collector
	 * @throws WTException
	 */
	public void callCollector(String collectionReference) throws WTException
	{
		// Clears the previous result first. If collection throws, the retrieve methods then return
		// empty results instead of stale data.
		collectionResult = null;

		HashSet filterFeatures = new HashSet();
		if(doIncludeMasters)
			filterFeatures.add("include_masters");

		if(featureSet != null)
		{
			for(String collectorFeature : featureSet)
			{
				// Empty and null feature names are skipped so they are never sent to the
				// collection service.
				if(collectorFeature != null && !collectorFeature.equals(""))
					filterFeatures.add(collectorFeature);
			}
		}

		try
		{
			CSCollectionKind collectionKind = CSFactory.newCollectionKind();
			collectionKind.setCollectionServiceKey(collectionDefinitionName);
			collectionKind.setFeatures(filterFeatures);
			collectionKind.setScope("ALL");
			collectionKind.setIsNavigatedGraphEmpty(false);

			// -1 lets recursion run without limit. 1 collects only direct children of the seeds.
			if(doAllowRecursion)
				collectionKind.setRecursionLimit(-1);
			else
				collectionKind.setRecursionLimit(1);

			List<CSCollectionKind> collectionKindList = new ArrayList<>();
			collectionKindList.add(collectionKind);

			CSCollectionContext collectionContext = CSFactory.newCollectionContext();
			if(null != filteredStatus)
			{
				collectionContext.setVisibleFilteredStatus(filteredStatus);
			}
			collectionContext.setCollectLinks(true);
			collectionContext.setSeeds(parentList);
			collectionContext.setContainerOID(containerOID);

			NavigationCriteria navigationCriteria = null;
			if(ncServerHolder != null)
				navigationCriteria = ncServerHolder.getNavigationCriteria();

			// When collectionReference is null, the last flag is false, so a reference is used
			// only when one is given.
			collectionResult = CSFactory.getCSService().collect(collectionContext, navigationCriteria, collectionKindList,
					Collections.EMPTY_LIST, collectionKindList, null, collectionReference, false, collectionReference != null);
		}
		catch(WTPropertyVetoException ex)
		{
			throw new WTException(ex);
		}
	}

	/**
	 * This method returns the number of children that the collector found for a given parent
	 * @param child Object
	 * @return int
	 * @throws WTException
	 */
	public int getChildrenCount(Object child) throws WTException
	{
		int counter = 0;
		if(collectionResult == null)
			return counter;

		// Counts only children that have a navigated graph and are not marked FILTERED.
		Collection childCollection = collectionResult.getChildren(child);
		if(childCollection == null)
			return counter;

		for(Iterator i = childCollection.iterator(); i.hasNext(); )
		{
			CSCollectedFromObj collectedFrom = (CSCollectedFromObj)i.next();
			if(collectedFrom.getNavigatedGraph() == null
				|| collectedFrom.getNavigatedGraph().getFilteredStatus(collectedFrom.getCollectedObject()) == FilteredStatus.FILTERED)
			{
				continue;
			}
			counter++;
		}

		return counter;
	}

	/**
	 * This method returns a Collection of Collections with the collected links for a given parent
	 * @param parent Object
	 * @return List
	 * @throws WTException
	 */
	public List<Collection<Persistable>> retrieveCollectedDataLinks(Object parent) throws WTException
	{
		List<Collection<Persistable>> retList = new ArrayList<>();
		if(collectionResult == null)
			return retList;

		Collection childCollection = collectionResult.getChildren(parent);
		if(childCollection != null && childCollection.size() > 0)
		{
			for(Iterator i = childCollection.iterator(); i.hasNext(); )
			{
				CSCollectedFromObj collectedFrom = (CSCollectedFromObj)i.next();
				if(collectedFrom.getNavigatedGraph() == null
					|| collectedFrom.getNavigatedGraph().getFilteredStatus(collectedFrom.getCollectedObject()) == FilteredStatus.FILTERED)
				{
					continue;
				}

				// Adds one collection of links per visible child, so a child with several links
				// still produces a single entry.
				retList.add(collectedFrom.getLinks());
			}
		}
		return retList;
	}

	/**
	 * This method returns a Map of collected objects for a given parent
	 * @param parent Object
	 * @return Map
	 * @throws WTException
	 */
	public Map<CSCollectedFromObj, Persistable> retrieveCollectedDataWithProperChildMap(Object parent) throws WTException
	{
		return retrieveCollectedDataWithProperChildMap(parent, true);
	}

	/**
	 * This method returns a Map of collected objects for a given parent
	 * @param parent Object
	 * @param onlyVisibleObjects boolean
	 * @return Map
	 * @throws WTException
	 */
	public Map<CSCollectedFromObj, Persistable> retrieveCollectedDataWithProperChildMap(Object parent, boolean onlyVisibleObjects) throws WTException
	{
		Map<CSCollectedFromObj, Persistable> retMap = new HashMap<>();
		if(collectionResult == null)
			return retMap;

		Collection childCollection = collectionResult.getChildren(parent);
		if(childCollection != null && childCollection.size() > 0)
		{
			for(Iterator i = childCollection.iterator(); i.hasNext(); )
			{
				CSCollectedFromObj collectedFrom = (CSCollectedFromObj)i.next();
				if(collectedFrom.getNavigatedGraph() == null
					|| (onlyVisibleObjects && collectedFrom.getNavigatedGraph().getFilteredStatus(collectedFrom.getCollectedObject()) == FilteredStatus.FILTERED))
				{
					continue;
				}

				retMap.put(collectedFrom, getProperChild(collectedFrom));
			}

		}
		return retMap;
	}

	/**
	 * This method returns a query result with collected objects (and links if required) for the given parents in the parentList
	 * @return QueryResult
	 * @throws WTException
	 */
	public QueryResult retrieveQueryResult() throws WTException
	{
		return retrieveQueryResult(false);
	}

	/**
	 * This method returns a query result with collected objects for the given parents in the parentList.
	 * If onlyRetrieveRoleB is false it returns a query result with the first element being the link and the second element the collected object
	 * @return QueryResult
	 * @throws WTException
	 */
	public QueryResult retrieveQueryResult(boolean onlyRetrieveRoleB) throws WTException
	{
		Vector objVector = new Vector();
		if(collectionResult == null)
			return new QueryResult(new ObjectVector(objVector));

		// Loops over parentList, which is assumed to be set once collectionResult exists.
		for(Persistable parent : parentList)
		{
			Collection childCollection = collectionResult.getChildren(parent);
			if(childCollection == null)
				continue;

			for(Iterator i = childCollection.iterator(); i.hasNext(); )
			{
				CSCollectedFromObj collectedFrom = (CSCollectedFromObj)i.next();
				if(collectedFrom.getNavigatedGraph() == null
					|| collectedFrom.getNavigatedGraph().getFilteredStatus(collectedFrom.getCollectedObject()) == FilteredStatus.FILTERED)
				{
					continue;
				}

				Persistable childObject = getProperChild(collectedFrom);

				if(onlyRetrieveRoleB)
					objVector.add(childObject);
				else
				{
					Collection links = collectedFrom.getLinks();
					for(Iterator j = links.iterator(); j.hasNext(); )
					{
						Persistable link = (Persistable)j.next();
						// Each row is {link, child}. A child reached through two links therefore
						// appears in two rows.
						Persistable[] linkSet = {link, childObject};
						objVector.add(linkSet);
					}
				}
			}
		}

		return new QueryResult(new ObjectVector(objVector));
	}

	private Persistable getProperChild(CSCollectedFromObj collectedFrom) throws WTException
	{
		Persistable childObject = (Persistable)collectedFrom.getCollectedObject();

		// Without ncServerHolder set, a master is returned as collected.
		if(childObject instanceof Mastered && ncServerHolder != null && ncServerHolder.getNavigationCriteria().isUseDefaultForUnresolved())
		{
			QueryResult childIterations = ConfigHelper.service.filteredIterationsOf((Mastered)childObject, new LatestConfigSpec());
			// A master is swapped for its latest iteration only when exactly one iteration comes
			// back. With zero or several, the master itself is returned.
			if(childIterations != null && childIterations.size() == 1)
			{
				Object iteration = childIterations.nextElement();
				if(iteration instanceof Persistable)
				{
					childObject = (Persistable)iteration;
				}
			}
		}
		return childObject;
	}
}
