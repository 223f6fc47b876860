package wt.ixb.actor;

public abstract class CheckOutActorTemplate extends ActorTemplateForVersioned {
}
