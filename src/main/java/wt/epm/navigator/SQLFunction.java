package wt.epm.navigator;

import java.util.LinkedHashSet;
import java.util.Set;

import wt.epm.navigator.query.NavigatorQuery;
import wt.util.WTException;

public class SQLFunction implements Attribute
{
   public static final String BITAND = "BITAND";
   public static final String LPAD = "LPAD";

   private final String name;
   private final Attribute[] arguments;

   public SQLFunction(String name, Attribute... arguments)
   {
      this.name = name;
      this.arguments = arguments;
   }

   @Override
   public String build(NavigatorQuery query) throws WTException
   {
      StringBuilder text = new StringBuilder(name).append('(');
      for (int i = 0; i < arguments.length; i++) {
         text.append(i > 0 ? ", " : "").append(arguments[i].build(query));
      }
      return text.append(')').toString();
   }

   @Override
   public String build(BuildContext context) throws WTException
   {
      StringBuilder text = new StringBuilder(name).append('(');
      for (int i = 0; i < arguments.length; i++) {
         text.append(i > 0 ? ", " : "").append(arguments[i].build(context));
      }
      return text.append(')').toString();
   }

   @Override
   public void resolveAttributes(NavigatorQuery query) throws WTException
   {
      for (Attribute argument : arguments) {
         argument.resolveAttributes(query);
      }
   }

   @Override
   public Set<AttributeAlias> getAttributeAliases()
   {
      Set<AttributeAlias> aliases = new LinkedHashSet<AttributeAlias>();
      for (Attribute argument : arguments) {
         aliases.addAll(argument.getAttributeAliases());
      }
      return aliases;
   }

   @Override
   public String toString()
   {
      StringBuilder text = new StringBuilder(name).append('(');
      for (int i = 0; i < arguments.length; i++) {
         text.append(i > 0 ? ", " : "").append(arguments[i]);
      }
      return text.append(')').toString();
   }
}
