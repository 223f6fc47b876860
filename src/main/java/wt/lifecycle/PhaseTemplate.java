package wt.lifecycle;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Vector;

import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.project.Role;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.series.SeriesRangeSelector;
import wt.team.RoleActorRoleMap;
import wt.team.RoleRoleMap;
import wt.team.TeamHelper;
import wt.team.WTRoleHolder2;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.workflow.definer.WfProcessDefinition;

public class PhaseTemplate extends WTRoleHolder2 {

    static final long serialVersionUID = 1;

    public static final String NAME = "name";
    public static final String PHASE_STATE = "phaseState";
    public static final String FINAL_PHASE = "finalPhase";
    public static final String PHASE_WORKFLOW_ID_REFERENCE = "phaseWorkflowIdReference";
    public static final String GATE_WORKFLOW_ID_REFERENCE = "gateWorkflowIdReference";
    public static final String SERIES_SELECTOR = "seriesSelector";

    public static final long EXTERNALIZATION_VERSION_UID = 8047714230951586418L;

    private String name;
    private State phaseState;
    private boolean finalPhase;
    private ObjectReference phaseWorkflowIdReference;
    private ObjectReference gateWorkflowIdReference;
    private SeriesRangeSelector seriesSelector;

    public static PhaseTemplate newPhaseTemplate() throws WTException {
        PhaseTemplate instance = new PhaseTemplate();
        instance.initialize();
        return instance;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) throws WTPropertyVetoException {
        this.name = name;
    }

    public State getPhaseState() {
        return phaseState;
    }

    public void setPhaseState(State phaseState) throws WTPropertyVetoException {
        this.phaseState = phaseState;
    }

    public boolean isFinalPhase() {
        return finalPhase;
    }

    public void setFinalPhase(boolean finalPhase) throws WTPropertyVetoException {
        this.finalPhase = finalPhase;
    }

    public ObjectReference getPhaseWorkflowIdReference() {
        return phaseWorkflowIdReference;
    }

    public void setPhaseWorkflowIdReference(ObjectReference phaseWorkflowIdReference) throws WTPropertyVetoException {
        this.phaseWorkflowIdReference = phaseWorkflowIdReference;
    }

    public WfProcessDefinition getPhaseWorkflowId() {
        return phaseWorkflowIdReference == null ? null : (WfProcessDefinition) phaseWorkflowIdReference.getObject();
    }

    public ObjectReference getGateWorkflowIdReference() {
        return gateWorkflowIdReference;
    }

    public void setGateWorkflowIdReference(ObjectReference gateWorkflowIdReference) throws WTPropertyVetoException {
        this.gateWorkflowIdReference = gateWorkflowIdReference;
    }

    public WfProcessDefinition getGateWorkflowId() {
        return gateWorkflowIdReference == null ? null : (WfProcessDefinition) gateWorkflowIdReference.getObject();
    }

    public SeriesRangeSelector getSeriesSelector() {
        return seriesSelector;
    }

    public void setSeriesSelector(SeriesRangeSelector seriesSelector) throws WTPropertyVetoException {
        this.seriesSelector = seriesSelector;
    }

    /**
     * The roles that have participants, actor roles or indirect roles in this phase.
     */
    public Enumeration getRoles() throws WTException {
        Vector roles = new Vector(getRolePrincipalMap().keySet());
        QueryResult actorRoles = TeamHelper.service.findRoleActorRoleMap(null, null, this);
        while (actorRoles.hasMoreElements()) {
            Role role = ((RoleActorRoleMap) actorRoles.nextElement()).getRole();
            if (!roles.contains(role))
                roles.addElement(role);
        }
        QueryResult indirectRoles = findRoleRoleMaps(null);
        while (indirectRoles.hasMoreElements()) {
            Role role = ((RoleRoleMap) indirectRoles.nextElement()).getRole();
            if (!roles.contains(role))
                roles.addElement(role);
        }
        return roles.elements();
    }

    /**
     * The references of the principals in the role.
     */
    public Enumeration getPrincipals(Role role) throws WTException {
        Collection principals = (Collection) getRolePrincipalMap().get(role);
        return principals == null ? new Vector().elements() : new Vector(principals).elements();
    }

