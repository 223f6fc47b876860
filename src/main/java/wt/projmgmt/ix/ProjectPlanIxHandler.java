package wt.projmgmt.ix;

import java.sql.Timestamp;

import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.inf.container.WTContainerHelper;
import wt.ixb.handlers.netmarkets.ProjectIXUtils;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.IxbHelper;
import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;
import wt.pds.StatementSpec;
import wt.projmgmt.execution.ProjectPlan;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ProjectPlanIxHandler extends ClassExporterImporterTemplate
{
	@Override
	public void exportObject(Object obj, Exporter exporter) throws WTException
	{
		IxbDocument doc = IxbHelper.newIxbDocument();
		exportPlan((ProjectPlan) obj, doc.createRootElement("projectPlan"), exporter);
		exporter.storeDocument(doc);
	}

	public void exportPlan(ProjectPlan plan, IxbElement planElement, Exporter exporter) throws WTException
	{
		IxbElement info = planElement.addElement("executionInfo");
		info.addValue("name", plan.getName());
		if (plan.getPlannedFinish() != null)
			info.addValue("plannedFinish", plan.getPlannedFinish().toString());
	}

	@Override
	public Object findAmongExistingObjectsInternal(IxbElement element, Importer importer) throws WTException
	{
		QuerySpec spec = new QuerySpec(ProjectPlan.class);
		spec.appendWhere(WTContainerHelper.getWhereContainerIs(importer.getTargetContainerRef()), new int[] { 0 });
		spec.appendAnd();
		spec.appendWhere(new SearchCondition(ProjectPlan.class, ProjectPlan.NAME, SearchCondition.EQUAL,
				element.getElement("executionInfo").getValue("name")), new int[] { 0 });
		QueryResult result = PersistenceHelper.manager.find((StatementSpec) spec);
		return result.hasMoreElements() ? result.nextElement() : null;
	}

	@Override
	public Object createObject(IxbElement element, Importer importer) throws WTException
	{
		ProjectIXUtils.checkTag(element, "projectPlan");
		IxbElement info = element.getElement("executionInfo");
		ProjectPlan plan = new ProjectPlan();
		try
		{
			plan.setName(info.getValue("name"));
			String finish = info.getValue("plannedFinish");
			if (finish != null)
				plan.setPlannedFinish(Timestamp.valueOf(finish));
			WTContainerHelper.setContainer(plan, importer.getTargetContainerRef());
		}
		catch (WTPropertyVetoException e)
		{
			throw new WTException(e);
		}
		return plan;
	}

	@Override
	public int getImportPriority() throws WTException
	{
		return 42;
	}
}
