package wt.part.build;

import java.io.Serializable;
import java.util.Iterator;

import org.apache.log4j.Logger;

import wt.build.BuildReference;
import wt.build.BuildRule;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.log4j.LogR;
import wt.part.PartUsesOccurrence;
import wt.part.SyncedWithCADStatus;
import wt.part.WTPart;
import wt.part.WTPartUsageLink;
import wt.occurrence.OccurrenceHelper;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class StandardWTPartBuildService extends StandardManager implements WTPartBuildService, Serializable {

    private static final String CLASSNAME = StandardWTPartBuildService.class.getName();
    private static final Logger logger = LogR.getLogger(CLASSNAME);

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public static StandardWTPartBuildService newStandardWTPartBuildService() throws WTException {
        StandardWTPartBuildService instance = new StandardWTPartBuildService();
        instance.initialize();
        return instance;
    }

    public WTKeyedMap getDeletedBuildReferences2(WTCollection parts) throws WTException {
        WTKeyedMap result = new WTKeyedHashMap();
        WTCollection persistedParts = new WTHashSet();
        for (Iterator it = parts.persistableIterator(WTPart.class, true); it.hasNext();) {
            Persistable part = (Persistable) it.next();
            if (PersistenceHelper.isPersistent(part)) {
                persistedParts.add(part);
            }
        }
        if (persistedParts.isEmpty()) {
            return result;
        }
        long[] ids = persistedParts.toIdArray();
        QuerySpec qs = new QuerySpec(DeletedBuildReference.class);
        qs.appendWhere(new SearchCondition(DeletedBuildReference.class,
                DeletedBuildReference.PARENT_ASSEMBLY_REFERENCE + ".key.id", ids), new int[] { 0 });
        QueryResult qr = PersistenceHelper.manager.find(qs);
        while (qr.hasMoreElements()) {
            DeletedBuildReference dbr = (DeletedBuildReference) qr.nextElement();
            ObjectReference parentRef = dbr.getParentAssemblyReference();
            WTCollection dbrs = (WTCollection) result.get(parentRef);
            if (dbrs == null) {
                dbrs = new WTHashSet();
                result.put(parentRef, dbrs);
            }
            dbrs.add(dbr);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("getDeletedBuildReferences2: " + result.size() + " of " + persistedParts.size() + " parts have deleted build references");
        }
        return result;
    }

    public boolean canCreateOccurrence(PartUsesOccurrence occurrence) throws WTException {
        BuildReference source = occurrence.getSourceIdentification();
        if (source == null || !(occurrence.getLink() instanceof WTPartUsageLink)) {
            return true;
        }
        WTPartUsageLink link = (WTPartUsageLink) occurrence.getLink();
        ObjectReference parent = (ObjectReference) link.getRoleAObjectRef();
        if (parent == null || parent.getKey() == null) {
            return true;
        }
        QuerySpec qs = new QuerySpec(DeletedBuildReference.class);
        qs.appendWhere(new SearchCondition(DeletedBuildReference.class, DeletedBuildReference.PARENT_ASSEMBLY_REFERENCE + ".key.id",
                SearchCondition.EQUAL, parent.getKey().getId()), new int[] { 0 });
        QueryResult qr = PersistenceHelper.manager.find(qs);
        while (qr.hasMoreElements()) {
            DeletedBuildReference dbr = (DeletedBuildReference) qr.nextElement();
            if (source.equals(dbr.getSourceIdentification())
                    && (link.getRoleBObjectRef() == null || link.getRoleBObjectRef().equals(dbr.getChildPartMasterReference()))) {
                if (logger.isDebugEnabled()) {
                    logger.debug("occurrence " + source + " was deleted from its parent: not created again");
                }
                return false;
            }
        }
        return true;
    }

    public void disassociatePartStructureLinks(WTCollection buildRules, WTSet occurrences) throws WTException {
        WTSet links = new WTHashSet();
        for (Iterator it = occurrences.persistableIterator(PartUsesOccurrence.class, true); it.hasNext();) {
            PartUsesOccurrence occurrence = (PartUsesOccurrence) it.next();
            if (occurrence.getLink() instanceof WTPartUsageLink) {
                links.add(occurrence.getLink());
            }
        }
        if (!links.isEmpty()) {
            WTKeyedMap linkToOccurrences = OccurrenceHelper.service.getUsesOccurrences(links);
            WTSet changedLinks = new WTHashSet();
            for (Iterator it = links.persistableIterator(); it.hasNext();) {
                WTPartUsageLink link = (WTPartUsageLink) it.next();
                WTSet current = new WTHashSet();
                for (Iterator occIt = occurrences.persistableIterator(PartUsesOccurrence.class, true); occIt.hasNext();) {
                    PartUsesOccurrence occurrence = (PartUsesOccurrence) occIt.next();
                    if (link.equals(occurrence.getLink())) {
                        current.add(occurrence);
                    }
                }
                WTCollection stored = (WTCollection) linkToOccurrences.get(link);
                if (stored != null) {
                    for (Iterator occIt = stored.persistableIterator(); occIt.hasNext();) {
                        Persistable occurrence = (Persistable) occIt.next();
                        if (!current.contains(occurrence)) {
                            current.add(occurrence);
                        }
                    }
                }
                SyncedWithCADStatus status = WTPartBuildHelper.getSyncedWithCADStatus(current);
                if (!status.equals(link.getCadSynchronized())) {
                    try {
                        link.setCadSynchronized(status);
                    } catch (WTPropertyVetoException e) {
                        throw new WTException(e);
                    }
                    changedLinks.add(link);
                }
            }
            if (!changedLinks.isEmpty()) {
                PersistenceServerHelper.update(changedLinks);
            }
        }
        WTSet targets = new WTHashSet();
        if (buildRules != null) {
            for (Iterator it = buildRules.persistableIterator(BuildRule.class, true); it.hasNext();) {
                BuildRule rule = (BuildRule) it.next();
                if (rule.getBuildTarget() instanceof WTPart) {
                    targets.add(rule.getBuildTarget());
                }
            }
        }
        if (!targets.isEmpty()) {
            WTSet dbrs = new WTHashSet();
            WTKeyedMap partDbrs = getDeletedBuildReferences2(targets);
            for (Iterator it = partDbrs.values().iterator(); it.hasNext();) {
                dbrs.addAll((WTCollection) it.next());
            }
            if (!dbrs.isEmpty()) {
                PersistenceHelper.manager.delete(dbrs);
            }
        }
    }
}
