package wt.associativity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.access.NotAuthorizedException;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectToObjectLink;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.SourceLinkMapResultProcessor;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.identity.DisplayIdentification;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.occurrence.OccurrenceException;
import wt.occurrence.OccurrenceHelper;
import wt.occurrence.OccurrenceableLink;
import wt.occurrence.PathOccurrence;
import wt.occurrence.PathOccurrenceMasterContext;
import wt.occurrence.PathToOccurrence;
import wt.occurrence.UsesOccurrence;
import wt.occurrence.UsesOccurrenceContext;
import wt.occurrence.UsesOccurrenceForeignKey;
import wt.occurrence.UsesOccurrenceReference;
import wt.part.PartPathOccurrence;
import wt.part.PartUsesOccurrence;
import wt.part.WTPart;
import wt.part.WTPartHelper;
import wt.part.WTPartUsageLink;
import wt.pds.StatementSpec;
import wt.pom.PersistenceException;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.NavigateSpec;
import wt.query.OrderBy;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ServiceFactory;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.ControlBranch;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;
import wt.vc.VersionForeignKey;
import wt.vc.VersionReference;
import wt.vc.config.ConfigHelper;
import wt.vc.views.Variation1;
import wt.vc.views.Variation2;
import wt.vc.views.View;
import wt.vc.views.ViewHelper;
import wt.vc.views.ViewManageable;
import wt.vc.views.ViewReference;
import wt.vc.wip.WorkInProgressHelper;

public class WTAssociativityHelper {

	/**
	 * Looked up once when the class loads; savePathOccurrenceRecursively and
	 * savePathOccurrenceRecursivelyMulti use its findPersistedPath result to decide whether an
	 * already stored path is returned instead of saving.
	 */
	public static final BomService service = ServiceFactory.getService( BomService.class );
	public static final String UPSTREAM_NC_SERVER_HOLDER = "upstream_nc_server_holder";
	public static final String DOWNSTREAM_NC_SERVER_HOLDER = "downstream_nc_server_holder";
	
	/**
	 * Put into the current MethodContext, with itself as the value, just before path occurrences
	 * are saved. It is removed again in a finally block, so the marker is present only while those
	 * saves run.
	 */
	public static final String SKIP_OCCURRENCE_PATH_VALIDATION_KEY = "SkipOccurrencePathValidationKey";
	
	public static final String WTPART_OCCURENCE = "WTPART_OCCURENCE";
	public static final String WTPART_WHERE_USED = "WTPART_WHERE_USED";
	
	/**
	 * Assigned once in the static block below. A failure there is rethrown as
	 * ExceptionInInitializerError, so the class fails to load instead of running with no logger.
	 */
	private static final Logger log;
    static {
        try {
            log = LogR.getLogger(WTAssociativityHelper.class.getName());
        } catch (Exception xc) {
            throw new ExceptionInInitializerError(xc);
        }
    }    
    
/**
* construct a path occurrence from corresponding UsesOccurrenceIds   
* 
* @param pathClass           path occurrence implementation class, can be part, folder and other path occurrence type
* @param occurrenceClass     occurrence implementation class, can be part or doc occurrence
* @param usesOccurrenceIds   array of UsesOccurrenceIds. Should be in order sub-paths.  
* @param context             context of path occurrence
* @param holder              NCServerHolder holds variation, view, and any other information for context switching
*/

public static PathOccurrence buildPathOccurrenceFromId(Class<?> pathClass, 
													   Class<?> occurrenceClass, 
													   long [] usesOccurrenceIds,
													   PathOccurrenceMasterContext context,
													   NCServerHolder holder) throws WTException
{

        // Builds the chain head-first from usesOccurrenceIds. One query loads all candidate uses
        // occurrences, and those that pass validateUseOccurrence for the holder are indexed by
        // identifier. Then one path occurrence per id is created in array order, each becoming the
        // sub-path of the one before. If any id has no valid uses occurrence, the whole method
        // returns null rather than a shortened chain.
        log.debug("in buildPathOccurrenceFromId");
        
		try {
			// One query covers every id at once, over occurrenceClass and its subclasses with bind
			// parameters, instead of one query per id. The condition applies to class position 0,
			// the only class in the spec.
			QuerySpec querySpec = new QuerySpec(occurrenceClass);
			querySpec.setDescendantQuery(true);
			querySpec.setUseBind(true);
			querySpec.appendWhere(new SearchCondition(UsesOccurrence.class, "usesOccurrenceIdentifier", usesOccurrenceIds), new int[] { 0 });            

            QueryResult result = (QueryResult)PersistenceHelper.manager.find((StatementSpec) querySpec);

            // make map    
            HashMap usesOccurrenceMap = new HashMap();
            // Only uses occurrences whose context is the iteration selected by the holder's config
            // specs are indexed. Because the map is keyed by identifier, a later row with the same
            // identifier replaces an earlier one.
            while (result.hasMoreElements()) {
    			UsesOccurrence uo = (UsesOccurrence)result.nextElement();
    			if (validateUseOccurrence(uo,holder)) {
    				Long occid = new Long(uo.getUsesOccurrenceIdentifier());
    				usesOccurrenceMap.put(occid,uo);
    			}
    		}            
            
    		PathOccurrence firstPO = null;
            PathOccurrence parentPO = null;
    		// Example: ids {10, 20, 30} give PO(10) with sub-path PO(20), whose sub-path is
    		// PO(30); PO(10) is returned. The array must therefore be ordered from the head of the
    		// path down.
    		for (int i=0;i<usesOccurrenceIds.length;i++) {
        		PathOccurrence po = null;
    			try {
    				// newInstance needs an accessible no-argument constructor on pathClass. A
    				// fresh instance is created for each id, so levels never share a path
    				// occurrence object.
    				po = (PathOccurrence) pathClass.newInstance();
    			} catch (Exception e){e.printStackTrace();}
                
                // check if first po
                if (i==0) firstPO = po;
                
    			// set context
    			po.setContext(context);
    			
    			// The id is boxed to Long so the lookup matches the keys put into the map above.
    			// An id that was filtered out or not found ends the method with null, discarding
    			// the levels already linked.
    			UsesOccurrence uo = (UsesOccurrence)usesOccurrenceMap.get(new Long(usesOccurrenceIds[i]));
    			if (uo == null) return null;  // occurrence is invalid
    			
    			// set uses and uses ref
    			po.setUses(uo);
    			// Both the object and a reference to it are set, so the path carries the uses
    			// occurrence in memory as well as the key that gets stored.
    			po.setUsesReference(UsesOccurrenceReference.newUsesOccurrenceReference(uo)); 
    			
    			// set sub-path of parent
    			if (parentPO != null) {
    				// The parent receives this node as its sub-path. The first node has no parent,
    				// so it stays the head that is returned.
    				parentPO.setSubPath(po);
    			}
    			// set current po as parent for next iteration
    			parentPO = po;
    		}
    		
    		return firstPO;
		} catch (QueryException e) {
			e.printStackTrace();
            throw new WTException(e);
		} catch (WTPropertyVetoException e) {
			e.printStackTrace();
            throw new WTException(e);
		}		 
	}

	/**
	 * Wraps the context object in an ObjectReference and delegates; all argument checks happen in
	 * the reference-based overload.
	 */
	public static PathOccurrence buildPathOccurrenceFromUsesOccurrences(
			Class<?> pathClass, Class<?> occurrenceClass,
			PartUsesOccurrence[] usesOccurrences,
			PathOccurrenceMasterContext context) throws WTException {
		return buildPathOccurrenceFromUsesOccurrences(pathClass,
				occurrenceClass, usesOccurrences,
				ObjectReference.newObjectReference(context));
	}

	/**
	 * Unlike buildPathOccurrenceFromId, this variant runs no query and no config-spec validation.
	 * It links the given uses occurrences exactly as passed.
	 */
	public static PathOccurrence buildPathOccurrenceFromUsesOccurrences(
			Class<?> pathClass, Class<?> occurrenceClass,
			PartUsesOccurrence[] usesOccurrences, ObjectReference contextRef)
			throws WTException {
		log.debug("in buildPathOccurrenceFromUsesOccurrences");
        
		// Each bad argument is logged at WARN and answered with null instead of an exception, so
		// callers must test the result for null.
		if (pathClass == null) {
			log.warn("pathClass is null");
			return null;
		}
        
		if (occurrenceClass == null) {
			log.warn("occurrenceClass is null");
			return null;
		}
        
		if (usesOccurrences == null) {
			log.warn("usesOccurrences is null");
			return null;
		}
        
		if (usesOccurrences.length == 0) {
			log.warn("usesOccurrences is empty");
			return null;
		}
        
		// A single null element rejects the whole array before any path object is created.
		for (PartUsesOccurrence usesOccurrence : usesOccurrences) {
			if (usesOccurrence == null) {
				log.warn("usesOccurrences contains a null element");
				return null;
			}
		}
        
		if (contextRef == null) {
			log.warn("contextRef is null");
			return null;
		}
        
		// A reference to anything that is not a PathOccurrenceMasterContext is rejected with null.
		// Unlike the checks above, this one writes no log line.
		if (!PathOccurrenceMasterContext.class.isAssignableFrom(contextRef
				.getReferencedClass()))
			return null;
        
		try {
			PathOccurrence firstPO = null;
			PathOccurrence parentPO = null;
			// Uses the same head-first linking as buildPathOccurrenceFromId: element 0 becomes the
			// returned head and each later element the sub-path of the previous one. Every level
			// shares the one contextRef.
			for (int i = 0; i < usesOccurrences.length; i++) {
				PathOccurrence po = null;
				try {
					po = (PathOccurrence) pathClass.newInstance();
				} catch (Exception e) {
					// A failed instantiation is logged at WARN with the class name and is not
					// rethrown.
					log.warn(
							"Couldn't create instance of "
									+ pathClass.getCanonicalName(), e);
				}
				// check if first po
				if (i == 0)
					firstPO = po;
				// set context
				po.setContextReference(contextRef);
				PartUsesOccurrence uo = usesOccurrences[i];
				// set uses and uses ref
				po.setUses(uo);
				po.setUsesReference(UsesOccurrenceReference
						.newUsesOccurrenceReference(uo));
				// set sub-path of parent
				if (parentPO != null) {
					parentPO.setSubPath(po);
				}
				// set current po as parent for next iteration
				parentPO = po;
			}
			return firstPO;
		} catch (QueryException | WTPropertyVetoException e) {
			// QueryException and WTPropertyVetoException from the setters are wrapped in
			// WTException.
			throw new WTException(e);
		}
	}

/**
* dump all the path occurrence   
* 
* @param po   path occurrence to be dumped
*/
	    
	public static String dumpPathOccurrence(PathOccurrence po) {

        // check for null
        if (po==null) return "null";
		        
        // Each level renders as /<pathName-dataId-occurrenceName-usedName-contextName> and the
        // method recurses into the sub-path. The last level ends with '!', and any piece that
        // cannot be found prints as null. Example: a two-level chain gives
        // /<p1-7-R1-X-A>/<p2-8-R2-Y-B>!.
        String pathName = po.getPathName();

        String edgeOccName = null;
        String edgeOccId = null;
        String edgeName = null;
        String parentName = null;
        
        // The cast assumes the uses reference is a UsesOccurrenceReference. If its object comes
        // back null, the three edge fields below stay null.
        UsesOccurrence uo = (UsesOccurrence)((UsesOccurrenceReference)po.getUsesReference()).getObject();
        ObjectReference contextRef = (ObjectReference)po.getContextReference();
        PathOccurrenceMasterContext masterContext = null;
        if (contextRef!=null) {
        	masterContext = (PathOccurrenceMasterContext)contextRef.getObject(); 
        	// The context is rendered through its display identifier in the JVM default locale, so
        	// it must implement DisplayIdentification.
        	if (masterContext!=null) parentName = ((DisplayIdentification) masterContext).getDisplayIdentifier().getLocalizedMessage(Locale.getDefault());
        }
        if (uo!=null) {
        	edgeName = uo.getName();
        	edgeOccId = uo.getUsesOccurrenceDataIdentifier() + "";
        	OccurrenceableLink link = uo.getLink();
        	// Only part usage links supply a used name; any other OccurrenceableLink type leaves
        	// it null.
        	if (link!=null && link instanceof WTPartUsageLink)
        		edgeOccName = ((WTPartUsageLink)link).getUses().getDisplayIdentifier().getLocalizedMessage(Locale.getDefault());
        }

        // The sub-path is cast to PartPathOccurrence, so a chain containing any other
        // PathOccurrence type throws ClassCastException here.
        PartPathOccurrence subpo = (PartPathOccurrence)po.getSubPath();
        if (subpo != null) {
        	return "/<" + pathName + "-" + edgeOccId + "-" + edgeName + "-" + edgeOccName + "-" + parentName + ">" + dumpPathOccurrence(subpo);
        }
        else {
            return "/<" + pathName + "-" + edgeOccId + "-" + edgeName + "-" + edgeOccName + "-" + parentName + ">!";
        }
        
    }
    
    /**
     * With savePersisted set, a stored equivalent found by the service is returned unchanged and
     * nothing is saved. The sub-path is handled first, and always with savePersisted true. So only
     * the head can be forced into a new row, while every sub-path is reused when a stored match
     * exists.
     */
    public static PathOccurrence savePathOccurrenceRecursively(PathOccurrence po, boolean savePersisted) throws WTException 
 	{
		try {
	    	// check if path already exists
    		if (savePersisted) {
            	// The false argument is passed through to findPersistedPath. Only the first
            	// element of the returned collection is used.
            	WTCollection result = service.findPersistedPath(po, false);
                PathOccurrence attachedPO = null;
                Iterator it1 = result.persistableIterator();
            	if (it1.hasNext()) {
            		attachedPO = (PathOccurrence) it1.next();
            	}
                
            	// if persisted, return persisted version
            	if (attachedPO != null)
            		return attachedPO;
    		} // if save persisted
            
    		// get subpaths
        	PathOccurrence subpo = po.getSubPath();
        	// Recursion runs depth-first, so the deepest sub-path is saved before any path that
        	// refers to it.
        	if (subpo != null) {
        		// save subpath
        		subpo = savePathOccurrenceRecursively(subpo,true);
        	}
            
        	// set the path to saved version
        	po.setSubPath(subpo);
        	// The marker is put here, after the recursive call, because the nested call's finally
        	// block has already removed it. Putting it again ensures it is present for this
        	// level's save.
        	MethodContext.getContext().put(SKIP_OCCURRENCE_PATH_VALIDATION_KEY,SKIP_OCCURRENCE_PATH_VALIDATION_KEY);
        	// The object returned by the persistence manager replaces po and is what the caller
        	// gets back.
        	po = (PathOccurrence) PersistenceHelper.manager.save(po);
        	
        	return po;

		} catch (WTPropertyVetoException e) {
            throw new WTException(e);
		} finally {
			// Removal runs on every exit, including the early return of a stored match, so the
			// marker does not stay in the method context after this call.
			MethodContext.getContext().remove(SKIP_OCCURRENCE_PATH_VALIDATION_KEY);
		}
    }
    
