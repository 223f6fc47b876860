package wt.part;

import java.io.Serializable;

import wt.effectivity.ConfigurationItem;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.views.View;

public class WTPartEffectivityConfigSpec implements Serializable {

    static final long serialVersionUID = 1;

    View view;
    ConfigurationItem effectiveConfigItem;

    public static WTPartEffectivityConfigSpec newWTPartEffectivityConfigSpec() throws WTException {
        return new WTPartEffectivityConfigSpec();
    }

    public View getView() {
        return view;
    }

    public void setView(View view) throws WTPropertyVetoException {
        this.view = view;
    }

    public ConfigurationItem getEffectiveConfigItem() {
        return effectiveConfigItem;
    }

    public void setEffectiveConfigItem(ConfigurationItem effectiveConfigItem) throws WTPropertyVetoException {
        this.effectiveConfigItem = effectiveConfigItem;
    }
}
