package wt.facade.dataops.objectcol;

import wt.fc.Persistable;

/**
 * An object that a collection rule supplies data for, on role A of a
 * {@link wt.dataops.objectcol.CriteriaSupportDataLink} (a replica vault for a replication rule).
 */
public interface CriteriaSupportData extends Persistable {
}
