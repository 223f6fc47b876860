package wt.templateutil.table;

public interface TableHeaderSetter {

    void setHeaderFromResource(String resource, String key, String column);
}
