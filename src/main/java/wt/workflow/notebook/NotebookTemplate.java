package wt.workflow.notebook;

public abstract class NotebookTemplate {
}
