/* Stand-in for the actor platform's API (which cannot be had): only what this project calls. */
package monterey.actor;

import java.io.Serializable;

/** Names one actor by its id. */
public final class ActorRef implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String id;

	public ActorRef(String id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ActorRef && id.equals(((ActorRef) other).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
