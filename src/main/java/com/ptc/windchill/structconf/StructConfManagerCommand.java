package com.ptc.windchill.structconf;

public interface StructConfManagerCommand {

    void execute(StructConfManager manager) throws StructConfManagerException;
}
