package wt.maturity;

import wt.method.RemoteInterface;

@RemoteInterface
public interface MaturityService {
}
