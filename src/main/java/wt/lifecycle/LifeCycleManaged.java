package wt.lifecycle;

import wt.access.AdHocControlled;
import wt.team.TeamManaged;
import wt.util.WTPropertyVetoException;

public interface LifeCycleManaged extends TeamManaged, AdHocControlled {

    public static final String STATE = "state";

    public LifeCycleState getState();

    public void setState(LifeCycleState state) throws WTPropertyVetoException;

    public default State getLifeCycleState() {
        LifeCycleState lifeCycleState = getState();
        return (lifeCycleState != null) ? lifeCycleState.getState() : null;
    }

    public default LifeCycleTemplateReference getLifeCycleTemplate() {
        LifeCycleState lifeCycleState = getState();
        return (lifeCycleState != null) ? lifeCycleState.getLifeCycleId() : null;
    }

    public default String getLifeCycleName() {
        LifeCycleTemplateReference template = getLifeCycleTemplate();
        return (template != null) ? template.getName() : null;
    }

    public default boolean isLifeCycleAtGate() {
        LifeCycleState lifeCycleState = getState();
        return lifeCycleState != null && lifeCycleState.isAtGate();
    }

    public default boolean isLifeCycleBasic() {
        LifeCycleTemplateReference template = getLifeCycleTemplate();
        return template != null && template.isBasic();
    }
}
