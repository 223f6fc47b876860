package wt.preference;

import wt.inf.container.ExchangeContainer;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainer;
import wt.org.WTUser;

public class PreferenceInstance extends _PreferenceInstance {
    static final long serialVersionUID = 1;

    public static PreferenceInstance newPreferenceInstance() {
        return new PreferenceInstance();
    }

    public PreferenceDefinition getPreferenceDefinition() {
        return (PreferenceDefinition) thePreferenceDefinitionReference.getObject();
    }

    public WTContainer getWTContainer() {
        return (containerReference == null) ? null : containerReference.getReferencedContainer();
    }

    public WTUser getWTUser() {
        return (userReference == null) ? null : (WTUser) userReference.getObject();
    }

    public Integer getInstanceType() {
        if (userReference != null)
            return Integer.valueOf(16);
        WTContainer container = getWTContainer();
        if (container == null || container instanceof ExchangeContainer)
            return Integer.valueOf(2);
        return Integer.valueOf((container instanceof OrgContainer) ? 4 : 8);
    }
}
