/*
 * Marker type extending Mastered alone, adding no members of its own.
 */
package wt.esi;

import wt.vc.Mastered;

public interface _EnterpriseDataMastered extends Mastered {
}
