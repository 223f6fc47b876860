package wt.eff;

import java.util.ListResourceBundle;

public class EffTypeModifierRB extends ListResourceBundle {

    @Override
    protected Object[][] getContents() {
        return new Object[0][];
    }
}
