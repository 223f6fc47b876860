package wt.intersvrcom;

public class SiteRepository extends _SiteRepository {

	static final long serialVersionUID = 1;
}
