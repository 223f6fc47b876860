package wt.access.agreement;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.Objects;

import wt.access.SecurityLabeled;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.vc.ControlBranch;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.Versioned;
import wt.vc.views.ViewManageable;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;
import wt.vc.views.ViewReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class AgreementAuthorizedObject extends AgreementItem {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = AgreementAuthorizedObject.class.getName();

	public static final int VERSION_NONE = 0;
	public static final int VERSION_INITIAL = 10;
	public static final int VERSION_LATEST = 20;

	static final int OBJECT_REFERENCE_TYPE = 10;
	static final int BRANCH_REFERENCE_TYPE = 20;
	static final int MASTER_REFERENCE_TYPE = 30;

	public static final String AUTH_OBJ_REFERENCE = "authObjReference";
	public static final String AUTH_OBJ_REFERENCE_TYPE = "authObjReferenceType";
	public static final String SECURITY_LABELED_REFERENCE = "securityLabeledReference";
	public static final String AUTH_OBJ_VIEW_REFERENCE = "authObjViewReference";
	public static final String AUTH_OBJ_SERIES_NAME = "authObjSeriesName";
	public static final String VERSION_RANGE_START = "versionRangeStart";
	public static final String VERSION_RANGE_END = "versionRangeEnd";
	public static final String VERSION_RANGE_START_TYPE = "versionRangeStartType";
	public static final String VERSION_RANGE_END_TYPE = "versionRangeEndType";

	ObjectReference authObjReference;
	int authObjReferenceType;
	ObjectReference securityLabeledReference;
	ViewReference authObjViewReference;
	String authObjSeriesName;
	String versionRangeStart;
	String versionRangeEnd;
	int versionRangeStartType;
	int versionRangeEndType;

	public static AgreementAuthorizedObject newAgreementAuthorizedObject(ObjectReference securityLabeledRef, ObjectReference agreementRef,
			String versionRangeStart, String versionRangeEnd, Integer versionRangeStartType, Integer versionRangeEndType) throws WTException {
		AgreementAuthorizedObject authObject = new AgreementAuthorizedObject();
		authObject.initialize();
		try {
			authObject.setAgreementReference(agreementRef);
			authObject.securityLabeledReference = securityLabeledRef;
			SecurityLabeled labeled = (SecurityLabeled) securityLabeledRef.getObject();
			boolean rangeGiven = versionRangeStart != null || versionRangeEnd != null
					|| (versionRangeStartType != null && versionRangeStartType.intValue() != VERSION_NONE)
					|| (versionRangeEndType != null && versionRangeEndType.intValue() != VERSION_NONE);
			if (rangeGiven && labeled instanceof Versioned) {
				Versioned versioned = (Versioned) labeled;
				authObject.authObjReference = ObjectReference.newObjectReference((ObjectIdentifier) versioned.getMasterReference().getKey());
				authObject.authObjReferenceType = MASTER_REFERENCE_TYPE;
				authObject.authObjSeriesName = versioned.getMaster().getSeries();
				if (labeled instanceof ViewManageable)
					authObject.authObjViewReference = ((ViewManageable) labeled).getView();
			}
			else {
				authObject.authObjReference = getGenericObjectReference(labeled);
				authObject.authObjReferenceType = (labeled instanceof Iterated) ? BRANCH_REFERENCE_TYPE : OBJECT_REFERENCE_TYPE;
			}
			authObject.setVersionRangeStart(versionRangeStart);
			authObject.setVersionRangeEnd(versionRangeEnd);
			authObject.setVersionRangeStartType(versionRangeStartType == null ? VERSION_NONE : versionRangeStartType.intValue());
			authObject.setVersionRangeEndType(versionRangeEndType == null ? VERSION_NONE : versionRangeEndType.intValue());
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return authObject;
	}

	public static ObjectReference getGenericObjectReference(SecurityLabeled labeled) throws WTException {
		return getGenericObjectReference(labeled, Boolean.FALSE);
	}

	public static ObjectReference getGenericObjectReference(SecurityLabeled labeled, Boolean checkedOut) throws WTException {
		if (labeled instanceof Workable && Boolean.TRUE.equals(checkedOut) && WorkInProgressHelper.isWorkingCopy((Workable) labeled))
			return branchReference(WorkInProgressHelper.service.originalCopyOf((Workable) labeled));
		if (labeled instanceof Iterated)
			return branchReference((Iterated) labeled);
		return ObjectReference.newObjectReference((Persistable) labeled);
	}

	private static ObjectReference branchReference(Iterated iterated) throws WTException {
		return ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(ControlBranch.class, VersionControlHelper.getBranchIdentifier(iterated)));
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public boolean authorizesVersionRange() {
		return authObjReferenceType == MASTER_REFERENCE_TYPE;
	}

	public boolean isVersionRangeEqual(AgreementAuthorizedObject other) {
		return other != null && versionRangeStartType == other.versionRangeStartType && versionRangeEndType == other.versionRangeEndType
				&& Objects.equals(versionRangeStart, other.versionRangeStart) && Objects.equals(versionRangeEnd, other.versionRangeEnd);
	}

	public Long getAuthObjOidId() {
		return authObjReference == null ? null : Long.valueOf(((ObjectIdentifier) authObjReference.getKey()).getId());
	}

	public Long getViewObjOidId() {
		return authObjViewReference == null ? null : Long.valueOf(((ObjectIdentifier) authObjViewReference.getKey()).getId());
	}

	public ObjectReference getAuthObjReference() {
		return authObjReference;
	}

	public int getAuthObjReferenceType() {
		return authObjReferenceType;
	}

	public ObjectReference getSecurityLabeledReference() {
		return securityLabeledReference;
	}

	public ViewReference getAuthObjViewReference() {
		return authObjViewReference;
	}

	public String getAuthObjSeriesName() {
		return authObjSeriesName;
	}

	public String getVersionRangeStart() {
		return versionRangeStart;
	}

	public void setVersionRangeStart(String versionRangeStart) throws WTPropertyVetoException {
		this.versionRangeStart = versionRangeStart;
	}

	public String getVersionRangeEnd() {
		return versionRangeEnd;
	}

	public void setVersionRangeEnd(String versionRangeEnd) throws WTPropertyVetoException {
		this.versionRangeEnd = versionRangeEnd;
	}

	public int getVersionRangeStartType() {
		return versionRangeStartType;
	}

	public void setVersionRangeStartType(int versionRangeStartType) throws WTPropertyVetoException {
		this.versionRangeStartType = versionRangeStartType;
	}

	public int getVersionRangeEndType() {
		return versionRangeEndType;
	}

	public void setVersionRangeEndType(int versionRangeEndType) throws WTPropertyVetoException {
		this.versionRangeEndType = versionRangeEndType;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(authObjReference);
		output.writeInt(authObjReferenceType);
		output.writeObject(authObjSeriesName);
		output.writeObject(authObjViewReference);
		output.writeObject(securityLabeledReference);
		output.writeObject(versionRangeEnd);
		output.writeInt(versionRangeEndType);
		output.writeObject(versionRangeStart);
		output.writeInt(versionRangeStartType);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		authObjReference = (ObjectReference) input.readObject();
		authObjReferenceType = input.readInt();
		authObjSeriesName = (String) input.readObject();
		authObjViewReference = (ViewReference) input.readObject();
		securityLabeledReference = (ObjectReference) input.readObject();
		versionRangeEnd = (String) input.readObject();
		versionRangeEndType = input.readInt();
		versionRangeStart = (String) input.readObject();
		versionRangeStartType = input.readInt();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.writeObject(AUTH_OBJ_REFERENCE, authObjReference, ObjectReference.class, true);
		output.setInt(AUTH_OBJ_REFERENCE_TYPE, authObjReferenceType);
		output.setString(AUTH_OBJ_SERIES_NAME, authObjSeriesName);
		output.writeObject(AUTH_OBJ_VIEW_REFERENCE, authObjViewReference, ViewReference.class, true);
		output.writeObject(SECURITY_LABELED_REFERENCE, securityLabeledReference, ObjectReference.class, true);
		output.setString(VERSION_RANGE_END, versionRangeEnd);
		output.setInt(VERSION_RANGE_END_TYPE, versionRangeEndType);
		output.setString(VERSION_RANGE_START, versionRangeStart);
		output.setInt(VERSION_RANGE_START_TYPE, versionRangeStartType);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		authObjReference = (ObjectReference) input.readObject(AUTH_OBJ_REFERENCE, authObjReference, ObjectReference.class, true);
		authObjReferenceType = input.getInt(AUTH_OBJ_REFERENCE_TYPE);
		authObjSeriesName = input.getString(AUTH_OBJ_SERIES_NAME);
		authObjViewReference = (ViewReference) input.readObject(AUTH_OBJ_VIEW_REFERENCE, authObjViewReference, ViewReference.class, true);
		securityLabeledReference = (ObjectReference) input.readObject(SECURITY_LABELED_REFERENCE, securityLabeledReference, ObjectReference.class, true);
		versionRangeEnd = input.getString(VERSION_RANGE_END);
		versionRangeEndType = input.getInt(VERSION_RANGE_END_TYPE);
		versionRangeStart = input.getString(VERSION_RANGE_START);
		versionRangeStartType = input.getInt(VERSION_RANGE_START_TYPE);
	}
}
