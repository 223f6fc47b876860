package wt.ixb.publicforapps;

import java.util.HashMap;
import java.util.Map;

import wt.inf.container.WTContainerRef;

public class ThreadedImporterData {

	public static class ObjectImportData {
		private boolean mustImportLifeCycle;
		private boolean importLifeCycleAfterStore;
		private boolean lifeCycleAlreadyImported;
		private boolean createOperation;
		private boolean updateMasterAttribute;

		public boolean isMustImportLifeCycle() {
			return mustImportLifeCycle;
		}

		public void setMustImportLifeCycle(boolean mustImportLifeCycle) {
			this.mustImportLifeCycle = mustImportLifeCycle;
		}

		public boolean isImportLifeCycleAfterStore() {
			return importLifeCycleAfterStore;
		}

		public void setImportLifeCycleAfterStore(boolean importLifeCycleAfterStore) {
			this.importLifeCycleAfterStore = importLifeCycleAfterStore;
		}

		public boolean isLifeCycleAlreadyImported() {
			return lifeCycleAlreadyImported;
		}

		public void setLifeCycleAlreadyImported(boolean lifeCycleAlreadyImported) {
			this.lifeCycleAlreadyImported = lifeCycleAlreadyImported;
		}

		public boolean isCreateOperation() {
			return createOperation;
		}

		public void setCreateOperation(boolean createOperation) {
			this.createOperation = createOperation;
		}

		public boolean isUpdateMasterAttribute() {
			return updateMasterAttribute;
		}

		public void setUpdateMasterAttribute(boolean updateMasterAttribute) {
			this.updateMasterAttribute = updateMasterAttribute;
		}
	}

	private boolean deferredIBAImport;
	private String currentObjId;
	private final Map<String, ObjectImportData> objectImportData = new HashMap<String, ObjectImportData>();
	private final Map<Object, WTContainerRef> containerRefs = new HashMap<Object, WTContainerRef>();

	public void init() {
		deferredIBAImport = false;
		currentObjId = null;
		objectImportData.clear();
	}

	public boolean isDeferredIBAImport() {
		return deferredIBAImport;
	}

	public void setDeferredIBAImport(boolean deferredIBAImport) {
		this.deferredIBAImport = deferredIBAImport;
	}

	public String getCurrentObjId() {
		return currentObjId;
	}

	public void setCurrentObjId(String currentObjId) {
		this.currentObjId = currentObjId;
	}

	public ObjectImportData getObjectImportData(String objId) {
		ObjectImportData data = objectImportData.get(objId);
		if (data == null) {
			data = new ObjectImportData();
			objectImportData.put(objId, data);
		}
		return data;
	}

	public boolean doesContainerKeyExist(Object key) {
		return containerRefs.containsKey(key);
	}

	public WTContainerRef getContainerRefForKey(Object key) {
		return containerRefs.get(key);
	}

	public void putContainerRefForKey(Object key, WTContainerRef containerRef) {
		containerRefs.put(key, containerRef);
	}
}
