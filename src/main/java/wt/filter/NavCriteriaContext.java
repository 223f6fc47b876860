package wt.filter;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.inf.container.WTContainerRef;
import wt.introspection.WTIntrospector;
import wt.projmgmt.admin.Project2;
import wt.sandbox.Interoperable;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.Mastered;

/**
 * A JavaBean which captures all the context for a NavigationCriteria.
 */
public class NavCriteriaContext implements Serializable {

	/**
	 * This needs to be ordered according to the order in which one wants to find applicable navigation criteria.
	 */
	public static final List<Class<? extends Object>> applicableTypePrecedence;
    static {
        // Classes are loaded by name, so a missing class fails class initialization with a
        // RuntimeException and leaves this class unusable, instead of letting the list be built
        // with a gap.
        try {
            // The list is unmodifiable, so precedence can only change by editing this order;
            // earlier entries win over later ones in calculateApplicableTypeUsingSeeds.
            applicableTypePrecedence = Collections.unmodifiableList(Arrays.asList(
            		Class.forName("wt.epm.EPMDocument"),
            		Class.forName("wt.epm.EPMDocumentMaster"),
            		Class.forName("wt.part.WTPart"),
            		Class.forName("wt.part.WTPartMaster"),
            		Class.forName("wt.doc.WTDocument"),
            		Class.forName("wt.doc.WTDocumentMaster")
                    ));
        } catch (ClassNotFoundException ex) {
            throw new RuntimeException(ex);
        }
    }
	private static final long serialVersionUID = 1L;
	private ObjectReference workspaceRef;
	private WTContainerRef containerRef;
	private WTContainerRef projectContainerRef;
	private Class<?> applicableType;
	private String applicationName;
	private WTCollection seeds;
	private Map<String, Object> map;
	public static final String CONTEXT_OBJECT_TYPE_ID = "contextObjectTypeId";
	public static final String IS_WORKSPACE_CONTEXT = "isWorkSpaceContext";
	public static final String USER_DEFAULT_FILTER_OID = "userDefaultFilterOid";
	public static final String USER_DEFAULT_FILTER_PREFERENCE = "/com/ptc/expansionui/server/defaultfilter";
	
	public NavCriteriaContext(){
		
	}
	
	/**
	 * @param workspaceRef the workspaceRef to set
	 */
	public void setWorkspaceRef(ObjectReference workspaceRef) {
		this.workspaceRef = workspaceRef;
	}

	/**
	 * @return the workspaceRef
	 */
	public ObjectReference getWorkspaceRef() {
		return workspaceRef;
	}

	/**
	 * @param containerRef the containerRef to set
	 */
	public void setContainerRef(WTContainerRef containerRef) {
		this.containerRef = containerRef;
	}

	/**
	 * @return the containerRef
	 */
	public WTContainerRef getContainerRef() {
		return containerRef;
	}

	
	/**
	 * @return the projectContainerRef, if any
	 */
	public WTContainerRef getProjectContainerRef() {
		return projectContainerRef;
	}

	/**
	 * @param applicableType the applicableType to set
	 */
	public void setApplicableType(Class<?> applicableType) {
		this.applicableType = applicableType;
	}

	/**
	 * @return the applicableType
	 */
	public Class<?> getApplicableType() {
		return applicableType;
	}

    /** 
     * @return the applicableType, or a default type of Iterated if none has been set
     */
    public Class<?> getApplicableTypeOrDefault(){
        // Only reads the field; it does not run calculateDerivedParameters, so before that call a
        // type derivable from the seeds still yields Iterated.
        if(applicableType != null){
            return applicableType;
        } else {
            return Iterated.class;
        }        
    }

	/**
	 * @param applicationName the applicationName to set
	 */
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	/**
	 * @return the applicationName
	 */
	public String getApplicationName() {
		return applicationName;
	}

	/**
	 * @param seeds the seeds to set
	 */
	public void setSeeds(WTCollection seeds) {
		this.seeds = seeds;
	}

	/**
	 * @return the seeds
	 */
	public WTCollection getSeeds() {
		return seeds;
	}

	/**
	 * @return the map
	 */
	public Map<String, Object> getMap() {
		// Created lazily so callers can put entries without a null check; setMap(null) is undone
		// by the next getMap call.
		if(map == null){
			map = new HashMap<String, Object>();
		}
		return map;
	}

	/**
	 * @param map the map to set
	 */
	public void setMap(Map<String, Object> map) {
		this.map = map;
	}

