package wt.epm.navigator;

public class EPMNavigatorSession
{
}
