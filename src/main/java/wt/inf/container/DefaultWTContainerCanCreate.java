package wt.inf.container;

import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.access.accessResource;
import wt.introspection.WTIntrospector;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTUser;
import wt.session.SessionServerHelper;
import wt.util.WTException;

public class DefaultWTContainerCanCreate implements WTContainerCanCreate {

   private static final String RESOURCE = "wt.inf.container.containerResource";
   private static final String ACCESS_RESOURCE = "wt.access.accessResource";

   public boolean canCreate(Class containerClass, WTUser user, WTContainerRef parentRef) throws WTException {
      return refusal(containerClass, user, parentRef) == null;
   }

   public void checkCreate(Class containerClass, WTUser user, WTContainerRef parentRef) throws WTException {
      WTException refusal = refusal(containerClass, user, parentRef);
      if (refusal != null) {
         throw refusal;
      }
   }

   private WTException refusal(Class containerClass, WTUser user, WTContainerRef parentRef) throws WTException {
      Class parentClass = parentRef.getReferencedClass();
      if (!isChildClass(containerClass, parentClass)) {
         return new WTContainerException(RESOURCE, containerResource.CONTAINED_IN_CONTAINER, new Object[]{className(containerClass), className(parentClass)});
      }
      if (WTContainerHelper.service.isAdministrator(parentRef, user)) {
         return null;
      }
      boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
      try {
         if (OrgContainer.class.isAssignableFrom(parentClass)) {
            OrgContainer org = (OrgContainer)parentRef.getReferencedContainer();
            WTGroup creators = WTContainerHelper.service.getCreatorsMap(org).getCreatorsGroup(containerClass);
            if (creators != null && OrganizationServicesHelper.manager.isMember(creators, user)) {
               return org.isSubscriber() ? null
                     : new WTContainerException(RESOURCE, containerResource.NO_CREATE_FOR_NONSUBSCRIBING_ORG, new Object[]{className(containerClass), user.getName(), org.getName()});
            }
         }
      } finally {
         SessionServerHelper.manager.setAccessEnforced(enforced);
      }
      return new NotAuthorizedException(ACCESS_RESOURCE, accessResource.NOT_AUTHORIZED, new Object[]{user.getName(), AccessPermission.CREATE, className(containerClass)});
   }

   private static boolean isChildClass(Class containerClass, Class parentClass) {
      for (Class c = parentClass; c != null; c = c.getSuperclass()) {
         WTContainerHelper.ContainerInfo info = WTContainerHelper.containerConfig.getInfo(c);
         if (info != null) {
            for (Class child : info.childClasses) {
               if (child.isAssignableFrom(containerClass)) {
                  return true;
               }
            }
            return false;
         }
      }
      return false;
   }

   private static String className(Class containerClass) throws WTException {
      return WTIntrospector.getClassInfo(containerClass).getDisplayName();
   }
}
