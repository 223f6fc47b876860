package wt.enterprise;

import java.util.Locale;

import wt.util.WTException;

public interface URLActionDelegate extends ActionDelegate {

    String URL(Object object) throws WTException;

    String getURLLabel(Locale locale);
}
