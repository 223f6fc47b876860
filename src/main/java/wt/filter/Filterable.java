package wt.filter;

public interface Filterable {
}
