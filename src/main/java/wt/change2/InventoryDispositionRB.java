package wt.change2;

import java.util.ListResourceBundle;

public class InventoryDispositionRB extends ListResourceBundle {

    @Override
    protected Object[][] getContents() {
        return new Object[0][];
    }
}
