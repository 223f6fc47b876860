package wt.access.agreement;

import wt.services.ManagerServiceFactory;

public class AgreementServerHelper {

    public static final AgreementServiceSvr service = (AgreementServiceSvr) ManagerServiceFactory.getDefault()
            .getManager(AgreementServiceSvr.class);
}
