package wt.fv;

import java.util.Map;

import wt.util.WTException;

public interface SiteVaultsMonitorMBean
{
    void notifyVaultStatus() throws Exception;

    void setFreeSpaceThreshold(String site, float freeSpaceThreshold) throws Exception;

    String getSiteStatusRollup() throws Exception;

    float getMinDiskFreeSpacePercentage_Threshold() throws Exception;

    void setMinDiskFreeSpacePercentage_Threshold(float thresholdValue) throws Exception;

    Map<String,Float> getSiteFreeSpaceThresholds() throws Exception;

    void setSiteFreeSpaceThresholds(Map map) throws Exception;

    String getFreeDiskSpace(String vaultName) throws Exception;

    String getPercentageFreeSpace(String vaultName) throws Exception;

    String isVaultThresholdReached(String vaultName) throws Exception;

    String getVaultStatus(String vaultName) throws Exception;

    int getFreeSpaceThresholdFrequency_Hrs() throws Exception;

    void setFreeSpaceThresholdFrequency_Hrs(int freq) throws Exception;

    int getVaultStatusVerificationFreq_Mins() throws Exception;

    void setVaultStatusVerificationFreq_Mins(int freq) throws Exception;

    void notifyByEmail(String message_pl, String subject_pl) throws WTException;
}
