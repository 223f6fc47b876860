package wt.workflow.definer;

import java.io.Serializable;
import java.util.Vector;

public class WfVariableMap implements Serializable {

    static final long serialVersionUID = 1;

    private Vector<String[]> pairs = new Vector<String[]>();

    public void addPair(WfVariableInfo from, WfVariableInfo to) {
        if (from == null || to == null)
            return;
        removePair(from.getName(), to.getName());
        pairs.addElement(new String[] { from.getName(), to.getName() });
    }

    public void removePair(String from, String to) {
        for (int i = pairs.size() - 1; i >= 0; i--) {
            String[] pair = pairs.elementAt(i);
            if (pair[0].equals(from) && pair[1].equals(to))
                pairs.removeElementAt(i);
        }
    }
}
