package wt.inf.container;

import java.util.HashMap;

import wt.org.WTGroup;
import wt.org.WTPrincipalReference;
import wt.util.WTException;

public class CreatorsMap extends HashMap {
   static final long serialVersionUID = 1;

   private final WTContainerRef container;

   public CreatorsMap(WTContainerRef container) {
      this.container = container;
   }

   public WTContainerRef getContainer() {
      return container;
   }

   public void addMapping(Class containerClass) throws WTException {
      put(containerClass, CreatorsLink.newCreatorsLink(containerClass, container));
   }

   public WTGroup getCreatorsGroup(Class containerClass) throws WTException {
      for (Class c = containerClass; c != null; c = c.getSuperclass()) {
         CreatorsLink link = (CreatorsLink)get(c);
         if (link != null) {
            WTPrincipalReference creators = link.getCreatorsRef();
            return creators == null ? null : (WTGroup)creators.getPrincipal();
         }
      }
      return null;
   }
}