    /**
     * Saves all PartPathOccurrence to DB
     * 
     * @param ppos
     * @return
     * @throws WTException
     * @throws WTPropertyVetoException
     */
    public static WTCollection savePathOccurrences(WTCollection ppos)
            throws WTException, WTPropertyVetoException {

        // Batch form of the recursive save, built on four maps. allPaths keeps the input's
        // top-level paths in input order, and idPathMap holds every path and sub-path by id.
        // parentIdPathsMap lists, for each sub-path id, the paths built directly on it.
        // depthPathsMap groups paths by the number of sub-path levels below them, 0 meaning none.
        Map<String, Path> allPaths = new LinkedHashMap<String, Path>();
        Map<String, Path> idPathMap = new HashMap<String, Path>();
        Map<String, Set<Path>> parentIdPathsMap = new HashMap<String, Set<Path>>();
        Map<Integer, Set<Path>> depthPathsMap = new HashMap<Integer, Set<Path>>();

        // 1. Collect all paths
        Path.collectAllPaths(ppos, allPaths, idPathMap, parentIdPathsMap,
                depthPathsMap);

        // The marker is set once for all levels and removed in the finally block below.
        try {
            MethodContext.getContext().put(
                    SKIP_OCCURRENCE_PATH_VALIDATION_KEY,
                    SKIP_OCCURRENCE_PATH_VALIDATION_KEY);

            Map<String, PartPathOccurrence> allSavedPathsMap = new HashMap<String, PartPathOccurrence>();
            int depth = 0;
            // 2. Iterate by depth
            while (depthPathsMap.get(depth) != null) {

                Set<Path> paths = depthPathsMap.get(depth);
                WTCollection toSave = new WTHashSet();
                WTCollection persisted = new WTHashSet();

                Set<Path> parentPaths = new HashSet<Path>();
                // At depth 0 the parent set stays empty, which makes findPersistedPaths search
                // stored paths that have no sub-path. At deeper levels, the previous level's paths
                // already point at stored objects and narrow the search by sub-path id.
                if (depth != 0) {

                    parentPaths = depthPathsMap.get(depth - 1);
                }

                // Find which are persisted and which needs to be saved
                Path.findPersistedPaths(parentPaths, paths, persisted, toSave);

                // Only paths with no stored match are saved, in one batch call.
                WTCollection iterationSaved = PersistenceHelper.manager
                        .save(toSave);

                WTCollection allIterationPaths = new WTHashSet();
                allIterationPaths.addAll(persisted);
                allIterationPaths.addAll(iterationSaved);

                // Each stored or newly saved occurrence is recorded by its recomputed id, and the
                // matching Path is repointed at it. Every path one level up that is built on it
                // takes it as its sub-path, so the next level refers to stored rows when it is
                // matched and saved.
                Iterator itr = allIterationPaths.persistableIterator();
                while (itr.hasNext()) {

                    PartPathOccurrence ppo = (PartPathOccurrence) itr.next();
                    String pathId = Path.computePathID(ppo);
                    allSavedPathsMap.put(pathId, ppo);
                    (idPathMap.get(pathId)).setPartPathOccurrence(ppo);
                    Set<Path> childPaths = parentIdPathsMap.get(pathId);
                    if (childPaths != null) {

                        for (Path path : childPaths) {
                            path.getPartPathOccurrence().setSubPath(ppo);
                        }
                    }

                }

                depth++;

            } // end while

            // Example: input [A, B, A2], where A2 has the same id as A, yields [stored A, stored
            // B]. The list follows allPaths, which holds each id once in first-seen order.
            WTCollection col = new WTArrayList();

            // get input collection order right
            Set<String> pathIds = allPaths.keySet();
            for (String pathId : pathIds) {
                col.add(allSavedPathsMap.get(pathId));
            }

            return col;

        } finally {
            // Runs even when a query or a save throws.
            MethodContext.getContext().remove(
                    SKIP_OCCURRENCE_PATH_VALIDATION_KEY);
        }
    }

    /**
     * Follows the same steps as savePathOccurrenceRecursively. The sub-path is passed to
     * savePathOccurrenceRecursively rather than to this method, so only the top level goes through
     * this body.
     */
    public static PathOccurrence savePathOccurrenceRecursivelyMulti(
            PathOccurrence po,
            boolean savePersisted)
            throws WTException {

        try {
            // check if path already exists
            if (savePersisted) {
                WTCollection result = service.findPersistedPath(po, false);
                PathOccurrence attachedPO = null;
                Iterator it1 = result.persistableIterator();
                if (it1.hasNext()) {
                    attachedPO = (PathOccurrence) it1.next();
                }

                // if persisted, return persisted version
                if (attachedPO != null)
                    return attachedPO;
            } // if save persisted

            // get subpaths
            PathOccurrence subpo = po.getSubPath();
            if (subpo != null) {
                // save subpath
                subpo = savePathOccurrenceRecursively(subpo, true);
            }

            // set the path to saved version
            po.setSubPath(subpo);
            // Put after the nested save, because that call's finally block removes the marker.
            MethodContext.getContext().put(
                    SKIP_OCCURRENCE_PATH_VALIDATION_KEY,
                    SKIP_OCCURRENCE_PATH_VALIDATION_KEY);
            po = (PathOccurrence) PersistenceHelper.manager.save(po);

            return po;

        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        } finally {
            MethodContext.getContext().remove(
                    SKIP_OCCURRENCE_PATH_VALIDATION_KEY);
        }
    }
    
    // Not reliant on the WTPart -> ppo ordering. Just compute a unique id for each (sub-)path.
	// ppo = partPathOccurrence
	public static class Path {
		
		/**
		 * Separator used inside path ids. Example: a deepest context rendering as C with
		 * occurrence ids 10 and 20 gives "C|10|20".
		 */
		public static final String delim = "|";
		
		/**
		 * Computed once and used for equals, hashCode and every map key. Two Path objects for
		 * different occurrence instances with the same id are therefore treated as one.
		 */
		private final String  id;
		/**
		 * Number of sub-path levels below this path. collectPath assigns it after construction.
		 */
		private int depth = 0;
		/**
		 * Starts as the in-memory occurrence and is replaced by the stored one during
		 * savePathOccurrences.
		 */
		private PartPathOccurrence ppo = null;
		
		/*Constructor for speeding up the process*/
		protected Path(String id, int depth, PartPathOccurrence ppo){
			this.id = id;
			this.depth = depth;
			this.ppo = ppo;
		}
		
        /**
         * Takes the occurrences from the deepest level up: the list is reversed, so its last
         * element becomes the head and its first element the deepest sub-path. Example: [u1, u2,
         * u3] builds u3 -> u2 -> u1 with depth 2 and id C|occ(u1)|occ(u2)|occ(u3), where C is the
         * rendered master context.
         */
        public Path(List<PartUsesOccurrence> partList) throws WTException {
            if (partList == null){
                throw new IllegalArgumentException("occurrences cannot be null");
            }else if(partList.isEmpty()){
                throw new IllegalArgumentException("occurrences cannot be empty");
            }
            for (PartUsesOccurrence po : partList) {
                if( po == null ) throw new IllegalArgumentException("occurrences cannot contain null elements");		
            }
			
			depth = partList.size() -1;
			
            // The first element's context must be a WTPart. Its master becomes the context of
            // every level of the path.
            WTPart wtPart = (WTPart) partList.get(0).getContext();
            PathOccurrenceMasterContext masterContext = (PathOccurrenceMasterContext) wtPart.getMaster();
			List<PartUsesOccurrence> reversedPartList = new ArrayList<PartUsesOccurrence>(partList);
			Collections.reverse(reversedPartList);
			ppo = (PartPathOccurrence) WTAssociativityHelper.buildPathOccurrenceFromUsesOccurrences(
										PartPathOccurrence.class, 
										PartUsesOccurrence.class, 
										reversedPartList.toArray(new PartUsesOccurrence[reversedPartList.size()] ), masterContext);
            id = computePathID(ppo);
		}
		
		/**
		 * Depth is counted by walking the chain, so it agrees with the list constructor's size
		 * minus one.
		 */
		public Path(PartPathOccurrence ppo)
        {
            if( ppo == null ) throw new IllegalArgumentException("partPathOccurrence cannot be null");
			this.id = computePathID(ppo);
			depth = computePathDepth(ppo);
			this.ppo = ppo;
		}

		public String getId() {
			return id;
		}
		
		public int getDepth()
        {
			return depth;
		}

		public PartPathOccurrence getPartPathOccurrence() {
			return ppo;
		}
		
		/**
		 * Sets the path occurrence. To be used only after the path occurrence is persisted.
		 */
		protected void setPartPathOccurrence(PartPathOccurrence ppo) {
			this.ppo = ppo;
		}
		


		/**
		 * Equality and hash both use only the id. Sets and maps of Path therefore merge paths that
		 * share a context and occurrence ids.
		 */
		@Override
		public boolean equals(Object obj) {
				
			if(obj == this){
				return true;
			}
			if(!(obj instanceof Path)){
				return false;
			}
			Path other = (Path) obj;
			return this.getId().equals(other.getId());
		}

		@Override
		public int hashCode() {
			return id.hashCode();
		}
		
		/**
		 * Splits a set of paths using the optimistic match. Found paths go to persisted as their
		 * stored occurrences, and the rest go to toSave as their in-memory occurrences. Entries
		 * whose id is not in the input set are logged at WARN and skipped.
		 */
		public static void findPersistedPaths(
				Set<Path> all_paths,
				WTCollection persisted,
				WTCollection toSave) throws  WTException, WTPropertyVetoException
        {
			// Indexed by id, so when two input paths share an id only the later one is kept.
			Map<String,Path> all_paths_map = new HashMap<String,Path>( all_paths.size() );
			for( Path p : all_paths )
            {
				all_paths_map.put( p.id, p );
			}
			
			Map<String,Path> optimistically_persisted_paths_map_final = new HashMap<String,Path>( all_paths.size() );
			Map<String,Path> not_persisted_map = new HashMap<String,Path>( all_paths.size() );
			
			findPersistedPathsByOptimisticMatch(
					all_paths_map, 
					optimistically_persisted_paths_map_final, 
					not_persisted_map
				);
			
			for( Map.Entry<String,Path> e : optimistically_persisted_paths_map_final.entrySet())
            {
				if( !all_paths_map.containsKey( e.getKey()) )
                {
					// The level check avoids building the message when WARN is off.
					if (log.isEnabledFor(Level.WARN) )
                    {
						log.warn("all_paths does not contain " + e.getKey() );
					}
					continue;
				}
				
				PartPathOccurrence ppo = e.getValue().getPartPathOccurrence();
				// Adds the occurrence held by the matched Path, which the optimistic match has
				// already replaced with the stored object.
				persisted.add(ppo);
			}

			for( Map.Entry<String,Path> e : not_persisted_map.entrySet())
            {
				if( !all_paths_map.containsKey( e.getKey()) )
                {
					if (log.isEnabledFor(Level.WARN) )
                    {
						log.warn("all_paths does not contain " + e.getKey() );
					}
					continue;
				}
				// Paths without a stored match contribute their own in-memory occurrence, ready to
				// be saved.
				toSave.add(e.getValue().getPartPathOccurrence());
			}
		}

		/**
		 * Identifies paths that might be already persisted (exactly match existing PPOs in DB),
		 * using the given parent paths to narrow the search when there are any.
		 * 
		 * @param parentPaths
		 * @param paths
		 * @param persisted
		 * @param toSave
		 * @throws WTException
		 * @throws WTPropertyVetoException 
		 */
		public static void findPersistedPaths(
				Set<Path> parentPaths, 
				Set<Path> paths, 
				WTCollection persisted, 
				WTCollection toSave) throws  WTException, WTPropertyVetoException
        {
			// Indexes both sets by id. An empty parent set selects the search for stored paths
			// with no sub-path; otherwise the search looks for stored paths whose sub-path is one
			// of the parents.
			Map<String, Path> persistedPathParentsCandidates	= new HashMap<String, Path>( parentPaths.size() );
			for( Path p : parentPaths )
            {
				persistedPathParentsCandidates.put( p.id, p );
			}
			
			Map<String, Path> persistedPathCandidates = new HashMap<String, Path>( paths.size() );
			for( Path p : paths )
            {
				persistedPathCandidates.put( p.id, p );
			}
			
			Map<String,Path> persistedPathsMap = new HashMap<String,Path>( persistedPathCandidates.size() );
			Map<String,Path> toSaveMap = new HashMap<String,Path>( persistedPathCandidates.size() );
			
			// savePathOccurrences passes an empty set at depth 0 and the previous level's paths
			// otherwise, so this branch matches the depth being saved.
			if (persistedPathParentsCandidates.isEmpty()) {

				findPersistedPathsByPreciseMatch(
						persistedPathCandidates,
						persistedPathsMap,
						toSaveMap
					);
			}else {

				// Every parent must already hold a stored occurrence, because the matching method
				// reads its object id.
				findPersistedPathsByPreciseMatch(
						persistedPathParentsCandidates,
						persistedPathCandidates,
						persistedPathsMap,
						toSaveMap
					);
			}

			
			// Matches go into persisted as the stored objects, not the input ones.
			for( Map.Entry<String,Path> e : persistedPathsMap.entrySet())
            {
				if( !persistedPathCandidates.containsKey( e.getKey()) )
                {
					if (log.isEnabledFor(Level.WARN) )
                    {
						log.warn("all_paths does not contain " + e.getKey() );
					}
					continue;
				}
				PartPathOccurrence ppo = e.getValue().getPartPathOccurrence() ;
				persisted.add(ppo);
			}
			// Unmatched candidates are returned with their in-memory occurrence so the caller can
			// save it.
			for( Map.Entry<String,Path> e : toSaveMap.entrySet()){
				if( !persistedPathCandidates.containsKey( e.getKey()) ){
					if (log.isEnabledFor(Level.WARN) ){
						log.warn("all_paths does not contain " + e.getKey() );
					}
					continue;
				}
				PartPathOccurrence ppo = e.getValue().getPartPathOccurrence();
				toSave.add(ppo);
			}				
			
		}

		/**
		 * Passes the same three maps straight to findPersistedPathsByOptimisticMatch.
		 */
		public static void findPersistedPaths(
				Map<String,Path> toSaveCandidatesMap,
				Map<String,Path> persisted, Map<String,Path> toSave) throws WTException, WTPropertyVetoException
		{
			findPersistedPathsByOptimisticMatch(toSaveCandidatesMap, persisted, toSave);
		}

