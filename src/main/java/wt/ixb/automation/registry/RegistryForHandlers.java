package wt.ixb.automation.registry;

import java.util.List;

public interface RegistryForHandlers {

	public Entry create();

	public static class Entry {

		private final String tag;
		private final String className;
		private final String handlerClassName;
		private final String handlerType;
		private final String targetTag;
		private final String direction;
		private final Superclasses superclasses;
		private final List<String> values;

		public Entry(String tag, String className, String handlerClassName, String handlerType, String targetTag,
				String direction, Superclasses superclasses, List<String> values) {
			this.tag = tag;
			this.className = className;
			this.handlerClassName = handlerClassName;
			this.handlerType = handlerType;
			this.targetTag = targetTag;
			this.direction = direction;
			this.superclasses = superclasses;
			this.values = values;
		}

		public String getTag() {
			return tag;
		}

		public String getClassName() {
			return className;
		}

		public String getHandlerClassName() {
			return handlerClassName;
		}

		public String getHandlerType() {
			return handlerType;
		}

		public String getTargetTag() {
			return targetTag;
		}

		public String getDirection() {
			return direction;
		}

		public Superclasses getSuperclasses() {
			return superclasses;
		}

		public List<String> getValues() {
			return values;
		}
	}

	public static class Superclasses {

		private final List<String> classNames;

		public Superclasses(List<String> classNames) {
			this.classNames = classNames;
		}

		public List<String> getClassNames() {
			return classNames;
		}
	}
}
