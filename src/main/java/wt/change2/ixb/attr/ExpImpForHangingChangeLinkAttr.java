package wt.change2.ixb.attr;

import wt.change2.HangingChangeLink;
import wt.change2.ixb.ExpImpForHangingChangeLink;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.IxbHndCommonHelper;
import wt.fc.WTReference;
import wt.fc.collections.WTKeyedMap;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.method.MethodLocal;
import wt.ufid.Federatable;
import wt.ufid.Ufid;
import wt.util.WTException;

public class ExpImpForHangingChangeLinkAttr extends AttributeExporterImporterTemplate {

	private static final String ORIGINAL_LINK_UFID = "originalLink/ObjectReference/ufid";
	private static final String INCORP_CHANGE_UFID = "incorpChange/ObjectReference/ufid";

	@Override
	public void exportAttribute(Object ob, IxbElement element, Exporter exporter) throws WTException {
		HangingChangeLink link = (HangingChangeLink) ob;
		exportUfid(link.getOriginalLink(), ExpImpForHangingChangeLink.originalLinkUfids, ORIGINAL_LINK_UFID, element, exporter);
		exportUfid(link.getIncorpChange(), ExpImpForHangingChangeLink.incorpChangeLinkUfids, INCORP_CHANGE_UFID, element, exporter);
	}

	private static void exportUfid(WTReference reference, MethodLocal<WTKeyedMap> prepared, String path, IxbElement element, Exporter exporter)
			throws WTException {
		if (reference == null || reference.getKey() == null)
			return;
		WTKeyedMap ufids = prepared.get();
		Ufid ufid = (ufids == null) ? null : (Ufid) ufids.get(reference);
		element.addValue(path, (ufid != null) ? IxbHndCommonHelper.getUfidXmlImage(ufid)
				: IxbHndHelper.getUfidString((Federatable) reference.getObject(), exporter));
	}
}
