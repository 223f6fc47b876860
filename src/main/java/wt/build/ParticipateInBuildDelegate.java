package wt.build;

import wt.fc.collections.WTCollection;
import wt.util.WTException;

public interface ParticipateInBuildDelegate {

	WTCollection getObjectsNotParticipatingInBuild(WTCollection buildableObjects) throws WTException;
}
