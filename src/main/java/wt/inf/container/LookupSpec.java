package wt.inf.container;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.util.WTPropertyVetoException;

public class LookupSpec implements Serializable {

    static final long serialVersionUID = 1;

    private final List querySpecs = new ArrayList();
    private WTContainerRef startPoint;
    private WTContainerRef endPoint;
    private Class endClass;
    private boolean firstMatchOnly;
    private boolean filterOverrides;
    private boolean overrideFilterableVisibility;
    private boolean orderByContainer = true;
    private boolean orderByContainerFirst = true;
    private List orderBys;
    private Comparator overrideComparator;
    private int deleteState;

    public LookupSpec() {
    }

    public LookupSpec(QuerySpec querySpec, WTContainerRef startPoint) {
        querySpecs.add(querySpec);
        this.startPoint = startPoint;
    }

    public QuerySpec getQuerySpec() {
        return querySpecs.isEmpty() ? null : (QuerySpec) querySpecs.get(0);
    }

    public List getQuerySpecs() {
        return querySpecs;
    }

    public void addQuerySpec(QuerySpec querySpec) {
        querySpecs.add(querySpec);
    }

    public WTContainerRef getStartPoint() {
        return startPoint;
    }

    public void setStartPoint(WTContainerRef startPoint) throws WTPropertyVetoException {
        this.startPoint = startPoint;
    }

    public WTContainerRef getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(WTContainerRef endPoint) throws WTPropertyVetoException {
        this.endPoint = endPoint;
    }

    public Class getEndClass() {
        return endClass;
    }

    public void setEndClass(Class endClass) throws WTPropertyVetoException {
        this.endClass = endClass;
    }

    public boolean isFirstMatchOnly() {
        return firstMatchOnly;
    }

    public void setFirstMatchOnly(boolean firstMatchOnly) throws WTPropertyVetoException {
        this.firstMatchOnly = firstMatchOnly;
    }

    public boolean isFilterOverrides() {
        return filterOverrides;
    }

    public void setFilterOverrides(boolean filterOverrides) throws WTPropertyVetoException {
        this.filterOverrides = filterOverrides;
    }

    public boolean isOverrideFilterableVisibility() {
        return overrideFilterableVisibility;
    }

    public void setOverrideFilterableVisibility(boolean overrideFilterableVisibility) throws WTPropertyVetoException {
        this.overrideFilterableVisibility = overrideFilterableVisibility;
    }

    public boolean isOrderByContainer() {
        return orderByContainer;
    }

    public void setOrderByContainer(boolean orderByContainer) throws WTPropertyVetoException {
        this.orderByContainer = orderByContainer;
    }

    public boolean isOrderByContainerFirst() {
        return orderByContainerFirst;
    }

    public void setOrderByContainerFirst(boolean orderByContainerFirst) throws WTPropertyVetoException {
        this.orderByContainerFirst = orderByContainerFirst;
    }

    public List getOrderBys() {
        return orderBys;
    }

    public void addOrderBy(OrderBy orderBy) {
        if (orderBys == null)
            orderBys = new ArrayList();
        orderBys.add(orderBy);
    }

    public void addOrderBys(OrderBy[] newOrderBys) {
        if (orderBys == null)
            orderBys = new ArrayList();
        orderBys.addAll(Arrays.asList(newOrderBys));
    }

    public Comparator getOverrideComparator() {
        return overrideComparator;
    }

    public void setOverrideComparator(Comparator overrideComparator) throws WTPropertyVetoException {
        this.overrideComparator = overrideComparator;
    }

    public int getDeleteState() {
        return deleteState;
    }

    public void setDeleteState(int deleteState) {
        this.deleteState = deleteState;
    }
}
