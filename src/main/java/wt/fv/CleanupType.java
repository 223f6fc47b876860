package wt.fv;

public enum CleanupType {
	AUTO_VAULT_CLEANUP,
	REPLICA_CLEANUP,
	FOLDER_CLEANUP
}
