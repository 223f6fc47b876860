package wt.ixb.handlers.forattributes;

import java.util.List;

import wt.fc.PersistenceHelper;
import wt.fc.Persistable;
import wt.ixb.archive.ArchiveHndHelper;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.pom.Transaction;
import wt.util.WTException;

public class ExpImpForArchiveAttr extends AttributeExporterImporterTemplate {

	@Override
	public void importAttributeBatch(List<IxbHndHelper.ElementObjectPair> list, Importer importer) throws WTException {
		for (IxbHndHelper.ElementObjectPair pair : list) {
			if (!(pair.object instanceof Persistable) || PersistenceHelper.isPersistent(pair.object)) {
				continue;
			}
			pair.object = ArchiveHndHelper.restoreObjectId(pair.object, pair.element, importer);
			Persistable persistable = (Persistable) pair.object;
			if (persistable.getPersistInfo() != null) {
				ArchiveHndHelper.addOidForReuse(Transaction.getCurrentTransaction(), persistable.getPersistInfo().getObjectIdentifier());
			}
		}
	}
}
