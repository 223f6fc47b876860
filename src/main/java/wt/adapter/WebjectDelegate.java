package wt.adapter;

import com.infoengine.log.ServiceWriter;
import com.infoengine.object.factory.Task;

import java.util.Properties;

import wt.util.WTException;

public interface WebjectDelegate {

    public Task invoke(Task task, Properties propertyData, ServiceWriter serviceWriter) throws WebjectServiceException, WTException;
}
