/*
 * Turns each command from Commands into the matching ActorContext call, or into a change to its
 * own forwarding settings. Any other payload is relayed to the configured forward actor, the
 * forward topic, or both. Every onMessage uses the context stored by init, so init must run first.
 * The two forwarding fields are the only state kept between messages.
 */
package example.qa.controllable;

import com.google.common.base.Throwables;

import example.qa.controllable.Commands.ForwardToActorCommand;
import example.qa.controllable.Commands.ForwardToTopicCommand;
import example.qa.controllable.Commands.NewActorCommand;
import example.qa.controllable.Commands.NoopCommand;
import example.qa.controllable.Commands.PublishCommand;
import example.qa.controllable.Commands.SendCommand;
import example.qa.controllable.Commands.SleepCommand;
import example.qa.controllable.Commands.SubscribeCommand;
import example.qa.controllable.Commands.UnsubscribeCommand;

import monterey.actor.Actor;
import monterey.actor.ActorContext;
import monterey.actor.ActorRef;
import monterey.actor.MessageContext;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;

/**
 * For testing, it can be very useful for an actor to give very fine grained control to the test harness: 
 * each operation on the {@link ActorContext} is encoded in a command.
 */
public class ControllableActor implements Actor {
	private static final Logger LOG = new LoggerFactory().getLogger(ControllableActor.class);

	private ActorContext context;
	/**
	 * Null means no forwarding. The forward commands set these fields, and every non-command
	 * payload reads them.
	 */
	private String forwardToTopic = null;
	private ActorRef forwardToActor = null;
	
	public ControllableActor() {
	}
	
	@Override
	public void init(ActorContext context) {
		this.context = context;
	}
	
	@Override
	public void onMessage(Object payload, MessageContext messageContext) {
		LOG.info("ControllableActor %s received message: %s", context.getSelf(), payload);

		if (payload instanceof SendCommand) {
			SendCommand sc = (SendCommand) payload;
			// Makes one sendTo call per payload, in list order. An empty list sends nothing.
			for (Object data : sc.payloads) {
				context.sendTo(sc.destination, data);
			}
		} else if (payload instanceof PublishCommand) {
			PublishCommand pc = (PublishCommand) payload;
			for (Object data : pc.payloads) {
				context.publish(pc.topic, data);
			}
		} else if (payload instanceof SubscribeCommand) {
			context.subscribe(((SubscribeCommand)payload).topic);
		} else if (payload instanceof UnsubscribeCommand) {
			context.unsubscribe(((UnsubscribeCommand)payload).topic);
		} else if (payload instanceof NewActorCommand) {
			context.newActor(((NewActorCommand) payload).actorSpec);
		} else if (payload instanceof ForwardToActorCommand) {
			forwardToActor = ((ForwardToActorCommand)payload).target;
		} else if (payload instanceof ForwardToTopicCommand) {
			forwardToTopic = ((ForwardToTopicCommand)payload).topic;
		} else if (payload instanceof SleepCommand) {
			try {
				// Blocks the thread running onMessage for the requested number of milliseconds.
				Thread.sleep(((SleepCommand) payload).duration);
			} catch (InterruptedException e) {
				// Restores the interrupt flag, because catching InterruptedException clears it.
				// Throwables.propagate then rethrows the exception wrapped in a RuntimeException.
				Thread.currentThread().interrupt();
				throw Throwables.propagate(e);
			}
		} else if (payload instanceof NoopCommand) {
			// no-op
		} else {
			// The two checks run independently, so a payload can go to an actor and a topic at
			// once. When neither is set, the payload is silently dropped.
			if (forwardToActor != null) {
				context.sendTo(forwardToActor, payload);
			}
			if (forwardToTopic != null) {
				context.publish(forwardToTopic, payload);
			}
		}
	}
}
