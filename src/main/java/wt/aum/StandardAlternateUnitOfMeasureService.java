package wt.aum;

import java.io.Serializable;
import java.util.Iterator;

import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.part.Quantity;
import wt.part.QuantityUnit;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.util.WTException;

/**
 * Registers the persistence listeners that validate alternate units and cascade their deletion. It
 * also converts quantities between the default unit and the alternate units.
 */
public class StandardAlternateUnitOfMeasureService extends StandardManager
	implements AlternateUnitOfMeasureService, Serializable {

    private static final String RESOURCE = "wt.aum.aumResource";
    private static final String CLASSNAME = StandardAlternateUnitOfMeasureService.class.getName();


	/**
	 * Gets the classname for the conceptual class of the service.
	 **/
	public String getConceptualClassname() {
		return CLASSNAME;
	}
	
   
    /**
     * Performs start up tasks for the service: registers the pre-store,
     * pre-delete and pre-modify event listeners.
     **/    
    public void performStartupProcess()
    {
        // Before a store, each AlternateUnitLink in the batch is checked by its validation
        // delegate and then by the built-in rules. Any throw vetoes the whole store.
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {

            public void notifyVetoableMultiObjectEvent(Object ev)
                throws WTException
            {
              WTCollection eventTarget = (WTCollection)(WTCollection)((PersistenceManagerEvent)ev).getEventTarget();
              if(eventTarget.containsInstance(wt.aum.AlternateUnitLink.class))
              {
                  callValidateAddDelegate(eventTarget.subCollection(wt.aum.AlternateUnitLink.class).persistableIterator());
                  // The duplicate check compares each link against alternate units already
                  // persisted for its assignable and against earlier links in the same batch.
                  validateAddUpdateAlternateUnitOfMeasure(eventTarget.subCollection(wt.aum.AlternateUnitLink.class).persistableIterator());
              }
            }
        }, PersistenceManagerEvent.generateEventKey("PRE_STORE"));
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {

            public void notifyVetoableMultiObjectEvent(Object ev)
                throws WTException
            {
              WTCollection eventTarget = (WTCollection)(WTCollection)((PersistenceManagerEvent)ev).getEventTarget();
              // Deleting an assignable first deletes every alternate unit reached through its
              // links.
              if(eventTarget.containsInstance(wt.aum.AlternateUnitAssignable.class))
                  deleteAssociatedAlternateUnitOfMeasures(eventTarget.subCollection(wt.aum.AlternateUnitAssignable.class).persistableIterator());
              if(eventTarget.containsInstance(wt.aum.AlternateUnitLink.class))
              {
                  // For a deleted link, the delegate runs first so that it can veto before the
                  // link's alternate unit is deleted.
                  callValidateDeleteDelegate(eventTarget.subCollection(wt.aum.AlternateUnitLink.class).persistableIterator());
                  deleteAssociatedAlternateUnitOfMeasures(eventTarget.subCollection(wt.aum.AlternateUnitLink.class).persistableIterator());
              }
            }
        }, PersistenceManagerEvent.generateEventKey("PRE_DELETE"));
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {

            public void notifyVetoableMultiObjectEvent(Object ev)
                throws WTException
            {
              WTCollection eventTarget = (WTCollection)(WTCollection)((PersistenceManagerEvent)ev).getEventTarget();
              // Both checks below take the links of the modified alternate units, each holding its
              // modified unit.
              if(eventTarget.containsInstance(wt.aum.AlternateUnitOfMeasure.class))
              {
                  java.util.List links = new java.util.ArrayList();
                  for(Iterator units = eventTarget.subCollection(wt.aum.AlternateUnitOfMeasure.class).persistableIterator(); units.hasNext();)
                  {
                      AlternateUnitOfMeasure unit = (AlternateUnitOfMeasure)units.next();
                      QueryResult unitLinks = PersistenceHelper.manager.navigate(unit, AlternateUnitLink.ALTERNATE_UNIT_ASSIGNABLE_ROLE, AlternateUnitLink.class, false);
                      while(unitLinks.hasMoreElements())
                      {
                          AlternateUnitLink link = (AlternateUnitLink)unitLinks.nextElement();
                          link.setRoleBObject(unit);
                          links.add(link);
                      }
                  }
                  callValidateUpdateDelegate(links.iterator());
                  validateAddUpdateAlternateUnitOfMeasure(links.iterator());
              }
              // Check that no AlternateUnitOfMeasure equals the AlternateUnitAssignable default unit
              if(eventTarget.containsInstance(wt.aum.AlternateUnitAssignable.class))
                  validateUpdateAlternateUnitAssignable(eventTarget.subCollection(wt.aum.AlternateUnitAssignable.class).persistableIterator());
            }
        }, PersistenceManagerEvent.generateEventKey("PRE_MODIFY"));
    }
    

  public static StandardAlternateUnitOfMeasureService newStandardAlternateUnitOfMeasureService() throws WTException {
    StandardAlternateUnitOfMeasureService _singleservice = new StandardAlternateUnitOfMeasureService();
    _singleservice.initialize();
    return _singleservice;
  }
    
  /**
  * Navigates and retrieves all valid AlternateUnitOfMeasure objects associated to a specified AlternateUnitAssignable object.
  * @param alternateunitassignable - AlternateUnitAssignable object.
  * @return QueryResult - A query result holding all valid AlternateUnitOfMeasure objects associated to AlternateUnitAssignable.
  */

  public QueryResult getAlternateUnitOfMeasures(AlternateUnitAssignable alternateunitassignable) throws WTException
  {
    // Follows the "alternateUnit" role of AlternateUnitLink, so the result holds
    // AlternateUnitOfMeasure objects.
    QueryResult qrAtt = PersistenceHelper.manager.navigate(alternateunitassignable, "alternateUnit", AlternateUnitLink.class);
    return qrAtt;
  }
    
  /**
  * Converts a specified quantity to another quantity using a specified unit.
  * @param alternateunitassignable - AlternateUnitAssignable object. 
  * @param quantity - Quantity object.
  * @param unit - QuantityUnit object.
  * @return Quantity - A Quantity object holding the converted quantity of the specified quantity in a different unit.
  */    

  public Quantity convertTo(AlternateUnitAssignable alternateunitassignable, Quantity quantity, QuantityUnit unit)throws WTException
  {
    // The input must already be in the assignable's default unit, otherwise error 003 is raised.
    if(!quantity.getUnit().equals(alternateunitassignable.getDefaultUnit()))
      throw new WTException("wt.aum.aumResource", "003", null);
    Quantity newquantity = Quantity.newQuantity();
    QueryResult qresult = getAlternateUnitOfMeasures(alternateunitassignable);
    boolean unitexist = false;
    for(; qresult.hasMoreElements();)
    {
      AlternateUnitOfMeasure alternateunit = (AlternateUnitOfMeasure)qresult.nextElement();
      if(alternateunit.getUnit().equals(unit))
      {
         unitexist = true;
         // Multiplies by numerator, then divides by denominator. With numerator 12 and denominator
         // 1, an amount of 2 becomes 24.
         newquantity.setAmount(quantity.getAmount() * alternateunit.getNumerator() / alternateunit.getDenominator());
         newquantity.setUnit(unit);
         // The first alternate unit that matches the requested unit wins.
         break;
      }
    }

    // A target unit with no matching alternate unit raises error 004.
    if(!unitexist)
      throw new WTException("wt.aum.aumResource", "004", null);
    return newquantity;
  }

  /**
  * Converts a specified quantity to the default unit of the specified AlternateUnitAssignable object.
  * @param alternateunitassignable - AlternateUnitAssignable object. 
  * @param quantity - Quantity object.
  * @return Quantity - A Quantity object holding the converted quantity of the specified quantity in the default unit.
  */
  
  public Quantity convertFrom(AlternateUnitAssignable alternateunitassignable, Quantity quantity) throws WTException
  {
    QuantityUnit oldunit = quantity.getUnit();
    Quantity newquantity = Quantity.newQuantity();  
    QueryResult qresult = getAlternateUnitOfMeasures(alternateunitassignable);
    boolean unitexist = false;
    for(; qresult.hasMoreElements();)
    {
      AlternateUnitOfMeasure alternateunit = (AlternateUnitOfMeasure)qresult.nextElement();
      if(alternateunit.getUnit().equals(oldunit))
      {
        unitexist = true;
        // This is the inverse of convertTo: 24 times 1 divided by 12 gives 2 in the default unit.
        // A quantity already in the default unit finds no match and raises 004, because stores
        // reject an alternate unit equal to the default.
        newquantity.setAmount(quantity.getAmount() * alternateunit.getDenominator() / alternateunit.getNumerator());
        newquantity.setUnit(alternateunitassignable.getDefaultUnit());
        break;
      }
    }

    if(!unitexist)
      throw new WTException("wt.aum.aumResource", "004", null);
    return newquantity;
  }

  /**
  * A private method that validate adding and updating an AlternateUnitOfMeasure object. 
  * If an unsupported operation is requested, an exception is thrown.
  * @param iterator - Iterator of persistence eventTarget objects. 
  * @throws WTException
  */
  
  private void validateAddUpdateAlternateUnitOfMeasure(Iterator iterator) throws WTException
  {
    java.util.List checked = new java.util.ArrayList();
    while(iterator.hasNext()) 
    {
        AlternateUnitLink alternateunitlink = (AlternateUnitLink)iterator.next();
        AlternateUnitAssignable alternateassign = alternateunitlink.getAlternateUnitAssignable();
        AlternateUnitOfMeasure alternateunit = alternateunitlink.getAlternateUnit();    
        // A link without an assignable is rejected with 002 before its default unit is read.
        if(alternateassign == null)
            throw new WTException("wt.aum.aumResource", "002", null);    
        // An alternate unit may not repeat the assignable's default unit (005).
        if(alternateassign.getDefaultUnit().equals(alternateunit.getUnit()))
            throw new WTException("wt.aum.aumResource", "005", null);

        //Verify that the specified Alternate Unit does not exist
        QueryResult qresult = getAlternateUnitOfMeasures(alternateassign);
        // Rejects a unit that the assignable already has as another alternate unit (001).
        if(qresult != null)
        {
           while(qresult.hasMoreElements())
           {
              AlternateUnitOfMeasure persisted = (AlternateUnitOfMeasure)qresult.nextElement();
              if(!PersistenceHelper.isEquivalent(persisted, alternateunit) && persisted.getUnit().equals(alternateunit.getUnit()))
               throw new WTException("wt.aum.aumResource", "001", null);
           }
        }
        // Rejects a unit that an earlier link in the same batch gives to the same assignable (001).
        for(Iterator prior = checked.iterator(); prior.hasNext();)
        {
           AlternateUnitLink prev = (AlternateUnitLink)prior.next();
           if(alternateassign.equals(prev.getAlternateUnitAssignable()) && prev.getAlternateUnit() != alternateunit
              && prev.getAlternateUnit().getUnit().equals(alternateunit.getUnit()))
               throw new WTException("wt.aum.aumResource", "001", null);
        }
        checked.add(alternateunitlink);
    }
  }

  /**
  * A private method that validate updating an AlternateUnitAssignable object. 
  * If an unsupported operation is requested, an exception is thrown.
  * @param iterator - Iterator of persistence eventTarget objects. 
  * @throws WTException
  */
  private void validateUpdateAlternateUnitAssignable(Iterator iterator) throws WTException
  {
    while(iterator.hasNext()) 
    {
        AlternateUnitAssignable alternateunitassignable = (AlternateUnitAssignable)iterator.next();
        // Null entries are skipped.
        if(alternateunitassignable != null)
        {
           QuantityUnit defaultunit = alternateunitassignable.getDefaultUnit();
           QueryResult qresult = getAlternateUnitOfMeasures(alternateunitassignable);
           if (qresult != null)
           {
               while(qresult.hasMoreElements())
               {
                  QuantityUnit alternateUnit = ((AlternateUnitOfMeasure)qresult.nextElement()).getUnit();
                  // Stops a modified default unit from matching an existing alternate unit. The
                  // error text includes that unit's display text.
                  if(alternateUnit.equals(defaultunit))
                      throw new WTException("wt.aum.aumResource", "006",
                                            new String[]{alternateUnit.getDisplay()});
               }
           }            
        }       
    }  
  }
    
  /**
  * A private method to trigger validateAddAlternateUnitOfMeasure delegate.
  * @param iterator - Iterator of persistence eventTarget objects. 
  * @throws WTException
  */  
  private void callValidateAddDelegate(Iterator iterator) throws WTException
  {
      while(iterator.hasNext()) 
      {
          // A delegate is looked up for each link. A throw from it vetoes the event.
          AlternateUnitLink alternateunitlink = (AlternateUnitLink)iterator.next();
          (new AlternateUnitOfMeasureDelegateFactory()).getAlternateUnitOfMeasureValidationDelegate((alternateunitlink)).validateAddAlternateUnitOfMeasure(alternateunitlink);
      }
  }
    
  /**
  * A private method to trigger validateDeleteAlternateUnitOfMeasure delegate.
  * @param iterator - Iterator of persistence eventTarget objects. 
  * @throws WTException
  */  
  private void callValidateDeleteDelegate(Iterator iterator) throws WTException
  {
      while(iterator.hasNext())
      {
         AlternateUnitLink alternateunitlink = (AlternateUnitLink)iterator.next();
         (new AlternateUnitOfMeasureDelegateFactory()).getAlternateUnitOfMeasureValidationDelegate((alternateunitlink)).validateDeleteAlternateUnitOfMeasure(alternateunitlink);      
      }
  }

  /**
  * A private method to trigger validateUpdateAlternateUnitOfMeasure delegate.
  * @param iterator - Iterator of persistence eventTarget objects. 
  * @throws WTException
  */  
  private void callValidateUpdateDelegate(Iterator iterator) throws WTException
  {
      while(iterator.hasNext()) 
      {
         AlternateUnitLink alternateunitlink = (AlternateUnitLink)iterator.next();
           (new AlternateUnitOfMeasureDelegateFactory()).getAlternateUnitOfMeasureValidationDelegate((alternateunitlink)).validateUpdateAlternateUnitOfMeasure(alternateunitlink);
      }
  }
     
  /**
  * A private method that deletes AlternateUnitOfMeasure objects associated 
  * to the AlternateUnitAssignable or AlternateUnitLink objects in the iterator.
  * @param iterator - Iterator of persistence eventTarget objects. 
  * @throws WTException
  */
  
  private void deleteAssociatedAlternateUnitOfMeasures(Iterator iterator) throws WTException
  {
      while(iterator.hasNext()) 
      {
          Object eventTarget = iterator.next();
          // An assignable loses all of its alternate units, while a link loses only its own
          // alternate unit. Other objects and null alternate units are ignored.
          if((eventTarget instanceof AlternateUnitAssignable)) 
          {
              QueryResult alternateunits = getAlternateUnitOfMeasures((AlternateUnitAssignable)eventTarget);
              if(alternateunits != null) 
              {
                  while(alternateunits.hasMoreElements())
                  {
                      AlternateUnitOfMeasure alternateunit = (AlternateUnitOfMeasure)alternateunits.nextElement();
                      if(alternateunit != null)
                          PersistenceHelper.manager.delete(alternateunit);
                  }                 
              }
          }
          else if((eventTarget instanceof wt.aum.AlternateUnitLink))
          {
                AlternateUnitOfMeasure alternateunit = ((AlternateUnitLink)eventTarget).getAlternateUnit();
                if(alternateunit != null)
                    PersistenceHelper.manager.delete(alternateunit);
          }
      }
  }


    
}
