package wt.effectivity;

import wt.eff.Eff;
import wt.util.WTException;

public class WTDatedEffectivity extends DatedEffectivity implements Eff {

    static final long serialVersionUID = 1;

    public static WTDatedEffectivity newWTDatedEffectivity() throws WTException {
        WTDatedEffectivity instance = new WTDatedEffectivity();
        instance.initialize();
        return instance;
    }
}
