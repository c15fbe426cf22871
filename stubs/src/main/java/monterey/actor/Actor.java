/* Stand-in for the actor platform's API (which cannot be had): only what this project calls. */
package monterey.actor;

public interface Actor {
	void init(ActorContext context);

	void onMessage(Object payload, MessageContext messageContext);
}
