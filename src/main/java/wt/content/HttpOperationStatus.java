package wt.content;

@SuppressWarnings("serial")
public class HttpOperationStatus extends _HttpOperationStatus {

	protected HttpOperationStatus() {}

	public static final HttpOperationStatus READY = toHttpOperationStatus("READY");
	public static final HttpOperationStatus RUNNING = toHttpOperationStatus("RUNNING");
	public static final HttpOperationStatus COMPLETE = toHttpOperationStatus("COMPLETE");
	public static final HttpOperationStatus CANCEL = toHttpOperationStatus("CANCEL");
	public static final HttpOperationStatus FAILED = toHttpOperationStatus("FAILED");
	public static final HttpOperationStatus IGNORE = toHttpOperationStatus("IGNORE");
	public static final HttpOperationStatus UNKNOWN = toHttpOperationStatus("UNKNOWN");
}
