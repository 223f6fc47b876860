package wt.epm.navigator.filter;

import java.util.ArrayList;
import java.util.List;

import wt.epm.navigator.AttributeAlias;
import wt.epm.navigator.ClassAlias;
import wt.epm.navigator.ExtendedAlias;
import wt.epm.navigator.query.NavigatorQuery;

public abstract class AbstractExpression implements Expression
{
   @Override
   public boolean isViable(NavigatorQuery query)
   {
      for (AttributeAlias alias : getAttributeAliases()) {
         ClassAlias classAlias = alias.getClassAlias();
         if (query.getFromClass(classAlias) == null && !(classAlias instanceof ExtendedAlias
               && query.getFromClass(((ExtendedAlias) classAlias).getBase()) != null)) {
            return false;
         }
      }
      return true;
   }

   @Override
   public List<Expression> split()
   {
      List<Expression> parts = new ArrayList<Expression>(1);
      parts.add(this);
      return parts;
   }

   @Override
   public abstract AbstractExpression duplicate();

   @Override
   public abstract String toString();
}
