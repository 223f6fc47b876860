package wt.access.agreement;

import java.util.Locale;

import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.server.TypeIdentifierUtility;

import wt.access.AccessControlSurrogate;
import wt.access.SecurityLabeled;
import wt.access.configuration.SecurityLabelsHelper;
import wt.access.configuration.AgreementConfiguration;
import wt.access.configuration.SecurityLabelsConfiguration;
import wt.doc.WTDocument;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.Persistable;
import wt.identity.IdentityFactory;
import wt.inf.container.ContainerIterator;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.State;
import wt.series.MultilevelSeries;
import wt.util.WTException;
import wt.util.WTRuntimeException;

public final class AgreementServerUtilities {

	private static final String RESOURCE = "wt.access.agreement.agreementResource";

	private AgreementServerUtilities() {
	}

	public static Class getImplementingClass(SecurityLabeled object) {
		if (object instanceof AccessControlSurrogate) {
			try {
				return Class.forName(((AccessControlSurrogate) object).getTargetClassName());
			}
			catch (ClassNotFoundException e) {
				throw new WTRuntimeException(e);
			}
		}
		return object.getClass();
	}

	public static AuthorizationAgreement getAuthorizationAgreementFromReference(ObjectReference agreementRef) throws WTException {
		Persistable object = resolve(agreementRef);
		return (object instanceof AuthorizationAgreement) ? (AuthorizationAgreement) object : null;
	}

	public static SecurityLabeled getSecurityLabeledFromReference(ObjectReference securityLabeledRef) throws WTException {
		Persistable object = resolve(securityLabeledRef);
		return (object instanceof SecurityLabeled) ? (SecurityLabeled) object : null;
	}

	private static Persistable resolve(ObjectReference reference) throws WTException {
		if (reference == null)
			return null;
		try {
			return reference.getObject();
		}
		catch (WTRuntimeException e) {
			if (e.getNestedThrowable() instanceof ObjectNoLongerExistsException)
				return null;
			throw e;
		}
	}

	public static WTDocument getDocumentFromOid(ObjectIdentifier documentOid) throws WTException {
		Persistable object = PersistenceServerHelper.manager.restore(documentOid);
		if (!(object instanceof WTDocument))
			throw new AgreementException(null, RESOURCE, "NON_PERSISTENT_DOCUMENT_PARAMETER", new Object[] { "document" });
		return (WTDocument) object;
	}

	public static boolean isInApprovedState(ObjectReference agreementRef, State approvedState) throws WTException {
		AuthorizationAgreement agreement = getAuthorizationAgreementFromReference(agreementRef);
		return agreement != null && isInApprovedState(agreement, approvedState);
	}

	public static boolean isInApprovedState(AuthorizationAgreement agreement, State approvedState) {
		return approvedState != null && approvedState.equals(agreement.getLifeCycleState());
	}

	public static WTContainerRef getLabeledObjectContainerRef(SecurityLabeled object) throws WTException {
		if (!(object instanceof WTContained))
			throw new AgreementException("Security labeled object is not contained in a context: " + object);
		return WTContainerHelper.getContainerRef((WTContained) object);
	}

	public static String getContextBasedAgreementPersistedType() throws WTException {
		if (!SecurityLabelsHelper.isSecurityLabelFeatureEnabled())
			return null;
		AgreementConfiguration configuration = SecurityLabelsConfiguration.getSecurityLabelsConfiguration().getAgreementConfiguration();
		TypeIdentifier type = (configuration == null) ? null : configuration.getContextBasedAgreementType();
		return (type == null) ? null : TypeIdentifierUtility.getPersistedTypeFromTypeIdentifier(type);
	}

	public static boolean isContextBasedAgreement(AuthorizationAgreement agreement) throws WTException {
		String contextType = getContextBasedAgreementPersistedType();
		if (contextType == null)
			return false;
		TypeIdentifier agreementType = agreement.getTypeIdentifier();
		TypeIdentifier contextTypeId = TypeIdentifierUtility.getTypeIdentifierFromPersistedType(contextType);
		return agreementType != null && (agreementType.equals(contextTypeId) || agreementType.isDescendedFrom(contextTypeId));
	}

	public static boolean isObjectInAgreementContainer(AuthorizationAgreement agreement, SecurityLabeled object) throws WTException {
		if (agreement == null || object == null)
			return false;
		WTContainerRef agreementContainer = agreement.getContainerReference();
		if (agreementContainer == null)
			return false;
		if (WTContainerHelper.isExchangeRef(agreementContainer))
			return true;
		if (!(object instanceof WTContained))
			return false;
		ContainerIterator ancestors = WTContainerHelper.getAncestors(getLabeledObjectContainerRef(object));
		while (ancestors.hasNext()) {
			if (agreementContainer.equals(ancestors.nextContainerRef()))
				return true;
		}
		return false;
	}

	public static String getObjectIdentityInformation(SecurityLabeled object) {
		return IdentityFactory.getDisplayIdentity(object).getLocalizedMessage(Locale.getDefault())
				+ " (" + PersistenceHelper.getObjectIdentifier((Persistable) object) + ")";
	}

	public static int compareSeries(MultilevelSeries series1, MultilevelSeries series2) {
		if (series1.lessThan(series2))
			return -1;
		return series2.lessThan(series1) ? 1 : 0;
	}
}
