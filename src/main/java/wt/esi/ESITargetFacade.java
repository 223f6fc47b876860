/*
 * Persistable, Comparable and non-extendable interface that gives read access to a target's
 * number, name, description, a default-for-context flag, and its soft attributes, either as a full
 * list or as one String value looked up by name.
 */
package wt.esi;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import wt.fc.Persistable;
import wt.iba.value.litevalue.AbstractValueView;

@GenAsPersistable(
   interfaces = {Persistable.class, Comparable.class},
   extendable = false 
)
public interface ESITargetFacade extends _ESITargetFacade {
    String getNumber();
    String getName();
    String getDescription();
	boolean isDefaultForContext();
	AbstractValueView[] getAllSoftAttributes();
	String getSoftAttribute(String attributeName);

}
