package wt.ixb.verification;

import wt.ixb.publicforapps.Exporter;

public class ExpObjectCountVerificationDataCollector extends ObjectCountVerificationDataCollector {

	public synchronized void addVerificationData(Exporter exporter) {
		objectsProcessedCount += exporter.getCountObjectsReallyExported();
		businessObjectsCount += exporter.getTotalNoOfBusinessObjectsExported();
		contentCount += exporter.getTotalNoOfContentFilesExported();
		addValues(objectsByType, exporter.getNoOfBusinessObjectsExportedByType());
	}
}
