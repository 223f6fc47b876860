package wt.workflow.forum;

import wt.fc.Persistable;

public interface Forum extends Persistable {
}
