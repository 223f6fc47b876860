package wt.folder;

import java.util.Locale;

import wt.util.CollationKeyFactory;
import wt.util.WTContext;

public class FolderCollationKeyFactory extends CollationKeyFactory {

    public FolderCollationKeyFactory() {
        this(WTContext.getContext().getLocale());
    }

    public FolderCollationKeyFactory(Locale locale) {
        super(locale);
    }

    @Override
    public String getCollationString(Object object) {
        if (object instanceof CabinetBased)
            return super.getCollationString(((CabinetBased) object).getName());
        return super.getCollationString(object);
    }
}
