package wt.filter;

public interface NavigationFilterService {
}
