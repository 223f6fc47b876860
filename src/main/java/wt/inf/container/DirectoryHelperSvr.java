package wt.inf.container;

import java.util.Locale;

import wt.org.WTOrganization;
import wt.util.WTException;

public final class DirectoryHelperSvr {

    private static final char SEPARATOR = '-';

    private DirectoryHelperSvr() {
    }

    public static String generateInternetDomainName(WTOrganization organization) throws WTException {
        if (organization == null || organization.getName() == null) {
            throw new WTContainerException("Organization has no name to derive an internet domain from: " + organization);
        }
        String name = organization.getName().toLowerCase(Locale.ENGLISH);
        StringBuilder domain = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
                domain.append(c);
            } else if (domain.length() > 0 && domain.charAt(domain.length() - 1) != SEPARATOR) {
                domain.append(SEPARATOR);
            }
        }
        while (domain.length() > 0 && domain.charAt(domain.length() - 1) == SEPARATOR) {
            domain.setLength(domain.length() - 1);
        }
        if (domain.length() == 0) {
            throw new WTContainerException("Organization name gives no internet domain: " + organization.getName());
        }
        return domain.toString();
    }
}
