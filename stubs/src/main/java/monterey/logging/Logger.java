/* Stand-in for the actor platform's API (which cannot be had): only what this project calls. */
package monterey.logging;

import java.util.logging.Level;

/** Formats with String.format and hands on to java.util.logging. */
public class Logger {
	private final java.util.logging.Logger delegate;

	Logger(java.util.logging.Logger delegate) {
		this.delegate = delegate;
	}

	public void info(String format, Object... args) {
		delegate.info(String.format(format, args));
	}

	public void warn(Throwable t, String format, Object... args) {
		delegate.log(Level.WARNING, String.format(format, args), t);
	}
}
