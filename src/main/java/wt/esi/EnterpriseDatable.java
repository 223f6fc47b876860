/*
 * Marker persistable interface combining the Typed, Versioned, ViewManageable, Workable and
 * WTContained contracts; it adds no methods and permits extension.
 */
package wt.esi;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import wt.inf.container.WTContained;
import wt.type.Typed;
import wt.vc.Versioned;
import wt.vc.views.ViewManageable;
import wt.vc.wip.Workable;

@GenAsPersistable(
   interfaces = {Typed.class, Versioned.class, ViewManageable.class, Workable.class, WTContained.class},
   extendable = true
)
public interface EnterpriseDatable extends _EnterpriseDatable {

}
