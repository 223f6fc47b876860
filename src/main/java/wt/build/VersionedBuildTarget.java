package wt.build;

public interface VersionedBuildTarget extends BuildTarget {
}
