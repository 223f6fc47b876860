package wt.enterprise;

import java.util.Locale;
import java.util.Properties;

import wt.content.ContentHTTPStream;
import wt.util.WTException;

public interface FormActionDelegate {

    Properties processAction(Properties formData, ContentHTTPStream content, Locale locale) throws WTException;
}
