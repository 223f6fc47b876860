package wt.ixb.handlers.forattributes;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.List;

import wt.facade.ixb.IxbElement;
import wt.facade.ixb.IxbHndHelperConstants;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ElementImporter;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.ixb.publicforhandlers.imp.IXBImpConflictSet;
import wt.team.TeamHelper;
import wt.team.TeamManaged;
import wt.team.TeamTemplate;
import wt.util.WTException;

/**
 * Export/import of the team template of a TeamManaged object, identified by the template name.
 */
@ExportableType(handlerType="Attribute", className=TeamManaged.class, generateCode=true)
public class ExpImpForTeamAttr extends _ExpImpForTeamAttr {

	@Override
	public void exportAttribute(Object ob, IxbElement element, Exporter exporter) throws WTException {
		if (ob instanceof TeamManaged && ((TeamManaged) ob).getTeamTemplateId() != null) {
			element.addValue(IxbHndHelperConstants.XML_ATTR_TEAM, ((TeamManaged) ob).getTeamTemplateId().getName());
		}
	}

	@Override
	public void checkConflictForAttribute(Object ob, IxbElement element, Importer importer) throws WTException {
		String teamName = element.getValue(IxbHndHelperConstants.XML_ATTR_TEAM);
		if (teamName != null && TeamHelper.service.getTeamTemplate(teamName) == null) {
			String sourceOid = importer.generalConflictSet.getCurrentObjectID();
			importer.generalConflictSet.addConflict(IXBConflictType.TEAM_NOT_FOUND,
					new IXBImpConflict(IXBImpConflictSet.CONFLICT_RB, "3", new Object[] { sourceOid, teamName, "" },
							IxbHndHelperConstants.XML_ATTR_TEAM, teamName, sourceOid, true),
					element, importer, null);
		}
	}

	@Override
	public void checkConflictForAttributeBatch(List<IxbHndHelper.ElementObjectPair> list, Importer importer,
			ElementImporter elementImporter) throws WTException {
		if (list == null) {
			return;
		}
		for (IxbHndHelper.ElementObjectPair pair : list) {
			if (elementImporter != null) {
				importer.generalConflictSet.setCurrentObjectID(elementImporter.getObjectDisplayID(pair.element, importer));
			}
			checkConflictForAttribute(pair.object, pair.element, importer);
		}
		if (elementImporter != null) {
			importer.generalConflictSet.setCurrentObjectID("");
		}
	}

	@Override
	public Object importAttribute(Object ob, IxbElement element, Importer importer) throws WTException {
		String teamName = element.getValue(IxbHndHelperConstants.XML_ATTR_TEAM);
		if (ob instanceof TeamManaged && teamName != null) {
			TeamTemplate template = TeamHelper.service.getTeamTemplate(teamName);
			if (template != null) {
				return TeamHelper.setTeamTemplate((TeamManaged) ob, template);
			}
		}
		return ob;
	}
}
