package wt.ixb.publicforhandlers.imp;

import java.util.ArrayList;
import java.util.List;

public class ExistObjConflictSet {

    private final List<ExistObjConflict> conflicts = new ArrayList<ExistObjConflict>();

    public synchronized void addConflict(ExistObjConflict conflict) {
        conflicts.add(conflict);
    }
}
