package wt.iba.value.service;

import wt.services.ManagerServiceFactory;

public class IBAValueHelper {

   public static final IBAValueService service = (IBAValueService) ManagerServiceFactory.getDefault().getManager(IBAValueService.class);
}
