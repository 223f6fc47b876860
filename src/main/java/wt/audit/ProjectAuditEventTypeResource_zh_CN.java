package wt.audit;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The RBUUID value ties this class to the bundle id wt.audit.ProjectAuditEventType, and the _zh_CN
 * suffix marks it as the Simplified Chinese variant, so only the labels change here while every
 * key string must match its counterpart for the same event exactly.
 */
@RBUUID("wt.audit.ProjectAuditEventType")
public final class ProjectAuditEventTypeResource_zh_CN extends WTListResourceBundle {
   /* Object Events selectable for auditing. */

   // PersistenceManagerEvents
   @RBEntry("创建")
   public static final String PERSISTENCE_POST_STORE = "*/wt.fc.PersistenceManagerEvent/POST_STORE";

   @RBEntry("修改")
   public static final String PERSISTENCE_POST_MODIFY = "*/wt.fc.PersistenceManagerEvent/POST_MODIFY";

   /**
    * PRE_DELETE and the PRE_REMOVE entry below carry the identical label, so a user sees two
    * separate event keys under one name in any list built from this bundle.
    */
   @RBEntry("删除")
   public static final String PERSISTENCE_PRE_DELETE = "*/wt.fc.PersistenceManagerEvent/PRE_DELETE";

   @RBEntry("删除")
   public static final String PERSISTENCE_PRE_REMOVE = "*/wt.fc.PersistenceManagerEvent/PRE_REMOVE";

   // WorkInProgressServiceEvents
   @RBEntry("检入")
   public static final String WIP_POST_CHECKIN = "*/wt.vc.wip.WorkInProgressServiceEvent/POST_CHECKIN";

   @RBEntry("检出")
   public static final String WIP_POST_CHECKOUT = "*/wt.vc.wip.WorkInProgressServiceEvent/POST_CHECKOUT";

   @RBEntry("撤消检出")
   public static final String WIP_POST_UNDO_CHECKOUT = "*/wt.vc.wip.WorkInProgressServiceEvent/POST_UNDO_CHECKOUT";

   /* VersionControl Events */

   @RBEntry("回滚至前一个小版本，移除较新的小版本")
   public static final String VC_POST_ROLLBACK = "*/wt.vc.VersionControlServiceEvent/POST_ROLLBACK";

   /**
    * Both version-control entries come from VersionControlServiceEvent; the rollback label above
    * spells out that newer iterations are removed, while NEW_VERSION is labelled simply as a
    * revision.
    */
   @RBEntry("修订")
   public static final String VC_NEW_VERSION = "*/wt.vc.VersionControlServiceEvent/NEW_VERSION";

   /* Workflow Events */

   @RBEntry("工作流状态更改")
   public static final String WF_PROCESS_STATE_CHANGED = "*/wt.workflow.engine.WfEngineServiceEvent/PROCESS_STATE_CHANGED";

   @RBEntry("工作流活动状态更改")
   public static final String WF_ACTIVITY_STATE_CHANGED = "*/wt.workflow.engine.WfEngineServiceEvent/ACTIVITY_STATE_CHANGED";

   @RBEntry("工作流变量更改")
   public static final String WF_PROCESS_CONTEXT_CHANGED = "*/wt.workflow.engine.WfEngineServiceEvent/PROCESS_CONTEXT_CHANGED";

   @RBEntry("工作流活动变量更改")
   public static final String WF_ACTIVITY_CONTEXT_CHANGED = "*/wt.workflow.engine.WfEngineServiceEvent/ACTIVITY_CONTEXT_CHANGED";

   /* Project Management Events */

   @RBEntry("项目管理节点创建")
   public static final String PROJMGMT_NODE_CREATION = "*/wt.projmgmt.ProjMgmtServiceEvent/NODE_CREATION";

   /**
    * STATE_CHANGE and STATUS_CHANGE are distinct event names; the next entry labels STATUS_CHANGE
    * as a change of health status so the two stay apart in the list.
    */
   @RBEntry("项目管理状态更改")
   public static final String PROJMGMT_STATE_CHANGE = "*/wt.projmgmt.ProjMgmtServiceEvent/STATE_CHANGE";

   @RBEntry("项目管理健康状况更改")
   public static final String PROJMGMT_STATUS_CHANGE = "*/wt.projmgmt.ProjMgmtServiceEvent/STATUS_CHANGE";

   @RBEntry("项目管理完成百分比更改")
   public static final String PROJMGMT_PERCENT_CHANGE = "*/wt.projmgmt.ProjMgmtServiceEvent/PERCENT_CHANGE";

   @RBEntry("项目管理估计完成日期更改")
   public static final String PROJMGMT_FINISH_CHANGE = "*/wt.projmgmt.ProjMgmtServiceEvent/FINISH_CHANGE";

