package wt.content;

public class AggToAppData extends AggToContentItem {

    static final long serialVersionUID = 1;

    public static final String APPLICATION_DATA_ROLE = "theApplicationData";
    public static final String AGGREGATE_ROLE = "theAggregate";
}
