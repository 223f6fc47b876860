package wt.fv;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.fc.PersistenceHelper;
import wt.org.WTPrincipalReference;
import wt.util.WTException;

public class VaultCleanUpAuditHelper {

	private VaultCleanupAuditLogs vaultAudit;

	public VaultCleanUpAuditHelper(CleanupType type, WTPrincipalReference principal, Timestamp startTime,
			Timestamp endTime, String siteName, String vaultName, String folderName, String logFileName,
			boolean inProgress) throws WTException {
		VaultCleanupAuditLogs audit = new VaultCleanupAuditLogs();
		audit.setExecutionStartTime(startTime != null ? startTime : new Timestamp(System.currentTimeMillis()));
		audit.setInProgress(inProgress);
		audit.setSiteReference(siteName);
		audit.setVaultReference(vaultName);
		audit.setFolderReference(folderName);
		StringBuilder header = new StringBuilder();
		header.append(type).append(" started ").append(audit.getExecutionStartTime());
		if (principal != null)
			header.append(" by ").append(principal.getFullName());
		if (endTime != null)
			header.append(", ended ").append(endTime);
		header.append(System.lineSeparator());
		audit.setLog(withLogFile(header.toString().getBytes(StandardCharsets.UTF_8), logFileName));
		vaultAudit = (VaultCleanupAuditLogs) PersistenceHelper.manager.save(audit);
	}

	public VaultCleanUpAuditHelper(VaultCleanupAuditLogs audit, Timestamp endTime, String logFileName,
			boolean inProgress) throws WTException {
		audit.setInProgress(inProgress);
		byte[] log;
		try {
			Blob blob = audit.getLog();
			log = blob == null ? null : blob.getBytes(1, (int) blob.length());
		}
		catch (SQLException e) {
			throw new WTException(e);
		}
		if (endTime != null)
			log = concat(log, ("Ended " + endTime + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
		audit.setLog(withLogFile(log, logFileName));
		vaultAudit = (VaultCleanupAuditLogs) PersistenceHelper.manager.save(audit);
	}

	private static byte[] concat(byte[] first, byte[] second) {
		if (first == null)
			return second;
		byte[] all = new byte[first.length + second.length];
		System.arraycopy(first, 0, all, 0, first.length);
		System.arraycopy(second, 0, all, first.length, second.length);
		return all;
	}

	private static byte[] withLogFile(byte[] header, String logFileName) throws WTException {
		if (logFileName == null)
			return header;
		Path path = Paths.get(logFileName);
		if (!Files.exists(path))
			return header;
		try {
			return concat(header, Files.readAllBytes(path));
		}
		catch (IOException e) {
			throw new WTException(e);
		}
	}

	public VaultCleanupAuditLogs getVaultAudit() {
		return vaultAudit;
	}
}
