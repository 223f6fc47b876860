package wt.epm.annotation;

import wt.services.ManagerServiceFactory;

public class EPMAnnotationHelper {

    public static final EPMAnnotationService service = (EPMAnnotationService) ManagerServiceFactory.getDefault().getManager(EPMAnnotationService.class);
}
