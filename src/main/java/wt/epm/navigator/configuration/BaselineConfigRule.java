/*
 * Emits a config-spec rule that ties navigation to one baseline or one workspace object, held as a
 * Persistable. Both build paths produce a single call named "workspace" when the object is an
 * EPMWorkspace and "baseline" otherwise. The object is passed as the only bound parameter through
 * the StandardConfigRule helpers.
 */
package wt.epm.navigator.configuration;

import wt.epm.navigator.BuildContext;
import wt.epm.navigator.Filter;
import wt.epm.navigator.query.NavigatorQuery;
import wt.epm.util.log.EPMLogHelper;
import wt.epm.workspaces.EPMWorkspace;
import wt.fc.Persistable;
import wt.util.WTException;
import wt.vc.baseline.Baseline;

public class BaselineConfigRule extends StandardConfigRule
{
   /**
    * Holds either the Baseline or the EPMWorkspace given to a constructor; it decides the function
    * name emitted by both build methods.
    */
   private Persistable applyTo;

   /**
    * Creates new BaselineConfigRule
    */
   public BaselineConfigRule(Baseline baseline, Filter... excludes)
   {
      super(excludes);
      applyTo = baseline;
   }

   /**
    * Creates new BaselineConfigRule
    */
   public BaselineConfigRule(EPMWorkspace workspace, Filter... excludes)
   {
      super(excludes);
      applyTo = workspace;
   }

   /**
    * Copies BaselineConfigRule
    */
   @Override
   public BaselineConfigRule duplicate()
   {
      return new BaselineConfigRule(this);
   }

   protected BaselineConfigRule(BaselineConfigRule rule)
   {
      super(rule);
      // Copies the reference only, so a duplicate points at the same baseline or workspace object.
      applyTo = rule.applyTo;
   }

   /**
    * Builds configuration-specification
    */
   @Override
   protected void build(BuildContext context) throws WTException
   {
      // A Baseline yields a rule such as baseline(:param), with the generated parameter bound to
      // that Baseline.
      buildRule(context, applyTo instanceof EPMWorkspace ? "workspace" : "baseline", applyTo);
   }

   @Override
   public void buildRule(NavigatorQuery query) throws WTException
   {
      buildRule(query, applyTo instanceof EPMWorkspace ? "workspace" : "baseline", applyTo);
   }

   /**
    * Returns options as string
    */
   @Override
   protected String optionsToString()
   {
      StringBuilder sb = new StringBuilder();

      sb.append(EPMLogHelper.toString(applyTo));

      String value = super.optionsToString();
      // The parent's options follow a comma only when non-empty, so no trailing separator appears.
      if (!value.isEmpty())
      {
         sb.append(", ").append(value);
      }
      return sb.toString();
   }
}
