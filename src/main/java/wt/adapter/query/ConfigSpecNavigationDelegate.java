package wt.adapter.query;

import com.infoengine.object.factory.Webject;

import wt.fc.BinaryLink;
import wt.util.WTException;
import wt.vc.config.ConfigSpec;

/**
 * An auto-navigation delegate that selects iterations by a config spec; it is handed the link it navigates from.
 */
public abstract class ConfigSpecNavigationDelegate implements NavigationDelegate {

    protected BinaryLink link;

    public void setLink(BinaryLink link) {
        this.link = link;
    }

    /**
     * The config spec that the webject's CONFIG_SPEC parameter names (a ConfigSpec class with a public no-argument
     * constructor), or null.
     */
    public static ConfigSpec getConfigSpec(Webject webject) throws WTException {
        String className = webject.paramValue("CONFIG_SPEC");
        if (className.equals("")) {
            return null;
        }
        try {
            return (ConfigSpec) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new WTException(e);
        }
    }
}
