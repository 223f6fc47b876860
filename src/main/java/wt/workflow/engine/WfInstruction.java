package wt.workflow.engine;

import java.io.Serializable;

public class WfInstruction implements Serializable
{
	static final long serialVersionUID = 1;

	private String instruction = "";

	public WfInstruction()
	{
	}

	public WfInstruction(String instruction)
	{
		this.instruction = instruction;
	}

	@Override
	public String toString()
	{
		return instruction;
	}
}
