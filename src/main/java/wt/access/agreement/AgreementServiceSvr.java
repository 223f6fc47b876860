package wt.access.agreement;

import java.io.Serializable;

import com.ptc.core.meta.common.TypeIdentifier;

import wt.access.SecurityLabeled;
import wt.fc.ObjectIdentifier;
import wt.org.WTPrincipal;
import wt.util.WTException;

public interface AgreementServiceSvr {

    public HasAuthorizationResult hasAuthorization(AdditionalEvaluationParameters agreementEvaluationParameters,
            SecurityLabeled labeledObject, WTPrincipal principal) throws WTException;

    public void processAgreementExpiration(ObjectIdentifier agreementOid) throws WTException;

    public void processAgreementPendingExpiration(ObjectIdentifier agreementOid) throws WTException;

    public static class HasAuthorizationResult implements Serializable {

        private static final long serialVersionUID = 1L;

        private final TypeIdentifier agreementType;
        private final String labelName;
        private final String labelValue;

        public HasAuthorizationResult(TypeIdentifier agreementType, String labelName, String labelValue) {
            this.agreementType = agreementType;
            this.labelName = labelName;
            this.labelValue = labelValue;
        }

        public TypeIdentifier getAgreementType() {
            return agreementType;
        }

        public String[] getRestrictingLabelNameAndValue() {
            return new String[] { labelName, labelValue };
        }
    }
}
