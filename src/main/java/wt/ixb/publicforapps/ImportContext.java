package wt.ixb.publicforapps;

import java.util.Map;

import wt.method.MethodContext;

public class ImportContext {

	private static final String IMPORT_CONTEXT = ImportContext.class.getName();

	private ImportExecutor currentImportExceutor;

	private Map cache;

	public static ImportContext getImportContext() {
		MethodContext context = MethodContext.getContext(Thread.currentThread());
		return context == null ? null : (ImportContext) context.get(IMPORT_CONTEXT);
	}

	public static void setImportContext(ImportContext importContext) {
		MethodContext.getContext().put(IMPORT_CONTEXT, importContext);
	}

	public ImportExecutor getCurrentImportExceutor() {
		return currentImportExceutor;
	}

	public void setCurrentImportExceutor(ImportExecutor importExecutor) {
		this.currentImportExceutor = importExecutor;
	}

	public Map getCache() {
		return cache;
	}

	public void setCache(Map cache) {
		this.cache = cache;
	}
}
