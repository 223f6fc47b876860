package wt.audit;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import wt.access.SecurityLabeled;
import wt.access.SecurityLabeledDownloadAcknowledgment;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.QueryResult;
import wt.fc.collections.WTKeyedMap;
import wt.inf.container.WTContainerRef;
import wt.method.RemoteInterface;
import wt.org.WTPrincipalReference;
import wt.util.WTException;

/**
 * Interface for auditing information.
**/



@RemoteInterface
public  interface AuditService {

	/**
	 * Creates an instance of an event in the audit system.
	 *
	 * @param event the event of the audit record to be created
	 * @param principal the principal to associate with the event
	 * @param target the objectRef to associate with the event
	 *
	**/
	public  void createAuditEvent(AuditEventType event,WTPrincipalReference principal,ObjectReference target) throws WTException;

	/**
	 * Creates an audit history object for an audit history purge operation.
	 *
	 * @param purgeDate the date before which the audit history will be purged
	 * @param userName the user name to attach to the purge operation
	 * @param keepLastAccessedInfo keep last accessed information if true
	 * @param removeLastAccessedEvents remove last accessed events from event list if true
	 *
	**/
	public  AuditPurgeHistory createAuditPurgeJob(Timestamp purgeDate,WTPrincipalReference userName,boolean keepLastAccessedInfo,boolean removeLastAccessedEvents) throws WTException;

	/**
	 * Creates a document for exporting information
	 *
	 * @param documentName name of the document
	 * @param fileName file to be converted to the document primary object
	 * @param folder name of folder to contain the document
	 * @param containerPath folder path of the folder name
	 * @param container reference to the container that includes the folder path
	 *
	 * @return an ObjectIdentifier to the new document
	 *
	**/
	public  ObjectIdentifier createDocument(java.lang.String documentName,java.lang.String fileName,java.lang.String folder,java.lang.String containerPath,WTContainerRef container) throws WTException;

	/**
	 * create usage report object if this one is not exists.
	 *
	 *
	**/
	public  void createUsageReportSchedule() throws WTException;


	/**
	 * Deletes instances of events from the audit system.
	 *
	 * @param period period between which events occurred to be deleted
	 * @param target the objectRef associated with the events
	 * @param event the event to delete
	 *
	**/
	public  void deleteAuditEvents(AuditPeriod period,ObjectReference target,AuditEventType event) throws WTException;


	/**
	 * delete the existing audit usage report object.
	 *
	 *
	**/
	public  void deleteUsageReportSchedule() throws WTException;


	/**
	 * Creates the event to audit the fact that an association of Objects has been made.
	 *
	 * @param eventMap contains the parent and associated objects to the association event
	 *
	 *
	**/
	public  void dispatchAssociateEvent(WTKeyedMap eventMap) throws WTException;


	/**
	 * Creates the event to audit the fact that a disassociation of Objects has been made.
	 *
	 * @param eventMap contains the parent and associated objects to the disassociation event
	 *
	 *
	**/
	public  void dispatchDisassociateEvent(WTKeyedMap eventMap) throws WTException;


	/**
	 * Creates a download acknowledgement event
	 *
	 * @param securityLabeled the secured object to download
	 * @param ackList the ack list
	 *
	 *
	**/
	public  void dispatchSecurityLabelDownloadAckEvent(SecurityLabeled securityLabeled,List<SecurityLabeledDownloadAcknowledgment> ackList) throws WTException;


	/**
	 * Creates a download acknowledgement event for a SecurityLabeled object from a parent WTKeyedMap.
	 *
	 * @param eventMap contains the KEY_OBJECT
	 *
	 *
	**/
	public  void dispatchSecurityLabelDownloadAckEvent(WTKeyedMap eventMap) throws WTException;


    /**
     * Creates the event to audit HttpServletRequest title and session id
     *
     * @param  request HttpServletRequest
     *
     **/
    public void dispatchCSRFEvent(HttpServletRequest request) throws WTException;

	/**
	 * Creates the event to audit the fact that a View Properties window has been opened.
	 *
	 * @param roleBObject the role object object.
	 *
	 *
	**/
	public  void dispatchViewPropertiesEvent(ObjectIdentifier roleBObject) throws WTException;


	/**
	 * Gets all of the event records interior to the specified period
	 *
	 * @param period the datetime between which events are to be found
	 * @param principal the optional principal to that triggered the event
	 * @param target the optional object associated to the event
	 * @param event the event type
	 *
	 *
	**/
	public  QueryResult getAuditEvents(AuditPeriod period,ObjectReference target,AuditEventType event,WTPrincipalReference principal) throws WTException;


	/**
	 * Gets all of the previous purge history records
	 *
	 *
	**/
	public  QueryResult getAuditPurgeHistory() throws WTException;


