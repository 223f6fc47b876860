package wt.fc;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.util.WTException;

public abstract class AbstractFilterResultProcessor implements FilterResultProcessor, Externalizable
{
	static final long serialVersionUID = 1;

	private ResultProcessor resultProcessor;

	public ResultProcessor getResultProcessor()
	{
		return resultProcessor;
	}

	public void setResultProcessor(ResultProcessor resultProcessor)
	{
		this.resultProcessor = resultProcessor;
	}

	public abstract void filter() throws WTException;

	public int size()
	{
		return (resultProcessor == null) ? 0 : resultProcessor.size();
	}

	public void clear() throws WTException
	{
	}

	public void writeExternal(ObjectOutput output) throws IOException
	{
		output.writeObject(resultProcessor);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		resultProcessor = (ResultProcessor) input.readObject();
	}
}
