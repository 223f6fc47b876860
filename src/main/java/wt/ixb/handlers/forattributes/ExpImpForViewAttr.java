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
import wt.ixb.publicforhandlers.imp.IXBImpConflictRB;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.views.Variation1;
import wt.vc.views.Variation2;
import wt.vc.views.View;
import wt.vc.views.ViewHelper;
import wt.vc.views.ViewManageable;

/**
 * Export/import of the view and the view variations of a ViewManageable object.
 */
@ExportableType(handlerType="Attribute", className=ViewManageable.class, generateCode=true)
public class ExpImpForViewAttr extends _ExpImpForViewAttr {

	private static final String RB = "wt.ixb.publicforhandlers.imp.IXBImpConflictRB";

	@Override
	public void exportAttribute(Object ob, IxbElement element, Exporter exporter) throws WTException {
		if (!(ob instanceof ViewManageable)) {
			return;
		}
		ViewManageable manageable = (ViewManageable) ob;
		String viewName = manageable.getViewName();
		if (viewName != null) {
			element.addValue(IxbHndHelperConstants.XML_ATTR_VIEW, viewName);
		}
		if (manageable.getVariation1() != null) {
			element.addValue(IxbHndHelperConstants.XML_ATTR_VARIATION1, manageable.getVariation1().toString());
		}
		if (manageable.getVariation2() != null) {
			element.addValue(IxbHndHelperConstants.XML_ATTR_VARIATION2, manageable.getVariation2().toString());
		}
	}

	@Override
	public void checkConflictForAttribute(Object ob, IxbElement element, Importer importer) throws WTException {
		String viewName = element.getValue(IxbHndHelperConstants.XML_ATTR_VIEW);
		if (viewName != null && ViewHelper.service.getView(viewName) == null) {
			String currentObjectId = importer.generalConflictSet.getCurrentObjectID();
			importer.generalConflictSet.addConflict(IXBConflictType.VIEW_NOT_FOUND,
					new IXBImpConflict(RB, IXBImpConflictRB.VIEW_NOT_FOUND, new Object[] { viewName }, IxbHndHelperConstants.XML_ATTR_VIEW,
							viewName, currentObjectId, false),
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
		if (!(ob instanceof ViewManageable)) {
			return ob;
		}
		ViewManageable manageable = (ViewManageable) ob;
		String viewName = element.getValue(IxbHndHelperConstants.XML_ATTR_VIEW);
		if (viewName != null) {
			View view = ViewHelper.service.getView(viewName);
			if (view != null) {
				ViewHelper.assignToView(manageable, view);
			}
		}
		try {
			String variation1 = element.getValue(IxbHndHelperConstants.XML_ATTR_VARIATION1);
			if (variation1 != null) {
				manageable.setVariation1(Variation1.toVariation1(variation1));
			}
			String variation2 = element.getValue(IxbHndHelperConstants.XML_ATTR_VARIATION2);
			if (variation2 != null) {
				manageable.setVariation2(Variation2.toVariation2(variation2));
			}
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return manageable;
	}
}
