package wt.workflow.engine;

public interface LWWfProcess {

	public void setBusinessObjReference(String businessObjReference);
}
