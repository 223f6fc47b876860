package wt.introspection;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class DatabaseInfo implements Externalizable {

	public static final long externalizationVersionUID = 1999050400L;

	static final long serialVersionUID = 1L;

	private static final String RESOURCE = "wt.introspection.introspectionResource";

	private String packageName;
	private BaseTableInfo baseTableInfo;
	private DatabaseViewInfo viewInfo;
	private boolean autoNavigate;

	public DatabaseInfo() {
	}

	public DatabaseInfo(String packageName, BaseTableInfo baseTableInfo, DatabaseViewInfo viewInfo, boolean autoNavigate) {
		this.packageName = packageName;
		this.baseTableInfo = baseTableInfo;
		this.viewInfo = viewInfo;
		this.autoNavigate = autoNavigate;
	}

	public String getPackageName() {
		return packageName;
	}

	public BaseTableInfo getBaseTableInfo() throws WTIntrospectionException {
		if (baseTableInfo == null) {
			throw new InfoNotFoundException(RESOURCE, introspectionResource.INFO_NOT_FOUND, new Object[] { packageName });
		}
		return baseTableInfo;
	}

	public DatabaseViewInfo getViewInfo() {
		return viewInfo;
	}

	public boolean isAutoNavigate() throws WTIntrospectionException {
		return autoNavigate;
	}

	void setAbsoluteDir(String absoluteDir) {
		if (baseTableInfo != null) {
			baseTableInfo.setAbsoluteDir(absoluteDir);
		}
		if (viewInfo != null) {
			viewInfo.setAbsoluteDir(absoluteDir);
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		in.readLong();
		packageName = (String) in.readObject();
		baseTableInfo = (BaseTableInfo) in.readObject();
		viewInfo = (DatabaseViewInfo) in.readObject();
		autoNavigate = in.readBoolean();
		if (packageName != null) {
			packageName = packageName.intern();
		}
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeLong(externalizationVersionUID);
		out.writeObject(packageName);
		out.writeObject(baseTableInfo);
		out.writeObject(viewInfo);
		out.writeBoolean(autoNavigate);
	}
}