    public Enumeration getActorRoleTarget(Role role) throws WTException {
        Vector actorRoles = new Vector();
        QueryResult qr = TeamHelper.service.findRoleActorRoleMap(role, null, this);
        while (qr.hasMoreElements())
            actorRoles.addElement(((RoleActorRoleMap) qr.nextElement()).getActorRole());
        return actorRoles.elements();
    }

    /**
     * The roles whose participants take the role in this phase (its indirect roles).
     */
    public Enumeration getRoleTarget(Role role) throws WTException {
        Vector targets = new Vector();
        QueryResult qr = findRoleRoleMaps(role);
        while (qr.hasMoreElements())
            targets.addElement(((RoleRoleMap) qr.nextElement()).getRoleTarget());
        return targets.elements();
    }

    private QueryResult findRoleRoleMaps(Role role) throws WTException {
        QuerySpec qs = new QuerySpec(RoleRoleMap.class);
        qs.appendWhere(new SearchCondition(RoleRoleMap.class, RoleRoleMap.WTROLE_HOLDER2_REFERENCE + ".key", SearchCondition.EQUAL,
                PersistenceHelper.getObjectIdentifier(this)), new int[] { 0 });
        if (role != null) {
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(RoleRoleMap.class, RoleRoleMap.ROLE, SearchCondition.EQUAL, role.toString()), new int[] { 0 });
        }
        return PersistenceHelper.manager.find(qs);
    }

    public String getConceptualClassname() {
        return PhaseTemplate.class.getName();
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(name);
        output.writeObject(phaseState);
        output.writeBoolean(finalPhase);
        output.writeObject(phaseWorkflowIdReference);
        output.writeObject(gateWorkflowIdReference);
        output.writeObject(seriesSelector == null ? null : seriesSelector.toString());
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID)
            throw new InvalidClassException(getConceptualClassname(), "Local class not compatible: stream classdesc externalizationVersionUID="
                    + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        super.readExternal(input);
        name = (String) input.readObject();
        phaseState = (State) input.readObject();
        finalPhase = input.readBoolean();
        phaseWorkflowIdReference = (ObjectReference) input.readObject();
        gateWorkflowIdReference = (ObjectReference) input.readObject();
        try {
            seriesSelector = toSeriesSelector((String) input.readObject());
        } catch (WTInvalidParameterException e) {
            throw new InvalidClassException(getConceptualClassname(), e.getMessage());
        }
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(NAME, name);
        output.setString(PHASE_STATE, phaseState == null ? null : phaseState.toString());
        output.setBoolean(FINAL_PHASE, finalPhase);
        output.writeObject(PHASE_WORKFLOW_ID_REFERENCE, phaseWorkflowIdReference, ObjectReference.class, true);
        output.writeObject(GATE_WORKFLOW_ID_REFERENCE, gateWorkflowIdReference, ObjectReference.class, true);
        output.setString(SERIES_SELECTOR, seriesSelector == null ? null : seriesSelector.toString());
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        name = input.getString(NAME);
        String state = input.getString(PHASE_STATE);
        try {
            phaseState = (state == null) ? null : State.toState(state);
        } catch (WTInvalidParameterException e) {
            throw new DatastoreException(e);
        }
        finalPhase = input.getBoolean(FINAL_PHASE);
        phaseWorkflowIdReference = (ObjectReference) input.readObject(PHASE_WORKFLOW_ID_REFERENCE, phaseWorkflowIdReference, ObjectReference.class, true);
        gateWorkflowIdReference = (ObjectReference) input.readObject(GATE_WORKFLOW_ID_REFERENCE, gateWorkflowIdReference, ObjectReference.class, true);
        try {
            seriesSelector = toSeriesSelector(input.getString(SERIES_SELECTOR));
        } catch (WTInvalidParameterException e) {
            throw new DatastoreException(e);
        }
    }

    private static SeriesRangeSelector toSeriesSelector(String value) throws WTInvalidParameterException {
        return value == null ? null : SeriesRangeSelector.toSeriesRangeSelector(value);
    }
}
