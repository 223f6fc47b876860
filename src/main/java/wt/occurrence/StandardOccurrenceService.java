package wt.occurrence;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.services.ac.DefaultServices;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class StandardOccurrenceService extends StandardManager implements OccurrenceService, Serializable {

    private static final String CLASSNAME = StandardOccurrenceService.class.getName();
    private static final String SKIP_VALIDATION = CLASSNAME + ".skipValidation";
    private static final Logger logger = LogR.getLogger(CLASSNAME);

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public static StandardOccurrenceService newStandardOccurrenceService() throws WTException {
        StandardOccurrenceService instance = new StandardOccurrenceService();
        instance.initialize();
        return instance;
    }

    public QueryResult getUsesOccurrences(OccurrenceableLink link) throws WTException {
        return PersistenceHelper.manager.find(byIds(UsesOccurrence.class, "linkReference.key.id", new long[] { id(link) }));
    }

    public QueryResult getUsesOccurrences(PathOccurrence path) throws WTException {
        UsesOccurrenceForeignKey key = (UsesOccurrenceForeignKey) path.getUsesReference().getKey();
        QuerySpec spec = new QuerySpec(UsesOccurrence.class);
        spec.appendWhere(new SearchCondition(UsesOccurrence.class, "usesOccurrenceIdentifier", SearchCondition.EQUAL, key.getUsesId()),
                new int[] { 0 });
        return PersistenceHelper.manager.find(spec);
    }

    public QueryResult getUsesOccurrences(Vector links) throws WTException {
        return getOccurrences(links);
    }

    public WTKeyedMap getUsesOccurrences(WTCollection links) throws WTException {
        WTKeyedMap result = new WTKeyedHashMap();
        for (QueryResult rows = getOccurrences(new Vector(links.persistableCollection())); rows.hasMoreElements();) {
            Object[] row = (Object[]) rows.nextElement();
            WTCollection occurrences = (WTCollection) result.get(row[0]);
            if (occurrences == null) {
                occurrences = new WTHashSet();
                result.put(row[0], occurrences);
            }
            occurrences.add(row[1]);
        }
        return result;
    }

    public QueryResult getOccurrences(Vector links) throws WTException {
        ObjectVector rows = new ObjectVector();
        if (links.isEmpty()) {
            return new QueryResult(rows);
        }
        Map<Long, Persistable> linksById = new HashMap<Long, Persistable>();
        long[] ids = new long[links.size()];
        for (int i = 0; i < ids.length; i++) {
            Persistable link = (Persistable) links.get(i);
            ids[i] = id(link);
            linksById.put(ids[i], link);
        }
        for (QueryResult found = PersistenceHelper.manager.find(byIds(UsesOccurrence.class, "linkReference.key.id", ids)); found.hasMoreElements();) {
            UsesOccurrence occurrence = (UsesOccurrence) found.nextElement();
            rows.addElement(new Object[] { linksById.get(occurrence.getLinkReference().getKey().getId()), occurrence });
        }
        return new QueryResult(rows);
    }

    public WTKeyedMap getUsesOccurrenceData(WTCollection occurrences) throws WTException {
        WTKeyedMap result = new WTKeyedHashMap();
        if (occurrences.isEmpty()) {
            return result;
        }
        Map<Long, Persistable> occurrencesById = new HashMap<Long, Persistable>();
        for (Iterator it = occurrences.persistableIterator(); it.hasNext();) {
            Persistable occurrence = (Persistable) it.next();
            if (PersistenceHelper.isPersistent(occurrence)) {
                occurrencesById.put(id(occurrence), occurrence);
            }
        }
        if (occurrencesById.isEmpty()) {
            return result;
        }
        long[] ids = new long[occurrencesById.size()];
        int i = 0;
        for (Long id : occurrencesById.keySet()) {
            ids[i++] = id.longValue();
        }
        QueryResult found = PersistenceHelper.manager.find(byIds(UsesOccurrenceUserIBAs.class, UsesOccurrenceUserIBAs.OCC_REFERENCE + ".key.id", ids));
        while (found.hasMoreElements()) {
            UsesOccurrenceUserIBAs data = (UsesOccurrenceUserIBAs) found.nextElement();
            Persistable occurrence = occurrencesById.get(data.getOccReference().getKey().getId());
            WTCollection datas = (WTCollection) result.get(occurrence);
            if (datas == null) {
                datas = new WTArrayList();
                result.put(occurrence, datas);
            }
            datas.add(data);
        }
        return result;
    }

    public void saveUsesOccurrenceAndData(WTKeyedMap occurrencesToData) throws WTException {
        saveUsesOccurrenceAndData(occurrencesToData, null);
    }

    public void saveUsesOccurrenceAndData(WTKeyedMap occurrencesToData, WTCollection occurrencesToDelete) throws WTException {
        if (occurrencesToDelete != null && !occurrencesToDelete.isEmpty()) {
            WTKeyedMap oldData = getUsesOccurrenceData(occurrencesToDelete);
            for (Iterator it = oldData.values().iterator(); it.hasNext();) {
                PersistenceHelper.manager.delete((WTCollection) it.next());
            }
            PersistenceHelper.manager.delete(new WTHashSet(occurrencesToDelete));
        }
        if (occurrencesToData == null || occurrencesToData.isEmpty()) {
            return;
        }
        WTKeyedMap newPerLink = new WTKeyedHashMap();
        WTCollection occurrences = new WTArrayList();
        try {
            for (Iterator it = occurrencesToData.wtKeySet().persistableIterator(); it.hasNext();) {
                UsesOccurrence occurrence = (UsesOccurrence) it.next();
                if (!PersistenceHelper.isPersistent(occurrence)) {
                    if (occurrence.getUsesOccurrenceIdentifier() == 0) {
                        occurrence.setUsesOccurrenceIdentifier(getNextSequence(false));
                    }
                    Persistable link = occurrence.getLink();
                    Integer count = (Integer) newPerLink.get(link);
                    newPerLink.put(link, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
                }
                occurrences.add(occurrence);
            }
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        if (!isSkipValidation() && !newPerLink.isEmpty()) {
            approveCreation(newPerLink);
        }
        PersistenceHelper.manager.save(occurrences);

        WTCollection datas = new WTArrayList();
        try {
            for (Iterator it = occurrencesToData.wtKeySet().persistableIterator(); it.hasNext();) {
                UsesOccurrence occurrence = (UsesOccurrence) it.next();
                WTCollection occurrenceData = (WTCollection) occurrencesToData.get(occurrence);
                if (occurrenceData == null) {
                    continue;
                }
                for (Iterator data = occurrenceData.persistableIterator(UsesOccurrenceUserIBAs.class, true); data.hasNext();) {
                    UsesOccurrenceUserIBAs ibas = (UsesOccurrenceUserIBAs) data.next();
                    ibas.setOccReference(ObjectReference.newObjectReference(occurrence));
                    datas.add(ibas);
                }
            }
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        if (!datas.isEmpty()) {
            PersistenceHelper.manager.save(datas);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("saved " + occurrences.size() + " occurrences with " + datas.size() + " data objects");
        }
    }

    public void setSkipValidation(boolean skipValidation) throws WTException {
        if (skipValidation) {
            MethodContext.getContext().put(SKIP_VALIDATION, Boolean.TRUE);
        } else {
            MethodContext.getContext().remove(SKIP_VALIDATION);
        }
    }

    public Map lookupMatchingUsesOccurrenceIdentifiers(Set usesOccurrenceGlobalIds) throws WTException {
        Map result = new HashMap();
        if (usesOccurrenceGlobalIds == null || usesOccurrenceGlobalIds.isEmpty()) {
            return result;
        }
        QuerySpec spec = new QuerySpec(UsesOccurrence.class);
        spec.appendWhere(new SearchCondition(UsesOccurrence.class, "usesOccurrenceGlobalId", (String[]) usesOccurrenceGlobalIds.toArray(new String[0]), true),
                new int[] { 0 });
        for (QueryResult found = PersistenceHelper.manager.find(spec); found.hasMoreElements();) {
            UsesOccurrence occurrence = (UsesOccurrence) found.nextElement();
            result.put(occurrence.getUsesOccurrenceGlobalId(), Long.valueOf(occurrence.getUsesOccurrenceIdentifier()));
        }
        return result;
    }

    public long getNextSequence(boolean dataIdentifier) throws WTException {
        return Long.parseLong(PersistenceHelper.manager.getNextSequence(dataIdentifier ? UsesOccurrenceDataIDSeq.class : UsesOccurrenceIDSeq.class));
    }

    private static boolean isSkipValidation() {
        return MethodContext.getContext().get(SKIP_VALIDATION) != null;
    }

    private static void approveCreation(WTKeyedMap linkToCount) throws WTException {
        Map<Class, WTKeyedMap> byClass = new HashMap<Class, WTKeyedMap>();
        for (Iterator it = linkToCount.wtKeySet().persistableIterator(); it.hasNext();) {
            Persistable link = (Persistable) it.next();
            WTKeyedMap counts = byClass.computeIfAbsent(link.getClass(), c -> new WTKeyedHashMap());
            counts.put(link, linkToCount.get(link));
        }
        for (Map.Entry<Class, WTKeyedMap> entry : byClass.entrySet()) {
            Object link = entry.getValue().wtKeySet().persistableIterator().next();
            UsesOccurrenceCreationApprovalDelegate delegate = (UsesOccurrenceCreationApprovalDelegate) DefaultServices.getService(link,
                    UsesOccurrenceCreationApprovalDelegate.class, null);
            if (delegate != null) {
                delegate.approveCreation(entry.getValue());
            }
        }
    }

    private static QuerySpec byIds(Class target, String attribute, long[] ids) throws WTException {
        QuerySpec spec = new QuerySpec(target);
        spec.appendWhere(new SearchCondition(target, attribute, ids), new int[] { 0 });
        return spec;
    }

    private static long id(Persistable object) {
        return PersistenceHelper.getObjectIdentifier(object).getId();
    }
}
