package wt.build;

import java.io.Serializable;
import java.sql.SQLException;

import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;

public class BuildReference implements ObjectMappable, Serializable {

	static final long serialVersionUID = 1;

	public static final String APPLICATION_TAG = "applicationTag";

	public static final String UNIQUE_ID = "uniqueId";

	public static final String BUILT_BY_APPLICATION = "builtByApplication";

	private String applicationTag;

	private String uniqueId;

	private boolean builtByApplication;

	public static BuildReference newBuildReference(String applicationTag, String uniqueId) throws WTException {
		BuildReference reference = new BuildReference();
		reference.applicationTag = applicationTag;
		reference.uniqueId = uniqueId;
		return reference;
	}

	public String getApplicationTag() {
		return applicationTag;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setApplicationTag(String applicationTag) {
		this.applicationTag = applicationTag;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public boolean isBuiltByApplication() {
		return builtByApplication;
	}

	public void setBuiltByApplication(boolean builtByApplication) {
		this.builtByApplication = builtByApplication;
	}

	public boolean equals(Object other) {
		if (!(other instanceof BuildReference))
			return false;
		BuildReference ref = (BuildReference) other;
		return same(applicationTag, ref.applicationTag) && same(uniqueId, ref.uniqueId);
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public int hashCode() {
		return (applicationTag == null ? 0 : applicationTag.hashCode()) * 31 + (uniqueId == null ? 0 : uniqueId.hashCode());
	}

	public String toString() {
		return applicationTag + ":" + uniqueId;
	}

	public String getConceptualClassname() {
		return BuildReference.class.getName();
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		output.setString(APPLICATION_TAG, applicationTag);
		output.setString(UNIQUE_ID, uniqueId);
		output.setBoolean(BUILT_BY_APPLICATION, builtByApplication);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		applicationTag = input.getString(APPLICATION_TAG);
		uniqueId = input.getString(UNIQUE_ID);
		builtByApplication = input.getBoolean(BUILT_BY_APPLICATION);
	}
}