		/**
		 * Identifies paths in toSaveCandidatesMap that might be already persisted,
		 * matching them against stored PPOs by context and uses occurrence.
		 * @param toSaveCandidatesMap
		 * @param persisted
		 * @param toSave
		 * @throws WTException
		 * @throws WTPropertyVetoException
		 */
		public static void findPersistedPathsByOptimisticMatch(
				Map<String,Path> toSaveCandidatesMap,	
				Map<String,Path> persisted, Map<String,Path> toSave) throws WTException, WTPropertyVetoException{
			// Candidates whose occurrence is already persistent are copied to persisted unchanged.
			// The others contribute their uses id and context id, but only when their uses
			// reference has a key.
			long startTime = getTime();

			Set<Long> usesIds = new HashSet<Long>();
			Set<ObjectIdentifier> contextIDs = new HashSet<ObjectIdentifier>();
			
			//Search for persisted uses occurrences
			for(Map.Entry<String, Path> e : toSaveCandidatesMap.entrySet()) {
				PartPathOccurrence ppo = e.getValue().getPartPathOccurrence();
				if (!PersistenceHelper.isPersistent(ppo)) {
					if(ppo.getUsesReference().getKey() != null){
						usesIds.add(((UsesOccurrenceForeignKey) ppo.getUsesReference().getKey()).getUsesId());
						contextIDs.add((ObjectIdentifier) ppo.getContextReference().getKey());
					}
				} else {
					persisted.put(e.getKey(), e.getValue());
				}
			}

			// When no candidate contributes ids, the method returns here and leaves toSave as the
			// caller passed it.
			if (usesIds.isEmpty() || contextIDs.isEmpty()) {
				return;
			}
			
			// The sets are unboxed into arrays for the search conditions. The sets have already
			// removed duplicates, so each id is bound once.
			long[] searchableUsesIds = new long[usesIds.size()];
			int index = 0;
			for (Iterator<Long> iterator = usesIds.iterator(); iterator.hasNext();) {
				Long id = iterator.next();
				searchableUsesIds[index++] = id;
			}
			
			long[] searchableContextIDs = new long[contextIDs.size()];
			index = 0;
			for (Iterator<ObjectIdentifier> iterator = contextIDs.iterator(); iterator.hasNext();) {
				ObjectIdentifier id = (ObjectIdentifier) iterator.next();
				searchableContextIDs[index++] = id.getId();
			}
			
			
			// Timing uses wall-clock milliseconds and is only logged at TRACE; each phase restarts
			// the clock.
			if (log.isTraceEnabled()) {
				long endTime = getTime();
				log.trace(String.format("%s in %.2f secs", "Path.findPersistedPathsByOptimisticMatch", getElapsedSeconds(startTime, endTime)));
			}
			startTime = getTime();

			// The two conditions are independent and say nothing about sub-paths, so the query can
			// return rows pairing one candidate's context with another candidate's uses id.
			// Example: candidates (C1, u5) and (C2, u7) also fetch a stored (C1, u7), which the id
			// filter below drops.
			QuerySpec qs = new QuerySpec(PartPathOccurrence.class);
			qs.setUseBind( true );
			  
			qs.appendWhere(
					new SearchCondition(PathOccurrence.class, "contextReference.key.id", searchableContextIDs, false), new int[] { 0 });
			
			qs.appendAnd();
			qs.appendWhere(
					new SearchCondition(PathOccurrence.class, "usesReference.key.usesId", searchableUsesIds, false), new int[] { 0 });

			@SuppressWarnings("rawtypes")
			QueryResult result = (QueryResult) PersistenceHelper.manager.find((StatementSpec) qs);
			
			if (log.isTraceEnabled()) {
				long endTime = getTime();
				log.trace(String.format("%s found %d records in %.2f secs", "Path.findPersistedPathsByOptimisticMatch", result.size(), getElapsedSeconds(startTime, endTime) ));
			}
			startTime = getTime();
			
			//Filtering part
			while(result.hasMoreElements()){
				PartPathOccurrence ppo = (PartPathOccurrence) result.nextElement();
				// The full id is computed by walking the stored object's sub-path chain, so the
				// match covers every level, not just the top one.
				String pathId = computePathID(ppo); 
				if(toSaveCandidatesMap.containsKey(pathId)){
					// A new Path around the stored object replaces the candidate, so persisted
					// holds stored rows.
					Path p = new Path(ppo);
					persisted.put(p.getId(),p);
				}
			}
			
			if (log.isTraceEnabled()) {
				long endTime = getTime();
				log.trace(String.format("%s filtered %d records in %.2f secs", "Path.findPersistedPathsByOptimisticMatch", result.size(), getElapsedSeconds(startTime, endTime) ));
			}

			// Every unmatched candidate is queued for saving, including candidates skipped above
			// for lacking a uses key.
			for(String id : toSaveCandidatesMap.keySet())
			{
				if(!persisted.containsKey(id)){
					toSave.put(id, toSaveCandidatesMap.get(id));
				}
			}
		}

		/**
		 * Identifies top level paths (without sub-path) in toSaveCandidatesMap that might be already persisted in DB
         * 
		 * @param toSaveCandidatesMap
		 * @param persisted
		 * @param toSave
		 * @throws WTException
		 * @throws WTPropertyVetoException
		 */
		public static void findPersistedPathsByPreciseMatch(
				Map<String,Path> toSaveCandidatesMap,
				Map<String,Path> persisted, Map<String,Path> toSave) throws WTException, WTPropertyVetoException
        {
			// Finds stored path occurrences that have no sub-path and whose context and uses ids
			// are among the candidates'. It then keeps only those whose computed id equals a
			// candidate id. Every candidate's context and uses references must carry keys, since
			// both are read directly.
			long startTime = getTime();

			//Get the required IDS 
			Set<Long> usesIds = new HashSet<Long>();
			Set<Long> contextIDs = new HashSet<Long>();
			for (Path path : toSaveCandidatesMap.values()) {

				PartPathOccurrence ppo = path.getPartPathOccurrence();
				contextIDs.add(((ObjectIdentifier) ppo.getContextReference().getKey()).getId());
				usesIds.add(((UsesOccurrenceForeignKey) ppo.getUsesReference().getKey()).getUsesId());
			}

			if (usesIds.isEmpty() || contextIDs.isEmpty()) {
				return;
			}
			
			long[] searchableUsesIds = toArray(usesIds);
			
			long[] searchableContextIDs = toArray(contextIDs);

						
			if (log.isTraceEnabled()) {
				long endTime = getTime();
				log.trace(String.format("%s in %.2f secs", "Path.findPersistedPathsByPreciseMatch(1)", getElapsedSeconds(startTime, endTime)));
			}
			startTime = getTime();

			// The class is added with select set to true, so each result row is an Object[] with
			// the PartPathOccurrence at index 0.
			QuerySpec alternMatchQs = new QuerySpec();
			alternMatchQs.setUseBind( true );
			int ppoQueryClassAddonPosition = alternMatchQs.addClassList(PartPathOccurrence.class, true);
			// A sub-path key id of 0 restricts the search to stored paths without a sub-path.
			alternMatchQs.appendWhere(new SearchCondition(PartPathOccurrence.class, "subPathReference.key.id","=", 0L), new int[]{ ppoQueryClassAddonPosition });
			SearchCondition contextIdsSubSet = new SearchCondition(PathOccurrence.class, "contextReference.key.id", searchableContextIDs, false);
			alternMatchQs.appendAnd();
			alternMatchQs.appendWhere(contextIdsSubSet,
									 new int[]{ ppoQueryClassAddonPosition });
			SearchCondition usedIdSubSet = new SearchCondition(PathOccurrence.class, "usesReference.key.usesId", searchableUsesIds, false);
			alternMatchQs.appendAnd();
			alternMatchQs.appendWhere(usedIdSubSet,
									 new int[]{ ppoQueryClassAddonPosition });
		
			@SuppressWarnings("rawtypes")
			QueryResult result = (QueryResult) PersistenceHelper.manager.find((StatementSpec) alternMatchQs);
	
			if (log.isTraceEnabled()) {
				long endTime = getTime();
				log.trace(String.format("%s found %d records in %.2f secs", "Path.findPersistedPathsByPreciseMatch(1)", result.size(), getElapsedSeconds(startTime, endTime) ));
			}
			startTime = getTime();
			
			//Filtering part
			while(result.hasMoreElements()){
				Object []objects = (Object[]) result.nextElement();
				PartPathOccurrence ppo = (PartPathOccurrence) objects[0];
				// As in the optimistic match, rows that pair unrelated context and uses ids fail
				// the id check and are dropped.
				Path p = new Path(ppo);		
				if(toSaveCandidatesMap.containsKey(p.getId())){
					persisted.put(p.getId(),p);
				}
			}
			
			if (log.isTraceEnabled()) {
				long endTime = getTime();
				log.trace(String.format("%s filtered %d records in %.2f secs", "Path.findPersistedPathsByPreciseMatch(1)", result.size(), getElapsedSeconds(startTime, endTime) ));
			}

			// Candidates without a stored match move to toSave. When there was nothing to search
			// for, the method returned earlier and toSave is untouched.
			for(String id : toSaveCandidatesMap.keySet())
			{
				if(!persisted.containsKey(id)){
					toSave.put(id, toSaveCandidatesMap.get(id));
				}
			}
		}

		/**
		 * Identifies paths in toSaveCandidatesMap, whose sub-paths are among the persisted parent candidates,
		 * that might be already persisted in DB
         * 
		 * @param persistedPathParentsCandidatesMap
		 * @param toSaveCandidatesMap
		 * @param persisted
		 * @param toSave
		 * @throws WTException
		 * @throws WTPropertyVetoException
		 */
		public static void findPersistedPathsByPreciseMatch(
				Map<String,Path> persistedPathParentsCandidatesMap,
				Map<String,Path> toSaveCandidatesMap,
				Map<String,Path> persisted, Map<String,Path> toSave) throws WTException, WTPropertyVetoException{
			// Works like the three-argument form, but instead of requiring no sub-path it requires
			// the stored path's sub-path to be one of the parent candidates, matched by their
			// object ids. An empty parent, context or uses set returns early and leaves both
			// output maps unchanged.
			long startTime = getTime();

			//Get the required IDS 
			Set<Long> parentIds = new HashSet<Long>();
			Set<Long> usesIds = new HashSet<Long>();
			Set<Long> contextIDs = new HashSet<Long>();
			for (Path path : persistedPathParentsCandidatesMap.values()) {

				// Reads the object id of each parent's occurrence, so every parent must already be
				// persisted.
				parentIds.add(path.getPartPathOccurrence().getPersistInfo().getObjectIdentifier().getId());
			}
			for (Path path : toSaveCandidatesMap.values()) {

				PartPathOccurrence ppo = path.getPartPathOccurrence();
				contextIDs.add(((ObjectIdentifier) ppo.getContextReference().getKey()).getId());
				usesIds.add(((UsesOccurrenceForeignKey) ppo.getUsesReference().getKey()).getUsesId());
			}

			if (parentIds.isEmpty() || usesIds.isEmpty() || contextIDs.isEmpty()) {
				return;
			}
			
			long[] searchableParentIds = toArray(parentIds);
			
			long[] searchableUsesIds = toArray(usesIds);
			
			long[] searchableContextIDs = toArray(contextIDs);
			
			if (log.isTraceEnabled()) {
				long endTime = getTime();
				log.trace(String.format("%s in %.2f secs", "Path.findPersistedPathsByPreciseMatch(1)", getElapsedSeconds(startTime, endTime)));
			}
			startTime = getTime();

			QuerySpec alternMatchQs = new QuerySpec();
			alternMatchQs.setUseBind( true ); 
			
			int ppoQueryClassAddonPosition = alternMatchQs.appendClassList(PartPathOccurrence.class, true);			
			
			ClassAttribute ca = new ClassAttribute(PartPathOccurrence.class, "subPathReference.key.id");
			// The IN condition over parent ids ties the search to the level that was saved just
			// before.
			alternMatchQs.appendWhere(new SearchCondition(ca,"IN",  new ArrayExpression(searchableParentIds)), new int[]{ ppoQueryClassAddonPosition });
			
			ClassAttribute contextAttribute = new ClassAttribute(PartPathOccurrence.class, "contextReference.key.id");
			SearchCondition contextIdsSubSet= new SearchCondition(contextAttribute, "IN", new ArrayExpression(searchableContextIDs));
			alternMatchQs.appendAnd();
			alternMatchQs.appendWhere(contextIdsSubSet, new int[]{ ppoQueryClassAddonPosition });
			
			ClassAttribute usesKeyAttribute = new ClassAttribute(PartPathOccurrence.class, "usesReference.key.usesId");
			SearchCondition usedIdSubSet = new SearchCondition(usesKeyAttribute, "IN", new ArrayExpression(searchableUsesIds));
			alternMatchQs.appendAnd();
			alternMatchQs.appendWhere(usedIdSubSet, new int[]{ ppoQueryClassAddonPosition });
					
			@SuppressWarnings("rawtypes")
			QueryResult result = (QueryResult) PersistenceHelper.manager.find((StatementSpec) alternMatchQs);
	
			if (log.isTraceEnabled()) {
				long endTime = getTime();
				log.trace(String.format("%s found %d records in %.2f secs", "Path.findPersistedPathsByPreciseMatch(1)", result.size(), getElapsedSeconds(startTime, endTime) ));
			}
			startTime = getTime();
			
			//Filtering part
			while(result.hasMoreElements()){
				// Example: if parent X|10 is stored as object 501, a stored path with sub-path 501
				// and occurrence id 20 computes to X|10|20 and matches that candidate.
				Object []objects = (Object[]) result.nextElement();
				PartPathOccurrence ppo = (PartPathOccurrence) objects[0];
				Path p = new Path(ppo);				
				if(toSaveCandidatesMap.containsKey(p.getId())){
					persisted.put(p.getId(),p);
				}
			}
			
			if (log.isTraceEnabled()) {
				long endTime = getTime();
				log.trace(String.format("%s filtered %d records in %.2f secs", "Path.findPersistedPathsByPreciseMatch(1)", result.size(), getElapsedSeconds(startTime, endTime) ));
			}

			for(String id : toSaveCandidatesMap.keySet())
			{
				if(!persisted.containsKey(id)){
					toSave.put(id, toSaveCandidatesMap.get(id));
				}
			}
		}

        /**
         * Builds the id from the deepest level up. That level contributes its context's string
         * form and its occurrence id, and each level above appends its own occurrence id. Example:
         * head 30 over 20 over deepest 10 with context C gives C|10|20|30. Only the deepest
         * context is used, and null gives the empty string.
         */
        public static String computePathID(PartPathOccurrence ppo) {

            if (ppo == null) {
                return "";
            }

            PartPathOccurrence subPath = (PartPathOccurrence) ppo.getSubPath();
            if (subPath == null)
                return ppo.getContext() + delim + ppo.getOccID();

            return computePathID(subPath) + delim + ppo.getOccID();
        }		

