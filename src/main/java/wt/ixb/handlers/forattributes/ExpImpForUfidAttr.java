package wt.ixb.handlers.forattributes;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ufid.Federatable;
import wt.util.WTException;

public class ExpImpForUfidAttr extends AttributeExporterImporterTemplate {

    @Override
    public void exportAttribute(Object ob, IxbElement element, Exporter exporter) throws WTException {
        if (ob instanceof Federatable) {
            element.addValue("ObjectID/ufid", IxbHndHelper.getUfidString((Federatable) ob, exporter));
        }
    }
}
