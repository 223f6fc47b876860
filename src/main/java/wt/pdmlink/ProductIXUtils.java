package wt.pdmlink;

import java.util.Enumeration;

import wt.facade.ixb.IxbElement;
import wt.fc.PersistenceHelper;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.library.WTLibrary;
import wt.ixb.publicforapps.Importer;
import wt.pds.StatementSpec;
import wt.projmgmt.execution.ProjectPlan;
import wt.query.QuerySpec;
import wt.util.WTException;

public class ProductIXUtils {

	public static Enumeration getPlans(WTContainer container) throws WTException {
		QuerySpec spec = new QuerySpec(ProjectPlan.class);
		spec.appendWhere(WTContainerHelper.getWhereContainerIs(container), new int[] { 0 });
		return PersistenceHelper.manager.find((StatementSpec) spec);
	}

	public static WTLibrary importBaseLibraryInfo(WTLibrary library, IxbElement baseElement, Importer importer) throws WTException {
		return (WTLibrary) PersistenceHelper.manager.refresh(library);
	}

	public static PDMLinkProduct importBaseProductInfo(PDMLinkProduct product, IxbElement baseElement, Importer importer) throws WTException {
		return (PDMLinkProduct) PersistenceHelper.manager.refresh(product);
	}
}
