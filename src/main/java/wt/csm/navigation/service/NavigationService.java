package wt.csm.navigation.service;

import wt.method.RemoteInterface;

@RemoteInterface
public interface NavigationService {
}
