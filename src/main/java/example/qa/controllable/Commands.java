/*
 * Plain serializable value classes, one per instruction. ControllableActor tells them apart only
 * by their type, and reads nothing from them but their public fields. Each class has just a
 * constructor and a toString for logging.
 */
package example.qa.controllable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;

/**
 * Different commands that are send to {@link ControllableActor}. The actor will pass these 
 * commands through to the corresponding methods in {@link ActorContext}.
 * 
 * It is purely intended to allow a test to instruct an actor on the platform.
 */
public class Commands {

	/**
	 * Tells the actor to send every element of payloads to destination, one message per element,
	 * in list order.
	 */
	public static class SendCommand implements Serializable {
		private static final long serialVersionUID = -822819052345913083L;

		public final ActorRef destination;
		/**
		 * Only the constructors fill this list, by copying the caller's elements into it, so later
		 * changes to the caller's list do not reach the command. The elements themselves are
		 * shared, and the command serializes only if they are serializable.
		 */
		public final ArrayList<Object> payloads = new ArrayList<Object>();
		
		public SendCommand(ActorRef destination, List<Object> payloads) {
			this.destination = destination;
			this.payloads.addAll(payloads);
		}
		/**
		 * This is the varargs form. A call with a single List argument binds to the List
		 * constructor instead, so to send a List as one payload, wrap it in another list.
		 */
		public SendCommand(ActorRef destination, Object... payloads) {
			this.destination = destination;
			this.payloads.addAll(Arrays.asList(payloads));
		}
		@Override
		public String toString() {
			return getClass().getSimpleName()+"("+destination+",size="+payloads.size()+")";
		}
	}
	/**
	 * Works like SendCommand, except that each payload is published to topic instead of being sent
	 * to a single actor.
	 */
	public static class PublishCommand implements Serializable {
		private static final long serialVersionUID = 5720867191828736605L;

		public final String topic;
		public final ArrayList<Object> payloads = new ArrayList<Object>();
		
		public PublishCommand(String topic, List<Object> payloads) {
			this.topic = topic;
			this.payloads.addAll(payloads);
		}
		public PublishCommand(String topic, Object... payloads) {
			this.topic = topic;
			this.payloads.addAll(Arrays.asList(payloads));
		}
		@Override
		public String toString() {
			return getClass().getSimpleName()+"("+topic+",size="+payloads.size()+")";
		}
	}
	public static class SubscribeCommand implements Serializable {
		private static final long serialVersionUID = -7641588368563804675L;

		public final String topic;
		
		public SubscribeCommand(String topic) {
			this.topic = topic;
		}
		@Override
		public String toString() {
			return getClass().getSimpleName()+"("+topic+")";
		}
	}
	public static class UnsubscribeCommand implements Serializable {
		private static final long serialVersionUID = -4730843697276157770L;

		public final String topic;
		
		public UnsubscribeCommand(String topic) {
			this.topic = topic;
		}
		@Override
		public String toString() {
			return getClass().getSimpleName()+"("+topic+")";
		}
	}
	/**
	 * Sets the topic to which the actor republishes every payload that is not a command. A null
	 * topic turns this forwarding off.
	 */
	public static class ForwardToTopicCommand implements Serializable {
		private static final long serialVersionUID = 2860391763279343220L;
		public String topic;
		
		public ForwardToTopicCommand(String topic) {
			this.topic = topic;
		}
		@Override
		public String toString() {
			return getClass().getSimpleName()+"("+topic+")";
		}
	}
	/**
	 * Does the same for a single target actor. Forwarding to an actor and forwarding to a topic
	 * are independent, so both can be on at once.
	 */
	public static class ForwardToActorCommand implements Serializable {
		private static final long serialVersionUID = -1754905334222785123L;
		public final ActorRef target;
		
		public ForwardToActorCommand(ActorRef target) {
			this.target = target;
		}
		@Override
		public String toString() {
			return getClass().getSimpleName()+"("+target+")";
		}
	}
	public static class NewActorCommand implements Serializable {
		private static final long serialVersionUID = 6036478475049101554L;
		public final ActorSpec actorSpec;
		
		public NewActorCommand(ActorSpec actorSpec) {
			this.actorSpec = actorSpec;
		}
		@Override
		public String toString() {
			return getClass().getSimpleName()+"("+actorSpec+")";
		}
	}
	/**
	 * The actor recognises this command and ignores it, so it is neither executed nor forwarded.
	 */
	public static class NoopCommand implements Serializable {
		private static final long serialVersionUID = -294985790584408232L;
		
		public NoopCommand() {}
		@Override
		public String toString() {
			return getClass().getSimpleName()+"()";
		}
	}
	public static class SleepCommand implements Serializable {
		private static final long serialVersionUID = -294985790584408232L;
		
		/**
		 * Milliseconds passed to Thread.sleep by the actor. A negative value makes Thread.sleep
		 * throw IllegalArgumentException.
		 */
		public final int duration;
		
		public SleepCommand(int duration) {
			this.duration = duration;
		}
		@Override
		public String toString() {
			return getClass().getSimpleName()+"()";
		}
	}
}
