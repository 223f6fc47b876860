package wt.epm.supportingdata;

import wt.fc.ForeignKeyLink;

public class HolderSupportingData extends ForeignKeyLink {

    static final long serialVersionUID = 1;

    public static final String HOLDER_ROLE = "holder";
    public static final String SUPPORTING_DATA_ROLE = "supportingData";

    public EPMSupportingDataHolder getHolder() {
        return (EPMSupportingDataHolder) getRoleAObject();
    }

    public EPMSupportingData getSupportingData() {
        return (EPMSupportingData) getRoleBObject();
    }
}
