/*
 * A test actor that records every received message and exposes its ActorContext operations as
 * public methods for a test to call directly. Listeners added by the test are notified as each
 * message arrives. It can also run background Sender threads, one per destination, that stream
 * messages at a given rate. The lifecycle hooks move Status between RUNNING, SUSPENDED and
 * TERMINATED. suspend hands back the toy state, the messages and the senders so that resume can
 * restore them.
 */
package example.qa.directaccess;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import monterey.actor.Actor;
import monterey.actor.ActorContext;
import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.MessageContext;
import monterey.actor.MessageListener;
import monterey.actor.annotation.PostResume;
import monterey.actor.annotation.PreSuspend;
import monterey.actor.annotation.PreTerminate;
import monterey.test.TestUtils;

/**
 * This actor is completely controlled by direct access, making direct calls on its methods.
 * 
 * It doesn't try to do any acknowledgements.
 */
public class MyControllableActor implements Actor {

	public static enum Status {
		UNINITIALIZED,
		RUNNING,
		SUSPENDED,
		TERMINATED
	}

	/**
	 * Copy-on-write, so a test thread can add listeners while onMessage is iterating over them.
	 */
	private final List<MessageListener> messageListeners = new CopyOnWriteArrayList<MessageListener>();

	/**
	 * A synchronized list. Callers that copy or iterate it must hold its lock, as
	 * getReceivedMessages does.
	 */
	private final List<Serializable> messages = Collections.synchronizedList(new ArrayList<Serializable>());
	
	private final Map<ActorRef, Sender> senders = new ConcurrentHashMap<ActorRef, Sender>();

	protected ActorContext context;
	
	private Status status = Status.UNINITIALIZED;
	
	private Serializable toyState = "myinitialtoystate";

	public MyControllableActor() {
	}

	@Override
	public void init(ActorContext context) {
		this.context = context;
		status = Status.RUNNING;
	}

	@Override
	public void onMessage(Object payload, MessageContext messageContext) {
		// The message is recorded before listeners are notified, so a listener that reads
		// getReceivedMessages sees it. A payload that is not Serializable throws
		// ClassCastException here, and no listener runs.
		messages.add((Serializable) payload);

		for (MessageListener messageListener : messageListeners) {
			messageListener.onMessage(payload, messageContext);
		}
	}

	public ActorRef newActor(ActorSpec spec) throws InterruptedException {
		return context.newActor(spec);
	}
	
	public ActorRef lookupActor(String actorId) {
		return context.lookupActor(actorId);
	}
	
	public Status getStatus() {
		return status;
	}

	public Object getToyState() {
		return toyState;
	}

	public void setToyState(Serializable val) {
		this.toyState = val;
	}

	
	public ActorRef getSelf() {
		return context.getSelf();
	}
	
	public void sendTo(ActorRef destination, Serializable payload) {
		context.sendTo(destination, payload);
	}
	
	public void sendTo(String actorId, Serializable payload) {
		ActorRef destination = context.lookupActor(actorId);
		context.sendTo(destination, payload);
	}
	
	public void publishTo(String topic, Object payload) {
		context.publish(topic, payload);
	}
	
	public void subscribeTo(String topic) {
		context.subscribe(topic);
	}
	
	public void unsubscribeTo(String topic) {
		context.unsubscribe(topic);
	}
	
	public void commitSuicide() {
		context.terminate();
	}
	
	public void addMessageListener(MessageListener messageListener) {
		messageListeners.add(messageListener);
	}

	/** 
	 * Returns a (synchronized) copy of the messages so far.
	 * 
	 * If relying on this to detect when a message will come, might get race condition.
	 * Instead, use {@link #addMessageListener(MessageListener)}.
	 */
	public List<Serializable> getReceivedMessages() {
		synchronized (messages) {
			return new ArrayList<Serializable>(messages);
		}
	}
	
	public void clearReceivedMessages() {
		synchronized (messages) {
			messages.clear();
		}
	}
	
	/**
	 * The new sender's thread starts immediately. Any sender already scheduled for the same
	 * destination is stopped without waiting for its thread to exit.
	 */
	public Sender scheduleSender(ActorRef destination, int msgsPerSec) {
		Sender sender = new Sender(context, destination, msgsPerSec);
		Sender replaced = senders.put(destination, sender);
		if (replaced != null) {
			replaced.stopNowWithoutWaiting();
		}
		return sender;
	}
	
