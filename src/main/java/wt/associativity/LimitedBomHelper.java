package wt.associativity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.pds.StatementSpec;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.OrderBy;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.views.ViewManageable;
import wt.vc.views.ViewReference;
import wt.vc.wip.WorkInProgressHelper;

public class LimitedBomHelper {
	
	/**
	 * Returns an array of the same length. Null entries stay null, and a null or empty array is
	 * returned as is.
	 */
	public static QueryResult[] convertObjectReferenceToPersistableQueryResult(QueryResult[] results){
		
		if(results == null || results.length == 0)
			return results;
		
		QueryResult[] finalResult = new QueryResult[results.length];
		
		for(int i=0; i<results.length; i++)
			finalResult[i] = convertObjectReferenceToPersistableQueryResult(results[i]);
		
		return finalResult;
		
	}
	
	/**
	 * Dereferences each ObjectReference and passes any other element through unchanged, keeping
	 * the order. The given result is read to its end.
	 */
	public static QueryResult convertObjectReferenceToPersistableQueryResult(QueryResult qr){
		
		if(qr == null)
			return null;
		
		QueryResult finalResult = new QueryResult();
		
		ObjectVector resultVec = new ObjectVector();

		while(qr.hasMoreElements()) {
			Object representative = qr.nextElement();
			if(!(representative instanceof ObjectReference))
				resultVec.addElement(representative);
			else
				resultVec.addElement(((ObjectReference)representative).getObject()); 
		}
		
		finalResult.append(resultVec);
		
		return finalResult;
		
	}
	
