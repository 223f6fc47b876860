package wt.fv;

import java.util.Map;

public interface FileServersMBean {

	String FSM_VAULT_STATUS_NOTIF_TYPE = FileServersImpl.class.getName() + ".vaultStatus";

	String FSM_VAULT_THRESHOLD_REACHED_NOTIF_TYPE = FileServersImpl.class.getName() + ".vaultThresholdReached";

	String FSM_AVC_ERR_NOTIF_TYPE = FileServersImpl.class.getName() + ".autoVaultCleanupError";

	String FSM_START_EVENT_TYPE = FileServersImpl.class.getName() + ".start";

	String FSM_STOP_EVENT_TYPE = FileServersImpl.class.getName() + ".stop";

	String FSM_REFRESH_TREE_EVENT_TYPE = FileServersImpl.class.getName() + ".refreshTree";

	float getMinDiskFreeSpacePercentage_Threshold();

	void setMinDiskFreeSpacePercentage_Threshold(float defaultThreshold_Percentage) throws Exception;

	String getSiteStatusRollup() throws Exception;

	Map<String, Float> getSiteLevelThresholds();

	void setSiteLevelThresholds(Map<String, Float> siteVsThresholdUpdated);

	int getFreeSpaceThresholdFrequency_Hrs();

	void setFreeSpaceThresholdFrequency_Hrs(int period_Hrs) throws Exception;

	int getVaultStatusVerificationFreq_Mins();

	void setVaultStatusVerificationFreq_Mins(int period_Mins) throws Exception;
}
