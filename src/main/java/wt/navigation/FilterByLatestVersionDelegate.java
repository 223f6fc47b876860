/*
 * Marks navigation units as filtered when their end node is an iteration on a different branch
 * from the one the latest-iteration config spec selects for its master. Branch ids found per
 * master are stored in the versions map of the supplied cache. On later calls with the same cache,
 * masters already found are not queried again. One filter pass first groups unresolved master ids
 * by the end node's concrete class and runs one query per class. It then compares each unit's end
 * node branch with the stored value. The single-unit overload wraps the unit in a list and uses
 * the same path.
 */
package wt.navigation;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.filter.AbstractNavigationFilterDelegate2;
import wt.filter.FilterCache;
import wt.filter.FilteredStatus;
import wt.filter.NavCriteriaContext;
import wt.filter.NavigationFilter2;
import wt.log4j.LogR;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.config.ConfigSpec;
import wt.vc.config.LatestConfigSpec;

public final class FilterByLatestVersionDelegate
    extends AbstractNavigationFilterDelegate2
{

    private final static Logger log = LogR.getLogger(FilterByLatestVersionDelegate.class.getName());
    // Selects the latest iteration of each master
    ConfigSpec latest = new LatestConfigSpec();
    /**
     * A dotted attribute path on the iteration class. It matches rows whose master id is one of
     * the collected ids.
     */
    String masterAttr = "masterReference.key.id";

    public void filter(NavigationUnit unit,NavigationFilter2 filter,FilterCache cache,String cacheId) throws WTException{
        filter(Arrays.asList(new NavigationUnit[]{unit}),filter,cache,cacheId);
    }

    public void filter(Collection units,NavigationFilter2 filter,FilterCache cache,String cacheId) throws WTException{

        // Assumes the cache came from newFilterCache. A different FilterCache type causes a
        // ClassCastException here, before the try block.
        Map versions = ((FilterByLatestVersionCache)cache).getVersions();
        try{
	        Map idMap = new HashMap();
	        Set unsolved = new HashSet();
	
	        Set keys;
	        Iterator iter = units.iterator();
	        while(iter.hasNext()){
	            NavigationUnit unit = (NavigationUnit)iter.next();
	            Persistable endNode = unit.getEndNode();
	            if( !(endNode instanceof Iterated))
	                continue;
	            // The master key, as an ObjectIdentifier, is used both in the per-class id sets
	            // and as the key of the versions map. The lookups below depend on these two keys
	            // being equal.
	            ObjectIdentifier mid = (ObjectIdentifier)((Iterated)endNode).getMasterReference().getKey();
	            if(versions.containsKey(mid))
	                continue;
	            // Grouped by runtime class because each QuerySpec targets a single class. For
	            // example, two part iterations and one document iteration give two queries.
	            Class classType = endNode.getClass();
	            keys = (Set)idMap.get(classType);
	            if(keys == null){
	                keys = new HashSet();
	                idMap.put(classType,keys);
	            }
	            keys.add(mid);
	        }
	
	
	        if(!idMap.isEmpty()){
	            Iterator iter2;
	            SearchCondition cond;
	            long time = System.currentTimeMillis();
	            Iterator iter1 = idMap.entrySet().iterator();
	            while(iter1.hasNext()){
	                Map.Entry entry = (Map.Entry)iter1.next();
	                Class type = (Class)entry.getKey();
	                long[] ids = new long[((Set)entry.getValue()).size()];
	                int i=0;
	                iter2 = ((Set)entry.getValue()).iterator();
	                while(iter2.hasNext()){
	                    ids[i++] =((ObjectIdentifier)iter2.next()).getId();
	                }
	                QuerySpec qs;
	                qs = new QuerySpec(type);
	                // One id uses a plain equality condition. Two or more ids use an IN over an
	                // array expression with bind optimization turned on.
	                if(ids.length ==1){
	                    cond = new SearchCondition(type,masterAttr,"=",ids[0]);
	                }else{
	                    ArrayExpression ae = new ArrayExpression(ids);
	                    try{
	                        ae.setBindOptimizationEnabled(true);
	                    }catch(Exception e){
	                        throw new WTException(e);
	                    }
	                    cond = new SearchCondition(new ClassAttribute(type,masterAttr),"IN",ae);
	                }
	                // Index 0 refers to the only class added to this query spec.
	                qs.appendWhere(cond,new int[]{0});
	                qs = (QuerySpec)latest.appendSearchCriteria(qs);
	                qs.setAdvancedQueryEnabled(true);
	                // Access enforcement is turned off so that every latest iteration is found,
	                // whatever the user can read. The finally block restores the previous setting
	                // even if the query throws.
	                boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
	                QueryResult qr;
	                try{
	                    qr = PersistenceHelper.manager.find(qs);
	                }finally{
	                    SessionServerHelper.manager.setAccessEnforced(enforced);
	                }
	                if(qr != null){
	                    // The rows are copied into a fresh QueryResult so that the config spec's
	                    // process step can be applied to them.
	                    Vector vct = new Vector(qr.size());
	                    while(qr.hasMoreElements()){
	                        vct.add(qr.nextElement());
	                    }
	                    qr = new QueryResult(new ObjectVector(vct));
	                    qr = latest.process(qr);
	                    while(qr.hasMoreElements()){
	                        Iterated itd = (Iterated)qr.nextElement();
	                        // Stores the branch identifier boxed as a Long under the master key.
	                        // The comparison loop below reads it back as a Long.
	                        versions.put(itd.getMasterReference().getKey(),itd.getBranchIdentifier());
	                    }
	                }
	            }
	            if(log.isDebugEnabled()){
	                // Logs the number of classes queried, the total size of the versions cache and
	                // the elapsed milliseconds.
	                log.debug("get latest versions["+idMap.size()+","+versions.size()+"]="+(System.currentTimeMillis()-time)+"ms");
	            }
	        }
	        iter = units.iterator();
	        while(iter.hasNext()){
	            NavigationUnit unit = (NavigationUnit)iter.next();
	            Persistable endNode = unit.getEndNode();
	            if( !(endNode instanceof Iterated))
	                continue;
	            Iterated iterated = (Iterated)endNode;
	            Long val = (Long)versions.get(iterated.getMasterReference().getKey());
	            // For example, if the master's stored branch is 5, an end node on branch 5 is left
	            // as it is and one on branch 3 becomes FILTERED. This method never marks a unit
	            // unfiltered.
	            if(val.longValue()!=iterated.getBranchIdentifier())
	                unit.setFilteredStatus(endNode,FilteredStatus.FILTERED,null);
	        }
        }catch(Exception e){
            // Every failure is wrapped in a new WTException, including one that is already a
            // WTException.
            throw new WTException(e);
        }
    }

    /**
     * This and the following default-filter and JSON methods all return null. The delegate
     * provides no filter definitions, defaults, look-ahead nodes or JSON form.
     */
    public NavigationFilter2 getFilterWithDefaultValues(WTCollection wtcollection, Map map)throws WTException{
        return null;
    }

    public Collection<NavigationUnit> getLookAheadNodes() throws WTException{
        return null;
    }

    public NavigationFilter2 getDefaultFilter(WTCollection wtcollection,NavCriteriaContext context) throws WTException{
        return null;
    }

    public String getJSONFromFilter(String s) throws WTException{
        return null;
    }

    public String getJSONFromFilter(NavigationFilter2 navigationfilter){
        return null;
    }

    public NavigationFilter2 getFilterFromJSON(String s) throws WTException{
        return null;
    }

    public NavigationFilter2 updateFilterFromJSON(NavigationFilter2 navigationfilter,String s) throws WTException{
        return null;
    }

    /**
     * Supplies the cache type that filter casts to and whose versions map persists between calls.
     */
    public FilterCache newFilterCache(){
        return new FilterByLatestVersionCache();
    }
}