	public static QueryResult[] getAllPredecessorsInSameViewVariations(ArrayList<ObjectReference> objectReferences) throws WTException {
		
		// Returns null for a null or empty list, or when the class isn't Iterated.
		if(objectReferences == null || objectReferences.isEmpty())
			return null;
		
		// The class of the first reference is used for every id, so all references are expected to
		// be of that class. Subclasses are excluded below by setDescendantsIncluded(false).
		Class objClass = objectReferences.get(0).getReferencedClass();
		
		//only iterated persistables allowed for this algorithm
		if(!Iterated.class.isAssignableFrom(objClass))
			return null;
		
		long[] oldIterationIds = new long[objectReferences.size()];
		for(int i=0; i<objectReferences.size(); i++)
			oldIterationIds[i] = ((ObjectIdentifier)objectReferences.get(i).getKey()).getId();
		
		QuerySpec qs = new QuerySpec();
		
		//Predecessors query
		try{
			//the given objects and their predecessors, both of the same class
			int allObj = qs.appendClassList(objClass, false);
			// The class is listed twice: allObj is the given successor iteration and
			// objPredecessors is the candidate older iteration. Every cross-alias condition below
			// compares the two.
			int[] allObjs = new int[]{allObj};
			qs.setDescendantsIncluded(false, allObj);
			int objPredecessors = qs.appendClassList(objClass, false);
			int[] objPredecessorArray = new int[]{objPredecessors};
			qs.setDescendantsIncluded(false, objPredecessors);
			
			//select clause
			qs.appendSelect(new ClassAttribute(objClass, "thePersistInfo.theObjectIdentifier.id"), allObjs, false);
			qs.appendSelect(new ClassAttribute(objClass, "thePersistInfo.theObjectIdentifier.id"), objPredecessorArray, false);
			
			//where in array
			qs.appendWhere(new SearchCondition(new ClassAttribute(objClass, "thePersistInfo.theObjectIdentifier.id"), "IN", new ArrayExpression(oldIterationIds)), new int[] { allObj });
			
			//and
			qs.appendAnd();
			
			//clause one
			//master refs should match
			qs.appendWhere(new SearchCondition(new ClassAttribute(objClass, "masterReference.key.id"), "=", new ClassAttribute(objClass, "masterReference.key.id")), new int[] { objPredecessors, allObj });
			
			//and
			qs.appendAnd();
			
			//clause two: either the views of Successor and Predecessor
			//are both null or
			//view of Successor should be equal to view of Predecessor
			qs.appendOpenParen();
			qs.appendOpenParen();
			//both views of Successor and Predecessor are null
			qs.appendWhere(new SearchCondition(objClass, "view.key.id", true), objPredecessorArray);
			qs.appendAnd();
			qs.appendWhere(new SearchCondition(objClass, "view.key.id", true), allObjs);
			qs.appendCloseParen();
			
			
			//or
			qs.appendOr();
			
			//clause three which is
			//view of Successor equal to view of Predecessor
			qs.appendOpenParen();
			// SQL "=" is never true when either side is null, so the both-null branch above is
			// needed for items without a view to find their predecessors. The variation1 and
			// variation2 blocks below repeat this pattern.
			qs.appendWhere(new SearchCondition(new ClassAttribute(objClass, "view.key.id"), "=", new ClassAttribute(objClass, "view.key.id")), new int[] { objPredecessors, allObj });
			qs.appendCloseParen();
			
			qs.appendCloseParen();
			
			qs.appendAnd();
			
			qs.appendOpenParen();
			qs.appendOpenParen();
			//both variation1 of Successor and Predecessor are null
			qs.appendWhere(new SearchCondition(objClass, "variation1", true), objPredecessorArray);
			qs.appendAnd();
			qs.appendWhere(new SearchCondition(objClass, "variation1", true), allObjs);
			qs.appendCloseParen();
			
			
			//or
			qs.appendOr();
			
			//variation1 of Successor equal to variation1 of Predecessor
			qs.appendOpenParen();
			qs.appendWhere(new SearchCondition(new ClassAttribute(objClass, "variation1"), "=", new ClassAttribute(objClass, "variation1")), new int[] { objPredecessors, allObj });
			qs.appendCloseParen();
			
			qs.appendCloseParen();
			
			//and
			qs.appendAnd();
			
			qs.appendOpenParen();
			qs.appendOpenParen();
			//both variation2 of Successor and Predecessor are null
			qs.appendWhere(new SearchCondition(objClass, "variation2", true), objPredecessorArray);
			qs.appendAnd();
			qs.appendWhere(new SearchCondition(objClass, "variation2", true), allObjs);
			qs.appendCloseParen();
			
			
			//or
			qs.appendOr();
			
			//variation2 of Successor equal to variation2 of Predecessor
			qs.appendOpenParen();
			qs.appendWhere(new SearchCondition(new ClassAttribute(objClass, "variation2"), "=", new ClassAttribute(objClass, "variation2")), new int[] { objPredecessors, allObj });
			qs.appendCloseParen();
			
			qs.appendCloseParen();
			
			//and
			qs.appendAnd();
			
			// A row is a predecessor in one of three cases. The given iteration is a working copy
			// and the candidate is the checked-out iteration with the same iteration id. Or both
			// share a version and the candidate has a lower iteration id. Or the candidate has a
			// lower version sort id.
			qs.appendOpenParen();
			qs.appendOpenParen();
			
			qs.appendWhere(WorkInProgressHelper.getSearchCondition_WRK(objClass), allObjs);
			
			//and
			qs.appendAnd();
			
			qs.appendWhere(new SearchCondition(new ClassAttribute(objClass, "iterationInfo.identifier.iterationId"), "=", new ClassAttribute(objClass, "iterationInfo.identifier.iterationId")), new int[] { objPredecessors, allObj });
			
			qs.appendAnd();
			
			qs.appendWhere(WorkInProgressHelper.getSearchCondition_CO(objClass), objPredecessorArray);
			
			qs.appendCloseParen();
			
			//or
			qs.appendOr();
			
			qs.appendOpenParen();
			qs.appendWhere(new SearchCondition(new ClassAttribute(objClass, "versionInfo.identifier.versionSortId"), "=", new ClassAttribute(objClass, "versionInfo.identifier.versionSortId")), new int[] { objPredecessors, allObj });
			
			//and
			qs.appendAnd();
			
			qs.appendWhere(new SearchCondition(new ClassAttribute(objClass, "iterationInfo.identifier.iterationId"), "<", new ClassAttribute(objClass, "iterationInfo.identifier.iterationId")), new int[] { objPredecessors, allObj });
			qs.appendCloseParen();
			
			//or
			qs.appendOr();
			
			qs.appendOpenParen();
			qs.appendWhere(new SearchCondition(new ClassAttribute(objClass, "versionInfo.identifier.versionSortId"), "<", new ClassAttribute(objClass, "versionInfo.identifier.versionSortId")), new int[] { objPredecessors, allObj });
			
			
			qs.appendCloseParen();
			
			qs.appendCloseParen();
			
			// Ascending order means each successor's vector below lists its oldest predecessor
			// first.
			qs.appendOrderBy(new OrderBy(new ClassAttribute(objClass, "versionInfo.identifier.versionSortId"), true), objPredecessorArray);
			qs.appendOrderBy(new OrderBy(new ClassAttribute(objClass, "iterationInfo.identifier.iterationId"), true), objPredecessorArray);
			
			
		}catch (WTPropertyVetoException wte){ 
			throw new WTException(wte);
		}catch (QueryException wte){ 
			throw new WTException(wte);
		}
		
		QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
		
		Object[] results;
		Map<Object, ObjectVector> currentLinksMap = new HashMap<Object, ObjectVector>();
		while(qr.hasMoreElements()){
			/*results
			 * 0: BigDecimal of Successor id
			 * 1: BigDecimal of Predecessor id*/
			
			results = (Object[])qr.nextElement();
			// Column 0 is the successor id and groups the predecessors. Rows arrive already
			// ordered, so elements are appended in that order.
			ObjectVector ranks = (ObjectVector)currentLinksMap.get(results[0]);
			if(ranks == null)
				ranks = new ObjectVector();
			ranks.addElement(ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(objClass, ((Number)results[1]).longValue())));
			currentLinksMap.put(results[0], ranks);
		}		
		
