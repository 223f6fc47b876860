package wt.series;

import wt.services.ServiceFactory;

public class SeriesHelper {

	public static final SeriesService service = ServiceFactory.getService(SeriesService.class);
}
