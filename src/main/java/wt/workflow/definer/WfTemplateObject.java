package wt.workflow.definer;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.project.Role;
import wt.util.WTPropertyVetoException;
import wt.workflow.engine.WfDueDate;
import wt.workflow.engine.WfEventConfiguration;
import wt.workflow.engine.WfTransition;

public abstract class WfTemplateObject extends WTObject {

    static final long serialVersionUID = 1;

    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String PARENT_TEMPLATE = "parentTemplate";
    public static final String CONTEXT_SIGNATURE = "contextSignature";
    public static final String TIMING = "timing";
    public static final String EVENT_CONFIGURATION = "eventConfiguration";
    public static final String TRANSITION_CONDITIONS = "transitionConditions";
    public static final String EXECUTION_OPTIONS = "executionOptions";
    public static final String OVERVIEWS = "overviews";
    public static final String ICON_NAME = "iconName";

    public static final long EXTERNALIZATION_VERSION_UID = -4113520983765408733L;

    private String name;
    private String description;
    private ObjectReference parentTemplate;
    private ProcessDataInfo contextSignature;
    private Hashtable<String, Object> timing;
    private WfEventConfiguration eventConfiguration;
    private Hashtable<String, String> transitionConditions;
    private Vector<String> executionOptions;
    private Hashtable<String, String> overviews;
    private String iconName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) throws WTPropertyVetoException {
        this.iconName = iconName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) throws WTPropertyVetoException {
        this.description = description;
    }

    public ObjectReference getParentTemplate() {
        return parentTemplate;
    }

    public void setParentTemplate(ObjectReference parentTemplate) throws WTPropertyVetoException {
        this.parentTemplate = parentTemplate;
    }

    public ProcessDataInfo getContextSignature() {
        if (contextSignature == null)
            contextSignature = new ProcessDataInfo();
        return contextSignature;
    }

    public void setContextSignature(ProcessDataInfo contextSignature) throws WTPropertyVetoException {
        this.contextSignature = contextSignature;
    }

    private Hashtable<String, Object> timing() {
        if (timing == null)
            timing = new Hashtable<String, Object>();
        return timing;
    }

    private WfDueDate dueDate(String key) {
        WfDueDate dueDate = (WfDueDate) timing().get(key);
        if (dueDate == null) {
            dueDate = new WfDueDate();
            timing.put(key, dueDate);
        }
        return dueDate;
    }

    public WfDueDate getDuration() {
        return dueDate("duration");
    }

    public WfDueDate getProcessDuration() {
        return dueDate("processDuration");
    }

    public WfDueDate getTimeToDeadline() {
        return dueDate("timeToDeadline");
    }

    public WfDueDate getTimePastDeadline() {
        return dueDate("timePastDeadline");
    }

    private Vector<Role> overdueRoles() {
        Vector<Role> roles = (Vector<Role>) timing().get("overdueNotificationRoles");
        if (roles == null) {
            roles = new Vector<Role>();
            timing.put("overdueNotificationRoles", roles);
        }
        return roles;
    }

    public Enumeration getOverdueNotificationRoles() {
        return overdueRoles().elements();
    }

    public void addOverdueNotificationRole(Role role) {
        if (!overdueRoles().contains(role))
            overdueRoles().addElement(role);
    }

    public void removeOverdueNotificationRole(Role role) {
        overdueRoles().removeElement(role);
    }

    public WfEventConfiguration getEventConfiguration() {
        if (eventConfiguration == null)
            eventConfiguration = new WfEventConfiguration();
        return eventConfiguration;
    }

    public String getTransitionCondition(WfTransition transition) {
        return transitionConditions == null ? null : transitionConditions.get(transition.toString());
    }

    public void setTransitionCondition(WfTransition transition, String expression) {
        if (transitionConditions == null)
            transitionConditions = new Hashtable<String, String>();
        if (expression == null || expression.trim().length() == 0)
            transitionConditions.remove(transition.toString());
        else
            transitionConditions.put(transition.toString(), expression);
    }

    public boolean isExecutionOption(String option) {
        return executionOptions != null && executionOptions.contains(option);
    }

    public void setExecutionOption(String option, boolean on) {
        if (executionOptions == null)
            executionOptions = new Vector<String>();
        executionOptions.remove(option);
        if (on)
            executionOptions.addElement(option);
    }

    public String getOverview(String language) {
        return overviews == null ? null : overviews.get(language);
    }

    public void setOverview(String language, String text) {
        if (overviews == null)
            overviews = new Hashtable<String, String>();
        if (text == null || text.length() == 0)
            overviews.remove(language);
        else
            overviews.put(language, text);
    }

    public WfVariableInfo getVariableInfo(String name) {
        return getContextSignature().getVariableInfo(name);
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(name);
        output.writeObject(description);
        output.writeObject(parentTemplate);
        output.writeObject(contextSignature);
        output.writeObject(timing);
        output.writeObject(eventConfiguration);
        output.writeObject(transitionConditions);
        output.writeObject(executionOptions);
        output.writeObject(overviews);
        output.writeObject(iconName);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID)
            throw new InvalidClassException(getConceptualClassname(), "Local class not compatible: stream classdesc externalizationVersionUID="
                    + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        super.readExternal(input);
        name = (String) input.readObject();
        description = (String) input.readObject();
        parentTemplate = (ObjectReference) input.readObject();
        contextSignature = (ProcessDataInfo) input.readObject();
        timing = (Hashtable<String, Object>) input.readObject();
        eventConfiguration = (WfEventConfiguration) input.readObject();
        transitionConditions = (Hashtable<String, String>) input.readObject();
        executionOptions = (Vector<String>) input.readObject();
        overviews = (Hashtable<String, String>) input.readObject();
        iconName = (String) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(NAME, name);
        output.setString(DESCRIPTION, description);
        output.writeObject(PARENT_TEMPLATE, parentTemplate, ObjectReference.class, true);
        output.setSmallObject(CONTEXT_SIGNATURE, contextSignature);
        output.setSmallObject(TIMING, timing);
        output.setSmallObject(EVENT_CONFIGURATION, eventConfiguration);
        output.setSmallObject(TRANSITION_CONDITIONS, transitionConditions);
        output.setSmallObject(EXECUTION_OPTIONS, executionOptions);
        output.setSmallObject(OVERVIEWS, overviews);
        output.setString(ICON_NAME, iconName);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        name = input.getString(NAME);
        description = input.getString(DESCRIPTION);
        parentTemplate = (ObjectReference) input.readObject(PARENT_TEMPLATE, parentTemplate, ObjectReference.class, true);
        contextSignature = (ProcessDataInfo) input.getSmallObject(CONTEXT_SIGNATURE);
        timing = (Hashtable<String, Object>) input.getSmallObject(TIMING);
        eventConfiguration = (WfEventConfiguration) input.getSmallObject(EVENT_CONFIGURATION);
        transitionConditions = (Hashtable<String, String>) input.getSmallObject(TRANSITION_CONDITIONS);
        executionOptions = (Vector<String>) input.getSmallObject(EXECUTION_OPTIONS);
        overviews = (Hashtable<String, String>) input.getSmallObject(OVERVIEWS);
        iconName = input.getString(ICON_NAME);
    }
}
