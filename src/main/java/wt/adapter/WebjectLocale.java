package wt.adapter;

import com.infoengine.object.factory.Webject;
import com.infoengine.procunit.IELocaleFinder;

import java.util.Locale;

public class WebjectLocale {

    public static Locale getLocale(Webject webject) {
        return IELocaleFinder.getLocale();
    }
}
