/*
 * Stand-in host for the actor platform (a distributed middleware that cannot be had): runs the
 * actors in this process, each with its own mailbox thread, and does what a move to another node
 * does to an actor's state. It is not the platform.
 */
package monterey.stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import monterey.actor.Actor;
import monterey.actor.ActorContext;
import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.MessageContext;
import monterey.actor.annotation.PostResume;
import monterey.actor.annotation.PreSuspend;
import monterey.actor.annotation.PreTerminate;

public class LocalPlatform {
	private static final MessageContext MESSAGE_CONTEXT = new MessageContext() {};

	private final Map<ActorRef, Context> live = new ConcurrentHashMap<ActorRef, Context>();
	private final Map<String, Set<ActorRef>> subscribers = new ConcurrentHashMap<String, Set<ActorRef>>();

	/** Creates the spec's class through its public no-argument constructor, then calls init. */
	public ActorRef newActor(ActorSpec spec) {
		Context context = new Context(new ActorRef(spec.getActorId()));
		context.actor = instantiate(spec.getActorType());
		live.put(context.self, context);
		context.actor.init(context);
		return context.self;
	}

	/** The live instance, for direct access; null when the actor is not live. */
	public Actor getActor(ActorRef ref) {
		Context context = live.get(ref);
		return context == null ? null : context.actor;
	}

	/** A message from outside: dropped when the destination is not live. */
	public void sendTo(ActorRef destination, Object payload) {
		Context context = live.get(destination);
		if (context != null) {
			context.mailbox.execute(() -> {
				if (live.get(context.self) == context) {
					context.actor.onMessage(payload, MESSAGE_CONTEXT);
				}
			});
		}
	}

	/**
	 * In the actor's mailbox, waited for: the state from its @PreSuspend method goes through Java
	 * serialization to a new instance of the same class under the same ref, which gets init and
	 * then its @PostResume method with the copy.
	 */
	public void migrate(ActorRef ref) throws Exception {
		Context context = live.get(ref);
		context.mailbox.submit(() -> {
			Object state = copy(invoke(context.actor, PreSuspend.class));
			context.actor = instantiate(context.actor.getClass().getName());
			context.actor.init(context);
			invoke(context.actor, PostResume.class, state);
			return null;
		}).get();
	}

	/** Terminates every live actor and stops the mailboxes. */
	public void shutdown() {
		for (Context context : live.values()) {
			context.terminate();
		}
	}

	private static Actor instantiate(String className) {
		try {
			return (Actor) Class.forName(className).getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot create actor of type " + className, e);
		}
	}

	/** Calls the public method that carries the annotation, if any; null when there is none. */
	private static Object invoke(Actor actor, Class<? extends Annotation> annotation, Object... args)
			throws Exception {
		for (Method method : actor.getClass().getMethods()) {
			if (method.isAnnotationPresent(annotation)) {
				return method.invoke(actor, args);
			}
		}
		return null;
	}

	private static Object copy(Object state) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(state);
		out.close();
		return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}

	/** One actor's context: its ref, its current instance and its mailbox. */
	private class Context implements ActorContext {
		final ActorRef self;
		final ExecutorService mailbox = Executors.newSingleThreadExecutor();
		volatile Actor actor;

		Context(ActorRef self) {
			this.self = self;
		}

		public ActorRef getSelf() {
			return self;
		}

		public void sendTo(ActorRef destination, Object payload) {
			LocalPlatform.this.sendTo(destination, payload);
		}

		public void publish(String topic, Object payload) {
			Set<ActorRef> refs = subscribers.get(topic);
			if (refs != null) {
				for (ActorRef ref : refs) {
					LocalPlatform.this.sendTo(ref, payload);
				}
			}
		}

		public void subscribe(String topic) {
			subscribers.computeIfAbsent(topic, t -> ConcurrentHashMap.newKeySet()).add(self);
		}

		public void unsubscribe(String topic) {
			Set<ActorRef> refs = subscribers.get(topic);
			if (refs != null) {
				refs.remove(self);
			}
		}

		public ActorRef newActor(ActorSpec spec) {
			return LocalPlatform.this.newActor(spec);
		}

		public ActorRef lookupActor(String actorId) {
			ActorRef ref = new ActorRef(actorId);
			return live.containsKey(ref) ? ref : null;
		}

		/** Calls the @PreTerminate method, if any; the actor is then no longer live. */
		public void terminate() {
			if (live.remove(self, this)) {
				for (Set<ActorRef> refs : subscribers.values()) {
					refs.remove(self);
				}
				try {
					invoke(actor, PreTerminate.class);
				} catch (Exception e) {
					throw new IllegalStateException("@PreTerminate failed for " + self, e);
				} finally {
					mailbox.shutdown();
				}
			}
		}
	}
}
