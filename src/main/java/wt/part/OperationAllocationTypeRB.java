package wt.part;

import java.util.ListResourceBundle;

public class OperationAllocationTypeRB extends ListResourceBundle {

    @Override
    protected Object[][] getContents() {
        return new Object[0][];
    }
}