   @RBEntry("项目管理最后期限更改")
   public static final String PROJMGMT_DEADLINE_CHANGE = "*/wt.projmgmt.ProjMgmtServiceEvent/DEADLINE_CHANGE";

   @RBEntry("项目管理对象删除")
   public static final String PROJMGMT_OBJECT_DELETION = "*/wt.projmgmt.ProjMgmtServiceEvent/OBJECT_DELETION";

   @RBEntry("项目管理对象所有者更改")
   public static final String PROJMGMT_OWNER_CHANGE = "*/wt.projmgmt.ProjMgmtServiceEvent/OWNER_CHANGE";

   /**
    * VIEW_CONTENT and EXPORT_OBJECT are ProjMgmtServiceEvent keys like the entries above, yet
    * their labels carry no project-management prefix.
    */
   @RBEntry("查看对象内容")
   public static final String PROJMGMT_VIEW_CONTENT = "*/wt.projmgmt.ProjMgmtServiceEvent/VIEW_CONTENT";

   @RBEntry("导出对象")
   public static final String PROJMGMT_EXPORT_OBJECT = "*/wt.projmgmt.ProjMgmtServiceEvent/EXPORT_OBJECT";

   /* AccessControl Events */

   @RBEntry("Ad hoc 正确更改")
   public static final String ACCESS_AD_HOC_CHANGE = "*/wt.access.AccessControlEvent/AD_HOC_CHANGE";

   /**
    * NOT_AUTHORIZED is labelled as an authorization exception, so a refused access appears as an
    * auditable event next to ad hoc rights changes.
    */
   @RBEntry("授权例外")
   public static final String ACCESS_NOT_AUTHORIZED = "*/wt.access.AccessControlEvent/NOT_AUTHORIZED";

   /* ActionItem Events */

   @RBEntry("已解决措施项")
   public static final String ACTION_ITEM_RESOLVE = "*/wt.meeting.actionitem.ActionItemEvent/RESOLVE";

   @RBEntry("已更新措施项")
   public static final String ACTION_ITEM_UPDATE = "*/wt.meeting.actionitem.ActionItemEvent/UPDATE";

   @RBEntry("已删除措施项")
   public static final String ACTION_ITEM_DELETE = "*/wt.meeting.actionitem.ActionItemEvent/DELETE";

   /* Organization Events */

   @RBEntry("为组添加成员")
   public static final String ORG_ADD_MEMBER = "*/wt.org.OrganizationServicesEvent/ADD_MEMBER";

   /**
    * Both organization events concern group membership, matching the OrganizationServicesEvent
    * names ADD_MEMBER and REMOVE_MEMBER.
    */
   @RBEntry("从组中移除成员")
   public static final String ORG_REMOVE_MEMBER = "*/wt.org.OrganizationServicesEvent/REMOVE_MEMBER";

   /* Forum Events */

   @RBEntry("论坛电子公告或主题的创建")
   public static final String FORUM_NEW_DISCUSSION = "*/wt.workflow.forum.ForumServiceEvent/NEW_DISCUSSION";

   /* IdentityServiceEvent */

   @RBEntry("重命名")
   public static final String IDENTITY_PRE_CHANGE = "*/wt.fc.IdentityServiceEvent/PRE_CHANGE_IDENTITY";

   /* FolderServiceEvent */

   @RBEntry("项已移动到新位置")
   public static final String FOLDER_POST_CHANGE = "*/wt.folder.FolderServiceEvent/POST_CHANGE_FOLDER";

   /* CAD Document rename */

   @RBEntry("更改 CAD 名称")
   public static final String EPM_PRE_CHANGE_CAD_NAME = "*/wt.epm.EPMDocumentManagerEvent/PRE_CHANGE_CAD_NAME";

   /* Team Events */

   @RBEntry("将角色添加至团队")
   public static final String TEAM_ADD_ROLE = "*/wt.team.TeamServiceEvent/ADD_ROLE";

   /**
    * TEAM_REMOVE_ROLE and NM_ORGANIZATION_REMOVE_ROLE below share the event name REMOVE_ROLE, as
    * the two ADD_ROLE entries do; the differing event class keeps each key unique, and the labels
    * say team or organization.
    */
   @RBEntry("从团队中移除角色")
   public static final String TEAM_REMOVE_ROLE = "*/wt.team.TeamServiceEvent/REMOVE_ROLE";

   /* NmOrganization Events */

   @RBEntry("将角色添加至组织")
   public static final String NM_ORGANIZATION_ADD_ROLE = "*/wt.inf.team.NmOrganizationServiceEvent/ADD_ROLE";

   /**
    * Last key of the bundle; a new event added after it needs its own unique key string here and
    * in the matching base bundle.
    */
   @RBEntry("从组织中移除角色")
   public static final String NM_ORGANIZATION_REMOVE_ROLE = "*/wt.inf.team.NmOrganizationServiceEvent/REMOVE_ROLE";

}
