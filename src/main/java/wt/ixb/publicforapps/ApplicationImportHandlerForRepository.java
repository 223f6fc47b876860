package wt.ixb.publicforapps;

import wt.facade.ixb.staging.IxbReadRepository;

public interface ApplicationImportHandlerForRepository extends ApplicationImportHandler {

	public IxbReadRepository getJarRepository();
}
