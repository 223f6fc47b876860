package wt.epm.util;

import wt.epm.EPMApplicationType;
import wt.epm.EPMContextHelper;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.supportingdata.EPMSupportingData;
import wt.identity.IdentityFactory;
import wt.util.WTException;

public class EPMApplicationVeto {

    private static final String EPMRESOURCE = "wt.epm.util.EPMResource";

    private final EPMApplicationType application;

    private EPMApplicationVeto(EPMApplicationType application) {
        this.application = application;
    }

    public static EPMApplicationVeto newEPMApplicationVeto() {
        return new EPMApplicationVeto(EPMContextHelper.getApplication());
    }

    public void vetoOperation(Object object, String operation) throws WTException {
        EPMApplicationType owner = null;
        if (object instanceof EPMDocumentMaster) {
            owner = ((EPMDocumentMaster) object).getOwnerApplication();
        } else if (object instanceof EPMDocument) {
            owner = ((EPMDocument) object).getOwnerApplication();
        } else if (object instanceof EPMSupportingData) {
            owner = ((EPMSupportingData) object).getOwnerApplication();
        }
        if (owner != null && !owner.equals(application)) {
            throw new EPMException(EPMRESOURCE, EPMResource.OPERATION_VETOED_BY_OWNER_APPLICATION,
                    new Object[] { IdentityFactory.getDisplayIdentity(object), owner.getDisplay(), operation, application.getDisplay() });
        }
    }
}
