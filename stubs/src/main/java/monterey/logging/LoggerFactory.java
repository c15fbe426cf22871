/* Stand-in for the actor platform's API (which cannot be had): only what this project calls. */
package monterey.logging;

public class LoggerFactory {
	public Logger getLogger(Class<?> type) {
		return new Logger(java.util.logging.Logger.getLogger(type.getName()));
	}
}
