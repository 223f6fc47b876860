package wt.ixb.objectset;

import java.util.Enumeration;

import wt.filter.NavigationCriteria;
import wt.inf.container.WTContainerRef;
import wt.util.WTException;
import wt.vc.config.ConfigSpec;

/**
 * Defines the interface that must be respected by a generator.
 * A generator is responsible for iterating over a partial set of the ObjectSet.
 */
public interface ObjectSetGenerator extends ObjectSetHandler {
   /**
    * Computes the set of objects impacted by this generator.
    * For each object the given visitor is triggered.
    * Throws an exception in case of error.
    */
   public void iterate(ObjectVisitor otor) throws WTException;

   /**
    * Returns an iterator over a set of objects corresponding to the impact of this generator.
    * Throws an exception in case of error.
    */
   public Enumeration iterate() throws WTException;

   /**
    * Computes the set of objects impacted by this generator.
    * For each object the given visitor is triggered.
    * Will proceed with an amount of objects per access to database as indicated (= volume management).
    * Throws an exception in case of error.
    */
   public boolean iteratePerPage(ObjectVisitor otor, int objectsPerPage) throws WTException;

   /**
    * Configurators. Each optional contextual information can be set.
    */
   public void setContainerRef(WTContainerRef inContainerRef);
   /**
    * May return null if no container reference has been set.
    */
   public WTContainerRef getContainerRef();
   public void setConfigSpec(ConfigSpec inConfigSpec);
   /**
    * A null value is allowed and means no navigation criteria have been set.
    */
   public void setNavigationCriteria(NavigationCriteria inNC);
   public NavigationCriteria getNavigationCriteria();
}
