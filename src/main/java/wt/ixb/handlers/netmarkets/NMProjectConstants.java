package wt.ixb.handlers.netmarkets;

public class NMProjectConstants {

	public static final int[] FROM_INDICES = { 0 };

	public static class AclPermissionInfo {
	}

	public static class AdHocAclEntrySetInfo {
	}

	public static class CollabTemplateInfo {
	}

	public static class CsvLoadInfo {
	}

	public static class DocTemplateInfo {
	}

	public static class EngineRuleInfo {
	}

	public static class ExportedRolesInfo {
	}

	public static class FolderAclInfo {
	}

	public static class FolderStructInfo {
	}

	public static class ForumAndNotebookSpecInfo {
	}

	public static class IndexPolicyRulesInfo {
	}

	public static class ObjectIDInfo {
	}

	public static class OrgConfigInfo {
	}

	public static class OrgStructureInfo {
	}

	public static class PreferenceInstanceInfo {
	}

	public static class ProjectEnumTypeInfo {
	}

	public static class ProjectMemberInfo {
	}

	public static class SeedObjectRuleInfo {
	}

	public static class SharedTeamInfo {
	}

	public static class TeamInfo {
	}

	public static class TemplateDocInfo {
	}

	public static class TypeBasedRuleInfo {
	}
}