	public Sender getSender(ActorRef destination) {
		return senders.get(destination);
	}

	/**
	 * Unlike scheduleSender, this waits for the sender's thread to finish. It returns null when no
	 * sender was scheduled for the destination.
	 */
	public Sender cancelSender(ActorRef destination) throws Exception {
		Sender sender = senders.remove(destination);
		if (sender != null) {
			sender.stopNow();
		}
		return sender;
	}
	
	public Map<ActorRef,Sender> cancelAllSenders() throws Exception {
		// Takes a snapshot before clearing the map, so every removed sender can still be stopped
		// and returned.
		Map<ActorRef,Sender> copy = ImmutableMap.copyOf(senders);
		senders.clear();
		for (Sender sender : copy.values()) {
			sender.stopNow();
		}
		return copy;
	}

	public void assertReceivedMessagesEventuallyEquals(final List<?> expected, long timeoutMillis) throws Exception {
		assertReceivedMessagesEventuallyEquals(expected, null, timeoutMillis);
	}

	public void assertReceivedMessagesEventuallyEquals(final List<?> expected, String errMsg, long timeoutMillis) throws Exception {
		// The supplier takes a fresh snapshot on each call. Predicates.equalTo compares that
		// snapshot with expected using List equality, so order, count and the absence of extra
		// messages all matter.
		TestUtils.assertEventually(
				new Supplier<List<Serializable>>() {
					public List<Serializable> get() {
						return getReceivedMessages();
					}
				},
				Predicates.equalTo(expected),
				errMsg,
				timeoutMillis);
	}

	public void assertReceivedMessagesInOrderExactlyOnce(final List<?> expected, long timeoutMillis) throws Exception {
		assertReceivedMessagesInOrderExactlyOnce(expected, null, timeoutMillis);
	}

	public void assertReceivedMessagesInOrderExactlyOnce(final List<?> expected, String errMsg, long timeoutMillis) throws Exception {
		TestUtils.assertEventually(
				new Supplier<List<Serializable>>() {
					public List<Serializable> get() {
						return getReceivedMessages();
					}
				},
				new Predicate<List<Serializable>>() {
					public boolean apply(List<Serializable> input) {
						// Each expected message must occur exactly once, meaning its first and
						// last index agree, and at or after the previous expected message's
						// position. Other messages in between are allowed. With expected [a,b],
						// the input [a,x,b] passes. The input [b,a] fails because a sits at index
						// 1 and b at index 0. The input [a,b,a] fails because a occurs twice.
						int previousIndex = 0;
						for (Object expectedMsg : expected) {
							int indexOf = input.indexOf(expectedMsg);
							if (indexOf < 0 || indexOf < previousIndex) {
								return false;
							} else if (indexOf != input.lastIndexOf(expectedMsg)) {
								return false;
							} else {
								previousIndex = indexOf;
							}
						}
						return true;
					}
					public String toString() {
						return "expectedInOrder="+expected;
					}
				},
				errMsg,
				timeoutMillis);
	}

	@PreSuspend
	public Serializable suspend() {
		status = Status.SUSPENDED;
		for (Sender sender : senders.values()) {
			try {
				// Each sender.suspend joins its thread, so this method returns only after those
				// threads stop. On interrupt, the remaining senders are skipped and the interrupt
				// flag is restored.
				sender.suspend();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		// The map holds the live messages list and senders map, not copies of them. resume reads
		// each entry back by these same keys.
		return ImmutableMap.builder()
				.put("toyState", toyState)
				.put("messages", messages)
				.put("senders", senders)
				.build();
	}

	@PostResume
	public void resume(Object rawState) {
		Map<?,?> state = (Map<?,?>) rawState;
		toyState = (Serializable) state.get("toyState");
		// Appends to any messages already held, and merges in the senders, replacing entries that
		// have the same destination.
		messages.addAll((Collection<? extends Serializable>) state.get("messages"));
		senders.putAll((Map<? extends ActorRef, ? extends Sender>) state.get("senders"));
		status = Status.RUNNING;
		// Each sender thread is restarted with this instance's context. A sender that was stopped
		// earlier stays stopped.
		for (Sender sender : senders.values()) {
			sender.resume(context);
		}
	}
	
	@PreTerminate
	public void terminate() {
		status = Status.TERMINATED;
		for (Sender sender : senders.values()) {
			sender.stopNowWithoutWaiting();
		}
	}
}