		ArrayList<QueryResult> returnList = new ArrayList<QueryResult>(objectReferences.size());
		QueryResult temp;
		
		//for each old iteration collect its predecessors, which are
		//in ascending order by versions and then by iteration id.
		for(ObjectReference curr : objectReferences){
			
			// The map keys are the raw id values returned by the query, so the id is rebuilt as a
			// BigDecimal to look them up. BigDecimal.equals also compares scale, so both must be
			// whole numbers with scale 0.
			ObjectVector ranks = (ObjectVector)currentLinksMap.get(new BigDecimal(((ObjectIdentifier)curr.getKey()).getId()));
			
			temp = new QueryResult();
			
			if(ranks != null)
				temp.append(ranks);
			
			returnList.add(temp);
		}
		
		// One result per input reference in input order, holding ObjectReferences of the
		// predecessors. It is empty when there are none.
		return returnList.toArray(new QueryResult[returnList.size()]);
		
	}
	
	/**
	 * Finds equivalence links, or objects, for each reference and filters them with the holder.
	 * When nothing qualifies and includeAllPredecessors is set, a ViewManageable item falls back
	 * to its predecessors in the same view and variations. The result is indexed like
	 * objectReferences.
	 */
	public QueryResult[] findAndFilterEquivalent(ObjectReference[] objectReferences, NCServerHolder holder, ViewReference[][] sourceViewReferences, ViewReference[][] otherSideViewReferences, boolean resultsObjectReferences, int navigationLevel, boolean includeAllPredecessors, boolean downstream) throws WTException{
		
		QueryResult[][] equivalencyResults = findEquivalent(objectReferences, sourceViewReferences, otherSideViewReferences, false, downstream);
		
		Map<ObjectReference,QueryResult> toBeReturned = new HashMap<ObjectReference,QueryResult>();
		ArrayList<Integer> notPassedIndexes = new ArrayList<Integer>();
		for(int i=0; i<objectReferences.length; i++){
			
			// The direction is inverted for filtering so that the object on the far side of each
			// link is read, not the one that was matched. With downstream true the match is on
			// role A and the upstream context, and the filter reads getDownstream.
			QueryResult allLinks = filterEquivalenceLinks(equivalencyResults[i], holder, resultsObjectReferences, navigationLevel, !downstream);
			
			// An empty result leaves the item out of the map. Non-ViewManageable items, such as
			// masters, end up with an empty result below.
			if(allLinks != null && allLinks.hasMoreElements())
				toBeReturned.put(objectReferences[i], allLinks);
			else
				if(ViewManageable.class.isAssignableFrom(objectReferences[i].getReferencedClass()))//only ViewManageable items are retried
																								   //through their predecessors, masters are not.
					notPassedIndexes.add(new Integer(i));
		}
		
		/*
		 * for the items without results, search the equivalents of their predecessors.
		 * */
		if(includeAllPredecessors && !notPassedIndexes.isEmpty()){
			//each array index contains the predecessors of the corresponding not passed item
			ArrayList<ObjectReference> notPassedOnes = new ArrayList<ObjectReference>();
			for(Integer curr : notPassedIndexes)
				notPassedOnes.add(objectReferences[curr.intValue()]);
			
			QueryResult[] predecessors = getAllPredecessorsInSameViewVariations(notPassedOnes);
			
			// arrays to keep track of source/other side views to be sent
			// to the findEquivalent method.
			//NOTE: both source and otherSideViewReferences could be null
			WTArrayList predecessorsToBeSentToEquivalenceMethod = new WTArrayList();
			ArrayList sourceViewsArray = new ArrayList();
			ArrayList otherSideViewsArray = new ArrayList();
			
			//create the list of old iteration to be handled
			for(int i=0; i<notPassedOnes.size(); i++) {
				int currentIndex = ((Integer)notPassedIndexes.get(i)).intValue();
				
				ViewReference[] currSourceViewReferences = null;
				if(sourceViewReferences != null)
					currSourceViewReferences = sourceViewReferences[currentIndex];
				ViewReference[] currOtherSideViewReferences = null;
				if(otherSideViewReferences != null)
					currOtherSideViewReferences = otherSideViewReferences[currentIndex];
				
				while(predecessors[i].hasMoreElements()){
					predecessorsToBeSentToEquivalenceMethod.add(predecessors[i].nextElement());
					sourceViewsArray.add(currSourceViewReferences);
					otherSideViewsArray.add(currOtherSideViewReferences);
				}
				
				//use reset because the predecessors are iterated again below.
				predecessors[i].reset();
			}
			
			//request now
			QueryResult[][] allPredecessorsEquivalentLinks = null;
			// findEquivalent is skipped when no item has a predecessor, since it returns null for
			// an empty array.
			if(!predecessorsToBeSentToEquivalenceMethod.isEmpty())
				allPredecessorsEquivalentLinks = findEquivalent((ObjectReference[])predecessorsToBeSentToEquivalenceMethod.toArray(new ObjectReference[predecessorsToBeSentToEquivalenceMethod.size()]), (ViewReference[][]) sourceViewsArray.toArray(new ViewReference[sourceViewsArray.size()][]), (ViewReference[][]) otherSideViewsArray.toArray(new ViewReference[otherSideViewsArray.size()][]), false, downstream);
			
			if( allPredecessorsEquivalentLinks != null){
				//map each predecessor to its equivalence query results
				Map<ObjectReference,QueryResult[]> all = new HashMap<ObjectReference,QueryResult[]>();
				for(int i=0; i<predecessorsToBeSentToEquivalenceMethod.size(); i++) 
					all.put((ObjectReference)predecessorsToBeSentToEquivalenceMethod.get(i), allPredecessorsEquivalentLinks[i]);
				
				for(int i=0; i<notPassedOnes.size(); i++){
					QueryResult all_predecessors = predecessors[i];
					//there is at least one predecessor
					if(all_predecessors.size() != 0){
						QueryResult finalAutomationParametersLinks = null;
						
						// Predecessors are tried in the query's order, ascending by version and
						// then by iteration. The first one that yields any qualifying result wins,
						// and the rest are not tried.
						while((finalAutomationParametersLinks == null) || (finalAutomationParametersLinks.size() == 0)){
							ObjectReference currPredecessor = null;
							if(all_predecessors.hasMoreElements())
								currPredecessor = (ObjectReference)all_predecessors.nextElement();
							if(currPredecessor == null)
								break;
							else
								//NOTE: requesting equivalents of a predecessor
								finalAutomationParametersLinks = filterEquivalenceLinks((QueryResult[]) all.get(currPredecessor), holder, resultsObjectReferences, navigationLevel, !downstream);
						}
						if((finalAutomationParametersLinks != null) && (finalAutomationParametersLinks.hasMoreElements()))
							toBeReturned.put(notPassedOnes.get(i), finalAutomationParametersLinks);
					}
				}
				
			}
		}
		// Every input reference gets a non-null result, empty when nothing qualified.
		QueryResult[] finalResult = new QueryResult[objectReferences.length];
		QueryResult allLinks;
		for(int i=0; i<objectReferences.length; i++){
			
			allLinks = (QueryResult)toBeReturned.get(objectReferences[i]);
			
			if(allLinks == null)
				allLinks = new QueryResult();
			
			finalResult[i] = allLinks;
		}
		
		return finalResult;
		
	}
	
	/**
	 * Finds the equivalence links of the given object references for pairs of views. When given, both view arrays hold
	 * for each object reference a list of views: the source views and the views on the other side of the link. The views
	 * at the same index are queried together; a null view is not used as a condition.
	 * 
	 * @param objectReferences
	 * @param sourceViewReferences
	 * @param otherSideViewReferences
	 * @param fillRoleObjectsOnly if true the objects on the other side are returned instead of the links
	 * @param downstream if true the objects are matched as role A, otherwise as role B
	 * @return the results indexed by object reference and view index, or null if the arguments don't fit
	 * @throws WTException
	 */
	public QueryResult[][] findEquivalent(ObjectReference[] objectReferences, ViewReference[][] sourceViewReferences, ViewReference[][] otherSideViewReferences, boolean fillRoleObjectsOnly, boolean downstream) throws WTException{
		
		if(objectReferences == null)
			return null;
		
		//handle null view references
		if(sourceViewReferences == null)
			sourceViewReferences = new ViewReference[objectReferences.length][1];
		if(otherSideViewReferences == null)
			otherSideViewReferences = new ViewReference[objectReferences.length][1];
		
		//the view references must be the same as the number of objects.
		if((sourceViewReferences.length != objectReferences.length) && (otherSideViewReferences.length != objectReferences.length))
			return null;
		
		//map containing a source + otherSide ViewReference as a key and the corresponding
		//list as value. The list contains the object references with their indexes.
		Map<ContextViewReferences, ArrayList<ObjectReferenceAndIndexes>> viewsMap = new HashMap<ContextViewReferences, ArrayList<ObjectReferenceAndIndexes>>();
		
		// Starts at 1 so each row has at least one cell even when no views are passed. Cells past
		// an object's own view count stay null, and filterEquivalenceLinks skips null entries.
		int maxViewReferences = 1;
		ContextViewReferences currContextViews;
		ArrayList<ObjectReferenceAndIndexes> currentList;
		
		//for each object reference we get the max number of views; with no views a single pair of null views is used.
		for(int i=0; i<objectReferences.length; i++) {
			
			// A null or empty view array counts as zero views. With zero on both sides the object
			// falls into the single null/null group.
			int sourceViewsLength = 0;
			if((sourceViewReferences[i]!=null) && (sourceViewReferences[i].length > 0))
				sourceViewsLength = sourceViewReferences[i].length;
			
			int otherSideViewsLength = 0;
			if((otherSideViewReferences[i]!=null) && (otherSideViewReferences[i].length > 0))
				otherSideViewsLength = otherSideViewReferences[i].length;
			
			int maxSourceOtherSideLength = sourceViewsLength;
			if(otherSideViewsLength > sourceViewsLength) 
				maxSourceOtherSideLength = otherSideViewsLength;
			
			if(maxSourceOtherSideLength > maxViewReferences)
				maxViewReferences = maxSourceOtherSideLength;
			
			if(maxSourceOtherSideLength == 0){
				//neither source not otherSide views were passed;
				//add a pair of two null views to the map.
				currContextViews = new ContextViewReferences(null, null);
				currentList = viewsMap.get(currContextViews);
				if(currentList == null){
					currentList = new ArrayList<ObjectReferenceAndIndexes>();
					viewsMap.put(currContextViews, currentList);
				}
				currentList.add(new ObjectReferenceAndIndexes(objectReferences[i], i, 0));
			}else{
				//otherSide and source views were passed
				for(int viewRefsIndex=0; viewRefsIndex<maxSourceOtherSideLength; viewRefsIndex++){
					ViewReference sourceViewReference = null, otherSideViewReference = null;
					if((otherSideViewsLength > viewRefsIndex) && (otherSideViewReferences[i] != null) && (otherSideViewReferences[i][viewRefsIndex] != null)) 
						sourceViewReference = otherSideViewReferences[i][viewRefsIndex];
					if((sourceViewsLength > viewRefsIndex) && (sourceViewReferences[i] != null) && (sourceViewReferences[i][viewRefsIndex] != null)) 
						otherSideViewReference = sourceViewReferences[i][viewRefsIndex];
					
					// The locals are named crosswise and passed crosswise, so the two swaps
					// cancel. The key's sourceViewReference comes from sourceViewReferences and
					// its otherSideViewReference from otherSideViewReferences.
					currContextViews = new ContextViewReferences(otherSideViewReference, sourceViewReference);
					
					currentList = (ArrayList<ObjectReferenceAndIndexes>)viewsMap.get(currContextViews);
					if(currentList == null)
						currentList = new ArrayList<ObjectReferenceAndIndexes>();
					currentList.add(new ObjectReferenceAndIndexes(objectReferences[i], i, viewRefsIndex));
					viewsMap.put(currContextViews, currentList);
				}
			}
			
		}
		
		//the first index is the index of the object reference, the second one is the view index.
		QueryResult[][] finalResult = new QueryResult[objectReferences.length][maxViewReferences];
		
		for(ContextViewReferences contextViews : viewsMap.keySet()) {
			currentList = (ArrayList<ObjectReferenceAndIndexes>)viewsMap.get(contextViews);
			ObjectReference[] objectReferenceArray = new ObjectReference[currentList.size()];
			for(int i=0; i<currentList.size(); i++)
				objectReferenceArray[i] = ((ObjectReferenceAndIndexes)currentList.get(i)).objectReference;
			
			QueryResult[] queryResults = findEquivalent(objectReferenceArray, contextViews.sourceViewReference, contextViews.otherSideViewReference, fillRoleObjectsOnly, downstream);
			
			for(int i=0; i<currentList.size(); i++)
				finalResult[((ObjectReferenceAndIndexes)currentList.get(i)).objectReferenceIndex][((ObjectReferenceAndIndexes)currentList.get(i)).viewIndex] = queryResults[i];
			
			
		}
		
		return finalResult;
		
	}
	
	/**
	 * Given an array of object references finds the corresponding equivalence links.
	 * 
	 * @param objectReferences
	 * @param sourceViewReference
	 * @param otherSideViewReference
	 * @param fillRoleObjectsOnly
	 * @param downstream
	 * @return
	 * @throws WTException 
	 */
	private QueryResult[] findEquivalent(ObjectReference[] objectReferences, ViewReference sourceViewReference, ViewReference otherSideViewReference, boolean fillRoleObjectsOnly, boolean downstream) throws WTException{
		
		if((objectReferences == null) || (objectReferences.length == 0))
			return null;
		
		try {
			QuerySpec qs = new QuerySpec();
			long[] objectReferencesIds = new long[objectReferences.length];
			for(int i=0; i<objectReferences.length; i++)
				objectReferencesIds[i] = ((ObjectIdentifier)objectReferences[i].getKey()).getId();
			
			//For only Equivalence Links
			int allAutomationParametersLinks = qs.appendClassList(EquivalenceLink.class, false);
			int[] allAutomationParametersLinksArray = new int[]{allAutomationParametersLinks};
			qs.setDescendantsIncluded(false, allAutomationParametersLinks);
			//select clause
			//the object objectReference for the link
			if(downstream)
				qs.appendSelect(new ClassAttribute(EquivalenceLink.class, "roleAObjectRef.key.id"), allAutomationParametersLinksArray, false);
			else
				qs.appendSelect(new ClassAttribute(EquivalenceLink.class, "roleBObjectRef.key.id"), allAutomationParametersLinksArray, false);
			
			// Column 1 is either the link id or the far-side role object id. In the second case
			// column 2 carries its class name.
			if(!fillRoleObjectsOnly)
				//at link object's id
				qs.appendSelect(new ClassAttribute(EquivalenceLink.class, "thePersistInfo.theObjectIdentifier.id"), allAutomationParametersLinksArray, false);
			else{
				if(downstream){
					//at role B objects id
					qs.appendSelect(new ClassAttribute(EquivalenceLink.class, "roleBObjectRef.key.id"), allAutomationParametersLinksArray, false);
					//and its concrete class name
					qs.appendSelect(new ClassAttribute(EquivalenceLink.class, "roleBObjectRef.key.classname"), allAutomationParametersLinksArray, false);
				}else{
					//at role a objects id
					qs.appendSelect(new ClassAttribute(EquivalenceLink.class, "roleAObjectRef.key.id"), allAutomationParametersLinksArray, false);
					//and its concrete class name
					qs.appendSelect(new ClassAttribute(EquivalenceLink.class, "roleAObjectRef.key.classname"), allAutomationParametersLinksArray, false);
				}
			}
			
			
			//where in array
			if(downstream)
				qs.appendWhere(new SearchCondition(new ClassAttribute(EquivalenceLink.class, "roleAObjectRef.key.id"), "IN", new ArrayExpression(objectReferencesIds)), allAutomationParametersLinksArray);
			else
				qs.appendWhere(new SearchCondition(new ClassAttribute(EquivalenceLink.class, "roleBObjectRef.key.id"), "IN", new ArrayExpression(objectReferencesIds)), allAutomationParametersLinksArray);
			// A null view adds no condition, so every context on that side matches.
			if(sourceViewReference != null){
				qs.appendAnd();
				if(downstream)
					qs.appendWhere(new SearchCondition(EquivalenceLink.class,"upstreamContextRef.key.id", "=", ((ObjectIdentifier)sourceViewReference.getKey()).getId()), allAutomationParametersLinksArray);
				else
					qs.appendWhere(new SearchCondition(EquivalenceLink.class,"downstreamContextRef.key.id", "=", ((ObjectIdentifier)sourceViewReference.getKey()).getId()), allAutomationParametersLinksArray);
			}
			if(otherSideViewReference != null){
				qs.appendAnd();
				if(downstream)
					qs.appendWhere(new SearchCondition(EquivalenceLink.class,"downstreamContextRef.key.id", "=", ((ObjectIdentifier)otherSideViewReference.getKey()).getId()), allAutomationParametersLinksArray);
				else
					qs.appendWhere(new SearchCondition(EquivalenceLink.class,"upstreamContextRef.key.id", "=", ((ObjectIdentifier)otherSideViewReference.getKey()).getId()), allAutomationParametersLinksArray);
			}
			
			QueryResult qr = PersistenceServerHelper.manager.query((StatementSpec) qs);
			
			Object[] results;
			Map<Object, ObjectVector> currentLinksMap = new HashMap<Object, ObjectVector>();
			while(qr.hasMoreElements()){
				/*results
				 * 0: BigDecimal of either RoleA or RoleB object id found in the query spec before
				 * 1: BigDecimal of either the link id or, if fillRoleObjectsOnly is set, the other role object id
				 * 2: If fillRoleObjectsOnly is set then this corresponds to Class Name */

				results = (Object[])qr.nextElement();
				ObjectVector ranks = (ObjectVector)currentLinksMap.get(results[0]);
				if(ranks == null)
					ranks = new ObjectVector();
				
				if(fillRoleObjectsOnly)
					//NOTE
					//for fillRoleObjectsOnly the Class Name is also retrieved
					ranks.addElement(ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(Class.forName((String)results[2]), ((Number)results[1]).longValue())));
				else
					ranks.addElement(ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(EquivalenceLink.class, ((Number)results[1]).longValue())));
				
				currentLinksMap.put(results[0], ranks);
			}
			
			ArrayList<QueryResult> returnList = new ArrayList<QueryResult>(objectReferences.length);
			QueryResult temp;
			
			for(int i = 0; i < objectReferences.length; i++){
				
				// Same BigDecimal lookup as the map keys built above. An object with no link gets
				// an empty result, not null.
				ObjectVector linksOrRangeCriteria = (ObjectVector)currentLinksMap.get(new BigDecimal(((ObjectIdentifier)objectReferences[i].getKey()).getId()));
				
				temp = new QueryResult();
				
				if(linksOrRangeCriteria != null)
					temp.append(linksOrRangeCriteria);
				
				returnList.add(temp);
			}
			
			return returnList.toArray(new QueryResult[returnList.size()]);
			
		}catch(Exception e) {
			throw new WTException(e);
		}
		
	}
	
	/**
	 * 
	 * This method filters the objects on the other side of the given equivalence links according to the given navigation
	 * criteria holder, and then creates a list of the qualified EquivalenceLinks or objects.
	 *  
	 * @param equivalenceLinksArray the equivalence links to be checked.
	 * @param holder the navigation criteria holder used for filtering the parts.
	 * @param objectResults if set to true then the qualified objects are returned,
	 * otherwise ObjRefs for the links of the qualified objects are returned.
	 * @return
	 * @throws WTException
	 */
	private QueryResult filterEquivalenceLinks(QueryResult[] equivalenceLinksArray, NCServerHolder holder, boolean objectResults, int navigateParts, boolean downstream) throws WTException{
		
		ObjectVector allValidLinks = new ObjectVector();
		
		//NOTE: the masters of the objects already qualified are kept here. A later entry whose object has
		//an already qualified master is not navigated again, unless navigateParts is -1.
		WTCollection objectsChecked = new WTHashSet();
		Iterated currIteration;
		
		for(int s=0; s<equivalenceLinksArray.length; s++){
			
			currIteration = null;
			
			QueryResult equivalenceLinks = equivalenceLinksArray[s];
			
			if(equivalenceLinks == null || equivalenceLinks.size() == 0)
				continue;
			
			// Rewinds in case this result was read before, since reading consumes it.
			equivalenceLinks.reset();
			
			WTCollection objectsToNavigate = new WTArrayList();
			
			//at the beginning links found by parent(s)
			Map<EquivalenceLink,Iterated> allLinksMap = new HashMap<EquivalenceLink,Iterated>();
			
			while(equivalenceLinks.hasMoreElements()){
				
				// Entries that aren't readable links, or whose far-side iteration is null, throw
				// here and are skipped.
				try{
					
					EquivalenceLink equivalenceLink = (EquivalenceLink)((ObjectReference)equivalenceLinks.nextElement()).getObject();
					
					if(downstream)
						currIteration = equivalenceLink.getUpstream();
					else
						currIteration = equivalenceLink.getDownstream();
					
					//NOTE: as mentioned above if the Iterated eq link's part was already processed then we don't retrieve its NavCrit rel objs.
					if((!objectsChecked.contains(currIteration.getMasterReference())) || (navigateParts == -1)){
						//map each current equivalence link to its parent iterated
						//to get the qualified iteration object for an equivalence link in case they have passed the criteria filtering
						allLinksMap.put(equivalenceLink, currIteration);
						//collect all parent objs
						objectsToNavigate.add(currIteration);
					}
					
				}catch(Exception e){
					//entries that can't be read as equivalence links are ignored.
				}
			}
			
			//return given parts as is if no navigation is specified.
			WTCollection navigatedParts = new WTArrayList();
			//process parent objects
			//-if a NavigateCriteria object is passed process the parts as usual
			//-if a NavigationCriteria object is not specified or no navigation is requested, preserve the given parent objects
			if((holder != null) && (navigateParts != -1)){
				//-if no parent obj was found equivalent to the given one:
					//navigatedParts is kept empty.
				if(objectsToNavigate.size() > 0)
					navigatedParts = IteratedNavigationCriteriaHelper.process(objectsToNavigate, holder, navigateParts);
			}else
				navigatedParts.addAll(objectsToNavigate);
			
			//once we have all qualified navigation parts we filter the links and retrieve the
			//result that corresponds to those qualified objects again
			
			if((navigatedParts == null) || (navigatedParts.size() == 0))
				continue;
			
			//remember the masters of the qualified parent Objects
			Iterator entries = navigatedParts.persistableIterator();
			while(entries.hasNext()){
				Persistable curr = (Persistable)entries.next();
				if(curr instanceof Iterated)
					objectsChecked.add(((Iterated)curr).getMasterReference());
				else
					objectsChecked.add(ObjectReference.newObjectReference(curr));
			}
			
			// navigateParts 2 returns the qualified objects even when objectResults is false.
			if(objectResults || (navigateParts == 2)){
				//add the qualified objects themselves
				Object obj;
				Iterator currentSetIterator = navigatedParts.iterator();
				while(currentSetIterator.hasNext()) {
					obj = currentSetIterator.next();
					allValidLinks.addElement(obj);
				}
			}else{
				//get their corresponding links
				for(EquivalenceLink curr : allLinksMap.keySet()) {
					Object currObj = allLinksMap.get(curr);
					// A link is kept only when its own iteration appears unchanged among the
					// processed parts. A part the criteria left out drops its link.
					if(navigatedParts.contains((Iterated)currObj))
						allValidLinks.addElement(ObjectReference.newObjectReference(curr));
				}
			}
		}
		
		return new QueryResult(allValidLinks);
		
	}
	
	/**
	 * Hash key for grouping objects by their pair of views. Either view may be null.
	 */
	private class ContextViewReferences{
		
		ViewReference sourceViewReference = null;
		ViewReference otherSideViewReference = null;
		
		public ContextViewReferences(ViewReference sourceViewReference, ViewReference otherSideViewReference){
			this.sourceViewReference = sourceViewReference;
			this.otherSideViewReference = otherSideViewReference;
		}
		
		/**
		 * Two keys are equal when each side is null in both or equal in both. Checking null-ness
		 * first keeps the second test from calling equals on null.
		 */
		public boolean equals(Object o){
			
			if(
			((((ContextViewReferences)o).sourceViewReference == null) && (sourceViewReference != null)) ||
			(((ContextViewReferences)o).sourceViewReference != null) && (sourceViewReference == null) ||
			(((ContextViewReferences)o).otherSideViewReference == null) && (otherSideViewReference != null) ||
			(((ContextViewReferences)o).otherSideViewReference != null) && (otherSideViewReference == null) )
				return false;
			
			if((((ContextViewReferences)o).sourceViewReference == null && sourceViewReference == null || ((ContextViewReferences)o).sourceViewReference.equals(sourceViewReference)) &&
			(((ContextViewReferences)o).otherSideViewReference == null && otherSideViewReference == null || ((ContextViewReferences)o).otherSideViewReference.equals(otherSideViewReference)))
				return true;
			else
				return false;
		}
		
		/**
		 * The "-" separator keeps a source-only pair distinct from an other-side-only pair with
		 * the same view: "X-" versus "-X". Two equal keys must build the same string, so this has
		 * to stay in step with equals.
		 */
		public int hashCode(){
			
			String key = "";
			if(sourceViewReference != null)
				key = key + sourceViewReference.getKey().toString();
			key = key + "-";
			if(otherSideViewReference != null)
				key = key + otherSideViewReference.getKey().toString();
			
			return key.hashCode();
		}
		
	}
	
	/**
	 * Remembers where a grouped object's result goes in the final two-dimensional array.
	 */
	private class ObjectReferenceAndIndexes{
		
		ObjectReference objectReference = null;
		int objectReferenceIndex = 0;
		int viewIndex = 0;
		
		public ObjectReferenceAndIndexes(ObjectReference objectReference, int objectReferenceIndex, int viewIndex){
			this.objectReference = objectReference;
			this.objectReferenceIndex = objectReferenceIndex;
			this.viewIndex = viewIndex;
		}
		
	}
	
}
