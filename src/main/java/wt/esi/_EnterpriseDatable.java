/*
 * Marker type combining Typed, Versioned, ViewManageable, Workable and WTContained, adding no
 * members.
 */
package wt.esi;

import wt.inf.container.WTContained;
import wt.type.Typed;
import wt.vc.Versioned;
import wt.vc.views.ViewManageable;
import wt.vc.wip.Workable;

public interface _EnterpriseDatable extends Typed, Versioned, ViewManageable, Workable, WTContained {
}
