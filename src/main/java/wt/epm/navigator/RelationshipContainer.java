package wt.epm.navigator;

import wt.util.WTException;

public abstract class RelationshipContainer<T extends RelationshipContainer<T>>
{
   private RelationshipList includes = null;

   protected RelationshipContainer()
   {
   }

   protected RelationshipContainer(RelationshipContainer<T> another)
   {
      if (another.includes != null) {
         this.includes = another.includes.duplicate();
      }
   }

   public RelationshipList getIncludes()
   {
      return includes;
   }

   public static class RelationshipConnection
   {
      private final String alias;
      private final Connector connector;
      private final Relationship relationship;
      private final int recursionDepth;

      public RelationshipConnection(String alias, Connector connector, Relationship relationship)
      {
         this(alias, connector, relationship, 1);
      }

      /**
       * @param recursionDepth the levels to navigate; below 0 until no new objects are reached
       */
      public RelationshipConnection(String alias, Connector connector, Relationship relationship, int recursionDepth)
      {
         this.alias = alias;
         this.connector = connector;
         this.relationship = relationship;
         this.recursionDepth = recursionDepth;
      }

      public String getId()
      {
         return alias;
      }

      public Connector getConnector()
      {
         return connector;
      }

      public Relationship getRelationship()
      {
         return relationship;
      }

      public boolean isRecursion()
      {
         return recursionDepth != 1;
      }

      public int getRecursionDepth()
      {
         return recursionDepth;
      }

      public final Selector getSelector(ExecutionContext executionContext) throws WTException
      {
         return resolveSelector(executionContext);
      }

      protected Selector resolveSelector(ExecutionContext executionContext) throws WTException
      {
         return executionContext.getNavigator().getCollector().getDefaultSelector();
      }
   }
}
