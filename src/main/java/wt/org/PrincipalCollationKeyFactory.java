package wt.org;

import java.util.Locale;

import wt.util.CollationKeyFactory;

public class PrincipalCollationKeyFactory extends CollationKeyFactory {

    public PrincipalCollationKeyFactory(Locale locale) {
        super(locale);
    }

    @Override
    public String getCollationString(Object object) {
        if (object instanceof WTPrincipal)
            return super.getCollationString(((WTPrincipal) object).getName());
        return super.getCollationString(object);
    }
}
