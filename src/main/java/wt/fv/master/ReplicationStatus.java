package wt.fv.master;

@SuppressWarnings("serial")
public class ReplicationStatus extends _ReplicationStatus {

	protected ReplicationStatus() {}

	public static final ReplicationStatus IN_TRANSIT = toReplicationStatus("IN_TRANSIT");
	public static final ReplicationStatus REPLICATED = toReplicationStatus("REPLICATED");
	public static final ReplicationStatus CLEANED = toReplicationStatus("CLEANED");
}