	/**
	 * Returns an AuditReport instance. The AuditReport instance is based on
	 * the audit information found in an AuditAnalysis instance. All of the
	 * data contained is formatted and available from the AuditItem and
	 * AuditEvent instances.
	 *
	 * @param dateRange period between which events occurred to be reported
	 * @param targetFilters vector of filter references, collection of ObjectReference or ObjectBased. can be null
	 * @param event type of event to report on
	 * @param includeEvents whether events are included in the report
	 *
	 * @return an AuditReport object
	 *
	**/
	public  AuditReport getAuditReport(AuditPeriod dateRange,Vector targetFilters,AuditEventType event,boolean includeEvents) throws WTException;


	/**
	 * Returns a hashMap of String (eventID) --> String(eventDesc) pairs
	 * used to display audit categories in UIs
	 *
	 * @param locale the locale to retrieve the strings in
	 *
	 *
	**/
	public  HashMap getEventLabels(Locale locale) throws WTException;


	/**
	 * Returns the last event time that matches user 
	 * or target or both and the eventType
	 * 
	 * input parameters can be null
	 *
	 * @param event AuditEventType
	 * @param user WTUser 
	 * @param target ObjectReference
	 * @return last event timestamp
	**/
	public  Timestamp getLastEventTime(AuditEventType event,WTPrincipalReference user,ObjectReference target) throws WTException;


	/**
	 * Gets the license count records that are modified in the specified time frame.
	 *
	 * @param startTime date to begin search.
	 * @param endTime date to end search.
	 *
	 *
	**/
	public  QueryResult getLicenseCountHistory(Timestamp startTime,Timestamp endTime) throws WTException;


	/**
	 * Gets current average concurrent users for license type specified between
	 * start and end time
	 *
	 * @param startTime Timestamp anything before this time stamp will not be considered current
	 * @param endTime Timestamp anything after the specified timestamp will not be considered current
	 * @param licenseType concurrent license type.
	 *
	 * @return current licensed count
	 *
	**/
	public  int getLicenseCount(Timestamp startTime,Timestamp endTime,java.lang.String licenseType) throws WTException;


	/**
	 * Create a license count record for the specified license type.
	 *
	 * @param count the quantity licenses currently authorized
	 * @param licenseType license type of the count
	 *
	**/
	public  void setLicenseCounts(int count,java.lang.String licenseType) throws WTException;


	/**
	 * gets the email list.
	 *
	 *
	**/
	public  java.lang.String getReportDistributionList() throws WTException;


	/**
	 * Sets the email list.
	 *
	 * @param newEmailList the new email list
	 *
	 *
	**/
	public  void setReportDistributionList(java.lang.String newEmailList) throws WTException;


	/**
	 * Gets the results of the analysis for the period specified.
	 *
	 * usageType 0 = ORG, 1 = LICENSE, 2 = CORG, 3 = CLICENSE
	 *
	 * @param usageType the type of actual usage report to build
	 * @param startTime date to begin filter
	 * @param endTime date to end filter
	 * @param targetID the target to report on
	 * @param includeDetails whether details are included
	 *
	 *
	**/
	public  Vector getOrganizationOrLicenseUsage(int usageType,Timestamp startTime,Timestamp endTime,ObjectIdentifier targetID,boolean includeDetails) throws WTException;


	/**
	 * Gets the results of the analysis for the period specified.
	 *
	 * @param startTime date to begin filter
	 * @param endTime date to end filter
	 *
	 *
	**/
	public  QueryResult getLicenseHistoryData(Timestamp startTime,Timestamp endTime) throws WTException;


	/**
	 * Gets the total number of unique users of that product from the specified date.
	 *
	 * @param startTime date to begin search.
	 * @param endTime date to end search.
	 *
	 *
	**/
	public  int getLicenseUsers(Timestamp startTime,Timestamp endTime) throws WTException;


	/**
	 * gets the peak-usage for concurrent license for the specified product
	 * between the startTime and endTime.
	 *
	 * @param startTime start of time interval.
	 * @param endTime end of time interval (typically now).
	 *
	 * @return concurrent license count
	 *
	**/
	public  int getConcurrentLicenseUsers(Timestamp startTime,Timestamp endTime) throws WTException;


	/**
	 * generate a peak-usage report by organization under specific organization,then this method gets the peak-usage for concurrent license and seat license for all user under this organization
	 * between the startTime and endTime.
	 *
	 * @param startTime start of time interval.
	 * @param endTime end of time interval (typically now).
	 * @param licenseType license type to count.
	 * @param containerID the organization container to report on.
	 *
	 * @return concurrent license or seat license count
	 *
	 *
	**/
	public  int getOrganizationUsers(Timestamp startTime,Timestamp endTime,java.lang.String licenseType,ObjectIdentifier containerID) throws WTException;


	/**
	 * This routine is used to test to see if auditing is enabled.
	 *
	 * @return returns true if auditing is enabled.
	 *
	**/
	public  boolean isAuditEnabled() throws WTException;

}
