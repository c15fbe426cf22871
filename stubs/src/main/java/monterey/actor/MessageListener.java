/* Stand-in for the actor platform's API (which cannot be had): only what this project calls. */
package monterey.actor;

public interface MessageListener {
	void onMessage(Object payload, MessageContext messageContext);
}
