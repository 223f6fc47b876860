package wt.epm.navigator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class RelationshipList
{
   private final List<RelationshipContainer.RelationshipConnection> relationships = new ArrayList<RelationshipContainer.RelationshipConnection>();

   public static RelationshipList addRelationships(RelationshipList list, Collection<? extends RelationshipContainer.RelationshipConnection> connections)
   {
      RelationshipList result = list == null ? new RelationshipList() : list;
      result.relationships.addAll(connections);
      return result;
   }

   public List<RelationshipContainer.RelationshipConnection> getRelationships()
   {
      return Collections.unmodifiableList(relationships);
   }

   /**
    * @return the classes whose objects seed the relationships of the list
    */
   public Set<ClassAlias> getKeys()
   {
      Set<ClassAlias> keys = new LinkedHashSet<ClassAlias>();
      for (RelationshipContainer.RelationshipConnection connection : relationships) {
         keys.addAll(connection.getConnector().getKeys());
      }
      return keys;
   }

   public RelationshipList duplicate()
   {
      return addRelationships(null, relationships);
   }
}
