package wt.content;

@SuppressWarnings("serial")
public class HttpOperationType extends _HttpOperationType {

	protected HttpOperationType() {}

	public static final HttpOperationType UPLOAD = toHttpOperationType("UPLOAD");
	public static final HttpOperationType DOWNLOAD = toHttpOperationType("DOWNLOAD");
}
