package wt.audit;

import java.io.Serializable;
import java.sql.Timestamp;

import wt.fc.ObjectIdentifier;
import wt.org.WTPrincipalReference;

public class AuditReportScheduleInfo implements Serializable {

    static final long serialVersionUID = 1;

    private ObjectIdentifier reportIdentifier;
    private ObjectIdentifier scheduleIdentifier;
    private ObjectIdentifier documentIdentifier;
    private String name;
    private Timestamp createStamp;
    private String creator;
    private WTPrincipalReference creatorRef;
    private int frequency;
    private Timestamp scheduleStart;
    private Timestamp nextExecutionTime;
    private Timestamp lastExecutionTime;
    private Timestamp scheduleCreateStamp;
    private String scheduleCreator;
    private WTPrincipalReference scheduleCreatorRef;

    public ObjectIdentifier getReportIdentifier() {
        return reportIdentifier;
    }

    public void setReportIdentifier(ObjectIdentifier reportIdentifier) {
        this.reportIdentifier = reportIdentifier;
    }

    public ObjectIdentifier getScheduleIdentifier() {
        return scheduleIdentifier;
    }

    public void setScheduleIdentifier(ObjectIdentifier scheduleIdentifier) {
        this.scheduleIdentifier = scheduleIdentifier;
    }

    public ObjectIdentifier getDocumentIdentifier() {
        return documentIdentifier;
    }

    public void setDocumentIdentifier(ObjectIdentifier documentIdentifier) {
        this.documentIdentifier = documentIdentifier;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Timestamp getCreateStamp() {
        return createStamp;
    }

    public void setCreateStamp(Timestamp createStamp) {
        this.createStamp = createStamp;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public WTPrincipalReference getCreatorRef() {
        return creatorRef;
    }

    public void setCreatorRef(WTPrincipalReference creatorRef) {
        this.creatorRef = creatorRef;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public Timestamp getScheduleStart() {
        return scheduleStart;
    }

    public void setScheduleStart(Timestamp scheduleStart) {
        this.scheduleStart = scheduleStart;
    }

    public Timestamp getNextExecutionTime() {
        return nextExecutionTime;
    }

    public void setNextExecutionTime(Timestamp nextExecutionTime) {
        this.nextExecutionTime = nextExecutionTime;
    }

    public Timestamp getLastExecutionTime() {
        return lastExecutionTime;
    }

    public void setLastExecutionTime(Timestamp lastExecutionTime) {
        this.lastExecutionTime = lastExecutionTime;
    }

    public Timestamp getScheduleCreateStamp() {
        return scheduleCreateStamp;
    }

    public void setScheduleCreateStamp(Timestamp scheduleCreateStamp) {
        this.scheduleCreateStamp = scheduleCreateStamp;
    }

    public String getScheduleCreator() {
        return scheduleCreator;
    }

    public void setScheduleCreator(String scheduleCreator) {
        this.scheduleCreator = scheduleCreator;
    }

    public WTPrincipalReference getScheduleCreatorRef() {
        return scheduleCreatorRef;
    }

    public void setScheduleCreatorRef(WTPrincipalReference scheduleCreatorRef) {
        this.scheduleCreatorRef = scheduleCreatorRef;
    }
}
