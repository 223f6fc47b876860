/*
 * Marker type joining the Workable, Iterated and Persistable contracts, adding no members.
 */
package wt.associativity;

public interface Associative extends wt.vc.wip.Workable, wt.vc.Iterated, wt.fc.Persistable
{
}
