/*
 * Filter-based rule for one workspace. It keeps workspace working copies in the workspace
 * baseline, plus non-original iterations accepted by a nested outside-workspace rule. That nested
 * rule is a ProjectConfigRule when the workspace's container is a project, otherwise a
 * PDMConfigRule. The nested rule's filter is built into this filter. Its result filters run after
 * PreferWorkingCopies. setMustBeShared and mustBeShared pass through to it only in the project
 * case.
 */
package wt.epm.navigator.configuration;

import java.util.ArrayList;
import java.util.List;

import wt.epm.navigator.ClassAlias;
import wt.epm.navigator.Filter;
import wt.epm.navigator.Filters;
import wt.epm.navigator.configuration.resultfilter.PreferWorkingCopies;
import wt.epm.navigator.filter.InBaseline;
import wt.epm.navigator.filter.IsOriginalCopy;
import wt.epm.navigator.query.NavigatorQuery;
import wt.epm.util.EPMContainerHelper;
import wt.epm.util.log.EPMLogHelper;
import wt.epm.workspaces.EPMWorkspace;
import wt.fc.ObjectIdentifier;
import wt.inf.container.WTContainerRef;
import wt.util.WTException;
import wt.vc.wip.WorkInProgressState;

public class WorkspaceConfigRule extends FilterConfigRule
{
   private EPMWorkspace workspace;
   private WTContainerRef container;

   /**
    * False by default, so private working copies and originals count.
    */
   private boolean ignorePrivateWorking = false;

   /**
    * Built once from the container type; every duplicate gets its own deep copy.
    */
   private FilterConfigRule outsideWorkspaceRule;

   /**
    * Attribute path of the work-in-progress state, compared with CHECKED_OUT in notOriginalCopy.
    */
   private static final String WIP_STATE = "checkoutInfo.state";

   /**
    * Creates new WorkspaceConfigRule
    */
   public WorkspaceConfigRule(EPMWorkspace workspace, Filter... exclude)
   {
      super(exclude);

      this.workspace = workspace;
      // getContainer throws an unchecked exception when a WTException occurs, so no null
      // container is handed to isProject.
      this.container = getContainer(workspace);
      // The container type is fixed here; setMustBeShared and mustBeShared rely on it choosing the
      // ProjectConfigRule.
      this.outsideWorkspaceRule =
         EPMContainerHelper.isProject(container) ? new ProjectConfigRule(container)
            : new PDMConfigRule();
   }

   @Override
   public WorkspaceConfigRule duplicate()
   {
      return new WorkspaceConfigRule(this);
   }

   protected WorkspaceConfigRule(WorkspaceConfigRule rule)
   {
      super(rule);
      workspace = rule.workspace;
      container = rule.container;

      ignorePrivateWorking = rule.ignorePrivateWorking;

      // Duplicated so mustBeShared changes on a copy do not reach the original.
      outsideWorkspaceRule = rule.outsideWorkspaceRule.duplicate();
   }

   /**
    * <b>ignorePrivateWorking</b> = false:</br>
    * - private working-copies & originals within given
    * {@link wt.epm.workspaces.EPMWorkspace} are counted, too</br>
    * <b>ignorePrivateWorking</b> = true:</br>
    * - private working-copies & originals within given
    * {@link wt.epm.workspaces.EPMWorkspace} are ignored
    */
   public void setIgnorePrivateWorking(boolean ignorePrivateWorking)
   {
      this.ignorePrivateWorking = ignorePrivateWorking;
   }

   /**
    * Returns if private-working-mode is active
    */
   public boolean ignorePrivateWorking()
   {
      return ignorePrivateWorking;
   }

   /**
    * Only applicable if the workspace's container is a project
    */
   public void setMustBeShared(boolean mustBeShared)
   {
      // Outside a project the call is ignored.
      if (EPMContainerHelper.isProject(container))
      {
         ((ProjectConfigRule)outsideWorkspaceRule).setMustBeShared(mustBeShared);
      }
   }

   /**
    * Always true if the workspace's container is not a project
    */
   public boolean mustBeShared()
   {
      // Outside a project a PDMConfigRule is used, so the answer is true.
      return EPMContainerHelper.isProject(container) ? ((ProjectConfigRule)outsideWorkspaceRule)
         .mustBeShared() : true;
   }

   @Override
   public Filter prepareFilter(NavigatorQuery query) throws WTException
   {
      ClassAlias iteratedClass = query.getIteratedClass();
      // (workingCopiesOnly with the inverse of ignorePrivateWorking AND InBaseline(workspace)) OR
      // (notOriginalCopy AND the outside rule's filter).
      Filter workspaceCopies =
         new Filter(
            new Filter(Filters.workingCopiesOnly(iteratedClass, !ignorePrivateWorking),
               Filter.Condition.AND, new Filter(new InBaseline(iteratedClass, workspace))),
            Filter.Condition.OR, new Filter(notOriginalCopy(iteratedClass), Filter.Condition.AND,
               outsideWorkspaceRule.prepareFilter(query)));
      return workspaceCopies;
   }

   @Override
   public List<ResultFilter> prepareResultFilters(NavigatorQuery query)
      throws WTException
   {
      List<ResultFilter> result = new ArrayList<ResultFilter>();
      // PreferWorkingCopies runs first, then the outside rule's result filters, before any from
      // filterResultsBy.
      result.add(new PreferWorkingCopies());

      result.addAll(outsideWorkspaceRule.prepareResultFilters(query));
      return result;
   }

   private Filter notOriginalCopy(ClassAlias alias)
   {
      // Without ignorePrivateWorking, every original of a copy in the workspace is excluded.
      Filter origInWorkspaceCopies = new Filter(new IsOriginalCopy(alias, workspace));
      if (ignorePrivateWorking)
      {
         Filter onlyPrivate =
            new Filter(alias, WIP_STATE, Filter.Condition.EQUAL, WorkInProgressState.CHECKED_OUT);
         // With ignorePrivateWorking, only originals that are also checked out are excluded.
         origInWorkspaceCopies = new Filter(onlyPrivate, Filter.Condition.AND, origInWorkspaceCopies);
      }

      Filter notOriginal = Filter.negate(origInWorkspaceCopies);
      return notOriginal;
   }

   /**
    * Returns options as string
    */
   @Override
   protected String optionsToString()
   {
      StringBuilder sb = new StringBuilder();

      sb.append(EPMLogHelper.toString(workspace)).append(", container=")
         .append(EPMLogHelper.toString(container))
         .append(", ignorePrivateWorking=").append(ignorePrivateWorking);

      if (EPMContainerHelper.isProject(container))
      {
         // "??" shows only if the container is a project yet the nested rule is not a
         // ProjectConfigRule.
         sb.append(", mustBeShared=").append(
            outsideWorkspaceRule instanceof ProjectConfigRule ? (Object) Boolean.valueOf(((ProjectConfigRule)outsideWorkspaceRule)
               .mustBeShared()) : "??");
      }

      String value = super.optionsToString();
      if (!value.isEmpty())
      {
         sb.append(", ").append(value);
      }
      return sb.toString();
   }

   private static WTContainerRef getContainer(EPMWorkspace workspace)
   {
      try
      {
         ObjectIdentifier containerId =
            (ObjectIdentifier) workspace.getContainerReference().getKey();
         return WTContainerRef.newWTContainerRef(containerId);
      }
      catch (WTException ex)
      {
         // Turns the checked WTException into an unchecked one, so construction fails instead of
         // continuing without a container.
         throw new IllegalStateException(ex);
      }
   }
}
