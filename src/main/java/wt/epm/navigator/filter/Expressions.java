package wt.epm.navigator.filter;

import wt.epm.navigator.AttributeAlias;
import wt.epm.navigator.ClassAlias;
import wt.epm.navigator.Filter;
import wt.epm.util.EPMContainerHelper;
import wt.fc.ObjectIdentifier;
import wt.inf.container.WTContainerRef;

/**
 * Expressions on the container of the objects of a query.
 */
public final class Expressions
{
   private static final String CONTAINER_ID = "containerReference.key.id";
   private static final String CONTAINER_CLASS = "containerReference.key.classname";

   private Expressions()
   {
   }

   /**
    * @return an expression that holds when the objects of every given class are in PDM, not in
    *         a project.
    */
   public static Expression inPDM(ClassAlias... aliases)
   {
      Expression result = null;
      for (ClassAlias alias : aliases) {
         Expression inPDM = new SimpleExpression(new AttributeAlias(alias, CONTAINER_CLASS), Filter.Membership.NOT_IN,
               EPMContainerHelper.getProjectClasses());
         result = (result == null) ? inPDM : new CompoundExpression(result, Filter.LogicalCondition.AND, inPDM);
      }
      return result;
   }

   /**
    * @return an expression that holds when the objects of both classes are in one project.
    */
   public static Expression inSameProject(ClassAlias left, ClassAlias right)
   {
      Expression sameContainer = new AttributeExpression(new AttributeAlias(left, CONTAINER_ID), Filter.Comparison.EQUAL,
            new AttributeAlias(right, CONTAINER_ID));
      Expression inProject = new SimpleExpression(new AttributeAlias(left, CONTAINER_CLASS), Filter.Membership.IN,
            EPMContainerHelper.getProjectClasses());
      return new CompoundExpression(sameContainer, Filter.LogicalCondition.AND, inProject);
   }

   /**
    * @return an expression that holds when the objects of the class are in the given project.
    */
   public static Expression inProject(WTContainerRef project, ClassAlias alias)
   {
      return new SimpleExpression(new AttributeAlias(alias, CONTAINER_ID), Filter.Comparison.EQUAL,
            Long.valueOf(((ObjectIdentifier) project.getKey()).getId()));
   }
}
