package wt.audit;

import java.io.Serializable;
import java.sql.Timestamp;

import wt.util.WTPropertyVetoException;

public class LicenseUsageInfo implements Serializable {

    static final long serialVersionUID = 1;

    private Timestamp timeframe;
    private int concurrentLicenses;
    private int internalUsers;
    private int externalUsers;
    private int users;
    private int concurrentUsers;
    private String compliant;

    public Timestamp getTimeframe() {
        return timeframe;
    }

    public void setTimeframe(Timestamp timeframe) throws WTPropertyVetoException {
        this.timeframe = timeframe;
    }

    public int getConcurrentLicenses() {
        return concurrentLicenses;
    }

    public void setConcurrentLicenses(int concurrentLicenses) throws WTPropertyVetoException {
        this.concurrentLicenses = concurrentLicenses;
    }

    public int getInternalUsers() {
        return internalUsers;
    }

    public void setInternalUsers(int internalUsers) throws WTPropertyVetoException {
        this.internalUsers = internalUsers;
    }

    public int getExternalUsers() {
        return externalUsers;
    }

    public void setExternalUsers(int externalUsers) throws WTPropertyVetoException {
        this.externalUsers = externalUsers;
    }

    public int getUsers() {
        return users;
    }

    public void setUsers(int users) throws WTPropertyVetoException {
        this.users = users;
    }

    public int getConcurrentUsers() {
        return concurrentUsers;
    }

    public void setConcurrentUsers(int concurrentUsers) throws WTPropertyVetoException {
        this.concurrentUsers = concurrentUsers;
    }

    public String getCompliant() {
        return compliant;
    }

    public void setCompliant(String compliant) throws WTPropertyVetoException {
        this.compliant = compliant;
    }

    public String toString() {
        return "LicenseUsageInfo[timeframe=" + timeframe + ", concurrentLicenses=" + concurrentLicenses + ", internalUsers=" + internalUsers
            + ", externalUsers=" + externalUsers + ", users=" + users + ", concurrentUsers=" + concurrentUsers + ", compliant=" + compliant + "]";
    }
}
