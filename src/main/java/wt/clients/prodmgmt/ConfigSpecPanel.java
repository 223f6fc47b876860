package wt.clients.prodmgmt;

import java.applet.Applet;
import java.awt.Panel;
import java.beans.PropertyVetoException;

import wt.help.HelpContext;
import wt.help.HelpSystem;
import wt.part.WTPartConfigSpec;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ConfigSpecPanel extends Panel {

    public static final String STATUSMESSAGE = "statusMessage";

    public static final String VALID_CONFIG_SPEC = "validConfigSpec";

    private ConfigSpecItem configSpecItem;
    private Applet applet;
    private HelpContext helpContext;
    private HelpSystem helpSystem;

    public void setApplet(Applet applet) {
        this.applet = applet;
    }

    public ConfigSpecItem getConfigSpecItem() {
        return configSpecItem;
    }

    public void setConfigSpecItem(ConfigSpecItem specItem) throws PropertyVetoException, WTException {
        boolean wasValid = configSpecItem != null;
        configSpecItem = specItem;
        firePropertyChange(VALID_CONFIG_SPEC, wasValid, specItem != null);
    }

    public void save() throws WTException, WTPropertyVetoException {
        if (configSpecItem == null)
            configSpecItem = new ConfigSpecItem(new WTPartConfigSpec());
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
