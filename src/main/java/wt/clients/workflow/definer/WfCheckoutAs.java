package wt.clients.workflow.definer;

import java.awt.Choice;
import java.awt.FlowLayout;
import java.awt.Label;
import java.awt.Panel;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import wt.project.ActorRole;
import wt.project.Role;
import wt.team.WfRoleHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.workflow.definer.ProcessDataInfo;
import wt.workflow.definer.WfDestination;
import wt.workflow.definer.WfVariableInfo;

final class WfCheckoutAs extends Panel {

    private final WfInternalMethodTemplateEditor wfInternalMethodTemplateEditor;
    private final List<Object> assignees = new ArrayList<Object>();
    final Label checkoutAsLabel = new Label();
    final Choice assigneeChoice = new Choice();

    WfCheckoutAs(WfInternalMethodTemplateEditor wfInternalMethodTemplateEditor) {
        this.wfInternalMethodTemplateEditor = wfInternalMethodTemplateEditor;
        ResourceBundle rb = ResourceBundle.getBundle("wt.clients.workflow.definer.DefinerRB", WTContext.getContext().getLocale());
        setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
        checkoutAsLabel.setText(rb.getString("337"));
        add(checkoutAsLabel);
        add(assigneeChoice);
    }

    void initialize() throws WTException {
        assignees.clear();
        assigneeChoice.removeAll();
        for (Object role : WfRoleHelper.getRoleList())
            if (((Role) role).isSelectable()) {
                assignees.add(role);
                assigneeChoice.add(((Role) role).getDisplay(WTContext.getContext().getLocale()));
            }
        for (ActorRole actor : ActorRole.getActorRoleSet()) {
            assignees.add(actor);
            assigneeChoice.add(actor.getDisplay(WTContext.getContext().getLocale()));
        }
        ProcessDataInfo signature = wfInternalMethodTemplateEditor.getWfTemplate().getContextSignature();
        for (String name : new String[] { "roles", "actors" }) {
            WfVariableInfo info = signature.getVariableInfo(name);
            if (info != null && info.getDefaultValue() instanceof Vector && !((Vector) info.getDefaultValue()).isEmpty()) {
                int index = assignees.indexOf(((Vector) info.getDefaultValue()).firstElement());
                if (index >= 0)
                    assigneeChoice.select(index);
            }
        }
        assigneeChoice.setEnabled(wfInternalMethodTemplateEditor.isEditable());
    }

    void save() throws WTException {
        Object assignee = assigneeChoice.getSelectedIndex() < 0 ? null : assignees.get(assigneeChoice.getSelectedIndex());
        Vector roles = new Vector();
        Vector actors = new Vector();
        if (assignee instanceof ActorRole)
            actors.addElement(assignee);
        else if (assignee != null)
            roles.addElement(assignee);
        setVector("principals", new Vector());
        setVector("roles", roles);
        setVector("actors", actors);
    }

    private void setVector(String name, Vector value) throws WTException {
        ProcessDataInfo signature = wfInternalMethodTemplateEditor.getWfTemplate().getContextSignature();
        WfVariableInfo info = signature.getVariableInfo(name);
        if (info == null) {
            info = WfVariableInfo.newWfVariableInfo();
            info.setName(name);
            info.setTypeName(Vector.class.getName());
            info.setRequired(false);
            info.setVisible(false);
            info.setDestination(WfDestination.LOCAL);
            signature.addVariableInfo(info);
        }
        info.setDefaultValue(value);
    }
}
