package wt.lifecycle;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.inf.container.WTContainerRef;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

public class LifecycleExportImportHelper {

    private static final String ID = "thePersistInfo.theObjectIdentifier.id";

    /**
     * The master of the life cycle template of that name in the container, or null.
     */
    public static LifeCycleTemplateMaster findTemplateMasterByName(String name, WTContainerRef containerRef) throws WTException {
        return find(query(name, containerRef));
    }

    /**
     * The master of the life cycle template of that name in the container whose enabled flag is
     * the one given, or null.
     */
    public static LifeCycleTemplateMaster findTemplateMasterByName(String name, WTContainerRef containerRef, boolean enabled)
            throws WTException {
        QuerySpec qs = query(name, containerRef);
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(LifeCycleTemplateMaster.class, LifeCycleTemplateMaster.ENABLED,
                enabled ? SearchCondition.IS_TRUE : SearchCondition.IS_FALSE), new int[] { 0 });
        return find(qs);
    }

    private static QuerySpec query(String name, WTContainerRef containerRef) throws WTException {
        QuerySpec qs = new QuerySpec();
        int masterIdx = qs.appendClassList(LifeCycleTemplateMaster.class, true);
        qs.appendWhere(new SearchCondition(LifeCycleTemplateMaster.class, LifeCycleTemplateMaster.NAME, SearchCondition.EQUAL, name),
                new int[] { masterIdx });
        if (containerRef != null) {
            int templateIdx = qs.appendClassList(LifeCycleTemplate.class, false);
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(LifeCycleTemplate.class, "masterReference.key.id", LifeCycleTemplateMaster.class, ID),
                    new int[] { templateIdx, masterIdx });
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(LifeCycleTemplate.class, LifeCycleTemplate.CONTAINER_REFERENCE + ".key.id",
                    SearchCondition.EQUAL, containerRef.getObjectId().getId()), new int[] { templateIdx });
        }
        return qs;
    }

    private static LifeCycleTemplateMaster find(QuerySpec qs) throws WTException {
        QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
        return qr.hasMoreElements() ? (LifeCycleTemplateMaster) ((Object[]) qr.nextElement())[0] : null;
    }
}
