/*
 * Marker interface, persisted as a Mastered type, that subtypes may extend.
 */
package wt.esi;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import wt.vc.Mastered;

@GenAsPersistable(
   interfaces = Mastered.class,
   extendable = true
)
public interface EnterpriseDataMastered extends _EnterpriseDataMastered {
}
