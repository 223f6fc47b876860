package wt.fv;

@SuppressWarnings("serial")
public class FvHostType extends _FvHostType {

	protected FvHostType() {}

	public static final FvHostType DEFAULT = toFvHostType("DEFAULT");
	public static final FvHostType CLUSTER_NODE = toFvHostType("CLUSTER_NODE");
	public static final FvHostType STANDALONE_NODE = toFvHostType("STANDALONE_NODE");
}