    /** 
     * Calculate the parameters which can be calculated from the parameters specified when this has been created.
     * 
     * This sets the applicableType according to the seeds, if no applicableType has been specified,
     * validates it, and calculates the project container reference.
     * 
     * @throws WTException
     */
    public void calculateDerivedParameters() throws WTException{
       if(seeds == null){
           // Must come before calculateProjectRef, which iterates seeds without a null check.
           seeds = new wt.fc.collections.WTArrayList();  // null seeds are possible, so save checking for null all over the place.
       }
       // An explicitly set type is never overridden by the seeds, but it is still validated and
       // may be converted below.
       if(this.applicableType == null){  // only attempt to calculate if not set!
            applicableType = calculateApplicableTypeUsingSeeds();
       }
       if(applicableType != null){
           // A type outside both hierarchies is rejected even when derived from the seeds; a null
           // type (empty or mixed seeds) skips this check and stays null.
           if(! Mastered.class.isAssignableFrom(applicableType) && !Iterated.class.isAssignableFrom(applicableType) ) {
               throw new wt.util.WTException(new IllegalArgumentException("If applicableType is specified, then it must be assignable from the wt.vc.Iterated or wt.vc.Mastered type"));
           }
           // After this step applicableType is never a Mastered type, so a WTPartMaster seed ends
           // as the class on the master's "iteration" role.
           if(Mastered.class.isAssignableFrom(applicableType)){
        	   // replace the master type with the type of its iterations
        	   applicableType = WTIntrospector.getClassInfo(applicableType).getOtherSideRole("iteration").getValidClass();
           }
       }
       // Recomputed on every call, so a changed containerRef or seed set is picked up by calling
       // this again.
       projectContainerRef = this.calculateProjectRef();
    }
    
    private WTContainerRef calculateProjectRef() throws WTException {
        // A project container given directly wins over anything the seeds imply.
        if(containerRef != null && Project2.class.isAssignableFrom(containerRef.getReferencedClass())){
            return containerRef;
        } else {
            WTSet set = new WTHashSet();
            // Only Interoperable seeds are checked; other seeds cannot supply a project.
            for(Iterator iter = seeds.subCollection(Interoperable.class).persistableIterator();iter.hasNext();){
                Interoperable interoperable = (Interoperable)iter.next();
                if(Project2.class.isAssignableFrom(interoperable.getContainerReference().getReferencedClass())){
                    set.add(interoperable.getContainerReference());
                }

            }
            // With seeds spread over several projects, the first one the hash set iterates over is
            // picked, so the choice is not predictable.
            if(set.size() > 0){
                // the only way it could be greater than 1 is if multiple objects across multiple projects are actually given as seeds
                return (WTContainerRef)set.iterator().next();
            } else {
                return null;
            }
        }
    }

    /**
	 * Calculates the type of the seeds, if all the same.
	 * Returns null if the seeds are a collection of persistables of different types or the collection is empty,
	 * unless one of the registered navigation criteria types are present, in which case the the one of highest precedence is returned
	 * 
	 * @throws WTException 
	 */
	private Class<?> calculateApplicableTypeUsingSeeds() throws WTException {
		if(seeds == null || seeds.size() == 0){
			return null;  // we can't do anything with this info.
		}
		
		// Precedence match wins even when the seeds are mixed: seeds of one EPMDocument and two
		// WTParts yield EPMDocument.
		for(Class<? extends Object> next : applicableTypePrecedence){
		    if(seeds.containsInstance(next)){
		        return next;
		    }
		}
		
		// not in the precedence list.  Check to see if they are all of the same type, using a heuristic.
		// this won't work if the types in the provided collection are an arbitrary set.
		boolean isSingleType = true;
		Class<?> type = null;
		for(Iterator<?> iter = seeds.persistableIterator();iter.hasNext();) {
		    Persistable next = (Persistable)iter.next();
		    // Non-Iterated seeds are ignored, so seeds holding only masters or other types leave
		    // type null and return null.
		    if(! (next instanceof Iterated) ){
		        continue;
		    }
		    if(type == null){
		        type = next.getClass();
		        // isSingleType is already true here; type is set only once, on the first Iterated
		        // seed.
		        isSingleType = true;
		    } else {
		        // Compares exact runtime classes, so a subclass and its parent count as different
		        // types.
		        if(! type.equals(next.getClass())){
		            isSingleType = false;
		            break;  // no need to keep looking now
		        }
		    }
		}
		if(isSingleType){
		    return type;
		} else {
		    return null;
		}
	}

	/**
	 * Print some of the contained information, not the other stuff, since it might include fields which can't be printed.
	 * This method might be very slow.
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
	    
	    StringBuilder seedString = new StringBuilder();
	    if(seeds == null){
	        seedString.append("null");
	    } else {
	        seedString.append('{');
	        for(Object next:seeds){
	            seedString.append(next);
	            seedString.append(',');
	        }
	        // Drops the trailing comma; with no seeds only '{' is present, giving "{}".
	        if(seedString.length() > 1){
	            seedString.setLength(seedString.length() -1);
	        }
	        seedString.append('}');
	    }
	    
	    StringBuilder mapString = new StringBuilder();
	    if(map == null){
	        mapString.append("null");
	    } else {
	        mapString.append('{');
	        for(Map.Entry<String,Object> next:map.entrySet()){
	            mapString.append(next.getKey());
	            mapString.append("->");
	            mapString.append(next.getValue());
	            mapString.append(',');
	        }
	        // Same trailing-comma trim as for the seeds, so an empty map prints "{}".
	        if(mapString.length() > 1){
	            mapString.setLength(mapString.length() -1);
	        }
	        mapString.append('}');
	    }
	    
	    
		return "NavCriteriaContext[" +
		"applicableType="
				+ (applicableType == null ? null : applicableType.getName()) + " " + "applicationName=" + applicationName + " " + "containerRef="
				+ containerRef + " " + "projectContainerRef=" + projectContainerRef + " " + "workspaceRef=" + workspaceRef + " "
				+ "seeds=" + seedString + " " + "map=" + mapString  + "]";
	}


}
