package wt.federation;

import wt.sandbox.Interoperable;

public interface RepositoryInteroperable extends Interoperable {
}
