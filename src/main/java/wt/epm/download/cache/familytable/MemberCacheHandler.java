/*
 * Builds, on first use, an in-memory index of the family table membership links for the family
 * tables that FamilyTableCacheHandler reports, then answers lookups from it. init runs two
 * queries. The first loads every membership link with its document's CAD name, family table status
 * and master id, and fills the per-member, per-document and per-family-table maps. The second
 * loads variant links between instance documents and generic masters to build the generic/instance
 * hierarchy. Every public lookup calls init first, so the maps are built once and after that only
 * read.
 */
package wt.epm.download.cache.familytable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.download.cache.CacheHandler;
import wt.epm.familytable.EPMSepFamilyTable;
import wt.epm.query.Query;
import wt.epm.structure.EPMContainedIn;
import wt.epm.structure.EPMVariantLink;
import wt.epm.util.MapMap;
import wt.epm.util.SetMap;
import wt.fc.ObjectIdentifier;
import wt.fc.QueryKey;
import wt.util.WTException;

public class MemberCacheHandler
        extends CacheHandler
{
    // <family table, top generic>
    private Map<QueryKey, EPMContainedIn> ft2top = null;

    // <generic member, <instance members>>
    private SetMap<QueryKey, EPMContainedIn> generic2instances = null;

    // <instance, generic>
    private Map<QueryKey, QueryKey> instance2generic = null;

    // <instance member, variant link>
    private Map<QueryKey, EPMVariantLink> instance2variant = null;

    // <family table, <document, member>>
    private MapMap<QueryKey, QueryKey, EPMContainedIn> ft2doc2member = null;

    // <document, <members>>
    private SetMap<QueryKey, EPMContainedIn> doc2members = null;

    // <member, document/family table pair>
    private Map<QueryKey, FamilyTableDocumentPair> member2ftdPair = null;

    // <member, cad name>
    private Map<QueryKey, String> member2cadName = null;

    // <document, family table>
    private Map<QueryKey, QueryKey> doc2ft = null;
    
    /**
     * Holds the two ends of one membership link, so getFamilyTable and getDocument resolve a
     * member key with a single lookup.
     */
    private class FamilyTableDocumentPair {
        public QueryKey familyTable;
        public QueryKey document;

        public FamilyTableDocumentPair(QueryKey familyTable, QueryKey document) {
            this.familyTable = familyTable;
            this.document = document;
        }
    }
    
    /* (non-Javadoc)
     * @see wt.epm.download.cache.CacheHandler#init()
     */
    protected void init() throws WTException
    {
        if (ft2top == null) {
            startProfiler();
            Collection familyTables = getCacheHandler(FamilyTableCacheHandler.class).getFamilyTables();
            // With no family tables, every map is set empty and the variant query is skipped, so
            // lookups return null or empty results.
            if (familyTables.size() == 0) {
                ft2top = Collections.emptyMap();
                generic2instances = new SetMap<QueryKey, EPMContainedIn>();
                instance2generic = new HashMap<QueryKey, QueryKey>();
                ft2doc2member = new MapMap<QueryKey, QueryKey, EPMContainedIn>();
                doc2members = new SetMap<QueryKey, EPMContainedIn>();
                instance2variant = Collections.emptyMap();
                member2cadName = Collections.emptyMap();
                doc2ft = Collections.emptyMap();
                member2ftdPair = new HashMap<QueryKey, FamilyTableDocumentPair>();
            }
            else {
                ft2top = new HashMap<QueryKey, EPMContainedIn>(familyTables.size());
                // Loads each membership link whose role B is one of the family tables, together
                // with the member document's master CAD name, its family table status and its
                // master id. Each row array holds these four columns in this order.
                Query query = new Query("select l, d.master:CADName, d.familyTableStatus, d.mid "+
                    "  from wt.epm.structure.EPMContainedIn l, "+
                    "       wt.epm.EPMDocument d, "+
                    "       (d, l, ) "+
                    " where l.bid in (:fts)");
                query.setParam("fts", familyTables);
                List list = query.executeList();
                member2cadName = new HashMap<QueryKey, String>(list.size());
                doc2ft = new HashMap<QueryKey, QueryKey>(list.size());
                ft2doc2member = new MapMap<QueryKey, QueryKey, EPMContainedIn>();
                doc2members = new SetMap<QueryKey, EPMContainedIn>(list.size());
                member2ftdPair = new HashMap<QueryKey, FamilyTableDocumentPair>(list.size());
                MapMap<QueryKey, QueryKey, EPMContainedIn> generic2instance = new MapMap<QueryKey, QueryKey, EPMContainedIn>(list.size());
                MapMap<QueryKey, QueryKey, EPMContainedIn> instance2generic = new MapMap<QueryKey, QueryKey, EPMContainedIn>(list.size());
                for (Iterator i=list.iterator(); i.hasNext();) {
                    Object [] oa = (Object [])i.next();
                    EPMContainedIn member = (EPMContainedIn) oa[0];
                    cacheObject(member);
                    QueryKey memberKey = member.getPersistInfo().getObjectIdentifier();
                    String cadName = (String)oa[1];
                    member2cadName.put(memberKey, cadName);
                    int memberState = ((Number)oa[2]).intValue();
                    // Rebuilds a master identifier from the numeric id, because variant links
                    // point at the generic's master rather than at a document.
                    QueryKey masterKey = ObjectIdentifier.newObjectIdentifier(EPMDocumentMaster.class, ((Number)oa[3]).longValue());
                    // Role A of a membership link is the member document and role B is the family
                    // table.
                    QueryKey instanceKey = member.getRoleAObjectId();
                    QueryKey familyTableKey = member.getRoleBObjectId();
                    doc2ft.put(instanceKey, familyTableKey);
                    ft2doc2member.put(familyTableKey, instanceKey, member);
                    doc2members.put(instanceKey, member);
                    member2ftdPair.put(memberKey, new FamilyTableDocumentPair(familyTableKey, instanceKey));
                    // top generic
                    if (memberState == 2) {
                        ft2top.put(familyTableKey, member);
                    }
                    // generic
                    if ((memberState & 2) != 0) {
                        // Keyed by master and then by family table, matching the role B side of
                        // variant links.
                        generic2instance.put(masterKey, familyTableKey, member);
                    }
                    // instance
                    if ((memberState & 1) != 0) {
                        // This local map is keyed by document and then by family table, and it
                        // shadows the field of the same name. The field is assigned only through
                        // this. below.
                        instance2generic.put(instanceKey, familyTableKey, member);
                    }
                }
                // Variant links are looked up only when both instances and generics exist;
                // otherwise the hierarchy maps stay empty.
                if (instance2generic.size() > 0 && generic2instance.size() > 0) {
                    generic2instances = new SetMap<QueryKey, EPMContainedIn>(generic2instance.size());
                    // Fetches variant links from an instance document (role A) to a generic master
                    // (role B), limited to the documents and masters collected above.
                    query = new Query("select v "+
                        "  from wt.epm.structure.EPMVariantLink v "+
                        " where v.aid in (:ins) "+ 
                        "   and v.bid in (:gen)");
                    query.setParam("ins", instance2generic.keySet());
                    query.setParam("gen", generic2instance.keySet());
                    List links = query.executeList("v");
                    instance2variant = new HashMap<QueryKey, EPMVariantLink>(links.size());
                    this.instance2generic = new HashMap<QueryKey, QueryKey>(links.size());
                    for (Iterator i=links.iterator(); i.hasNext();) {
                        EPMVariantLink link = (EPMVariantLink) i.next();
                        Map inst2generic = (Map)instance2generic.get(link.getRoleAObjectId());
                        Map gen2inst = (Map)generic2instance.get(link.getRoleBObjectId());
                        // A document can be an instance in several family tables. For each of
                        // them, it is paired with the generic member in that same table, so one
                        // variant link can yield several pairs. Example: document D in tables F1
                        // and F2, linked to master M, pairs D's F1 member with M's F1 member and
                        // D's F2 member with M's F2 member.
                        for (Iterator j=inst2generic.entrySet().iterator(); j.hasNext();) {
                            Map.Entry entry = (Map.Entry)j.next();
                            QueryKey familyTableKey = (QueryKey)entry.getKey();
                            EPMContainedIn instance = (EPMContainedIn)entry.getValue();
                            EPMContainedIn generic = (EPMContainedIn)gen2inst.get(familyTableKey);
                            QueryKey genericKey = generic.getPersistInfo().getObjectIdentifier();
                            QueryKey instanceKey = instance.getPersistInfo().getObjectIdentifier();
                            generic2instances.put(genericKey, instance);
                            instance2variant.put(instanceKey, link);
                            // Writes the field, not the local map, recording instance member key
                            // to generic member key.
                            this.instance2generic.put(instanceKey, genericKey);
                        }
                    }
                }
                else {
                    generic2instances = new SetMap<QueryKey, EPMContainedIn>();
                    this.instance2generic = Collections.emptyMap();
                    instance2variant = Collections.emptyMap();
                }
            }
            stopProfiler();
        }
    }
    
    public EPMSepFamilyTable getFamilyTable(QueryKey memberKey) throws WTException
    {
        init();
        FamilyTableDocumentPair pair = (FamilyTableDocumentPair)member2ftdPair.get(memberKey);
        // Null when the key is not one of the loaded membership links.
        if (pair == null) return null;
        return (EPMSepFamilyTable) getCachedObject(pair.familyTable);
    }
    
    public EPMDocument getDocument(QueryKey memberKey) throws WTException
    {
        init();
        FamilyTableDocumentPair pair = (FamilyTableDocumentPair)member2ftdPair.get(memberKey);
        if (pair == null) return null;
        return (EPMDocument) getCachedObject(pair.document);
        
    }
    /**
     * Null when the family table had no member with status exactly 2.
     */
    public EPMContainedIn getTopMember(QueryKey familyTableKey) throws WTException
    {
        init();
        return (EPMContainedIn)ft2top.get(familyTableKey);
    }
    
    public EPMContainedIn getMember(QueryKey familyTableKey, QueryKey documentKey) throws WTException
    {
        init();
        return ft2doc2member.get(familyTableKey, documentKey);
    }

    /**
     * Returns the cached set itself, not a copy, so a caller's changes would alter the cache.
     */
    public Collection<EPMContainedIn> getMembersByDocument(QueryKey documentKey) throws WTException
    {
        init();
        Set s = (Set)doc2members.get(documentKey);
        if (s == null) return Collections.emptyList();
        return s;
    }

    /**
     * Returns the values view of the inner map, which reads straight from the cache.
     */
    public Collection<EPMContainedIn> getMembersByFamilyTable(QueryKey familyTableKey) throws WTException
    {
        init();
        Map map = (Map)ft2doc2member.get(familyTableKey);
        if (map == null) return Collections.emptyList();
        return map.values();
    }
    
    public String getMemberCadName(EPMContainedIn member) throws WTException
    {
        init();
        QueryKey key = member.getPersistInfo().getObjectIdentifier();
        return (String) member2cadName.get(key);
    }    
    
    /**
     * Keyed by the instance's membership link, so a member with no variant link to a generic gives
     * null.
     */
    public EPMVariantLink getValiantLink(EPMContainedIn instance) throws WTException
    {
        init();
        return (EPMVariantLink) instance2variant.get(instance.getPersistInfo().getObjectIdentifier());
    }

    /**
     * Expects a membership link key. The stored generic key is resolved through the handler's
     * object cache, where init placed every loaded link.
     */
    public EPMContainedIn getGeneric(QueryKey instanceKey) throws WTException
    {
        init();
        return (EPMContainedIn) getCachedObject((QueryKey) instance2generic.get(instanceKey));
    }

    public List<EPMContainedIn> getGenerics(QueryKey instanceKey) throws WTException
    {
        init();
        List l = new ArrayList();
        QueryKey id = instanceKey;
        for (;;) {
            id = (QueryKey) this.instance2generic.get(id);
            if (id == null) return l;
            l.add(getCachedObject(id));
        }
    }

    public List<EPMContainedIn> getInstances(QueryKey genericKey) throws WTException
    {
        init();
        Set instances = (Set)this.generic2instances.get(genericKey);
        // Direct instances only, copied into a new list so the cache is not exposed.
        return instances == null ? new ArrayList<EPMContainedIn>(0) : new ArrayList<EPMContainedIn>(instances);
    }

    /**
     * Recursive: the direct instances come first, in the set's iteration order, followed by each
     * one's own descendants in turn. Example: G with instances A and B, where A has instance A1,
     * yields A, B, then A1.
     */
    public List<EPMContainedIn> getAllInstances(QueryKey genericKey) throws WTException
    {
        init();
        List l = new ArrayList();
        Set instances = (Set)this.generic2instances.get(genericKey);
        if (instances == null) return l;
        l.addAll(instances);
        for (Iterator i=instances.iterator(); i.hasNext();) {
            EPMContainedIn instance = (EPMContainedIn) i.next();
            l.addAll(getAllInstances(instance.getPersistInfo().getObjectIdentifier()));
        }
        return l;
    }
    
    /**
     * Returns the last family table recorded for the document, or null when the document is in
     * none.
     */
    public QueryKey getFamilyTableByDocument(QueryKey documentKey) throws WTException
    {
        init();
        return (QueryKey)doc2ft.get(documentKey);
    }
    
    /**
     * Union of the top generic members and every member reached as an instance through a variant
     * link. Members in neither group are left out.
     */
    public Set<EPMContainedIn> getAllMembers() throws WTException
    {
        init();
        Set members = new HashSet(generic2instances.valueSet());
        members.addAll(ft2top.values());
        return members;
    }
    
    /**
     * Collects the role A documents of the same members that getAllMembers returns; the set
     * removes duplicates.
     */
    public Set<QueryKey> getAllMemberDocuments() throws WTException
    {
        init();
        Set documents = new HashSet();
        for (Iterator i=ft2top.values().iterator(); i.hasNext();) {
            EPMContainedIn member = (EPMContainedIn) i.next();
            documents.add(member.getRoleAObjectId());
        }
        for (Iterator i=generic2instances.keySet().iterator(); i.hasNext();) {
            QueryKey generic = (QueryKey) i.next();
            for (Iterator j=((Set)generic2instances.get(generic)).iterator(); j.hasNext();) {
                EPMContainedIn member = (EPMContainedIn) j.next();
                documents.add(member.getRoleAObjectId());
            }
        }
        return documents;
    }


}
