package wt.ixb.publicforhandlers.imp;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

import wt.util.WTMessage;

public class IXBImpConflict implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String rbName;
    private final String rbKey;
    private final Object[] params;
    private final String conflictingAttrName;
    private final Object conflictingValue;
    private final String objectId;
    private final boolean overridable;

    public IXBImpConflict(String rbName, String rbKey, Object[] params, String objectId, boolean overridable) {
        this(rbName, rbKey, params, null, null, objectId, overridable);
    }

    public IXBImpConflict(String rbName, String rbKey, Object[] params, String conflictingAttrName, Object conflictingValue,
            String objectId, boolean overridable) {
        this.rbName = rbName;
        this.rbKey = rbKey;
        this.params = params;
        this.conflictingAttrName = conflictingAttrName;
        this.conflictingValue = conflictingValue;
        this.objectId = objectId;
        this.overridable = overridable;
    }

    public String getRBName() {
        return rbName;
    }

    public String getRBKey() {
        return rbKey;
    }

    public Object[] getParams() {
        return params;
    }

    public String getConflictingAttrName() {
        return conflictingAttrName;
    }

    public Object getConflictingValue() {
        return conflictingValue;
    }

    public String getObjectId() {
        return objectId;
    }

    public boolean isOverridable() {
        return overridable;
    }

    public String getConflictDescr() {
        return WTMessage.getLocalizedMessage(rbName, rbKey, params);
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IXBImpConflict)) {
            return false;
        }
        IXBImpConflict other = (IXBImpConflict) o;
        return overridable == other.overridable && Objects.equals(rbName, other.rbName) && Objects.equals(rbKey, other.rbKey)
                && Arrays.equals(params, other.params);
    }

    public int hashCode() {
        return Objects.hash(rbName, rbKey, overridable) * 31 + Arrays.hashCode(params);
    }
}
