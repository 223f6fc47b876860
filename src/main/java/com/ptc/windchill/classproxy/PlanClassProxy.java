package com.ptc.windchill.classproxy;

import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.pds.StatementSpec;
import wt.projmgmt.execution.ProjectPlan;
import wt.query.QuerySpec;
import wt.util.WTException;

public final class PlanClassProxy {

    private PlanClassProxy() {
    }

    public static WTObject getPlan(ObjectReference containerRef) throws WTException {
        QuerySpec spec = new QuerySpec(ProjectPlan.class);
        spec.appendWhere(WTContainerHelper.getWhereContainerIs((WTContainer) containerRef.getObject()), new int[] { 0 });
        QueryResult result = PersistenceHelper.manager.find((StatementSpec) spec);
        return result.hasMoreElements() ? (ProjectPlan) result.nextElement() : null;
    }
}
