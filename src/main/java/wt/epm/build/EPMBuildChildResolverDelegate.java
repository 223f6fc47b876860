package wt.epm.build;

import wt.build.BuildResolverDelegate;
import wt.epm.EPMDocument;
import wt.epm.modelitems.ModelItemLink;
import wt.epm.modelitems.ModelItemMaster;
import wt.epm.structure.EPMMemberLink;
import wt.fc.collections.WTCollection;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.part.WTPartUsageLink;
import wt.util.WTException;

public interface EPMBuildChildResolverDelegate extends BuildResolverDelegate {

	WTPartMaster getChildPart(WTPart parent, EPMDocument parentDrawingDocument, EPMDocument childDrawingDocument, WTCollection buildRules,
			EPMMemberLink doecLink, WTPartUsageLink duoclLink, WTCollection pulColl) throws WTException;

	WTPartMaster getChildPart(WTPart parent, EPMDocument parentDrawingDocument, ModelItemMaster childDrawingDocument, WTCollection buildRules,
			ModelItemLink doecLink, WTPartUsageLink duoclLink, WTCollection pulColl) throws WTException;
}