		/**
		 * Counts sub-path links: null or a single node gives 0, and each further level adds one,
		 * so a chain of three nodes has depth 2.
		 */
		public static int computePathDepth(PathOccurrence po){
			int depth = 0;
			if (po == null) {
				return depth;
			}

			PathOccurrence subPath = po.getSubPath();
			if (subPath == null)
				return depth;
			else
			{
				depth = 1;
				depth = depth + computePathDepth(subPath);
				return depth;
			}
		}
		
		/** Collect all paths and their sub-paths from the given path occurrences
		 * 
		 * @param partColl
		 * @param allPaths Paths 
		 * @param id2path path id -> path
		 * @param parent2path parent id -> paths
		 * @param depths depth -> path
		 * @throws WTException
		 */
		public static void collectAllPaths(
				WTCollection partColl,
				Map<String, Path> allPaths,
				Map<String, Path> id2path,
				Map<String, Set<Path>> parent2path,
				Map<Integer, Set<Path>> depths) 
			throws WTException
		{
			// Each input occurrence is collected together with all of its sub-paths, but only the
			// inputs themselves go into allPaths.
			Iterator itr = partColl.persistableIterator();
			while (itr.hasNext()) {

				PartPathOccurrence ppo = (PartPathOccurrence) itr.next();
				Path path = collectPath(ppo, id2path, parent2path);
				// allPaths is a LinkedHashMap, so a repeated input id keeps the position of its
				// first appearance.
				allPaths.put(path.id, path);
			}

			// Group them up by depth
			for( Path path : id2path.values() )
            {
				// Grouping runs over id2path, so sub-paths that were never inputs are also placed
				// in a depth group, and savePathOccurrences matches or saves them too.
				Set<Path> depthPaths = depths.get(path.depth);
				if( depthPaths == null )
                {
					depthPaths = new HashSet<Path>();
					depths.put(path.depth,depthPaths);
				}
				depthPaths.add( path );
			}
		}

		/**
		 * Memoized by id: a path seen before is returned as it is, so shared sub-paths are built
		 * once. Example: inputs X|1|2 and X|1|3 share one Path X|1 at depth 0, and parent2path
		 * maps X|1 to both.
		 */
		private static Path collectPath(
				PartPathOccurrence ppo,
				Map<String, Path> id2path,
				Map<String, Set<Path>> parent2path) 
         {

			if (ppo == null)
            {
				return null;
			}

			String pathID = Path.computePathID(ppo);
			Path existingPath = (Path) id2path.get(pathID);
			if ( existingPath != null )
            {
				return existingPath;
			}

            // The sub-path is collected first, so its depth is fixed before this path's depth is
            // set. Recursion ends at a null sub-path, which returns null.
            Path subPath = collectPath(
				(PartPathOccurrence) ppo.getSubPath(), id2path, parent2path);

			// Depth starts at 0 and stays there when there is no sub-path.
			Path path = new Path(pathID, 0, ppo);
			if (subPath != null)
            {
				path.depth = subPath.depth + 1;
				Set<Path> childPaths = parent2path.get(subPath.id);
				if(childPaths == null)
                {
					childPaths = new HashSet<Path>();
					parent2path.put(subPath.id, childPaths);
				}
				childPaths.add(path);
			}

			// Registered after the recursion, so id2path fills from the deepest level up.
			id2path.put(pathID, path);
			return path;

		}

		/**
		 * @param paths
		 * @return WTCollection of partPathOccurrence without duplicates
		 */
		public static WTCollection fromSetToCollection(Set<Path> paths){
			// WTHashSet drops repeated occurrence objects, so the collection can hold fewer
			// entries than the set of paths.
			WTCollection partPathOccurences = new WTHashSet();
			for(Path path : paths){
				partPathOccurences.add(path.getPartPathOccurrence());
			}
			return partPathOccurences;
		}

	} // Path

	/**
	 * Wall-clock milliseconds; only differences between two readings are used, for TRACE timing.
	 */
	private static long getTime ()
    {
		return System.currentTimeMillis();

	}

	/**
	 * Converts a millisecond difference to seconds. Example: start 1000 and end 3500 give 2.5.
	 */
	private static double getElapsedSeconds( long start, long end )
    {
		return (double) (end-start) / 1000.0;
	}

	/**
	 * Unboxes the values in the collection's iteration order, producing the id lists for the
	 * precise matches.
	 */
	private static long[] toArray(Collection<Long> numbers ){
		long[] array = new long[ numbers.size() ];
		int i = 0;
		for( Long l : numbers )
        {
			array[i++] = l;
		}
		return array;
	}

    /**
     * Determines if two paths are equivalent by checking the following fields{ UseOccurrence ,context } 
     */
    public static boolean isEquivalent(PathOccurrence usesOccurrenceA, PathOccurrence usesOccurrenceB) {

        // Two chains are equivalent when they have the same number of levels and, level by level
        // from the head, share the same context reference and the same uses id. The uses
        // references must carry keys.
        boolean result = false;
        if (usesOccurrenceA != null && usesOccurrenceB != null) {
            // Context references are compared with equals and uses ids numerically; a null
            // argument leaves the result false.
            if (usesOccurrenceA.getContextReference().equals(usesOccurrenceB.getContextReference())
                    && 
                (((UsesOccurrenceForeignKey) usesOccurrenceA.getUsesReference().getKey()).getUsesId()) == ((UsesOccurrenceForeignKey) usesOccurrenceB
                        .getUsesReference().getKey()).getUsesId()) {
                result = true;
            }
        }
        if (result) {

            // check if either has subpaths
            if (usesOccurrenceA.getSubPath() != null || usesOccurrenceB.getSubPath() != null) {
                // both have subpaths, if they match the they are equivalent, else not

                if (isEquivalent(usesOccurrenceA.getSubPath(), usesOccurrenceB.getSubPath())) {
                    result = true;
                } else if (usesOccurrenceA.getSubPath() != null
                        && usesOccurrenceB.getSubPath() == null) {
                    result = false;
                } else if (usesOccurrenceA.getSubPath() == null
                        && usesOccurrenceB.getSubPath() != null) {
                    result = false;
                } else {
                    result = false;
                }
            }

        }

        return result;
    }

    /**
     * Determines if usesOccurrenceB is contained in usesOccurrenceA by comparing the uses occurrences of their subpaths
     */


    public static boolean isContained(PathOccurrence usesOccurrenceA, PathOccurrence usesOccurrenceB) {

        // Ignores the head level and all contexts. B is contained when it has no sub-path, or when
        // B's sub-path matches A's sub-path level by level for as many levels as B has. Example: A
        // = u1 -> u2 -> u3 and B = u9 -> u2 gives true, because only u2 is compared.
        if (usesOccurrenceB.getSubPath() != null) {

            // Argument order matters here. isEquivalentRegardlessOfTheContext stops when its first
            // argument runs out, so B's sub-path is passed first and A may have more levels.
            if (isEquivalentRegardlessOfTheContext(usesOccurrenceB.getSubPath(), usesOccurrenceA.getSubPath())) {
                return true;
            } else {
                return false;
            }
        }
            return true;
        }

    /**
     * Determines if two paths are equivalent by checking the following fields{ UseOccurrence} 
     */
    public static boolean isEquivalentRegardlessOfTheContext(PathOccurrence usesOccurrenceA, PathOccurrence usesOccurrenceB) {
       // Compares uses ids level by level while A still has levels, and returns true once A runs
       // out. A therefore only needs to match the leading levels of B. If B runs out first, the
       // recursive call gets null and returns false. Example: A = u1 -> u2 and B = u1 -> u2 -> u3
       // gives true; swapped, it gives false.
       boolean result = false;     
        if (usesOccurrenceA!= null && usesOccurrenceB!=null && ((UsesOccurrenceForeignKey)usesOccurrenceA.getUsesReference().getKey()).getUsesId()==((UsesOccurrenceForeignKey)usesOccurrenceB.getUsesReference().getKey()).getUsesId())
        { 
            if (usesOccurrenceA.getSubPath()==null){
               result =true;  
            }          
            else if (isEquivalentRegardlessOfTheContext(usesOccurrenceA.getSubPath(), usesOccurrenceB.getSubPath())) {
              result =true;    
            }            
        }
        return result;
    }

    /**
     * Determines if path B is contained in path A by comparing the uses occurrences along the path
     */
    public static boolean isContained2(PathOccurrence usesOccurrenceA, PathOccurrence usesOccurrenceB) {

        // The mirror of isEquivalentRegardlessOfTheContext: it walks B, head included, and is true
        // when every level of B matches the same level of A, so A may have more levels. Example: A
        // = u1 -> u2 -> u3 and B = u1 -> u2 gives true.
        Boolean result = false;
        if (usesOccurrenceA != null && usesOccurrenceB != null) {

            // Uses ids are compared as primitive longs read from each uses reference's foreign
            // key, so both references must carry keys.
            result = ((((UsesOccurrenceForeignKey) usesOccurrenceA.getUsesReference().getKey())
                    .getUsesId()) == ((UsesOccurrenceForeignKey) usesOccurrenceB.getUsesReference().getKey()).getUsesId());

        }
        if (result && usesOccurrenceB.getSubPath() != null) {

            result = isContained2(usesOccurrenceA.getSubPath(), usesOccurrenceB.getSubPath());

        }
        return result;
    }


	
	/**
	 * Finds every EquivalenceLink that has the iteration on either role by comparing object
	 * identifier keys. It deletes them and returns how many were deleted, 0 when none match. The
	 * iteration must be persisted so that its reference has a key.
	 */
	public static int deleteEquivalenceLink(Iterated iter) throws WTException {
		int deleteCount = 0;
        QuerySpec qSpec = new QuerySpec(EquivalenceLink.class);
        SearchCondition sc = new SearchCondition(EquivalenceLink.class, "roleBObjectRef.key", "=",
                (ObjectIdentifier) ObjectReference.newObjectReference(iter).getKey());        
        qSpec.appendWhere(sc, new int[]{0});
        qSpec.appendOr();
        sc = new SearchCondition(EquivalenceLink.class, "roleAObjectRef.key", "=",
                (ObjectIdentifier) ObjectReference.newObjectReference(iter).getKey());
        qSpec.appendWhere(sc, new int[]{0});
        QueryResult qr = (QueryResult) PersistenceHelper.manager.find((StatementSpec) qSpec);
		while(qr.hasMoreElements()){
			EquivalenceLink link = (EquivalenceLink)qr.nextElement();
			// Each link is deleted with its own persistence call.
			PersistenceHelper.manager.delete(link);
			deleteCount+=1;
		}
		return deleteCount;
	}

	 /*
     * Given an object, finds the occurrences of its usage links
     * and returns them in a hashmap keyed by uses occurrence identifier
     */
    
    public static HashMap<Long, Object[]> getOccurrencableLinkFromPersistable(Persistable persist_linkable) throws WTException 
    {
    	//get wtpartusagelinks
    	QueryResult wtpartusagelinks = PersistenceHelper.manager.navigate(persist_linkable, "uses", WTPartUsageLink.class, false);
    	// Navigating with false returns the usage links themselves rather than the objects at the
    	// other end, which is why each element is cast to WTPartUsageLink.
    	Vector<WTPartUsageLink> linkVector = new Vector<WTPartUsageLink>();
    	HashMap<Long, Object[]> occurrenceMap = new HashMap<Long, Object[]>();
    	
    	//construct vector
    	while(wtpartusagelinks.hasMoreElements())
    	{
    		linkVector.add((WTPartUsageLink) wtpartusagelinks.nextElement());
    	}
    	
    	//get occurrences
    	QueryResult occurrences = OccurrenceHelper.service.getOccurrences(linkVector);
		
		//make hashmap relating UsesOccurrenceID to array of objects
		while(occurrences.hasMoreElements())
		{
			// Each row from getOccurrences is kept whole. Index 1 holds the uses occurrence whose
			// identifier becomes the key, and a repeated identifier keeps the last row.
			Object[] occurrenceLinkedObject = (Object[]) occurrences.nextElement();			
			occurrenceMap.put(((UsesOccurrence)occurrenceLinkedObject[1]).getUsesOccurrenceIdentifier(), occurrenceLinkedObject);
			
		}
		
		return occurrenceMap;
    	
    }


	
	/**
	 * With a holder, the single path goes through the list variant. That variant returns null when
	 * the holder has no config specs; otherwise this path's entry, possibly null, is returned.
	 */
	public static UsesOccurrence getUsesOccurrenceFromPartPathOccurrence(PathOccurrence ppo, NCServerHolder holder) {

		if (holder != null) {
			List<PathOccurrence> ppos = new ArrayList<PathOccurrence>(1);
			ppos.add(ppo);
			Map<PathOccurrence, UsesOccurrence> result = getUsesOccurrenceFromPartPathOccurrence(ppos, holder);
			if (result == null)
				return null;
			else
				return result.get(ppo);
		} else {

			// Without a holder there is no config-spec filtering. The uses occurrence comes from
			// getUsesOccurrence or, when that finds none, from the first one the occurrence
			// service returns for the path. Exceptions are logged, and whatever was found so far
			// is returned.
			UsesOccurrence uo = null;
			if (holder != null
					&& !NCServerHolder.doesNavigationCriteriaContainConfigSpecs(holder)) {
				return null;
			}

			try {
				uo = getUsesOccurrence(ppo);

				Iterated aA = null;
				Iterated filteredIteration = null;

				if (uo != null) {
					// validate only if holder is not null
					if (holder != null) {
						try {
							aA = (Iterated) uo.getLink().getRoleAObject();
						} catch (Exception ex) {
							log.error(ex);
						}

						if (aA != null) {
							Mastered wtpm = aA.getMaster();
							QueryResult iters = null;
							iters = ConfigHelper.service.filteredIterationsOf(
									wtpm, holder.getNavigationCriteria()
											.getConfigSpecs());
							if (iters != null && iters.size() > 0
									&& iters.hasMoreElements())
								filteredIteration = (Iterated) iters
										.nextElement();
							if (PersistenceHelper.equals(filteredIteration, aA)) {
								return uo;
							}
						}
					} else {
						// no need for context switching
						return uo;
					}
				}
				if (uo == null) {
					QueryResult existingUOs = OccurrenceHelper.service.getUsesOccurrences(ppo);
					while (existingUOs.hasMoreElements()) {
						uo = (UsesOccurrence) existingUOs.nextElement();
						// validate only if holder is not null
						if (holder != null) {
							aA = null;
							try {
								aA = (Iterated) uo.getLink().getRoleAObject();
							} catch (Exception ex) {
								log.error(ex);
								continue;
							}
							if (filteredIteration == null) {
								Mastered wtpm = aA.getMaster();
								QueryResult iters = null;
								iters = ConfigHelper.service.filteredIterationsOf(
										wtpm, holder.getNavigationCriteria()
												.getConfigSpecs());
								if (iters != null && iters.size() > 0
										&& iters.hasMoreElements())
									filteredIteration = (Iterated) iters
											.nextElement();
							}
							if (PersistenceHelper.equals(filteredIteration, aA)) {
								return uo;
							}
						} else {// no need for context switching
							return uo;
						}
					}
				}

			} catch (Exception cex) {
				log.error(cex);
			}
			return uo;
		}
	}

