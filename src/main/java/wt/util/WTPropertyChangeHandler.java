package wt.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Collection;
import java.util.Objects;

import org.apache.log4j.Logger;

public abstract class WTPropertyChangeHandler implements PropertyChangeListener {

   private final Logger logger;

   protected WTPropertyChangeHandler(Logger logger) {
      this.logger = logger;
   }

   protected abstract Collection<String> getSignificantPropertyNames();

   protected abstract void handleChange(WTProperties oldProps);

   public void propertyChange(PropertyChangeEvent evt) {
      Object oldValue = evt.getOldValue();
      if (!(oldValue instanceof WTProperties))
         return;
      WTProperties oldProps = (WTProperties) oldValue;
      try {
         WTProperties newProps = WTProperties.getLocalProperties();
         for (String name : getSignificantPropertyNames()) {
            if (!Objects.equals(oldProps.getProperty(name), newProps.getProperty(name))) {
               if (logger.isDebugEnabled())
                  logger.debug("Property " + name + " changed");
               handleChange(oldProps);
               return;
            }
         }
      } catch (IOException e) {
         logger.error("Could not read changed properties", e);
      }
   }
}
