package wt.access;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

@GenAsEnumeratedType
public class AccessPermissionType extends _AccessPermissionType {

    private static final long serialVersionUID = 1L;

    protected AccessPermissionType() {
    }
}
