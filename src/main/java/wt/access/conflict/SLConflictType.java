/*
 * Defines the security-label conflict as an enumerated ConflictType whose named constant is looked
 * up by key in the value set that _SLConflictType builds.
 */
package wt.access.conflict;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;
import com.ptc.windchill.annotations.metadata.SupportedAPI;

import wt.conflict.ConflictType;

@GenAsEnumeratedType(superClass = wt.conflict.ConflictType.class,
		 				 supportedAPI = SupportedAPI.PUBLIC)
public class SLConflictType extends _SLConflictType
{
   
   	private static final long serialVersionUID = 1158301672374317676L;

    public static final ConflictType SECURITY_LABEL_VALUES_CONFLICT_ON_VERSIONS = toSLConflictType("SECURITY_LABEL_VALUES_CONFLICT_ON_VERSIONS");

    /**
     * protected constructor. Instances are created through SLConflictType.newSLConflictType().
     **/
    protected SLConflictType() { }
}