	/**
	 * Given a PathOccurrence, it returns all subPaths in a set.
	 * @param po
	 * @return
	 */
	   public static Set<PathOccurrence> getAllSubPaths(PathOccurrence po) {
	        // Includes the path itself and every sub-path below it, and a null argument gives an
	        // empty set. The HashSet keeps no order and relies on PathOccurrence equality.
	        Set<PathOccurrence> set = new HashSet();
	        while (po != null) {
	            set.add(po);
	            po = po.getSubPath();
	        }
	        return set;
	    }
	
	    /**
	     * Resolves in two passes. First, paths whose uses occurrence is already loaded are checked
	     * with one role A query; with a holder, a uses occurrence is accepted only when its role A
	     * part is the iteration the config specs select for that part's master. Paths left
	     * unresolved go through a second query that loads every uses occurrence matching each
	     * path's uses id, and the first acceptable one is taken.
	     */
	    public static Map<PathOccurrence, UsesOccurrence> getUsesOccurrenceFromPartPathOccurrence(List<PathOccurrence> ppos, NCServerHolder holder) {
	        if (log.isDebugEnabled()) {
	            log.debug("getUsesOccurrenceFromPartPathOccurrence(List<PathOccurrence> ppos ...): [Start]");
	            log.debug("validating uses occurrences for " + ppos.size() + " paths");
	        }

	        // A holder without config specs makes the whole answer null rather than a map of
	        // nulls, so callers must test for both.
	        if (holder != null
	        && !NCServerHolder.doesNavigationCriteriaContainConfigSpecs(holder)) {
	            return null;
	        }

	        Map<PathOccurrence, UsesOccurrence> result = new HashMap<PathOccurrence, UsesOccurrence>();
	        
	        try {
	            // Keyed by path object, so equal path occurrences in the list share one entry.
	            Map<PathOccurrence, UsesOccurrence> ppoToKnownUusesOcc = new HashMap<PathOccurrence, UsesOccurrence>();
	            List<UsesOccurrence> knownUsesOccs = new ArrayList<UsesOccurrence>(ppos.size());
	            //Sort out what can be directly looked up and what requires a query
	            for (int i = 0; i < ppos.size(); i++) {
	                PathOccurrence ppo = ppos.get(i);
	                UsesOccurrence uo = ppo.getUses();
	                if (uo != null) {
	                    knownUsesOccs.add(uo);
	                    ppoToKnownUusesOcc.put(ppo, uo);
	                }
	            }
	            
	            List<PathOccurrence> unknownUsesOccurrencePathOccs = new ArrayList<PathOccurrence>();
	            Map<Mastered, Iterated> mastertoNCIteration = null;
	            //make a list of UOs and remember which PPO the Link came from
	            if (!knownUsesOccs.isEmpty()) {
	                Map<UsesOccurrence, WTPart> uoToRoleA = getRoleAFromUsesOccurrence(knownUsesOccs);
	                // Without a holder, no filtered iterations are needed and each loaded uses
	                // occurrence is accepted as it is.
	                mastertoNCIteration = holder == null ? null : getMasterToFilteredIterationMap(uoToRoleA.values(), holder, null);
	                for (int i = 0; i < ppos.size(); i++) {
	                    PathOccurrence ppo = ppos.get(i);
	                    UsesOccurrence uo = ppoToKnownUusesOcc.get(ppo);
	                    UsesOccurrence resUO = null;
	                    if (uo != null) {
	                        if (holder == null) {
	                            resUO = uo;
	                        } else {
	                            // A uses occurrence whose role A part was not returned by the
	                            // query, or whose part is not the selected iteration, is not
	                            // accepted. Example: if the config specs select B.2 of a master
	                            // and the role A part is B.1, resUO stays null.
	                            if (uoToRoleA.get(uo)!=null) {
	                                
	                                Iterated roleA = uoToRoleA.get(uo);
	                                Iterated ncIteration = mastertoNCIteration.get(roleA.getMaster());
	                                if (PersistenceHelper.equals(ncIteration, roleA)) {
	                                    resUO = uo;
	                                }
	                            }
	                        }
	                    }
	                    if (resUO == null) {
	                        unknownUsesOccurrencePathOccs.add(ppo);
	                    }
	                    // Paths without an accepted uses occurrence are stored with null and
	                    // queued, so the second pass can fill them in.
	                    result.put(ppo, resUO);
	                }
	            } else {
	                //if we don't have the Uses for any then all are unknown
	                unknownUsesOccurrencePathOccs = ppos;
	            }

	            if (!unknownUsesOccurrencePathOccs.isEmpty()) {
	                log.debug("Trying to fetch occurreces other way, since not found directly");
	                // Index 0 maps each path to every uses occurrence sharing its uses id, and
	                // index 1 maps each of those to its role A part. The filtered-iteration map
	                // from the first pass is passed in as a cache, so its masters are not queried
	                // again.
	                Map[] usesAndRoleAs = getUsesAndRoleAromPathOccurrence(unknownUsesOccurrencePathOccs);
	                Map<PathOccurrence, List<UsesOccurrence>> ppoToU = usesAndRoleAs[0];
	                Map<UsesOccurrence, WTPart> uToA = usesAndRoleAs[1];
	                mastertoNCIteration = holder == null ? null : getMasterToFilteredIterationMap(uToA.values(), holder, mastertoNCIteration);
	                for (int i = 0; i < ppos.size(); i++) {
	                    PathOccurrence ppo = ppos.get(i);
	                    UsesOccurrence resUO = result.get(ppo);
	                    // Only paths that are still unresolved and have candidates are updated.
	                    // When no path had a loaded uses occurrence, paths without candidates get
	                    // no entry at all; get() reports null in both cases.
	                    if (resUO == null && ppoToU.get(ppo) != null) {
	                        for (UsesOccurrence uo : ppoToU.get(ppo)) {
	                            if (holder == null) {
	                                resUO = uo;
	                                break;
	                            } else if (uToA.get(uo) != null) {
	                                Iterated a = uToA.get(uo);
	                                Iterated ncInteration = mastertoNCIteration.get(a.getMaster());
	                                if (PersistenceHelper.equals(ncInteration, a)) {
	                                    resUO = uo;
	                                    break;
	                                }

	                            }
	                        }
	                        result.put(ppo, resUO);
	                    }
	                }

	            }

	        } catch (Exception e) {
	            // Any failure is logged and the map built so far is returned, so some paths may be
	            // missing or null.
	            log.error("Exception fetching uses occurrence with config spec", e);
	        }

	        if (log.isDebugEnabled()) {
	            log.debug("getUsesOccurrenceFromPartPathOccurrence(List<PathOccurrence> ppos ...): [End]");
	        }
	        return result;

	    }

	/**
	 * Validates the uses occurrence and gives the array boolean for valid uses
	 * occurrence. Responsible for handling multiple NCServerHolder for multiple
	 * occurrence as well.
	 * 
	 * @param usesOccurrences
	 * @param ncServerHolders
	 * @return
	 */
	public static boolean[] validateUsesOccurrence(
			UsesOccurrence[] usesOccurrences, NCServerHolder[] ncServerHolders) {

		// Null arrays, or arrays of different lengths, give null after an error log. Otherwise the
		// uses occurrences are grouped by holder so that each holder's config specs are evaluated
		// in one batch. The batch results are then written to the input indices recorded for each
		// uses occurrence's object identifier.
		if (usesOccurrences != null && ncServerHolders != null) {

			if (usesOccurrences.length != ncServerHolders.length) {

				log.error("Invalid arguments, length of UsesOccurrence and NCServerHolder does not match. Returning null");
				return null;
			}

		} else {
			log.error("Invalid arguments, passed parameters are null. Returning null");
			return null;
		}

		boolean[] returnBoolean = new boolean[usesOccurrences.length];
		// group uses occurrences by NCServerHolder
		Map<NCServerHolder, Set<UsesOccurrence>> ncServerHolderToUsesOccurrencesSetMap = new HashMap<NCServerHolder, Set<UsesOccurrence>>();
		Map<ObjectIdentifier, List<Integer>> usesOccurrenceIdToInputIndices = new HashMap<ObjectIdentifier, List<Integer>>();

		Set<UsesOccurrence> usesOccurrencesSubset = null;
		for (int i = 0; i < usesOccurrences.length; i++) {

			UsesOccurrence uo = usesOccurrences[i];
			NCServerHolder ncServerHolder = ncServerHolders[i];

			// Holders that are equal as map keys share one batch, and the set per holder keeps a
			// repeated uses occurrence from being validated twice.
			usesOccurrencesSubset = ncServerHolderToUsesOccurrencesSetMap
					.get(ncServerHolder);

			if (usesOccurrencesSubset == null) {
				usesOccurrencesSubset = new HashSet<UsesOccurrence>();
				ncServerHolderToUsesOccurrencesSetMap.put(ncServerHolder,
						usesOccurrencesSubset);
			}

			usesOccurrencesSubset.add(uo);

			// Indices are recorded per object identifier, so the uses occurrences must be
			// persisted. A uses occurrence listed at indices 0 and 3 has its result written to
			// both.
			List<Integer> tempIndexList = usesOccurrenceIdToInputIndices
					.get(uo.getPersistInfo().getObjectIdentifier());

			if (tempIndexList == null) {
				tempIndexList = new ArrayList<Integer>();
				usesOccurrenceIdToInputIndices.put(uo.getPersistInfo()
						.getObjectIdentifier(), tempIndexList);
			}

			tempIndexList.add(i);

		}

		for (NCServerHolder ncServerHolder : ncServerHolderToUsesOccurrencesSetMap
				.keySet()) {

			usesOccurrencesSubset = ncServerHolderToUsesOccurrencesSetMap
					.get(ncServerHolder);

			UsesOccurrence[] usesOccurrencesS = usesOccurrencesSubset
					.toArray(new UsesOccurrence[usesOccurrencesSubset.size()]);

			// The per-holder overload returns results aligned with the array built from the set,
			// which is why that array is kept for the write-back loop.
			boolean[] tempBooleanArr = validateUsesOccurrence(
					usesOccurrencesS, ncServerHolder);

			for (int i = 0; i < usesOccurrencesS.length; i++) {
				UsesOccurrence uo = usesOccurrencesS[i];
				for (Integer index : usesOccurrenceIdToInputIndices.get(uo
						.getPersistInfo().getObjectIdentifier())) {
					returnBoolean[index] = tempBooleanArr[i];
				}

			}

		}

		return returnBoolean;

	}
	
	 /**
     * Validates the uses occurrences against the config specs of the given holder
     * 
     * @param usesOccurrences
     * @param holder
     * @return
     */
    public static boolean[] validateUsesOccurrence(UsesOccurrence[] usesOccurrences, NCServerHolder holder ) 
    {
        // A uses occurrence is valid when its context is an iteration and that iteration is the
        // one the holder's config specs select for its master. Masters are collected once each and
        // resolved in a single filteredIterationsOf call.
        boolean[] returnValues = new boolean[usesOccurrences.length];

        // Get all iteration info for filtered iteration check by masters.
        ObjectVector masters = new ObjectVector();
        for (int i = 0; i < usesOccurrences.length; i++) 
        {
            UsesOccurrence uo = usesOccurrences[i];            
            UsesOccurrenceContext useOccurenceContext = uo.getContext();
            if (useOccurenceContext instanceof Iterated) 
            {

                // Each master is added once, so the filter query receives no duplicates.
                if (!masters.contains(((Iterated) useOccurenceContext).getMaster())) {

                    masters.addElement(((Iterated) useOccurenceContext).getMaster());
                }

            }
        }

        // check if User Occurrence is valid
        try 
        {

            // Wrapping the masters in a QueryResult lets one call resolve all of them against the
            // holder's config specs.
            QueryResult qr = ConfigHelper.service.filteredIterationsOf(new QueryResult(masters), holder.getNavigationCriteria().getConfigSpecs());
            Map<Mastered, Iterated> map = new HashMap<Mastered, Iterated>();

            if (qr != null) 
            {
                while (qr.hasMoreElements()) 
                {
                    Iterated it = (Iterated) qr.nextElement();
                    // Keyed by master, so if the query returned several iterations of one master,
                    // the last one wins.
                    map.put(it.getMaster(), it);
                }
            }

            for (int i = 0; i < usesOccurrences.length; i++)

            {
                UsesOccurrence uo = usesOccurrences[i];

                Object o = uo.getContext();
                // Contexts that are not iterations keep false, the array's default value.
                if (o instanceof Iterated) {

                    Iterated anA = (Iterated) o;
                    Iterated ncIteration = (Iterated) map.get(anA.getMaster());

                    if (PersistenceHelper.equals(ncIteration, anA)) {
                        returnValues[i] = true;
                    }
                }
            }

        } 
        catch (WTException e) 
        {
            // A WTException sets every entry to false instead of propagating.
            log.error("Exception while finding whether occurrence is valid or not, returning false for all occurreces", e);
            returnValues = new boolean[usesOccurrences.length];
        }

        return returnValues;
    }

	   /**
	    * Returns true only when the context is an iteration that appears among the iterations the
	    * holder's config specs select for its master. A non-iteration context, a null query result
	    * or no match gives false.
	    */
	   public static boolean validateUseOccurrence(UsesOccurrence uo, NCServerHolder holder) {

	        try {
	            UsesOccurrenceContext o = uo.getContext();
	                if (o instanceof Iterated) {
	                
	                    Mastered master = ((Iterated) o).getMaster();
	
	                    // The filter may return several iterations, and any one of them equal to
	                    // the context makes the uses occurrence valid.
	                    QueryResult qr = ConfigHelper.service.filteredIterationsOf(master, holder
	                            .getNavigationCriteria()
	                            .getConfigSpecs());
	                    // check if it is the filtered iteration
	                    if (qr == null)
	                        return false;
	                    while (qr.hasMoreElements()) {
	                        Iterated iter = (Iterated) qr.nextElement();
	                        if (PersistenceHelper.equals(iter, o)) {
	                            return true;
	                        }
	                    }
	                }
	        }
	        catch (WTRuntimeException wtre){
	            // A runtime exception wrapping NotAuthorizedException counts as invalid and is
	            // logged at DEBUG; any other runtime exception is rethrown.
	            if ( wtre.getNestedThrowable() instanceof NotAuthorizedException ) {
                    log.debug(wtre.getMessage());           
	                return false;
	            }
	            throw wtre;
	         }
	        catch (PersistenceException e) {
	            // Persistence failures and other checked WTException failures also count as
	            // invalid rather than propagating.
	            return false;
	        }
	        catch (WTException e) {
	            return false;
	        }
	        return false;

	    }

	   
	   
