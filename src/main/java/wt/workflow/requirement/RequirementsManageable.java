package wt.workflow.requirement;

import wt.fc.Persistable;

public interface RequirementsManageable extends Persistable {
}
