package wt.lifecycle;

import wt.util.WTException;

public interface LifeCycleService {

    public LifeCycleTemplateReference getLifeCycleTemplate(String name) throws WTException;

    public LifeCycleTemplate getLatestIteration(LifeCycleTemplateMaster master) throws WTException;
}
