package wt.org;

import wt.util.WTException;

public class PrincipalsIXHelper {

	private PrincipalsIXHelper() {
	}

	public static void performReplicatedUserResolution(String name, String fullName, String surname, String email,
			String anchorPrincipalStatus, Boolean internal, Boolean disabled) throws WTException {
		if (OrganizationServicesHelper.manager.findReplicatedUser(new String[] { name }, email) != null) {
			return;
		}
		if (Boolean.TRUE.equals(disabled)) {
			OrganizationServicesHelper.manager.createDisabledReplicatedUser(name, fullName, surname, email);
		} else {
			OrganizationServicesHelper.manager.createReplicatedUser(name, fullName, surname, email);
		}
	}
}
