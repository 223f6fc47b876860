package wt.clients.filevault;

import java.io.File;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AutoVaultCleanupMaster implements Serializable {

	static final long serialVersionUID = 1;

	public enum ageBasedUnitsEnum { days, weeks, months }

	private final String siteName;
	private final Locale clientLocale;
	private final String clientTimeZoneId;

	private boolean newRuleAndSchedule = true;
	private boolean sizeBasedRule;
	private double sizeBasedAbsoluteValue = -1;
	private boolean sizeBasedAbsValInMB;
	private Double sizeBasedPercentValue;
	private boolean ageBasedRule;
	private Long ageBasedValue;
	private ageBasedUnitsEnum ageBasedUnits;
	private Timestamp scheduleStartDate;
	private boolean scheduleEnabled;
	private long schedulePeriodicityInDays;
	private boolean scheduleOpInProgressDuringLaunch;
	private Timestamp nextScheduledRunTime;
	private boolean runImmediately;
	private String lastRunStatus;
	private String lastRunExecInfo;
	private String logFilePath;

	private final Map vaultIdToNameMap = new HashMap();
	private final Map vaultIdToSizeMap = new HashMap();
	private final Map vaultIdToFolderIdMap = new HashMap();
	private Map vaultIdToUnrefItemsSizeMap = new HashMap();
	private HashMap folderIdToStatsMap = new HashMap();
	private final Map<String, FolderMountStatistics> folderNameToStats = new HashMap<String, FolderMountStatistics>();
	private final Set unreferencedFilesFolderIds = new HashSet();

	public AutoVaultCleanupMaster(String siteName, Locale clientLocale, String clientTimeZoneId) {
		this.siteName = siteName;
		this.clientLocale = clientLocale;
		this.clientTimeZoneId = clientTimeZoneId;
	}

	public String getSiteName() {
		return siteName;
	}

	public Locale getClientLocale() {
		return clientLocale;
	}

	public String getClientTimeZoneId() {
		return clientTimeZoneId;
	}

	public void setNewRuleAndSchedule(boolean newRuleAndSchedule) {
		this.newRuleAndSchedule = newRuleAndSchedule;
	}

	public boolean isSizeBasedRule() {
		return sizeBasedRule;
	}

	public void setSizeBasedRule(boolean sizeBasedRule) {
		this.sizeBasedRule = sizeBasedRule;
	}

	public double getSizeBasedAbsoluteValue() {
		return sizeBasedAbsoluteValue;
	}

	public void setSizeBasedAbsoluteValue(double sizeBasedAbsoluteValue) {
		this.sizeBasedAbsoluteValue = sizeBasedAbsoluteValue;
	}

	public boolean isSizeBasedAbsValInMB() {
		return sizeBasedAbsValInMB;
	}

	public void setSizeBasedAbsValInMB(boolean sizeBasedAbsValInMB) {
		this.sizeBasedAbsValInMB = sizeBasedAbsValInMB;
	}

	public Double getSizeBasedPercentValue() {
		return sizeBasedPercentValue;
	}

	public void setSizeBasedPercentValue(Double sizeBasedPercentValue) {
		this.sizeBasedPercentValue = sizeBasedPercentValue;
	}

	public boolean isAgeBasedRule() {
		return ageBasedRule;
	}

	public void setAgeBasedRule(boolean ageBasedRule) {
		this.ageBasedRule = ageBasedRule;
	}

	public Long getAgeBasedValue() {
		return ageBasedValue;
	}

	public void setAgeBasedValue(Long ageBasedValue) {
		this.ageBasedValue = ageBasedValue;
	}

	public void setAgeBasedUnits(ageBasedUnitsEnum ageBasedUnits) {
		this.ageBasedUnits = ageBasedUnits;
	}

	public Timestamp getScheduleStartDate() {
		return scheduleStartDate;
	}

	public void setScheduleStartDate(Timestamp scheduleStartDate) {
		this.scheduleStartDate = scheduleStartDate;
	}

	public boolean isScheduleEnabled() {
		return scheduleEnabled;
	}

	public void setScheduleEnabled(boolean scheduleEnabled) {
		this.scheduleEnabled = scheduleEnabled;
	}

	public long getSchedulePeriodicityInDays() {
		return schedulePeriodicityInDays;
	}

	public void setSchedulePeriodicityInDays(long schedulePeriodicityInDays) {
		this.schedulePeriodicityInDays = schedulePeriodicityInDays;
	}

	public void setScheduleOpInProgressDuringLaunch(boolean scheduleOpInProgressDuringLaunch) {
		this.scheduleOpInProgressDuringLaunch = scheduleOpInProgressDuringLaunch;
	}

	public void setNextScheduledRunTime(Timestamp nextScheduledRunTime) {
		this.nextScheduledRunTime = nextScheduledRunTime;
	}

	public boolean isRunImmediately() {
		return runImmediately;
	}

	public void setLastRunStatus(String lastRunStatus) {
		this.lastRunStatus = lastRunStatus;
	}

	public void setLastRunExecInfo(String lastRunExecInfo) {
		this.lastRunExecInfo = lastRunExecInfo;
	}

	public void setLogFilePath(String logFilePath) {
		this.logFilePath = logFilePath;
	}

	public Map getVaultIdToNameMap() {
		return vaultIdToNameMap;
	}

	public Map getVaultIdToSizeMap() {
		return vaultIdToSizeMap;
	}

	public Map getVaultIdToFolderIdMap() {
		return vaultIdToFolderIdMap;
	}

	public Map getVaultIdToUnrefItemsSizeMap() {
		return vaultIdToUnrefItemsSizeMap;
	}

	public void setVaultIdToUnrefItemsSizeMap(Map vaultIdToUnrefItemsSizeMap) {
		this.vaultIdToUnrefItemsSizeMap = vaultIdToUnrefItemsSizeMap;
	}

	public HashMap getFolderIdToStatsMap() {
		return folderIdToStatsMap;
	}

	public void setFolderIdToStatsMap(HashMap folderIdToStatsMap) {
		this.folderIdToStatsMap = folderIdToStatsMap;
	}

	public Set getUnreferencedFilesFolderIds() {
		return unreferencedFilesFolderIds;
	}

	public FolderMountStatistics getMountStatsInstance(String folderName) {
		FolderMountStatistics stats = folderNameToStats.get(folderName);
		if (stats == null) {
			stats = new FolderMountStatistics(folderName);
			folderNameToStats.put(folderName, stats);
		}
		return stats;
	}

	public double getVaultSizeInMB(long sizeInBytes) {
		return sizeInBytes / 1048576.0;
	}

	public String convertVaultSizeToMB(long sizeInBytes) {
		return String.format(clientLocale == null ? Locale.getDefault() : clientLocale, "%.2f", getVaultSizeInMB(sizeInBytes));
	}

	public static HashMap computeFreeSpaceOnMounts(Map folderIdToStatsMap) {
		HashMap result = new HashMap();
		for (Iterator it = folderIdToStatsMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			FolderMountStatistics stats = (FolderMountStatistics) entry.getValue();
			for (Iterator mounts = stats.getMountStatistics().keySet().iterator(); mounts.hasNext();) {
				String path = (String) mounts.next();
				File mount = new File(path);
				stats.getMountStatistics().put(path, Double.valueOf(mount.isDirectory() ? mount.getUsableSpace() : -1));
			}
			result.put(entry.getKey(), stats);
		}
		return result;
	}

	public static class FolderMountStatistics implements Serializable {

		static final long serialVersionUID = 1;

		private final String folderName;
		private final HashMap mountStatistics = new HashMap();

		public FolderMountStatistics(String folderName) {
			this.folderName = folderName;
		}

		public String getFolderName() {
			return folderName;
		}

		public void setMounts(String mountPath) {
			if (!mountStatistics.containsKey(mountPath))
				mountStatistics.put(mountPath, Double.valueOf(-1));
		}

		public HashMap getMountStatistics() {
			return mountStatistics;
		}
	}
}
