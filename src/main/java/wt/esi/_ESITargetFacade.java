/*
 * Marker type joining Persistable and Comparable, adding no members.
 */
package wt.esi;

import wt.fc.Persistable;

public interface _ESITargetFacade extends Persistable, Comparable {
}
