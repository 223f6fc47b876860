package wt.workflow.notebook;

import wt.vc.Iterated;

public interface IteratedSubjectOfNotebook extends Iterated {
}
