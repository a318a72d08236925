package errorhandle.logger.model;

/** The class of an object whose use is tracked in the log. */
public class SnapsLoggerClass {

	private final String className;

	public SnapsLoggerClass(Object obj) {
		className = obj.getClass().getName();
	}

	public String getClassName() {
		return className;
	}
}
