package wt.ixb.parallelImport;

public interface CompleteCallback {

	public void completeCallBack(ImportEngine engine) throws Exception;
}