   /**
    * Get the successor part in view and variation specified
    * @param p
    * @param viewRef
    * @param var1
    * @param var2
    * @return VersionReference
 * @throws WTException 
    */
   public static VersionReference getSuccessorVersionInViewVariations(WTReference p,ViewReference viewRef,Variation1 var1,Variation2 var2) throws WTException	{
	   // Finds a control branch whose predecessor is the branch of p's iteration and whose view
	   // and variations equal the given ones. It returns a version reference built from p's class
	   // and that branch id. The result is null when p is null or no branch matches, and only the
	   // first row is used because the query sets no ordering.
	   VersionReference ret = null;
	   if(p==null)	{
		   return null;
	   }
	   Class iterClass = p.getObject().getClass();
	   long branchId = VersionControlHelper.getBranchIdentifier((Iterated)p.getObject());
	   // A null view is searched as id 0, and a branch then matches when its viewId is 0 or null.
	   long viewId = viewRef==null?0:((ObjectIdentifier)viewRef.getKey()).getId();
	   
       QuerySpec qs = new QuerySpec();
       try {
           // The branch table is queried without subclasses and only its object id is selected, so
           // each row is an Object[] holding one id.
           int classEntry = qs.appendClassList(ControlBranch.class, false);
           int[] classEntries = { classEntry };
           qs.setDescendantsIncluded(false, classEntry);
           qs.appendSelect(new ClassAttribute(ControlBranch.class, "thePersistInfo.theObjectIdentifier.id"), classEntries, false);
           qs.appendWhere(new SearchCondition(ControlBranch.class, "predecessorReference.key.id", SearchCondition.EQUAL,
                   branchId), classEntries);
           qs.appendAnd();
           qs.appendOpenParen();
           qs.appendWhere(new SearchCondition(ControlBranch.class, "viewId", SearchCondition.EQUAL,
                   viewId), classEntries);
           if (viewId == 0) {
               qs.appendOr();
               qs.appendWhere(new SearchCondition(ControlBranch.class, "viewId", true),
                       classEntries);
           }
           qs.appendCloseParen();
           qs.appendAnd();
           // A null variation matches only branches whose variation is null, while a given
           // variation is compared by its string form; variation2 below follows the same rule.
           if (var1 != null)
               qs.appendWhere(new SearchCondition(ControlBranch.class, "variation1", SearchCondition.EQUAL, var1.toString()),
                       classEntries);
           else
               qs.appendWhere(new SearchCondition(ControlBranch.class, "variation1", true), classEntries);
           qs.appendAnd();
           if (var2 != null)
               qs.appendWhere(new SearchCondition(ControlBranch.class, "variation2", SearchCondition.EQUAL, var2.toString()),
                       classEntries);
           else
               qs.appendWhere(new SearchCondition(ControlBranch.class, "variation2", true), classEntries);
       } catch (WTPropertyVetoException wtpve) {
           throw new WTException(wtpve);
       } catch (QueryException qe) {
           throw new WTException(qe);
       }

       QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
       if (qr.hasMoreElements()) {
           Object[] array = (Object[])qr.nextElement();
           // The branch id is read through Number, so any numeric type the row holds works.
           ret = VersionReference.newVersionReference(
                   VersionForeignKey.newVersionForeignKey(iterClass,((Number) array[0]).longValue()));
       }
	   return ret;
   }
   
   
   /**
    * Single-reference form of getAllPredecessorsInSameViewVariations: it returns the first
    * predecessor in that query's order, or null. p must be an ObjectReference, because it is cast
    * before the query runs.
    */
   public static ObjectReference getPredecessorInSameViewVariations(WTReference p) throws WTException {
       if(p==null) return null;
       ArrayList<ObjectReference> refs = new ArrayList<ObjectReference>();
       refs.add((ObjectReference)p);
       QueryResult[] qrs = getAllPredecessorsInSameViewVariations(refs);
       if(qrs==null || qrs.length==0) return null;
       if(qrs[0].hasMoreElements()) {
           return (ObjectReference)qrs[0].nextElement();
       }
       return null;
   }
   
   /**
    * Every reference is treated as an instance of the first one's class, and the method returns
    * null if that class is not both Iterated and ViewManageable. The query joins the class to
    * itself. The entry side is restricted to the given ids; the predecessor side must share the
    * master, have the same view and variations (or both null), and be earlier by one of three
    * rules.
    */
   public static QueryResult[] getAllPredecessorsInSameViewVariations(ArrayList<ObjectReference> refs) throws WTException {
       if(refs==null || refs.isEmpty()) return null;
       
       Class entryClass = refs.get(0).getReferencedClass();
       if(!Iterated.class.isAssignableFrom(entryClass)) return null;
       if(!ViewManageable.class.isAssignableFrom(entryClass)) return null;
       
       long ids[] = new long[refs.size()];
       for(int i=0;i<refs.size();i++) {
           ids[i] = ((ObjectIdentifier)refs.get(i).getKey()).getId();
       }
       
       QuerySpec qs = new QuerySpec();
       try{
           int entryClassPosition = qs.appendClassList(entryClass, false);
           int[] entryClassEntries = { entryClassPosition };
           qs.setDescendantsIncluded(false, entryClassPosition);
           
           int predecessorPosition = qs.appendClassList(entryClass, false);
           int[] predecessorClassEntries = { predecessorPosition };
           qs.setDescendantsIncluded(false, predecessorPosition);
           
           qs.appendSelect(new ClassAttribute(entryClass, "thePersistInfo.theObjectIdentifier.id"), entryClassEntries, false);
           qs.appendSelect(new ClassAttribute(entryClass, "thePersistInfo.theObjectIdentifier.id"), predecessorClassEntries, false);
           qs.appendWhere(new SearchCondition(
                   new ClassAttribute(entryClass, "thePersistInfo.theObjectIdentifier.id"),"IN",  new ArrayExpression(ids)), entryClassEntries); 
           qs.appendAnd();
           // Each two-attribute condition binds its first attribute to the predecessor position
           // and its second to the entry position, so a LESS_THAN below reads predecessor < entry.
           qs.appendWhere(new SearchCondition(
                   new ClassAttribute(entryClass, "masterReference.key.id"),SearchCondition.EQUAL,
                   new ClassAttribute(entryClass, "masterReference.key.id")), 
                   new int[] { predecessorPosition,entryClassPosition } );
           qs.appendAnd();
           // View match: either both views are null or they are equal. Variations 1 and 2 use the
           // same pattern below.
           qs.appendOpenParen();
           qs.appendOpenParen();
           qs.appendWhere(new SearchCondition(
                   entryClass, "view.key.id", true ), 
                   predecessorClassEntries);
           qs.appendAnd();
           qs.appendWhere(new SearchCondition(
                   entryClass, "view.key.id", true ), 
                   entryClassEntries);
           qs.appendCloseParen();
           qs.appendOr();
           qs.appendOpenParen();
           qs.appendWhere(new SearchCondition(
                   new ClassAttribute(entryClass,"view.key.id"),SearchCondition.EQUAL,
                   new ClassAttribute(entryClass,"view.key.id")), 
                   new int[] { predecessorPosition,entryClassPosition } );
           qs.appendCloseParen();
           qs.appendCloseParen();
           qs.appendAnd();
           qs.appendOpenParen();
           qs.appendOpenParen();
           qs.appendWhere(new SearchCondition(
                   entryClass, "variation1", true ), 
                   predecessorClassEntries);
           qs.appendAnd();
           qs.appendWhere(new SearchCondition(
                   entryClass, "variation1", true ), 
                   entryClassEntries);
           qs.appendCloseParen();
           qs.appendOr();
           qs.appendOpenParen();
           qs.appendWhere(new SearchCondition(
                   new ClassAttribute(entryClass,"variation1"),SearchCondition.EQUAL,
                   new ClassAttribute(entryClass,"variation1")), 
                   new int[] { predecessorPosition,entryClassPosition } );
           qs.appendCloseParen();
           qs.appendCloseParen();
           qs.appendAnd();
           qs.appendOpenParen();
           qs.appendOpenParen();
           qs.appendWhere(new SearchCondition(
                   entryClass, "variation2", true ), 
                   predecessorClassEntries);
           qs.appendAnd();
           qs.appendWhere(new SearchCondition(
                   entryClass, "variation2", true ), 
                   entryClassEntries);
           qs.appendCloseParen();
           qs.appendOr();
           qs.appendOpenParen();
           qs.appendWhere(new SearchCondition(
                   new ClassAttribute(entryClass,"variation2"),SearchCondition.EQUAL,
                   new ClassAttribute(entryClass,"variation2")),  
                   new int[] { predecessorPosition,entryClassPosition } );
           qs.appendCloseParen();
           qs.appendCloseParen();
           qs.appendAnd();
           // A predecessor is earlier in one of three cases. The entry meets
           // WorkInProgressHelper's WRK condition while the predecessor meets the CO condition
           // with an equal iteration id; or the predecessor has the same version sort id and a
           // lower iteration id; or it has a lower version sort id.
           qs.appendOpenParen();
           qs.appendOpenParen();
           qs.appendWhere(WorkInProgressHelper.getSearchCondition_WRK(entryClass), entryClassEntries);
           qs.appendAnd();
           qs.appendWhere(new SearchCondition(
                   new ClassAttribute(entryClass,"iterationInfo.identifier.iterationId"), SearchCondition.EQUAL,
                   new ClassAttribute(entryClass,"iterationInfo.identifier.iterationId")), 
                   new int[] { predecessorPosition,entryClassPosition } );
           qs.appendAnd();
           qs.appendWhere(WorkInProgressHelper.getSearchCondition_CO(entryClass), predecessorClassEntries);
           qs.appendCloseParen();
           qs.appendOr();
           qs.appendOpenParen();
           qs.appendWhere(new SearchCondition(
                   new ClassAttribute(entryClass,"versionInfo.identifier.versionSortId"), SearchCondition.EQUAL,
                   new ClassAttribute(entryClass,"versionInfo.identifier.versionSortId")), 
                   new int[] { predecessorPosition,entryClassPosition } );
           qs.appendAnd();
           qs.appendWhere(new SearchCondition(
                   new ClassAttribute(entryClass,"iterationInfo.identifier.iterationId"), SearchCondition.LESS_THAN,
                   new ClassAttribute(entryClass,"iterationInfo.identifier.iterationId")), 
                   new int[] { predecessorPosition,entryClassPosition } );
           qs.appendCloseParen();
           qs.appendOr();
           qs.appendOpenParen();
           qs.appendWhere(new SearchCondition(
                   new ClassAttribute(entryClass,"versionInfo.identifier.versionSortId"), SearchCondition.LESS_THAN,
                   new ClassAttribute(entryClass,"versionInfo.identifier.versionSortId")), 
                   new int[] { predecessorPosition,entryClassPosition } );
           qs.appendCloseParen();
           qs.appendCloseParen();
           
           // Results are ordered by the predecessor's version sort id and then its iteration id,
           // which decides the predecessor getPredecessorInSameViewVariations returns first.
           qs.appendOrderBy(
                   new OrderBy(
                            new ClassAttribute(entryClass, "versionInfo.identifier.versionSortId"),true
                        ),predecessorClassEntries
                );
           qs.appendOrderBy(
                   new OrderBy(
                            new ClassAttribute(entryClass, "iterationInfo.identifier.iterationId"),true
                        ),predecessorClassEntries
                );

       } catch (WTPropertyVetoException wtpve) {
           throw new WTException(wtpve);
       } catch (QueryException qe) {
           throw new WTException(qe);
       }
       QueryResult queryResult = PersistenceHelper.manager.find((StatementSpec) qs);
       
       // Rows are grouped by the entry id exactly as the row holds it. The lookup below builds a
       // BigDecimal from each reference's id to match that value.
       HashMap<Object,ObjectVector> resMap = new HashMap<Object,ObjectVector>();
       while(queryResult.hasMoreElements()) {
           Object[] array = (Object[])queryResult.nextElement();

           ObjectVector vector = resMap.get(array[0]);
           if(vector == null) vector = new ObjectVector();
           // Predecessor references are built from the entry class and the selected id without
           // loading the objects.
           vector.addElement(ObjectReference.newObjectReference(
                   ObjectIdentifier.newObjectIdentifier(entryClass,((Number)array[1]).longValue())));
           resMap.put(array[0],vector);
       }
       
       // The array is parallel to refs: each input gets its own QueryResult, empty when it has no
       // predecessors, and a repeated input receives the same predecessors again.
       ArrayList<QueryResult> results = new ArrayList<QueryResult>(refs.size());
       for(ObjectReference ref : refs) {
           ObjectVector vector = resMap.get(new BigDecimal(((ObjectIdentifier)ref.getKey()).getId()));
           QueryResult resultForReference = new QueryResult();
           if(vector!=null) resultForReference.append(vector);
           results.add(resultForReference);
       }
       
       return results.toArray(new QueryResult[results.size()]);
   }
   
   
   
   public static List<Long> getAllLineNumbersUnderPart(WTPart part) throws WTException
   {
	   // The elements returned are cast to usage links below. Their line numbers are then
	   // collected by getAllLineNumbersFromUsages.
	   QueryResult qr = WTPartHelper.service.getUsesWTPartMasters(part);
	   Vector<WTPartUsageLink> v = new Vector<WTPartUsageLink>();
		
		while ( qr.hasMoreElements() )
		{
			WTPartUsageLink pu = (WTPartUsageLink) qr.nextElement();
				v.add( pu );
		}
		
		return getAllLineNumbersFromUsages(v);
   }
   
   
   /**
    * Usages without a line number are skipped. Duplicates are kept, and the order follows the
    * given links.
    */
   public static List<Long> getAllLineNumbersFromUsages(Vector<WTPartUsageLink> parts)
   {
	   List<Long> results = new ArrayList<Long>();
	   for (WTPartUsageLink link : parts) 
	   {
		   if (link.getLineNumber() != null)
			   results.add(link.getLineNumber().getValue());
	   }
	   return results;
   }
   
