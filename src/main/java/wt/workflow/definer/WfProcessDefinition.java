package wt.workflow.definer;

import wt.fc.Persistable;

public interface WfProcessDefinition extends Persistable {
}
