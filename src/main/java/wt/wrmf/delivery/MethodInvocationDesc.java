package wt.wrmf.delivery;

import java.io.Serializable;

import wt.util.WTPropertyVetoException;

public class MethodInvocationDesc implements Serializable {

	static final long serialVersionUID = 1;

	private String targetClass;
	private String targetMethod;
	private String[] argTypes;
	private Serializable[] args;

	public static MethodInvocationDesc newMethodInvocationDesc() {
		return new MethodInvocationDesc();
	}

	public String getTargetClass() {
		return targetClass;
	}

	public void setTargetClass(String targetClass) throws WTPropertyVetoException {
		this.targetClass = targetClass;
	}

	public String getTargetMethod() {
		return targetMethod;
	}

	public void setTargetMethod(String targetMethod) throws WTPropertyVetoException {
		this.targetMethod = targetMethod;
	}

	public String[] getArgTypes() {
		return argTypes;
	}

	public void setArgTypes(String[] argTypes) throws WTPropertyVetoException {
		this.argTypes = argTypes;
	}

	public Serializable[] getArgs() {
		return args;
	}

	public void setArgs(Serializable[] args) throws WTPropertyVetoException {
		this.args = args;
	}
}
