package wt.events.summary;

import java.io.Serializable;
import java.util.ArrayList;

public class ModifyProductStructureSummaryInfo implements Serializable {

    static final long serialVersionUID = 1;

    private ArrayList usedObjectsAdded;
    private ArrayList usedObjectsRemoved;
    private ArrayList usedObjectsQuanChanged;

    public ArrayList getUsedObjectsAdded() {
        return usedObjectsAdded;
    }

    public void setUsedObjectsAdded(ArrayList usedObjectsAdded) {
        this.usedObjectsAdded = usedObjectsAdded;
    }

    public ArrayList getUsedObjectsRemoved() {
        return usedObjectsRemoved;
    }

    public void setUsedObjectsRemoved(ArrayList usedObjectsRemoved) {
        this.usedObjectsRemoved = usedObjectsRemoved;
    }

    public ArrayList getUsedObjectsQuanChanged() {
        return usedObjectsQuanChanged;
    }

    public void setUsedObjectsQuanChanged(ArrayList usedObjectsQuanChanged) {
        this.usedObjectsQuanChanged = usedObjectsQuanChanged;
    }
}
