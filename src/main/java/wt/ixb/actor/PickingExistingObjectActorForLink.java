package wt.ixb.actor;

public class PickingExistingObjectActorForLink extends PickingExistingObjectActorForPersistable {
}
