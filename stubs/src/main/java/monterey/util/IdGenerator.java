/* Stand-in for the actor platform's API (which cannot be had): only what this project calls. */
package monterey.util;

import java.util.concurrent.ThreadLocalRandom;

public class IdGenerator {
	private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	/** That many random letters and digits. */
	public static String makeRandomId(int length) {
		StringBuilder id = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			id.append(CHARS.charAt(ThreadLocalRandom.current().nextInt(CHARS.length())));
		}
		return id.toString();
	}
}
