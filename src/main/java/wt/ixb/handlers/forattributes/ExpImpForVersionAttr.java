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
import wt.ixb.util.IXBVersionHelper;
import wt.series.MultilevelSeries;
import wt.series.SeriesVersionSchemeMismatchException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.IterationIdentifier;
import wt.vc.IterationInfo;
import wt.vc.Iterated;
import wt.vc.OneOffVersioned;
import wt.vc.VersionControlHelper;
import wt.vc.VersionIdentifier;
import wt.vc.Versioned;

/**
 * Export/import of the version and iteration identifiers of versioned and iterated objects.
 */
@ExportableType(handlerType="Attribute", className=Iterated.class, generateCode=true)
public class ExpImpForVersionAttr extends _ExpImpForVersionAttr {

	private static final String INDEX_BASED_IMPORT = "INDEX_BASED_IMPORT";

	@Override
	public void exportAttribute(Object ob, IxbElement element, Exporter exporter) throws WTException {
		if (ob instanceof Versioned) {
			VersionIdentifier vi = VersionControlHelper.getVersionIdentifier((Versioned) ob);
			if (vi != null && vi.getSeries() != null) {
				element.addValue(IxbHndHelperConstants.XML_ATTR_VERSION_ID, vi.getValue());
				element.addValue(IxbHndHelperConstants.XML_ATTR_VERSION_LEVEL, vi.getSeries().getLevel().toString());
				element.addValue(IxbHndHelperConstants.XML_ATTR_VERSION_SERIES, vi.getSeries().getUniqueSeriesName());
				element.addValue(IxbHndHelperConstants.XML_ATTR_VERSION_POSITION,
						Integer.toString(IXBVersionHelper.getVersionIndex(vi)));
			}
			if (ob instanceof OneOffVersioned && VersionControlHelper.isAOneOff((OneOffVersioned) ob)) {
				element.addValue(IxbHndHelperConstants.XML_ATTR_ONE_OFF_VERSION_ID,
						VersionControlHelper.getOneOffVersionIdentifier((OneOffVersioned) ob).getValue());
			}
		}
		if (ob instanceof Iterated) {
			Iterated iterated = (Iterated) ob;
			IterationIdentifier iid = iterated.getIterationIdentifier();
			if (iid != null && iid.getSeries() != null) {
				element.addValue(IxbHndHelperConstants.XML_ATTR_ITERATION_ID, iid.getValue());
				element.addValue(IxbHndHelperConstants.XML_ATTR_ITERATION_SERIES, iid.getSeries().getUniqueSeriesName());
				element.addValue(IxbHndHelperConstants.XML_ATTR_ITERATION_POSITION,
						Integer.toString(IXBVersionHelper.getIterationIndex(iterated)));
			}
			String note = iterated.getIterationInfo() == null ? null : iterated.getIterationInfo().getNote();
			if (note != null) {
				element.addValue(IxbHndHelperConstants.XML_ATTR_ITERATION_NOTE, note);
			}
		}
	}

	@Override
	public void checkConflictForAttribute(Object ob, IxbElement element, Importer importer) throws WTException {
		String versionId = element.getValue(IxbHndHelperConstants.XML_ATTR_VERSION_ID);
		String series = element.getValue(IxbHndHelperConstants.XML_ATTR_VERSION_SERIES);
		String level = element.getValue(IxbHndHelperConstants.XML_ATTR_VERSION_LEVEL);
		if (versionId == null || series == null || level == null || INDEX_BASED_IMPORT.equals(importer.getMethodOfImport())) {
			return;
		}
		try {
			MultilevelSeries.newMultiLevelSeriesFromSeriesName(series).setValueWithValidation(versionId, Integer.parseInt(level));
		} catch (SeriesVersionSchemeMismatchException e) {
			String sourceOid = importer.generalConflictSet.getCurrentObjectID();
			importer.generalConflictSet.addConflict(IXBConflictType.VERSION_NOT_FOUND,
					new IXBImpConflict(IXBImpConflictSet.CONFLICT_RB, "106", new Object[] { sourceOid, versionId },
							IxbHndHelperConstants.XML_ATTR_VERSION_ID, versionId, sourceOid, true),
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
		boolean indexBased = INDEX_BASED_IMPORT.equals(importer.getMethodOfImport());
		if (ob instanceof Versioned) {
			Versioned versioned = (Versioned) ob;
			String series = element.getValue(IxbHndHelperConstants.XML_ATTR_VERSION_SERIES);
			String versionId = element.getValue(IxbHndHelperConstants.XML_ATTR_VERSION_ID);
			String level = element.getValue(IxbHndHelperConstants.XML_ATTR_VERSION_LEVEL);
			String position = element.getValue(IxbHndHelperConstants.XML_ATTR_VERSION_POSITION);
			if (series != null) {
				MultilevelSeries versionSeries = MultilevelSeries.newMultiLevelSeriesFromSeriesName(series);
				if (indexBased) {
					if (position != null) {
						versionSeries = IXBVersionHelper.getSeriesBasedOnIndex(versionSeries, Integer.parseInt(position));
					}
				} else if (versionId != null && level != null) {
					try {
						versionSeries.setValueWithValidation(versionId, Integer.parseInt(level));
					} catch (SeriesVersionSchemeMismatchException e) {
						throw new WTException(e);
					}
				}
				IXBVersionHelper.setNewVersion(versioned, versionSeries);
			}
		}
		if (ob instanceof Iterated) {
			Iterated iterated = (Iterated) ob;
			String position = element.getValue(IxbHndHelperConstants.XML_ATTR_ITERATION_POSITION);
			String iterationId = element.getValue(IxbHndHelperConstants.XML_ATTR_ITERATION_ID);
			try {
				if (iterated.getIterationInfo() == null) {
					iterated.setIterationInfo(IterationInfo.newIterationInfo());
				}
				String index = (indexBased || iterationId == null) ? position : iterationId;
				if (index != null) {
					VersionControlHelper.setIterationIdentifier(iterated, IterationIdentifier.newIterationIdentifier(
							IXBVersionHelper.getIterationSeriesBasedOnIndex(Integer.parseInt(index))));
				}
			} catch (WTPropertyVetoException e) {
				throw new WTException(e);
			}
			String note = element.getValue(IxbHndHelperConstants.XML_ATTR_ITERATION_NOTE);
			if (note != null) {
				iterated.getIterationInfo().setNote(note);
			}
		}
		return ob;
	}
}
