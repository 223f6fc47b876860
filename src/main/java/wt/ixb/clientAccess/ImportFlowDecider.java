package wt.ixb.clientAccess;

import wt.facade.ixb.staging.IxbReadRepository;
import wt.ixb.publicforapps.ApplicationImportHandlerTemplate;
import wt.ixb.publicforapps.Importer;
import wt.util.WTException;

class ImportFlowDecider
{
    private final Importer importer;
    private final ObjectImportParameters importParas;
    private final ApplicationImportHandlerTemplate handler;
    private final IXBExpImpStatus result;

    ImportFlowDecider(Importer importer, ObjectImportParameters importParas, ApplicationImportHandlerTemplate handler, IXBExpImpStatus result)
    {
        this.importer = importer;
        this.importParas = importParas;
        this.handler = handler;
        this.result = result;
    }

    void doImport() throws WTException
    {
        IxbReadRepository repository = handler.getJarRepository();
        if (importParas.isPreviewOnly() || importParas.isLightPreviewOnly())
        {
            importer.previewRepository(repository);
        }
        else
        {
            importer.importRepository(repository);
        }
        result.setOutcome(repository.getDocumentNames().length > 0);
    }
}