   public static List<String> getAllReferenceDesignatorUnderPart(WTPart part) throws WTException
   {
	   // Reads the usage links the same way as for line numbers, then collects the names of their
	   // occurrences.
	   QueryResult qr = WTPartHelper.service.getUsesWTPartMasters(part);
	   Vector<WTPartUsageLink> v = new Vector<WTPartUsageLink>();
		
		while ( qr.hasMoreElements() )
		{
			WTPartUsageLink pu = (WTPartUsageLink) qr.nextElement();
				v.add( pu );
		}
		
		return getAllReferenceDesignatorFromUsages(v);
   }
   
   
   /**
    * One service call returns the occurrences of all given links as rows whose index 1 holds the
    * PartUsesOccurrence. Occurrence names are collected, duplicates included, and unnamed
    * occurrences are skipped.
    */
   public static List<String> getAllReferenceDesignatorFromUsages(Vector<WTPartUsageLink> parts) throws WTException
   {
	   List<String> results = new ArrayList<String>();
	   
	   QueryResult qr = OccurrenceHelper.service.getUsesOccurrences(parts);
	   while(qr.hasMoreElements())
	   {
		   Object[] obj = (Object[]) qr.nextElement();
		   PartUsesOccurrence puo = (PartUsesOccurrence) obj[1];
		   if (puo.getName() != null) 
			   results.add(puo.getName());
	   }
	   
	   return results;
   }
   
   /**
	 * Find All iterations of given master that appear in a BOM Hierarchy
	 * @param childPartClass
	 * @param master
	 * @param viewRef
	 * @param viewVariation
	 * @param latestIterationOn
	 * @return
	 * @throws WTException 
	 * @throws WTPropertyVetoException 
	 */
	public static WTCollection getAllIterationsInBOMGroup(Class childPartClass, 
					                                      Mastered master,
                                                          ViewReference viewRef,
                                                          Variation1 viewVariation,
                                                          boolean latestIterationOn) 
       throws WTException, WTPropertyVetoException  {
	    
	    // Queries childPartClass only, without subclasses, for iterations of the master in the
	    // given view and variation. It can optionally keep only latest iterations, and it excludes
	    // those meeting the checked-out condition.
	    QuerySpec qs = new QuerySpec();
        // The class is selected, so each row is an Object[] whose element 0 is the iteration
        // itself.
        int partPos = qs.appendClassList(childPartClass, true);
        int[] partClassEntries = { partPos };
        qs.setDescendantsIncluded(false, partPos);
        
        qs.appendWhere(VersionControlHelper.getSearchCondition(childPartClass,master), partClassEntries);
        qs = ViewHelper.appendWhereView(qs, childPartClass, partClassEntries, viewRef, false);
        qs = ViewHelper.appendWhereVariation(qs, childPartClass, partClassEntries, 
        		                             Variation1.class, viewVariation, false);
        if(latestIterationOn){
            qs.appendAnd();
            qs.appendWhere(VersionControlHelper.getSearchCondition(childPartClass, true), partClassEntries);
        }
        qs.appendAnd();
        qs.appendNot();
        qs.appendWhere(WorkInProgressHelper.getSearchCondition_CO(childPartClass), partClassEntries);

        QueryResult qr = PersistenceServerHelper.manager.query((StatementSpec) qs);
        // The set is sized to the row count and removes repeated objects.
        WTCollection wtCollection = new WTHashSet(qr.size());
        
        while(qr.hasMoreElements()){
            Object[] obj = (Object[])qr.nextElement();
            Persistable piterated = (Persistable)obj[0];
            wtCollection.add(piterated);
        }
        
        return wtCollection;
    }
	
	
	
