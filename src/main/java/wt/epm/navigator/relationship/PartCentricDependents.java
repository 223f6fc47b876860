package wt.epm.navigator.relationship;

import java.util.LinkedHashMap;
import java.util.Map;

import wt.epm.navigator.Configuration;
import wt.fc.BinaryLink;
import wt.fc.Persistable;
import wt.part.WTPart;
import wt.part.WTPartUsageLink;

/**
 * The parts a part depends on: those of its usage links, each iteration picked by the
 * configuration.
 */
public class PartCentricDependents extends DocCentricDependents {

	public PartCentricDependents(Configuration configuration) {
		super(configuration);
	}

	protected PartCentricDependents(PartCentricDependents another) {
		super(another);
	}

	@Override
	public PartCentricDependents duplicate() {
		return new PartCentricDependents(this);
	}

	@Override
	protected Map<Class<? extends Persistable>, Class<? extends BinaryLink>[]> getDependencyLinks() {
		Map<Class<? extends Persistable>, Class<? extends BinaryLink>[]> links = new LinkedHashMap<Class<? extends Persistable>, Class<? extends BinaryLink>[]>();
		links.put(WTPart.class, new Class[] { WTPartUsageLink.class });
		return links;
	}
}
