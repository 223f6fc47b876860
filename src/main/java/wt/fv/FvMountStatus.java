package wt.fv;

@SuppressWarnings("serial")
public class FvMountStatus extends _FvMountStatus {

	protected FvMountStatus() {}

	public static final FvMountStatus VALID = toFvMountStatus("VALID");
	public static final FvMountStatus INVALID = toFvMountStatus("INVALID");
	public static final FvMountStatus UNKNOWN = toFvMountStatus("UNKNOWN");
	public static final FvMountStatus READ_ONLY = toFvMountStatus("READ_ONLY");
	public static final FvMountStatus DOES_NOT_EXISTS = toFvMountStatus("DOES_NOT_EXISTS");
	public static final FvMountStatus DUPLICATE = toFvMountStatus("DUPLICATE");
	public static final FvMountStatus NOT_A_DIRECTORY = toFvMountStatus("NOT_A_DIRECTORY");
	public static final FvMountStatus NOT_ALL_VALID = toFvMountStatus("NOT_ALL_VALID");
}
