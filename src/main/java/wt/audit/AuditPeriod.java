package wt.audit;

import java.io.Serializable;
import java.sql.Timestamp;

public class AuditPeriod implements Serializable {

    static final long serialVersionUID = 1;

    private Timestamp startDate;
    private Timestamp endDate;

    public Timestamp getStartDate() {
        return startDate;
    }

    public Timestamp getEndDate() {
        return endDate;
    }
}
