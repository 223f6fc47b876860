package wt.epm.navigator.query;

import wt.epm.navigator.Relationship;
import wt.epm.navigator.Selector;

public abstract class AbstractRelationshipHandler implements RelationshipHandler
{
   private final Relationship relationship;
   private final Selector selector;

   protected AbstractRelationshipHandler(Relationship relationship, Selector selector)
   {
      this.relationship = relationship;
      this.selector = selector;
   }

   public Relationship getRelationship()
   {
      return relationship;
   }

   public Selector getSelector()
   {
      return selector;
   }
}
