package wt.maturity;

public interface MaturityService {
}
