package wt.access;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;
import com.ptc.windchill.annotations.metadata.SupportedAPI;

import wt.conflict.ConflictType;

@GenAsEnumeratedType(
    superClass = ConflictType.class,
    supportedAPI = SupportedAPI.PUBLIC
)
public class AccessControlConflictType extends _AccessControlConflictType {

    private static final long serialVersionUID = 1L;

    /**
     * Protected so that values come from the static constants instead of being built with new by
     * callers.
     */
    protected AccessControlConflictType() {
    }

    /**
     * Conflict raised when the owner of an object would lose access to it.
     */
    public static final ConflictType OWNER_LOSING_ACCESS = toAccessControlConflictType(
        "OWNER_LOSING_ACCESS");
}
