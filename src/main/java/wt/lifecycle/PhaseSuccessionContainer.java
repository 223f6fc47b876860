package wt.lifecycle;

import wt.container.batch.AttributedRoleBatchContainer;

/**
 * The successions of a phase template: each target is a successor phase template with the
 * transition of the succession as its attribute.
 */
public interface PhaseSuccessionContainer extends AttributedRoleBatchContainer {
}
