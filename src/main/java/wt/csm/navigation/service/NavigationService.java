package wt.csm.navigation.service;

public interface NavigationService {
}
