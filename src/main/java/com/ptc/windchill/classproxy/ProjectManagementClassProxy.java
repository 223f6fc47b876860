package com.ptc.windchill.classproxy;

import wt.fc.PersistenceHelper;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.projmgmt.execution.ProjectPlan;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public final class ProjectManagementClassProxy {

    private ProjectManagementClassProxy() {
    }

    public static ProjectPlan createPlan(String name, WTContainerRef project, WTContainerRef container) throws WTException {
        if (!project.equals(container)) {
            throw new WTException("The plan of " + project.getName() + " must be kept in its own context, not in " + container.getName());
        }
        ProjectPlan plan = new ProjectPlan();
        try {
            plan.setName(name);
            WTContainerHelper.setContainer(plan, container);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return (ProjectPlan) PersistenceHelper.manager.save(plan);
    }
}
