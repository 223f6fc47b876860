package wt.workflow.templates;

public interface TaskFormDefinition {
}
