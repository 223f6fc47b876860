package wt.workflow.engine;

import java.util.Enumeration;
import java.util.Vector;

public class WfExternalRecipientList extends Vector {

    static final long serialVersionUID = 1;

    public WfExternalRecipientList() {
    }

    public WfExternalRecipientList(Enumeration addresses) {
        while (addresses.hasMoreElements())
            addElement(addresses.nextElement());
    }
}
