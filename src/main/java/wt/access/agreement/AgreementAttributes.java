package wt.access.agreement;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import wt.admin.adminResource;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.State;
import wt.util.WTInvalidParameterException;

public class AgreementAttributes implements Serializable {

	static final long serialVersionUID = 1;

	private static final String ADMIN_RESOURCE = "wt.admin.adminResource";

	private String externalTypeId;
	private String name;
	private String number;
	private String description;
	private Timestamp startDate;
	private Timestamp endDate;
	private int pendingExpirationInterval;
	private ArrayList<State> authorizationLifecycleStates;
	private ArrayList<String> authorizedRelatedChangeTypes;
	private Map<String, Set<String>> authorizedSecurityLabelValues;
	private WTContainerRef containerRef;
	private boolean createFolders;
	private String[] folders;
	private String folderPath;
	private boolean useApprovedLifecycleState;
	private State lifecycleState;

	public void checkAttributes() throws WTInvalidParameterException {
		checkNotNull(name, "name");
		checkNotNull(startDate, "startDate");
		checkNotNull(endDate, "endDate");
		checkNotNull(containerRef, "containerRef");
		if (createFolders)
			checkNotNull(folders, "folders");
		else
			checkNotNull(folderPath, "folderPath");
		if (!useApprovedLifecycleState)
			checkNotNull(lifecycleState, "lifecycleState");
		if (pendingExpirationInterval < 0)
			throw new WTInvalidParameterException("pendingExpirationInterval: " + pendingExpirationInterval);
	}

	private static void checkNotNull(Object value, String parameter) throws WTInvalidParameterException {
		if (value == null)
			throw new WTInvalidParameterException(ADMIN_RESOURCE, adminResource.NULL_PARAMETER, new Object[] { parameter });
	}

	public String getExternalTypeId() {
		return externalTypeId;
	}

	public void setExternalTypeId(String externalTypeId) {
		this.externalTypeId = externalTypeId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Timestamp getStartDate() {
		return startDate;
	}

	public void setStartDate(Timestamp startDate) {
		this.startDate = startDate;
	}

	public Timestamp getEndDate() {
		return endDate;
	}

	public void setEndDate(Timestamp endDate) {
		this.endDate = endDate;
	}

	public int getPendingExpirationInterval() {
		return pendingExpirationInterval;
	}

	public void setPendingExpirationInterval(int pendingExpirationInterval) {
		this.pendingExpirationInterval = pendingExpirationInterval;
	}

	public ArrayList<State> getAuthorizationLifecycleStates() {
		return authorizationLifecycleStates;
	}

	public void setAuthorizationLifecycleStates(ArrayList<State> authorizationLifecycleStates) {
		this.authorizationLifecycleStates = authorizationLifecycleStates;
	}

	public ArrayList<String> getAuthorizedRelatedChangeTypes() {
		return authorizedRelatedChangeTypes;
	}

	public void setAuthorizedRelatedChangeTypes(ArrayList<String> authorizedRelatedChangeTypes) {
		this.authorizedRelatedChangeTypes = authorizedRelatedChangeTypes;
	}

	public Map<String, Set<String>> getAuthorizedSecurityLabelValues() {
		return authorizedSecurityLabelValues;
	}

	public void setAuthorizedSecurityLabelValues(Map<String, Set<String>> authorizedSecurityLabelValues) {
		this.authorizedSecurityLabelValues = authorizedSecurityLabelValues;
	}

	public WTContainerRef getContainerRef() {
		return containerRef;
	}

	public void setContainerRef(WTContainerRef containerRef) {
		this.containerRef = containerRef;
	}

	public boolean getCreateFolders() {
		return createFolders;
	}

	public void setCreateFolders(boolean createFolders) {
		this.createFolders = createFolders;
	}

	public String[] getFolders() {
		return folders;
	}

	public void setFolders(String[] folders) {
		this.folders = folders;
	}

	public String getFolderPath() {
		return folderPath;
	}

	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}

	public boolean getUseApprovedLifecycleState() {
		return useApprovedLifecycleState;
	}

	public void setUseApprovedLifecycleState(boolean useApprovedLifecycleState) {
		this.useApprovedLifecycleState = useApprovedLifecycleState;
	}

	public State getLifecycleState() {
		return lifecycleState;
	}

	public void setLifecycleState(State lifecycleState) {
		this.lifecycleState = lifecycleState;
	}

	public String toString() {
		return "AgreementAttributes: name=" + name + ", number=" + number + ", type=" + externalTypeId + ", start=" + startDate
				+ ", end=" + endDate + ", container=" + containerRef + ", folders="
				+ (createFolders ? Arrays.toString(folders) : folderPath);
	}
}
