package wt.epm.navigator;

import wt.util.WTException;

public class EPMNavigator
{
   private final EPMNavigatorSession session;
   private final Collector collector;

   public EPMNavigator(EPMNavigatorSession session, Collector collector)
   {
      this.session = session;
      this.collector = collector;
   }

   public EPMNavigatorSession getSession()
   {
      return session;
   }

   public Collector getCollector()
   {
      return collector;
   }

   /**
    * Navigates the relationship from the seeds, with the relationships included or joined to it.
    * @param levels the levels to navigate; below 0 until no new objects are reached
    */
   public void navigate(SeedSource seeds, Relationship relationship, int levels) throws WTException
   {
      RelationshipContainer.RelationshipConnection connection = new RelationshipContainer.RelationshipConnection(null, Connector.SEED,
            relationship, levels);
      new ExecutionContext(new NavigationContextImpl(), seeds, connection).execute();
   }

   public class NavigationContextImpl
   {
      public EPMNavigator getNavigator()
      {
         return EPMNavigator.this;
      }
   }
}
