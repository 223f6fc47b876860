package wt.events;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.events.eventsResource")
public final class eventsResource extends WTListResourceBundle
{
	@RBEntry("Ad Hoc Change")
	public static final String AD_HOC_CHANGE = "*/wt.access.AccessControlEvent/AD_HOC_CHANGE";

	@RBEntry("Not Authorized")
	public static final String NOT_AUTHORIZED = "*/wt.access.AccessControlEvent/NOT_AUTHORIZED";

	@RBEntry("Pre Change Cad Name")
	public static final String PRE_CHANGE_CAD_NAME = "*/wt.epm.EPMDocumentManagerEvent/PRE_CHANGE_CAD_NAME";

	@RBEntry("Change Identity")
	public static final String CHANGE_IDENTITY_SUMMARY = "*/wt.events.summary.ChangeIdentitySummaryEvent/";

	@RBEntry("Change Process State")
	public static final String CHANGE_WF_PROCESS_STATE_SUMMARY = "*/wt.events.summary.ChangeWfProcessStateSummaryEvent/";

	@RBEntry("Checkin")
	public static final String CHECKIN_SUMMARY = "*/wt.events.summary.CheckinSummaryEvent/";

	@RBEntry("Complete")
	public static final String COMPLETE_SUMMARY = "*/wt.events.summary.CompleteSummaryEvent/";

	@RBEntry("Copy")
	public static final String COPY_SUMMARY = "*/wt.events.summary.CopySummaryEvent/";

	@RBEntry("Create")
	public static final String CREATE_SUMMARY = "*/wt.events.summary.CreateSummaryEvent/";

	@RBEntry("Delete")
	public static final String DELETE_SUMMARY = "*/wt.events.summary.DeleteSummaryEvent/";

	@RBEntry("Export")
	public static final String EXPORT_SUMMARY = "*/wt.events.summary.ExportSummaryEvent/";

	@RBEntry("Import")
	public static final String IMPORT_SUMMARY = "*/wt.events.summary.ImportSummaryEvent/";

	@RBEntry("Markup Annotate")
	public static final String MARKUP_ANNOTATE_SUMMARY = "*/wt.events.summary.MarkupAnnotateSummaryEvent/";

	@RBEntry("Modify Access Policy")
	public static final String MODIFY_ACCESS_POLICY_SUMMARY = "*/wt.events.summary.ModifyAccessPolicySummaryEvent/";

	@RBEntry("Modify Content")
	public static final String MODIFY_CONTENT_SUMMARY = "*/wt.events.summary.ModifyContentSummaryEvent/";

	@RBEntry("Modify Object Access")
	public static final String MODIFY_OBJECT_ACCESS_SUMMARY = "*/wt.events.summary.ModifyObjectAccessSummaryEvent/";

	@RBEntry("Modify Product Structure")
	public static final String MODIFY_PRODUCT_STRUCTURE_SUMMARY = "*/wt.events.summary.ModifyProductStructureSummaryEvent/";

	@RBEntry("Modify Security Labels")
	public static final String MODIFY_SECURITY_LABELS_SUMMARY = "*/wt.events.summary.ModifySecurityLabelsSummaryEvent/";

	@RBEntry("Modify")
	public static final String MODIFY_SUMMARY = "*/wt.events.summary.ModifySummaryEvent/";

	@RBEntry("Modify Team")
	public static final String MODIFY_TEAM_SUMMARY = "*/wt.events.summary.ModifyTeamSummaryEvent/";

	@RBEntry("Move")
	public static final String MOVE_SUMMARY = "*/wt.events.summary.MoveSummaryEvent/";

	@RBEntry("New Share")
	public static final String NEW_SHARE_SUMMARY = "*/wt.events.summary.NewShareSummaryEvent/";

	@RBEntry("Revise New Version")
	public static final String REVISE_NEW_VERSION_SUMMARY = "*/wt.events.summary.ReviseNewVersionSummaryEvent/";

	@RBEntry("Share")
	public static final String SHARE_SUMMARY = "*/wt.events.summary.ShareSummaryEvent/";

	@RBEntry("Source Updated")
	public static final String SOURCE_UPDATED_SUMMARY = "*/wt.events.summary.SourceUpdatedSummaryEvent/";

	@RBEntry("Pre Change Identity")
	public static final String PRE_CHANGE_IDENTITY = "*/wt.fc.IdentityServiceEvent/PRE_CHANGE_IDENTITY";

	@RBEntry("Post Modify")
	public static final String POST_MODIFY = "*/wt.fc.PersistenceManagerEvent/POST_MODIFY";

	@RBEntry("Post Store")
	public static final String POST_STORE = "*/wt.fc.PersistenceManagerEvent/POST_STORE";

	@RBEntry("Pre Delete")
	public static final String PRE_DELETE = "*/wt.fc.PersistenceManagerEvent/PRE_DELETE";

	@RBEntry("Pre Insert")
	public static final String PRE_INSERT = "*/wt.fc.PersistenceManagerEvent/PRE_INSERT";

	@RBEntry("Pre Remove")
	public static final String PRE_REMOVE = "*/wt.fc.PersistenceManagerEvent/PRE_REMOVE";

	@RBEntry("Remove")
	public static final String REMOVE = "*/wt.fc.PersistenceManagerEvent/REMOVE";

	@RBEntry("Post Change Folder")
	public static final String POST_CHANGE_FOLDER = "*/wt.folder.FolderServiceEvent/POST_CHANGE_FOLDER";

	@RBEntry("Check In In Folder")
	public static final String CHECK_IN_IN_FOLDER = "*/wt.folder.FolderSubscriptionEvent/CHECK_IN_IN_FOLDER";

