package wt.epm.download.cache.familytable;

import java.util.Collection;
import java.util.Collections;

import wt.epm.EPMDocument;
import wt.epm.download.cache.CacheHandler;
import wt.epm.download.cache.document.DocumentCacheHandler;
import wt.epm.familytable.EPMSepFamilyTable;
import wt.epm.query.Query;
import wt.util.WTException;

public class FamilyTableCacheHandler extends CacheHandler
{
    private Collection<EPMSepFamilyTable> familyTables = null;

    @Override
    protected void init() throws WTException
    {
        if (familyTables == null) {
            startProfiler();
            Collection<EPMDocument> documents = getCacheHandler(DocumentCacheHandler.class).getDocuments();
            if (documents == null || documents.isEmpty()) {
                familyTables = Collections.emptyList();
            }
            else {
                Query query = new Query("select distinct ft " +
                                        "  from wt.epm.familytable.EPMSepFamilyTable ft, " +
                                        "       wt.epm.structure.EPMContainedIn l " +
                                        " where l.aid in (:docs) and ft.id = l.bid");
                query.setParam("docs", documents);
                familyTables = query.executeList("ft");
            }
            stopProfiler();
        }
    }

    public Collection<EPMSepFamilyTable> getFamilyTables() throws WTException
    {
        init();
        return familyTables;
    }
}
