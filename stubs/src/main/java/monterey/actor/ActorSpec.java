/* Stand-in for the actor platform's API (which cannot be had): only what this project calls. */
package monterey.actor;

import java.io.Serializable;

public class ActorSpec implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String actorType;
	private final String actorId;

	/** actorType: the actor's class name. */
	public ActorSpec(String actorType, String actorId) {
		this.actorType = actorType;
		this.actorId = actorId;
	}

	public String getActorType() {
		return actorType;
	}

	public String getActorId() {
		return actorId;
	}
}
