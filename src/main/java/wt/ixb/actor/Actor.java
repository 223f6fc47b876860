package wt.ixb.actor;

public interface Actor {
}