	/**
	 *getAllIterationsInBOMGroup method is overloaded for best performance. Now this method is usable for bulk operation.
	 * @param partRefs
	 * @param latestIterationOn
	 * @param ignoreViewFlag
	 * @param ignoreVariationFlag
	 * @return
	 * @throws WTException
	 * @throws WTPropertyVetoException
	 */
	public static WTKeyedMap getAllIterationsInBOMGroup(WTReference[] partRefs,
			boolean latestIterationOn, boolean ignoreViewFlag,
			boolean ignoreVariationFlag) throws WTException,
			WTPropertyVetoException {
		
		// Returns null for null or empty input. References are grouped by referenced class, so
		// each class needs one query. Each row pairs an input iteration id with the id of an
		// iteration of the same master, and the map collects, per input reference, the set of such
		// references. Nothing excludes an iteration pairing with itself, so an input can appear in
		// its own set.
		if (partRefs == null || partRefs.length == 0) return null;
		
		WTKeyedMap parentPartToChildParts = new WTKeyedHashMap();
		
		// group same collection of WTParts referece together
		Map<Class, List<WTReference>> classPartRefMaps = new HashMap<Class, List<WTReference>>();
		for (int i = 0; i < partRefs.length; i++) {
			
			// fetch all part iterations from same class
			List<WTReference> entryPartRefMapValue = classPartRefMaps.get(partRefs[i].getReferencedClass());
				
			// lazy initialization of list for each class
			if (entryPartRefMapValue == null) {
				// A list is created for a class on first use and put back under the same key after
				// each addition.
				entryPartRefMapValue = new ArrayList<WTReference>();
			}
				
			entryPartRefMapValue.add(partRefs[i]);
				
			// place updated list back into map
			classPartRefMaps.put(partRefs[i].getReferencedClass(), entryPartRefMapValue);
			
		}
		
		for (Class clazz : classPartRefMaps.keySet()) {
			
			QueryResult qr = _getAllIterationsInBOMGroup(classPartRefMaps.get(clazz), clazz, 
					latestIterationOn, ignoreViewFlag, ignoreVariationFlag );
				
			while (qr.hasMoreElements()) {
					
					Object[] obj = (Object[])qr.nextElement();
					// Both references are built with the class being queried and the numeric ids
					// from the row, without loading the parts.
					ObjectReference parentPartRef = ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(clazz,((Number)obj[0]).longValue()));
					ObjectReference childPartRef = ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(clazz,((Number)obj[1]).longValue()));
					
					WTHashSet childPartRefsSet = (WTHashSet) parentPartToChildParts.get(parentPartRef);
					
					//lazy initialization of set of child
					if (childPartRefsSet == null) {
						// A set is created the first time a parent appears and is put back after
						// each child is added.
						childPartRefsSet = new WTHashSet();
					}
					
					// append child part to list of parts which used by parent
					childPartRefsSet.add(childPartRef);
					
					// place updated list back to map
					parentPartToChildParts.put(parentPartRef, childPartRefsSet);
			}
		}
		
		return parentPartToChildParts;
	}

         /**
           * This method will fire SQl query returning all the parts in a bom with relation to child parent.
           * @param pRefs
           * @param clazz
           * @param isLatestIterationFlag
           * @param ignoreViewFlag
           * @param ignoreVariationFlag
           * @return
           * @throws WTException
           * @throws WTPropertyVetoException
           */
	private static QueryResult _getAllIterationsInBOMGroup(List<WTReference> pRefs,
			Class<?> clazz, boolean isLatestIterationFlag, boolean ignoreViewFlag,
			boolean ignoreVariationFlag) throws WTException,
			WTPropertyVetoException {
		
			// Joins clazz to itself without subclasses: position one is restricted to the given
			// ids, and position two must share its master. The first two selected columns are read
			// by the caller as the two sides' object ids.
			QuerySpec qs = new QuerySpec();
			
			long[] ids = new long[pRefs.size()];
			for (int i = 0; i < pRefs.size(); i++) {
				ids[i] = ((ObjectIdentifier) pRefs.get(i).getKey()).getId();
			}
			
			int entryClassPosition = qs.appendClassList(clazz, false);
			int[] entryClassEntries = { entryClassPosition };
			qs.setDescendantsIncluded(false, entryClassPosition);

			int predecessorPosition = qs.appendClassList(clazz, false);
			int[] predecessorClassEntries = { predecessorPosition };
			qs.setDescendantsIncluded(false, predecessorPosition);

			qs.appendSelect(new ClassAttribute(ControlBranch.class,
					"thePersistInfo.theObjectIdentifier.id"), entryClassEntries,
					false);
			qs.appendSelect(new ClassAttribute(ControlBranch.class,
					"thePersistInfo.theObjectIdentifier.id"),
					predecessorClassEntries, false);
			qs.appendWhere(new SearchCondition(new ClassAttribute(clazz,
					"thePersistInfo.theObjectIdentifier.id"), "IN",
					new ArrayExpression(ids)), new int[] { entryClassPosition });
			qs.appendAnd();
			
			qs.appendWhere(new SearchCondition(new ClassAttribute(clazz,
					"masterReference.key.id"), SearchCondition.EQUAL,
					new ClassAttribute(clazz, "masterReference.key.id")),
					new int[] { predecessorPosition, entryClassPosition });
			
			// Unless the view is ignored, both sides must have no view or the same view;
			// variation1 below uses the same pattern.
			if (!ignoreViewFlag) {
			
				qs.appendAnd();
				qs.appendOpenParen();
				qs.appendOpenParen();
				qs.appendWhere(new SearchCondition(clazz, "view.key.id",
						true), predecessorClassEntries);
				qs.appendAnd();
				qs.appendWhere(new SearchCondition(clazz, "view.key.id",
						true), entryClassEntries);
				qs.appendCloseParen();
				qs.appendOr();
				qs.appendWhere(new SearchCondition(new ClassAttribute(clazz,
						"view.key.id"), SearchCondition.EQUAL, new ClassAttribute(
						clazz, "view.key.id")), new int[] { predecessorPosition,
						entryClassPosition });
				qs.appendCloseParen();
			}
			
			if(!ignoreVariationFlag) {
				qs.appendAnd();
				qs.appendOpenParen();
				qs.appendOpenParen();
				qs.appendWhere(new SearchCondition(WTPart.class, "variation1",
						true), predecessorClassEntries);
				qs.appendAnd();
				qs.appendWhere(new SearchCondition(WTPart.class, "variation1",
						true), entryClassEntries);
				qs.appendCloseParen();
				qs.appendOr();
				qs.appendWhere(new SearchCondition(new ClassAttribute(clazz,
						"variation1"), SearchCondition.EQUAL,
						new ClassAttribute(clazz, "variation1")), new int[] {
						predecessorPosition, entryClassPosition });
				qs.appendCloseParen();
			}
			
			// The latest-iteration restriction applies only to the second side, never to the input
			// ids, and that side must also fail the checked-out condition.
			if(isLatestIterationFlag) {
				qs.appendAnd();
				qs.appendWhere(VersionControlHelper.getSearchCondition(clazz, true), predecessorClassEntries);
			}
			qs.appendAnd();
			qs.appendNot();
			qs.appendWhere(WorkInProgressHelper.getSearchCondition_CO(clazz), predecessorClassEntries);
			
			return PersistenceServerHelper.manager.query((StatementSpec) qs);
	}
	
	/**
	 * Null gives null. The input is rewound first, so all of its elements are converted however
	 * far it had been read, and it is left fully read. References are replaced by their objects
	 * and other elements are copied. A reference whose object cannot be fetched is printed and
	 * dropped. Example: [ref to P1, "x", failing ref] gives [P1, "x"].
	 */
	public static QueryResult convertObjectReferenceToPersistableQueryResult(QueryResult qr) {
		QueryResult resultQr = null;
		if(qr == null)
			return null;
		
		resultQr = new QueryResult();
		ObjectVector batch = new ObjectVector();
		qr.reset();
		
		while(qr.hasMoreElements()) {
			Object obj = qr.nextElement();
			
			if(!(obj instanceof ObjectReference)) {
				batch.addElement(obj);
			} else {
				try {
					batch.addElement(((ObjectReference)obj).getObject());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		resultQr.append(batch);
		return resultQr;
	}
	
	/**
	 * Null or empty arrays come back as the same instance rather than a copy; otherwise each
	 * element is converted in place order.
	 */
	public static QueryResult[] convertObjectReferenceToPersistableQueryResult(QueryResult[] qrs) {
		if(qrs == null || qrs.length==0)
			return qrs;
		
		QueryResult[] returnValue = new QueryResult[qrs.length];
		for(int i=0; i< qrs.length; i++) {
			returnValue[i] = convertObjectReferenceToPersistableQueryResult(qrs[i]);
		}
		
		return returnValue;
	}
	
	/**
	 * Same rule one level up; a null inner array stays null through the one-dimensional overload.
	 */
	public static QueryResult[][] convertObjectReferenceToPersistableQueryResult(QueryResult[][] qrs) {
		if(qrs == null || qrs.length==0)
			return qrs;
		
		QueryResult[][] returnValue = new QueryResult[qrs.length][];
		for(int i=0; i< qrs.length; i++) {
			returnValue[i] = convertObjectReferenceToPersistableQueryResult(qrs[i]);
		}
		
		return returnValue;
	}
	/**
	 * 
	 * @param views
	 * @return
	 */
	public static ViewReference[] convertViewsToViewReferences(View[] views) {
		// Null gives null, and null entries stay null. Any exception while creating references
		// makes the whole result null.
		ViewReference[] viewRefs = null;
		try {
		if(views == null)
			return viewRefs;
		
		viewRefs =  new ViewReference[views.length];
		for(int i = 0; i < views.length ; i++) {
			if(views[i] == null)
				viewRefs[i] = null;
			else
				viewRefs[i] = ViewReference.newViewReference(views[i]);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			viewRefs = null;
		}
		return viewRefs;
	}


    /**
     * Tries three sources in order and caches the first hit on the path with setUses: the loaded
     * uses occurrence, then the object behind the uses reference, then a query by the identifier
     * in the reference's foreign key. The result is null when all three fail, and the path must
     * have a uses reference.
     */
    public static UsesOccurrence getUsesOccurrence(PathOccurrence ppo) throws WTException, WTPropertyVetoException {

        UsesOccurrence uo = ppo.getUses();

        if (uo == null) {
            uo = (UsesOccurrence) ppo.getUsesReference().getObject();
            ppo.setUses(uo);
        }

        // if not available from wtreference then get it from foreign key
        if (uo == null && ppo.getUsesReference().getKey() != null) {
            uo = getUsesOccurrenceFromUsesOccurrenceForeignKey((UsesOccurrenceForeignKey) ppo.getUsesReference().getKey());
            ppo.setUses(uo);
        }

        return uo;
    }

    /**
     * Queries UsesOccurrence and its subclasses for the identifier. Only the first row is used,
     * and null is returned when none matches.
     */
    private static UsesOccurrence getUsesOccurrenceFromUsesOccurrenceForeignKey(UsesOccurrenceForeignKey uoFK) throws WTException {

        UsesOccurrence uo = null;
        try {
            QuerySpec querySpec = new QuerySpec(UsesOccurrence.class);
            querySpec.setDescendantQuery(true);
            querySpec.setUseBind(true);
            querySpec.appendWhere(new SearchCondition(UsesOccurrence.class, "usesOccurrenceIdentifier", "=", uoFK.getUsesId()), new int[] { 0 });
            QueryResult result = PersistenceHelper.manager.find(querySpec);

            if (result.hasMoreElements())
                uo = (UsesOccurrence) result.nextElement();
            return uo;
        } catch (WTPropertyVetoException e) {
            // Each checked exception is printed and wrapped in WTException.
            e.printStackTrace();
            throw new WTException(e);
        } catch (OccurrenceException e) {
            e.printStackTrace();
            throw new WTException(e);
        } catch (QueryException e) {
            e.printStackTrace();
            throw new WTException(e);
        }

    }

	
	/**
	 * This method uses PersistenceManager's (PM) navigation api provided by PM. This method first creates navigate specification and then pass onto processor
	 * to process the result 
	 * @param sourcePersistables instances of same class
	 * @param roleName Role name of link
	 * @param linkClass Name of class of link
	 * @param recursive flag passed on to the navigate specification
	 * @return
	 * @throws WTException
	 */
	public static WTKeyedMap navigateLinks(WTCollection sourcePersistables, String roleName, Class linkClass, boolean recursive) throws WTException {
		// Delegates with inflateResultTargets set to false, so targets are returned as the
		// processor produced them.
		return navigateLinks( sourcePersistables,roleName, linkClass, recursive, false );
	}

	/**
	 * @param sourcePersistables instances of same class
	 * @param roleName Role name of link
	 * @param linkClass Name of class of link
	 * @param recursive flag passed on to the navigate specification
	 * @param inflateResultTargets If true the target objects are inflated
	 * @return
	 * @throws WTException
	 */
	public static WTKeyedMap navigateLinks( WTCollection sourcePersistables,String roleName, Class linkClass, boolean recursive, boolean inflateResultTargets ) throws WTException
    {

		// One NavigateSpec covers all sources, and the processor collects the targets into a map
		// keyed by source, pre-sized to the number of sources.
		final NavigateSpec navigateSpec = PersistenceHelper.buildNavigateSpec(sourcePersistables, roleName, linkClass, recursive );
		final SourceLinkMapResultProcessor sourceLinkMapResultProcessor = new SourceLinkMapResultProcessor( sourcePersistables, roleName, linkClass  );
		
		try {
			sourceLinkMapResultProcessor.setTargetMap( new WTKeyedHashMap( sourcePersistables.size() ) );
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		PersistenceHelper.manager.find(navigateSpec, sourceLinkMapResultProcessor );
		final WTKeyedMap result  = (WTKeyedMap) sourceLinkMapResultProcessor.getTargetMap();
		
		// An empty outcome is reported as null rather than as an empty map.
		if( result == null || result.size() <= 0 || result.values().size() <= 0 ) return null;

		// All target collections are combined into one list and inflated in a single call instead
		// of once per source.
		if( inflateResultTargets )
        {
			WTCollection allTargetsFromSourceLinkMap = new WTArrayList();
			for( Object o : result.values() )
            {
				allTargetsFromSourceLinkMap.connectAll( (WTCollection) o );
			}
			allTargetsFromSourceLinkMap.inflate();
		}
		return result;
	}
	
	
	/**
	 * Finds the role A part of each of the given uses occurrences
	 * @param uses
	 * @return map of uses occurrence to its role A part
	 * @throws WTException
	 */
	private static Map<UsesOccurrence, WTPart> getRoleAFromUsesOccurrence(List<UsesOccurrence> uses) throws WTException
	{
	    // Null or empty input gives an immutable empty map. One query joins each uses occurrence,
	    // by object id, to its link and to the link's role A WTPart; a uses occurrence with no
	    // such row is absent from the result. Uses occurrences must be persisted, and any failure
	    // is wrapped in WTException.
	    if(uses == null || uses.size() <=0) return Collections.emptyMap();
		
        final Map<UsesOccurrence, WTPart> roleA = new HashMap<UsesOccurrence, WTPart>(uses.size());
		
		try
		{
			final long [] ids = new long[uses.size()];
			final Map<Long, UsesOccurrence> usesById = new HashMap<Long, UsesOccurrence>();
			for(int i = 0; i < uses.size() ; i++)
            {
				final UsesOccurrence uO = uses.get(i);
				ids[i] = uO.getPersistInfo().getObjectIdentifier().getId();
				usesById.put(ids[i], uO);
			}
			
			QuerySpec qspec = new QuerySpec();
			qspec.setAdvancedQueryEnabled( true );
			
			final int usesA = qspec.appendClassList(UsesOccurrence.class, false);
			qspec.appendSelect( new ClassAttribute( UsesOccurrence.class, "thePersistInfo.theObjectIdentifier.id"), false);
			
			// The link table is ObjectToObjectLink restricted to classes implementing
			// OccurrenceableLink, so one query covers every occurrenceable link type.
			final int linkA = qspec.addClassList(ObjectToObjectLink.class, false);
			final int partA = qspec.addClassList(WTPart.class, true);
			((ClassTableExpression)qspec.getFromClause().getTableExpressionAt(linkA)).setIncludedInterfaces(Arrays.asList(new Class[]{OccurrenceableLink.class}));
			
			qspec.appendWhere( new SearchCondition(UsesOccurrence.class, "thePersistInfo.theObjectIdentifier.id" ,ids ), new int[]{usesA} );
			qspec.appendAnd();
			qspec.appendWhere( new SearchCondition(UsesOccurrence.class, "linkReference.key.id", ObjectToObjectLink.class, "thePersistInfo.theObjectIdentifier.id" ), new int[]{usesA,linkA} );
			qspec.appendAnd();
			qspec.appendWhere( 
							   new SearchCondition(
									   ObjectToObjectLink.class,
									   "roleAObjectRef.key.id",
									   WTPart.class, 
									   "thePersistInfo.theObjectIdentifier.id"
						  ), 
					   new int[]{linkA,partA}
					   );
			if( log.isDebugEnabled() )
            {
				log.debug("Performing query: " + qspec.toString() );
			}
			
			QueryResult q = (QueryResult) PersistenceHelper.manager.find( (StatementSpec) qspec );

			while( q.hasMoreElements() )
			{
				// Row index 0 is the selected uses occurrence id, read through Number, and index 1
				// is the WTPart added with select set to true.
				Object[] arr = (Object[]) q.nextElement();
				final Long key = ((Number) arr[0] ).longValue();
				
				final WTPart value = (WTPart) arr[1];
				roleA.put( usesById.get(key), value );
			}
		}
		catch (Exception e)
		{
			throw new WTException(e);
		}
		return roleA;
	}
	
	/**
	 * Returns two maps in one array. Index 0 maps each path to every uses occurrence whose
	 * identifier equals the path's uses id; index 1 maps each of those uses occurrences to its
	 * role A part. Paths with no match are absent from index 0, and paths must be persisted
	 * because their object ids drive the query.
	 */
	private static Map[] getUsesAndRoleAromPathOccurrence(List<PathOccurrence> ppos) throws WTException
	{
		final HashMap[] res = new HashMap[2];
		final HashMap<PathOccurrence,List<UsesOccurrence>> uoppos = new HashMap<PathOccurrence,List<UsesOccurrence>>(ppos.size());
		final HashMap<UsesOccurrence,WTPart> roleA = new HashMap<UsesOccurrence,WTPart>(ppos.size());
		res[0] = uoppos;
		res[1] = roleA;

		if(ppos == null || ppos.size() <=0) return res;
		
		try
		{
			final long [] ids = new long[ppos.size()];
			final Map<Long, PathOccurrence> pposById = new HashMap<Long, PathOccurrence>();
			for(int i = 0; i < ppos.size() ; i++)
            {
				final PathOccurrence po = ppos.get(i);
				ids[i] = po.getPersistInfo().getObjectIdentifier().getId();
				pposById.put(ids[i], po);
			}
			
			QuerySpec qspec = new QuerySpec();
			qspec.setAdvancedQueryEnabled( true );

			final int pathA = qspec.appendClassList(PathOccurrence.class, false);
			qspec.appendSelect( new ClassAttribute( PathOccurrence.class, "thePersistInfo.theObjectIdentifier.id"), false);
			
			final int usesA = qspec.appendClassList(UsesOccurrence.class, true);
			final int linkA = qspec.addClassList(ObjectToObjectLink.class, false);
			final int partA = qspec.addClassList(WTPart.class, true);
			((ClassTableExpression)qspec.getFromClause().getTableExpressionAt(linkA)).setIncludedInterfaces(Arrays.asList(new Class[]{OccurrenceableLink.class}));
			
			qspec.appendWhere( new SearchCondition(PathOccurrence.class, "thePersistInfo.theObjectIdentifier.id" ,ids ), new int[]{pathA} );
			qspec.appendAnd();
			// Paths are joined to uses occurrences by identifier rather than by object id, so
			// several uses occurrences can match one path, and each is appended to its list.
			qspec.appendWhere( new SearchCondition(
												   new ClassAttribute(PathOccurrence.class,"usesReference.key.usesId"),
												   "=",
												   new ClassAttribute(UsesOccurrence.class, "usesOccurrenceIdentifier")
			                                       ),
					           new int[]{pathA,usesA} );
			qspec.appendAnd();
			qspec.appendWhere( new SearchCondition(UsesOccurrence.class, "linkReference.key.id", ObjectToObjectLink.class, "thePersistInfo.theObjectIdentifier.id" ), new int[]{usesA,linkA} );
			qspec.appendAnd();
			qspec.appendWhere( 
							   new SearchCondition(
									   ObjectToObjectLink.class,
									   "roleAObjectRef.key.id",
									   WTPart.class, 
									   "thePersistInfo.theObjectIdentifier.id"
						  ), 
					   new int[]{linkA,partA}
					   );
			if( log.isDebugEnabled() )
            {
				log.debug("Performing query: " + qspec.toString() );
			}
			final QueryResult q = (QueryResult) PersistenceHelper.manager.find( (StatementSpec) qspec );

			while( q.hasMoreElements() )
			{
				// Row index 0 is the path id, index 1 the uses occurrence and index 2 the role A
				// part.
				Object[] arr = (Object[]) q.nextElement();
				final Long key = ((Number) arr[0] ).longValue();
				
				UsesOccurrence u = (UsesOccurrence) arr[1];
				WTPart a = (WTPart) arr[2];
				
				List<UsesOccurrence> usesOccurrences = uoppos.get(pposById.get(key) );
				if(usesOccurrences == null )
				{
					usesOccurrences = new ArrayList<UsesOccurrence>();
					uoppos.put( pposById.get(key), usesOccurrences );
				} 
			
				usesOccurrences.add(u);
				roleA.put( u, a );
			}
		}
		catch (Exception e)
		{
			throw new WTException(e);
		}
		return res;
	}
	
	
	
	/**
	 * Given a list of PathOccurrence, it returns a list of ObjectReferences where each ObjectReference corresponds to the
	 * uses/roleB object for that PathOccurence.
	 * @param paths
	 * @return
	 * @throws WTException
	 */
	public static List<ObjectReference> getRoleBRefsFromPathOccurrences(List<PathOccurrence> paths) throws WTException
	{
	    // Null or empty input gives a new empty list. Each path's occurrence id is parsed as a
	    // long and matched against uses occurrence identifiers. Each distinct row of identifier,
	    // role B class name and role B id yields one reference, so the list follows the rows
	    // rather than the input order and can differ in length from paths. A non-numeric id or an
	    // unknown class name ends in a WTException.
	    if(paths == null || paths.isEmpty()) return new ArrayList<ObjectReference>(); 
	    
	    List<ObjectReference> roleB = new ArrayList<ObjectReference>();
		
		try
		{
			final long [] ids = new long[ paths.size() ];
			int i =0;
			for( PathToOccurrence ppo : paths )
			{
			    ids[i++] = Long.parseLong(ppo.getOccID());
			}
			
			QuerySpec qspec = new QuerySpec();
			qspec.setDistinct(true);
			qspec.setAdvancedQueryEnabled( true );
			final int usesA = qspec.appendClassList(UsesOccurrence.class, false);
			
			final int linkA = qspec.addClassList(ObjectToObjectLink.class, false);
			((ClassTableExpression)qspec.getFromClause().getTableExpressionAt(linkA)).setIncludedInterfaces(Arrays.asList(new Class[]{OccurrenceableLink.class}));
			
			//select uses occurrence identifiers, roleB object classname and roleB object ID
			qspec.appendSelect(new ClassAttribute(UsesOccurrence.class,"usesOccurrenceIdentifier") , false );
			qspec.appendSelect( new ClassAttribute( ObjectToObjectLink.class, "roleBObjectRef.key.classname"), false);
			qspec.appendSelect( new ClassAttribute( ObjectToObjectLink.class, "roleBObjectRef.key.id"), false);
			
			qspec.appendWhere( 
				new SearchCondition(UsesOccurrence.class, "usesOccurrenceIdentifier", ids),
				new int[]{usesA} );
			qspec.appendAnd();
			qspec.appendWhere( 
				new SearchCondition(UsesOccurrence.class, "linkReference.key.id", ObjectToObjectLink.class, "thePersistInfo.theObjectIdentifier.id" ), 
				new int[]{usesA,linkA} );
			
			QueryResult q = (QueryResult) PersistenceHelper.manager.find( (StatementSpec) qspec );

			while( q.hasMoreElements() )
			{
				Object[] arr = (Object[]) q.nextElement();
				// The reference is built from the stored class name and id without loading the
				// object.
				ObjectReference ref = ObjectReference.newObjectReference(
					ObjectIdentifier.newObjectIdentifier(
						Class.forName((String)arr[1]),
						((Number)arr[2]).longValue()));
				
				roleB.add( ref );
			}
		}
		catch (Exception e)
		{
			throw new WTException(e);
		}
		return roleB;	    
	}
	
	/**
	 * Fills and returns the given cache, creating one when it is null. Only masters not yet cached
	 * are sent, in one filteredIterationsOf call, and each returned iteration is stored under its
	 * master. A master with no selected iteration stays absent, so a later call asks for it again.
	 * Example: parts of masters M1 and M2, with M1 already cached, query only M2.
	 */
	private static Map<Mastered, Iterated> getMasterToFilteredIterationMap(Collection<WTPart> parts, NCServerHolder holder, Map<Mastered, Iterated> cache) throws PersistenceException, WTException 
	{
	    if(cache == null) cache = new HashMap<Mastered, Iterated>();
	    Vector<Mastered> masterVector = new Vector<Mastered>();
	    for(WTPart p: parts)
	    {
	        if(!cache.containsKey(p.getMaster())) masterVector.add(p.getMaster());
	    }
	    if(!masterVector.isEmpty())
        {
	        QueryResult masterResult = new QueryResult(new ObjectVector(masterVector));
	        QueryResult qr = ConfigHelper.service.filteredIterationsOf(masterResult, holder.getNavigationCriteria().getConfigSpecs());
            if(qr != null && qr.size() > 0) 
            {
                while (qr.hasMoreElements()) {
                    Iterated ncIter = (Iterated) qr.nextElement();
                    cache.put(ncIter.getMaster(), ncIter);
                }
            }
        }
	    return cache;
	}
	
}
