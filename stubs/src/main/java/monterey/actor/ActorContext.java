/* Stand-in for the actor platform's API (which cannot be had): only what this project calls. */
package monterey.actor;

public interface ActorContext {
	ActorRef getSelf();

	void sendTo(ActorRef destination, Object payload);

	void publish(String topic, Object payload);

	void subscribe(String topic);

	void unsubscribe(String topic);

	ActorRef newActor(ActorSpec spec);

	/** Null when no live actor has that id. */
	ActorRef lookupActor(String actorId);

	void terminate();
}
