package wt.dataops.containermove;

public class ContainerMoveEvent {

    public static final String PRE_CONTAINER_MOVE = "PRE_CONTAINER_MOVE";
}
