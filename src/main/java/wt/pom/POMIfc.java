package wt.pom;

public interface POMIfc
{
}
