package wt.enterprise.tabularresults;

import java.util.Locale;
import java.util.Properties;

public interface DataFormatService {

    public String getTableCell(Object contextObj, Locale locale, Properties params);

    public String objectPropertyName(Object obj, Properties params, Locale loc);

    public String addImage(Object obj, String baseDataEntry);
}
