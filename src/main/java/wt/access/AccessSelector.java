package wt.access;

import java.io.Serializable;

import wt.admin.AdminDomainRef;

public class AccessSelector implements Serializable {

    private static final long serialVersionUID = 1L;

    private AdminDomainRef ownerRef;
    private String typeId;
    private String stateName;

    public static AccessSelector newAccessSelector(AdminDomainRef ownerRef, String typeId, String stateName) {
        AccessSelector selector = new AccessSelector();
        selector.ownerRef = ownerRef;
        selector.typeId = typeId;
        selector.stateName = stateName;
        return selector;
    }

    public AdminDomainRef getOwnerRef() {
        return ownerRef;
    }

    public String getTypeId() {
        return typeId;
    }

    public String getStateName() {
        return stateName;
    }
}
