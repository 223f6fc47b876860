package wt.ixb.tag;

public class IxExistingObjectInfo extends _IxExistingObjectInfo {
    static final long serialVersionUID = 1;
}
