package wt.ixb.publicforapps;

import wt.ixb.parallelImport.IxRespositoryStream;

public class MultiThreadedSingleTxnExecutor extends ParallelImportExecutor {

	public MultiThreadedSingleTxnExecutor(Importer importer, IxRespositoryStream stream, ImportContext context) {
		super(importer, stream.getFullRepository(), context, true);
	}
}
