package wt.workflow.handlers.forclasses;

public interface WorkflowHndConstants {
}
