/*
 * Filter-based rule for one project container. In shared mode it keeps non-working-copy iterations
 * inside the project. Otherwise it also accepts iterations whose container id equals the project's
 * id, or that are in PDM. In both modes one InPreferredSolution result filter for the project then
 * trims the rows.
 */
package wt.epm.navigator.configuration;

import java.util.Collections;
import java.util.List;

import wt.epm.navigator.AttributeAlias;
import wt.epm.navigator.ClassAlias;
import wt.epm.navigator.Filter;
import wt.epm.navigator.Filters;
import wt.epm.navigator.configuration.resultfilter.InPreferredSolution;
import wt.epm.navigator.filter.Expressions;
import wt.epm.navigator.filter.SimpleExpression;
import wt.epm.navigator.query.NavigatorQuery;
import wt.epm.util.log.EPMLogHelper;
import wt.fc.ObjectIdentifier;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.util.WTException;

public class ProjectConfigRule extends FilterConfigRule
{
   private WTContainerRef project;
   /**
    * Defaults to shared mode; duplicates copy the current value.
    */
   private boolean mustBeShared = true;

   /**
    * Creates new ProjectConfigRule
    */
   public ProjectConfigRule(WTContainerRef project, Filter... exclude)
   {
      super(exclude);
      this.project = project;
   }

   /**
    * <b>mustBeShared</b> = true:</br>
    * - joins only objects that are in the given project</br>
    * <b>mustBeShared</b> = false:</br>
    * - joins objects whose container is the given project or which are in PDM
    */
   public void setMustBeShared(boolean mustBeShared)
   {
      this.mustBeShared = mustBeShared;
   }

   /**
    * Returns if shared-mode is active
    */
   public boolean mustBeShared()
   {
      return mustBeShared;
   }

   @Override
   public ProjectConfigRule duplicate()
   {
      return new ProjectConfigRule(this);
   }

   protected ProjectConfigRule(ProjectConfigRule rule)
   {
      super(rule);
      project = rule.project;
      mustBeShared = rule.mustBeShared;
   }

   @Override
   public Filter prepareFilter(NavigatorQuery query) throws WTException
   {
      ClassAlias iteratedClass = query.getIteratedClass();
      if (mustBeShared)
      {
         // Shared mode: excludeWorkingCopies AND inProject(project).
         return new Filter(Filters.excludeWorkingCopies(iteratedClass), Filter.Condition.AND, new Filter(
            Expressions.inProject(project, iteratedClass)));
      }
      else
      {
         AttributeAlias containerId =
            new AttributeAlias(iteratedClass, WTContained.CONTAINER_ID);
         // The project reference's key must be an ObjectIdentifier, or the cast throws
         // ClassCastException.
         long vaultId = ObjectIdentifier.class.cast(project.getKey()).getId();
         SimpleExpression incContainer =
            new SimpleExpression(containerId, Filter.Condition.EQUAL, Long.valueOf(vaultId));
         // Gives excludeWorkingCopies AND (containerId = project id OR inPDM).
         return new Filter(Filters.excludeWorkingCopies(iteratedClass), Filter.Condition.AND,
            new Filter(new Filter(incContainer), Filter.Condition.OR, new Filter(
               Expressions.inPDM(iteratedClass))));
      }
   }

   @Override
   public List<ResultFilter> prepareResultFilters(NavigatorQuery query)
      throws WTException
   {
      // Added in both modes, so even non-shared results are trimmed by the project's preferred
      // solution.
      return Collections.singletonList((ResultFilter) new InPreferredSolution(project));
   }

   /**
    * Returns options as string
    */
   @Override
   protected String optionsToString()
   {
      StringBuilder sb = new StringBuilder();

      // Renders as "<project>, mustBeShared=true" plus any parent options after a comma.
      sb.append(EPMLogHelper.toString(project)).append(", mustBeShared=")
         .append(mustBeShared);

      String value = super.optionsToString();
      if (!value.isEmpty())
      {
         sb.append(", ").append(value);
      }
      return sb.toString();
   }
}
