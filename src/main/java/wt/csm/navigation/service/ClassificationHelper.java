package wt.csm.navigation.service;

import wt.services.ServiceFactory;

public class ClassificationHelper {

    public static final ClassificationService service = ServiceFactory.getService(ClassificationService.class);
}
