package wt.workflow.definer;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectToObjectLink;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;

public class ProcessStepTemplateLink extends ObjectToObjectLink {

    static final long serialVersionUID = 1;

    public static final String PROCESS_ROLE = "process";
    public static final String STEP_ROLE = "step";
    public static final String INPUT_VARIABLE_MAP = "inputVariableMap";
    public static final String OUTPUT_VARIABLE_MAP = "outputVariableMap";

    private WfVariableMap inputVariableMap = new WfVariableMap();
    private WfVariableMap outputVariableMap = new WfVariableMap();

    public static ProcessStepTemplateLink newProcessStepTemplateLink(WfContainerTemplate process, WfTemplateObject step) throws WTException {
        ProcessStepTemplateLink link = new ProcessStepTemplateLink();
        link.setRoleAObject(process);
        link.setRoleBObject(step);
        return link;
    }

    public WfContainerTemplate getProcess() {
        return (WfContainerTemplate) getRoleAObject();
    }

    public WfTemplateObject getStep() {
        return (WfTemplateObject) getRoleBObject();
    }

    public WfVariableMap getInputVariableMap() {
        return inputVariableMap;
    }

    public WfVariableMap getOutputVariableMap() {
        return outputVariableMap;
    }

    public String getConceptualClassname() {
        return ProcessStepTemplateLink.class.getName();
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(inputVariableMap);
        output.writeObject(outputVariableMap);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        inputVariableMap = (WfVariableMap) input.readObject();
        outputVariableMap = (WfVariableMap) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setSmallObject(INPUT_VARIABLE_MAP, inputVariableMap);
        output.setSmallObject(OUTPUT_VARIABLE_MAP, outputVariableMap);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        inputVariableMap = (WfVariableMap) input.getSmallObject(INPUT_VARIABLE_MAP);
        outputVariableMap = (WfVariableMap) input.getSmallObject(OUTPUT_VARIABLE_MAP);
    }
}
