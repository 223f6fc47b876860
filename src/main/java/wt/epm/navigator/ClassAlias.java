package wt.epm.navigator;

import java.io.Serializable;

import wt.epm.navigator.query.NavigatorQuery;
import wt.util.WTException;

public class ClassAlias implements Serializable
{
   private static final long serialVersionUID = 1L;

   public static final ClassAlias SEED = new ClassAlias("SEED", "S");
   public static final ClassAlias LINK = new ClassAlias("LINK", "L");
   public static final ClassAlias OTHERSIDE = new ClassAlias("OTHERSIDE", "O");
   public static final ClassAlias SEED_MASTER = new ExtendedAlias(SEED, ExtendedAlias.Extension.MASTER);
   public static final ClassAlias OTHERSIDE_MASTER = new ExtendedAlias(OTHERSIDE, ExtendedAlias.Extension.MASTER);

   private final String name;
   private final String queryAlias;

   protected ClassAlias(String name, String queryAlias)
   {
      this.name = name;
      this.queryAlias = queryAlias;
   }

   public String getName()
   {
      return name;
   }

   public String getQueryAlias()
   {
      return queryAlias;
   }

   public ClassAlias resolveAlias(NavigatorQuery query) throws WTException
   {
      return this;
   }

   public AttributeAlias resolveAttribute(AttributeAlias alias, boolean needed) throws WTException
   {
      return alias;
   }

   @Override
   public String toString()
   {
      return name;
   }
}
