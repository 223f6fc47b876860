package wt.inf.container;

import java.util.HashMap;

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
}
