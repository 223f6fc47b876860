package wt.epm.navigator;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class Connector
{
   public static final Connector SEED = new Connector(ClassAlias.SEED);
   public static final Connector OTHERSIDE = new Connector(ClassAlias.OTHERSIDE);

   private final Set<ClassAlias> keys;

   public Connector(ClassAlias... keys)
   {
      Set<ClassAlias> set = new LinkedHashSet<ClassAlias>();
      Collections.addAll(set, keys);
      this.keys = Collections.unmodifiableSet(set);
   }

   public Set<ClassAlias> getKeys()
   {
      return keys;
   }

   @Override
   public String toString()
   {
      return keys.toString();
   }
}
