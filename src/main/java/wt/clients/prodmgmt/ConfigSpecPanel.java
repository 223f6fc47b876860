package wt.clients.prodmgmt;

import java.applet.Applet;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.beans.PropertyVetoException;
import java.util.ResourceBundle;

import wt.clients.beans.ViewChoice;
import wt.clients.util.EnumeratedChoice;
import wt.help.HelpContext;
import wt.help.HelpSystem;
import wt.lifecycle.State;
import wt.part.WTPartConfigSpec;
import wt.part.WTPartHelper;
import wt.part.WTPartStandardConfigSpec;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ConfigSpecPanel extends Panel {

    public static final String STATUSMESSAGE = "statusMessage";

    public static final String VALID_CONFIG_SPEC = "validConfigSpec";

    private ConfigSpecItem configSpecItem;
    private Applet applet;
    private HelpContext helpContext;
    private HelpSystem helpSystem;
    ViewChoice viewChoice = new ViewChoice();
    EnumeratedChoice stateChoice = new EnumeratedChoice();

    public ConfigSpecPanel() {
        setLayout(new GridLayout(2, 2, 5, 5));
        ResourceBundle rb = ResourceBundle.getBundle(ConfigSpecDialog.RESOURCE, WTContext.getContext().getLocale());
        viewChoice.setBlankChoiceAllowed(true);
        stateChoice.setBlankChoiceAllowed(true);
        try {
            stateChoice.setEnumeratedTypeClass(State.class);
        } catch (PropertyVetoException e) {
            e.printStackTrace();
        }
        add(new Label(rb.getString("viewLabel")));
        add(viewChoice);
        add(new Label(rb.getString("stateLabel")));
        add(stateChoice);
    }

    public void addNotify() {
        super.addNotify();
        if (configSpecItem == null) {
            try {
                setConfigSpecItem(new ConfigSpecItem(WTPartHelper.service.findWTPartConfigSpec()));
            } catch (PropertyVetoException | WTException e) {
                e.printStackTrace();
                firePropertyChange(STATUSMESSAGE, null, e.getLocalizedMessage());
            }
        }
    }

    public void setApplet(Applet applet) {
        this.applet = applet;
    }

    public ConfigSpecItem getConfigSpecItem() {
        return configSpecItem;
    }

    public void setConfigSpecItem(ConfigSpecItem specItem) throws PropertyVetoException, WTException {
        boolean wasValid = configSpecItem != null;
        configSpecItem = specItem;
        WTPartStandardConfigSpec standard = specItem == null ? null : specItem.getConfigSpec().getStandard();
        viewChoice.setSelectedView(standard == null ? null : standard.getView());
        stateChoice.setSelectedEnumeratedType(standard == null ? null : standard.getLifeCycleState());
        firePropertyChange(VALID_CONFIG_SPEC, wasValid, specItem != null);
    }

    public void save() throws WTException, WTPropertyVetoException {
        if (configSpecItem == null)
            configSpecItem = new ConfigSpecItem(WTPartHelper.service.findWTPartConfigSpec());
        WTPartConfigSpec configSpec = configSpecItem.getConfigSpec();
        if (configSpec.getStandard() == null)
            configSpec.setStandard(WTPartStandardConfigSpec.newWTPartStandardConfigSpec());
        configSpec.getStandard().setView(viewChoice.getSelectedView());
        configSpec.getStandard().setLifeCycleState((State) stateChoice.getSelectedEnumeratedType());
        configSpec.setStandardActive(true);
        configSpec.setBaselineActive(false);
        configSpecItem = new ConfigSpecItem(WTPartHelper.service.saveWTPartConfigSpec(configSpec));
    }

    public void setHelpContext(HelpContext helpContext) {
        this.helpContext = helpContext;
    }

    public void setHelpSystem(HelpSystem helpSystem) {
        this.helpSystem = helpSystem;
    }

    public void initializeHelp() {
        if (helpContext != null)
            helpContext.addComponentHelp(this, "ConfigSpec");
    }
}
