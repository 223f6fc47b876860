package wt.ixb.objectset;

import java.util.Enumeration;

import wt.filter.NavigationCriteria;
import wt.inf.container.WTContainerRef;
import wt.util.WTException;
import wt.vc.config.ConfigSpec;

/**
 * Provides a template implementation of the ObjectSetGenerator interface.
 * It implements the setters/getters for the context.
 */
public abstract class ObjectSetGeneratorTemplate
   extends ObjectSetHandlerTemplate
   implements ObjectSetGenerator {

   private static final String RESOURCE = "wt.ixb.objectset.objectsetResource";
   private static final String CLASSNAME = ObjectSetGeneratorTemplate.class.getName();

   /**
    * Both fields stay null until their setters are called, and the getters return them unchanged.
    */
   private WTContainerRef containerRef;
   private NavigationCriteria navigationCriteria;

   ////////////////////////////////////////////////////////////////////////////
   //
   //  Interface/Abstract class open to implementation
   //
   ////////////////////////////////////////////////////////////////////////////

   /**
    * Computes the set of objects impacted by this generator, triggering the visitor for each.
    */
   public abstract void iterate(ObjectVisitor otor) throws WTException;

   /**
    * Returns an iterator over a set of objects corresponding to the impact of this generator.
    * Throws an exception in case of error.
    */
   public abstract Enumeration iterate() throws WTException;

   /**
    * May be overridden by subclass.
    * By default, ignores the page size and just executes iterate().
    */
   public boolean iteratePerPage(ObjectVisitor otor, int objectsPerPage) throws WTException {
      // by default, just apply it.
      iterate(otor);
      // Always returns true, because the whole set is handled in one pass; objectsPerPage is not
      // used here.
      return true;
   }

   ////////////////////////////////////////////////////////////////////////////
   //
   //  Context management (fixed)
   //
   ////////////////////////////////////////////////////////////////////////////

   /**
    * Sets the container reference used by the generator.
    */
   public void setContainerRef(WTContainerRef inContainerRef) {
      // Null is accepted and simply clears the stored reference.
      containerRef = inContainerRef;
   }

   /**
    * Returns the container reference used by the generator.
    */
   public WTContainerRef getContainerRef() {
      return containerRef;
   }

   /**
    * Set the configSpec
    */
   public void setConfigSpec(ConfigSpec inConfigSpec) {
      // ignored by default
   }

   /**
    * Set the NavigationCriteria
    */
   public void setNavigationCriteria(NavigationCriteria inNC) {
      // Stored as given, without validation; subclasses read it back through
      // getNavigationCriteria().
      navigationCriteria = inNC;
   }

   /**
    * Gets the NavigationCriteria
    */
   public NavigationCriteria getNavigationCriteria() {
      return navigationCriteria;
   }
}
