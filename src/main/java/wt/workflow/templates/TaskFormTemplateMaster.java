package wt.workflow.templates;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.vc.Mastered;

public class TaskFormTemplateMaster extends WTObject implements Mastered {

    static final long serialVersionUID = 1;

    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String ENABLED = "enabled";
    public static final String TASK_TYPE = "taskType";
    public static final String TYPE_FORMAT = "typeFormat";
    public static final String PBO_CLASS = "pboClass";
    public static final String SERIES = "series";

    public static final long EXTERNALIZATION_VERSION_UID = -1640329508712377146L;

    private String name;
    private String description;
    private boolean enabled = true;
    private String taskType;
    private String typeFormat;
    private String pboClass;
    private String series;

    public String getName() {
        return name;
    }

    public void setName(String name) throws WTPropertyVetoException {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) throws WTPropertyVetoException {
        this.description = description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) throws WTPropertyVetoException {
        this.enabled = enabled;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) throws WTPropertyVetoException {
        this.taskType = taskType;
    }

    public String getTypeFormat() {
        return typeFormat;
    }

    public void setTypeFormat(String typeFormat) throws WTPropertyVetoException {
        this.typeFormat = typeFormat;
    }

    public String getPboClass() {
        return pboClass;
    }

    public void setPboClass(String pboClass) throws WTPropertyVetoException {
        this.pboClass = pboClass;
    }

    public String getSeries() {
        return series;
    }

    public void setSeries(String series) {
        this.series = series;
    }

    public String getConceptualClassname() {
        return TaskFormTemplateMaster.class.getName();
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(name);
        output.writeObject(description);
        output.writeBoolean(enabled);
        output.writeObject(taskType);
        output.writeObject(typeFormat);
        output.writeObject(pboClass);
        output.writeObject(series);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID)
            throw new InvalidClassException(getConceptualClassname(), "Local class not compatible: stream classdesc externalizationVersionUID="
                    + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        super.readExternal(input);
        name = (String) input.readObject();
        description = (String) input.readObject();
        enabled = input.readBoolean();
        taskType = (String) input.readObject();
        typeFormat = (String) input.readObject();
        pboClass = (String) input.readObject();
        series = (String) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(NAME, name);
        output.setString(DESCRIPTION, description);
        output.setBoolean(ENABLED, enabled);
        output.setString(TASK_TYPE, taskType);
        output.setString(TYPE_FORMAT, typeFormat);
        output.setString(PBO_CLASS, pboClass);
        output.setString(SERIES, series);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        name = input.getString(NAME);
        description = input.getString(DESCRIPTION);
        enabled = input.getBoolean(ENABLED);
        taskType = input.getString(TASK_TYPE);
        typeFormat = input.getString(TYPE_FORMAT);
        pboClass = input.getString(PBO_CLASS);
        series = input.getString(SERIES);
    }
}
