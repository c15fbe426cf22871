/* Stand-in for the actor platform's API (which cannot be had): only what this project calls. */
package monterey.test;

import com.google.common.base.Predicate;
import com.google.common.base.Supplier;

public class TestUtils {
	private static final long POLL_MILLIS = 10;

	/**
	 * Polls the supplier until the predicate holds. Past the timeout throws an AssertionError that
	 * names errMsg (when not null), the predicate and the last value seen.
	 */
	public static <T> void assertEventually(Supplier<? extends T> supplier, Predicate<? super T> predicate,
			String errMsg, long timeoutMillis) throws Exception {
		long deadline = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			T value = supplier.get();
			if (predicate.apply(value)) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError((errMsg == null ? "" : errMsg + ": ") + "expected " + predicate
						+ " within " + timeoutMillis + "ms, last value: " + value);
			}
			Thread.sleep(POLL_MILLIS);
		}
	}
}
