package wt.templateutil.table;

public class HTMLTableService {

    private WTHtmlTable htmlTable;

    public void setHtmlTable(WTHtmlTable htmlTable) {
        this.htmlTable = htmlTable;
    }
}
