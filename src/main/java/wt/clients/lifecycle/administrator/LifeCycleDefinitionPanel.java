package wt.clients.lifecycle.administrator;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ItemEvent;
import java.util.Enumeration;
import java.util.ResourceBundle;

import wt.lifecycle.State;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class LifeCycleDefinitionPanel extends Panel {

    static final long serialVersionUID = 1;

    private static final String RESOURCE = "wt.clients.lifecycle.administrator.LifeCycleAdminRB";

    CLifeCycleTemplate cLifeCycleTemplate;
    boolean createFlag = false;
    boolean viewMode = false;

    TextField nameField = new TextField(30);
    TextArea descriptionArea = new TextArea(3, 30);
    Checkbox enabledCheckbox = new Checkbox();
    Checkbox routingCheckbox = new Checkbox();
    Choice stateChoice = new Choice();
    Button addPhaseButton = new Button();
    Button removePhaseButton = new Button();
    LifeCycleFlow lifeCycleFlow = new LifeCycleFlow();
    State[] states = State.getStateSet();

    public LifeCycleDefinitionPanel() {
        ResourceBundle resources = ResourceBundle.getBundle(RESOURCE, WTContext.getContext().getLocale());
        String colon = resources.getString("8");
        setLayout(new BorderLayout());

        Panel properties = new Panel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 4, 2, 4);
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        c.gridy = 0;
        properties.add(new Label(resources.getString("51") + colon), c);
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        properties.add(nameField, c);
        c.gridx = 0;
        c.gridy = 1;
        c.fill = GridBagConstraints.NONE;
        properties.add(new Label(resources.getString("53") + colon), c);
        c.gridx = 1;
        c.fill = GridBagConstraints.BOTH;
        properties.add(descriptionArea, c);
        c.gridy = 2;
        c.fill = GridBagConstraints.NONE;
        enabledCheckbox.setLabel(resources.getString("19"));
        routingCheckbox.setLabel(resources.getString("19a"));
        Panel flags = new Panel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        flags.add(enabledCheckbox);
        flags.add(routingCheckbox);
        properties.add(flags, c);
        add(properties, BorderLayout.NORTH);

        add(lifeCycleFlow, BorderLayout.CENTER);

        Panel phases = new Panel(new FlowLayout(FlowLayout.LEFT));
        phases.add(new Label(resources.getString("50") + colon));
        for (int i = 0; i < states.length; i++) {
            stateChoice.add(states[i].getDisplay(WTContext.getContext().getLocale()));
        }
        phases.add(stateChoice);
        addPhaseButton.setLabel(resources.getString("35"));
        removePhaseButton.setLabel(resources.getString("34"));
        addPhaseButton.addActionListener(e -> addPhase());
        removePhaseButton.addActionListener(e -> removeSelectedPhase());
        phases.add(addPhaseButton);
        phases.add(removePhaseButton);
        add(phases, BorderLayout.SOUTH);

        lifeCycleFlow.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED && e.getItem() instanceof Phase) {
                State state = ((Phase) e.getItem()).getCPhaseTemplate().getPhaseTemplate().getPhaseState();
                for (int i = 0; i < states.length; i++) {
                    if (states[i].equals(state)) {
                        stateChoice.select(i);
                    }
                }
            }
        });
    }

    public void setCreateFlag(boolean createFlag) {
        this.createFlag = createFlag;
    }

    protected CLifeCycleTemplate getCLifeCycleTemplate() {
        return cLifeCycleTemplate;
    }

    protected void setCLifeCycleTemplate(CLifeCycleTemplate cLifeCycleTemplate) throws WTException {
        this.cLifeCycleTemplate = cLifeCycleTemplate;
        lifeCycleFlow.setCLifeCycleTemplate(cLifeCycleTemplate);
        String name = cLifeCycleTemplate.getName();
        String description = cLifeCycleTemplate.getDescription();
        nameField.setText(name == null ? "" : name);
        descriptionArea.setText(description == null ? "" : description);
        enabledCheckbox.setState(cLifeCycleTemplate.isEnabled());
        routingCheckbox.setState(cLifeCycleTemplate.isRouting());
        try {
            Enumeration phases = cLifeCycleTemplate.getCPhaseTemplateList().elements();
            while (phases.hasMoreElements()) {
                lifeCycleFlow.addPhaseNoSelect(new Phase((CPhaseTemplate) phases.nextElement()));
            }
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        validate();
    }

    protected void setViewMode(boolean viewMode) {
        this.viewMode = viewMode;
        nameField.setEditable(!viewMode);
        descriptionArea.setEditable(!viewMode);
        enabledCheckbox.setEnabled(!viewMode);
        routingCheckbox.setEnabled(!viewMode);
        stateChoice.setEnabled(!viewMode);
        addPhaseButton.setEnabled(!viewMode);
        removePhaseButton.setEnabled(!viewMode);
        lifeCycleFlow.setViewMode(viewMode);
    }

    protected void movePhase(Phase moved, Phase before) {
        try {
            cLifeCycleTemplate.getCPhaseTemplateList().movePhase(moved.getCPhaseTemplate(), before == null ? null : before.getCPhaseTemplate());
        }
        catch (WTException e) {
            Util.displayException(this, e);
        }
        catch (WTPropertyVetoException e) {
            Util.displayException(this, e);
        }
    }

    private void addPhase() {
        try {
            CPhaseTemplate cPhaseTemplate = new CPhaseTemplate(states[stateChoice.getSelectedIndex()]);
            Phase phase = new Phase(cPhaseTemplate);
            int before = lifeCycleFlow.flowEditor.phaseVector.size();
            lifeCycleFlow.addPhase(phase);
            if (lifeCycleFlow.flowEditor.phaseVector.size() > before) {
                cLifeCycleTemplate.getCPhaseTemplateList().addPhase(cPhaseTemplate);
            }
        }
        catch (WTException e) {
            Util.displayException(this, e);
        }
        catch (WTPropertyVetoException e) {
            Util.displayException(this, e);
        }
    }

    private void removeSelectedPhase() {
        Phase phase = lifeCycleFlow.getSelectedItem();
        if (phase == null) {
            return;
        }
        try {
            lifeCycleFlow.removePhase(phase);
            cLifeCycleTemplate.getCPhaseTemplateList().removePhase(phase.getCPhaseTemplate());
        }
        catch (WTException e) {
            Util.displayException(this, e);
        }
        catch (WTPropertyVetoException e) {
            Util.displayException(this, e);
        }
    }

    protected void save() throws WTException {
        String name = cLifeCycleTemplate.getName();
        String description = cLifeCycleTemplate.getDescription();
        boolean enabled = cLifeCycleTemplate.isEnabled();
        boolean routing = cLifeCycleTemplate.isRouting();
        try {
            if (cLifeCycleTemplate.getCPhaseTemplateList().isEmpty()) {
                throw new WTException(RESOURCE, LifeCycleAdminRB.NO_PHASE, null);
            }
            if (nameField.getText().trim().length() == 0) {
                throw new WTException(RESOURCE, LifeCycleAdminRB.NO_LIFECYCLE_NAME, null);
            }
            if (!nameField.getText().equals(cLifeCycleTemplate.getName())) {
                cLifeCycleTemplate.setName(nameField.getText());
            }
            if (!descriptionArea.getText().equals(description == null ? "" : description)) {
                cLifeCycleTemplate.setDescription(descriptionArea.getText());
            }
            if (enabledCheckbox.getState() != cLifeCycleTemplate.isEnabled()) {
                cLifeCycleTemplate.setEnabled(enabledCheckbox.getState());
            }
            if (routingCheckbox.getState() != cLifeCycleTemplate.isRouting()) {
                cLifeCycleTemplate.setRouting(routingCheckbox.getState());
            }
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        if (createFlag) {
            cLifeCycleTemplate.getLifeCycleTemplate().setFolderingInfo(null);
            cLifeCycleTemplate.setFolder(nameField.getText());
        }
        try {
            cLifeCycleTemplate.save();
        }
        catch (WTException e) {
            try {
                cLifeCycleTemplate.setName(name);
                cLifeCycleTemplate.setDescription(description);
                cLifeCycleTemplate.setEnabled(enabled);
                cLifeCycleTemplate.setRouting(routing);
            }
            catch (WTPropertyVetoException v) {
                throw new WTException(v);
            }
            throw e;
        }
        cLifeCycleTemplate.refresh();
        createFlag = false;
    }
}
