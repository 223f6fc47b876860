package wt.workflow.definer;

import wt.fc.Persistable;
import wt.util.WTException;

public interface WfProcessDefinition extends Persistable {

    public WfProcessTemplate getProcessTemplate() throws WTException;
}