	@RBEntry("Post Create In Folder")
	public static final String POST_CREATE_IN_FOLDER = "*/wt.folder.FolderSubscriptionEvent/POST_CREATE_IN_FOLDER";

	@RBEntry("State Change In Folder")
	public static final String STATE_CHANGE_IN_FOLDER = "*/wt.folder.FolderSubscriptionEvent/STATE_CHANGE_IN_FOLDER";

	@RBEntry("Container Login")
	public static final String CONTAINER_LOGIN = "*/wt.inf.team.ContainerTeamServiceEvent/CONTAINER_LOGIN";

	@RBEntry("Add Role")
	public static final String ADD_ROLE = "*/wt.inf.team.NmOrganizationServiceEvent/ADD_ROLE";

	@RBEntry("Remove Role")
	public static final String REMOVE_ROLE = "*/wt.inf.team.NmOrganizationServiceEvent/REMOVE_ROLE";

	@RBEntry("Delete")
	public static final String DELETE = "*/wt.meeting.actionitem.ActionItemEvent/DELETE";

	@RBEntry("Resolve")
	public static final String RESOLVE = "*/wt.meeting.actionitem.ActionItemEvent/RESOLVE";

	@RBEntry("Update")
	public static final String UPDATE = "*/wt.meeting.actionitem.ActionItemEvent/UPDATE";

	@RBEntry("Add Member")
	public static final String ADD_MEMBER = "*/wt.org.OrganizationServicesEvent/ADD_MEMBER";

	@RBEntry("Remove Member")
	public static final String REMOVE_MEMBER = "*/wt.org.OrganizationServicesEvent/REMOVE_MEMBER";

	@RBEntry("Deadline Change")
	public static final String DEADLINE_CHANGE = "*/wt.projmgmt.ProjMgmtServiceEvent/DEADLINE_CHANGE";

	@RBEntry("Export Object")
	public static final String EXPORT_OBJECT = "*/wt.projmgmt.ProjMgmtServiceEvent/EXPORT_OBJECT";

	@RBEntry("Finish Change")
	public static final String FINISH_CHANGE = "*/wt.projmgmt.ProjMgmtServiceEvent/FINISH_CHANGE";

	@RBEntry("Node Creation")
	public static final String NODE_CREATION = "*/wt.projmgmt.ProjMgmtServiceEvent/NODE_CREATION";

	@RBEntry("Object Deletion")
	public static final String OBJECT_DELETION = "*/wt.projmgmt.ProjMgmtServiceEvent/OBJECT_DELETION";

	@RBEntry("Owner Change")
	public static final String OWNER_CHANGE = "*/wt.projmgmt.ProjMgmtServiceEvent/OWNER_CHANGE";

	@RBEntry("Percent Change")
	public static final String PERCENT_CHANGE = "*/wt.projmgmt.ProjMgmtServiceEvent/PERCENT_CHANGE";

	@RBEntry("State Change")
	public static final String STATE_CHANGE = "*/wt.projmgmt.ProjMgmtServiceEvent/STATE_CHANGE";

	@RBEntry("Status Change")
	public static final String STATUS_CHANGE = "*/wt.projmgmt.ProjMgmtServiceEvent/STATUS_CHANGE";

	@RBEntry("View Content")
	public static final String VIEW_CONTENT = "*/wt.projmgmt.ProjMgmtServiceEvent/VIEW_CONTENT";

	@RBEntry("Post Sb Checkin Event")
	public static final String POST_SB_CHECKIN_EVENT = "*/wt.sandbox.SandboxServiceCheckinEvent/POST_SB_CHECKIN_EVENT";

	@RBEntry("Add Role")
	public static final String TEAM_ADD_ROLE = "*/wt.team.TeamServiceEvent/ADD_ROLE";

	@RBEntry("Remove Role")
	public static final String TEAM_REMOVE_ROLE = "*/wt.team.TeamServiceEvent/REMOVE_ROLE";

	@RBEntry("New Version")
	public static final String NEW_VERSION = "*/wt.vc.VersionControlServiceEvent/NEW_VERSION";

	@RBEntry("Post Rollback")
	public static final String POST_ROLLBACK = "*/wt.vc.VersionControlServiceEvent/POST_ROLLBACK";

	@RBEntry("Post Checkin")
	public static final String POST_CHECKIN = "*/wt.vc.wip.WorkInProgressServiceEvent/POST_CHECKIN";

	@RBEntry("Post Checkout")
	public static final String POST_CHECKOUT = "*/wt.vc.wip.WorkInProgressServiceEvent/POST_CHECKOUT";

	@RBEntry("Post Undo Checkout")
	public static final String POST_UNDO_CHECKOUT = "*/wt.vc.wip.WorkInProgressServiceEvent/POST_UNDO_CHECKOUT";

	@RBEntry("Activity Context Changed")
	public static final String ACTIVITY_CONTEXT_CHANGED = "*/wt.workflow.engine.WfEngineServiceEvent/ACTIVITY_CONTEXT_CHANGED";

	@RBEntry("Activity State Changed")
	public static final String ACTIVITY_STATE_CHANGED = "*/wt.workflow.engine.WfEngineServiceEvent/ACTIVITY_STATE_CHANGED";

	@RBEntry("Process Context Changed")
	public static final String PROCESS_CONTEXT_CHANGED = "*/wt.workflow.engine.WfEngineServiceEvent/PROCESS_CONTEXT_CHANGED";

	@RBEntry("Process State Changed")
	public static final String PROCESS_STATE_CHANGED = "*/wt.workflow.engine.WfEngineServiceEvent/PROCESS_STATE_CHANGED";

	@RBEntry("New Discussion")
	public static final String NEW_DISCUSSION = "*/wt.workflow.forum.ForumServiceEvent/NEW_DISCUSSION";
}
