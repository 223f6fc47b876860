package wt.access.agreement;

public interface AuthorizationAgreementTypeInterface {
}
