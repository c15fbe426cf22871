/*
 * Reaches two MyControllableActor instances, "a" and "b", directly to check their lifecycle
 * status, message recording and listeners, and context operations. The tests also cover the
 * assertion helpers, state carried across migrate, and the Senders that send numbered messages.
 * platform.migrate swaps in a new instance under the same ref, so tests fetch the current one
 * again through actor(ref). Older references keep pointing at the suspended instance. Timing
 * checks either poll or sleep and then compare counts.
 */
package example.qa.directaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import example.qa.directaccess.MyControllableActor.Status;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.stub.LocalPlatform;
import monterey.test.TestUtils;

public class MyControllableActorTest {
	private static final long TIMEOUT = 10000;

	private LocalPlatform platform;
	private ActorRef aRef;
	private ActorRef bRef;
	private MyControllableActor a;
	private MyControllableActor b;

	@Before
	public void setUp() {
		platform = new LocalPlatform();
		aRef = platform.newActor(new ActorSpec(MyControllableActor.class.getName(), "a"));
		bRef = platform.newActor(new ActorSpec(MyControllableActor.class.getName(), "b"));
		a = actor(aRef);
		b = actor(bRef);
	}

	@After
	public void tearDown() {
		platform.shutdown();
	}

	/**
	 * Returns the current instance for the ref, or null once the actor is no longer live.
	 */
	private MyControllableActor actor(ActorRef ref) {
		return (MyControllableActor) platform.getActor(ref);
	}

	private static void awaitSent(Sender sender, int count) throws Exception {
		// Uses at least rather than equals because the sender keeps sending while this polls.
		TestUtils.assertEventually(sender::getSentMsgs, sent -> sent.size() >= count, "too few sent", TIMEOUT);
	}

	@Test
	public void statusFollowsInitMigrateAndTerminate() throws Exception {
		assertEquals(Status.RUNNING, a.getStatus());
		// migrate waits on a's mailbox, so by its return the old instance has been suspended and
		// the new one resumed.
		platform.migrate(aRef);
		MyControllableActor moved = actor(aRef);
		assertNotSame(a, moved);
		assertEquals(Status.SUSPENDED, a.getStatus());
		assertEquals(Status.RUNNING, moved.getStatus());

		moved.commitSuicide();
		assertEquals(Status.TERMINATED, moved.getStatus());
		// After commitSuicide the platform no longer lists "a" as live.
		assertNull(b.lookupActor("a"));
	}

	@Test
	public void recordsReceivedMessagesAndTellsListenersOfSerializableOnes() throws Exception {
		List<Object> heard = new ArrayList<Object>();
		b.addMessageListener((payload, messageContext) -> heard.add(payload));
		platform.sendTo(bRef, "x");
		platform.sendTo(bRef, "y");
		b.assertReceivedMessagesEventuallyEquals(Arrays.asList("x", "y"), TIMEOUT);
		assertEquals(Arrays.asList("x", "y"), heard);

		// Clearing the returned list leaves the record intact, so only clearReceivedMessages
		// empties it.
		b.getReceivedMessages().clear();
		assertEquals(Arrays.asList("x", "y"), b.getReceivedMessages());
		b.clearReceivedMessages();
		assertTrue(b.getReceivedMessages().isEmpty());

		// A payload that is not Serializable makes onMessage throw, and the listener never hears
		// it.
		assertThrows(ClassCastException.class, () -> b.onMessage(new Object(), null));
		assertEquals(Arrays.asList("x", "y"), heard);
	}

	@Test
	public void directOperationsGoThroughTheContext() throws Exception {
		assertEquals(aRef, a.getSelf());
		a.sendTo(bRef, "by ref");
		// The id "b" resolves to the same actor as bRef.
		a.sendTo("b", "by id");
		b.subscribeTo("topic");
		a.publishTo("topic", "published");
		b.assertReceivedMessagesEventuallyEquals(Arrays.asList("by ref", "by id", "published"), TIMEOUT);

		b.unsubscribeTo("topic");
		// "last" follows this publish into b's mailbox, so its arrival without "after unsubscribe"
		// shows the unsubscribe worked.
		a.publishTo("topic", "after unsubscribe");
		a.sendTo(bRef, "last");
		b.assertReceivedMessagesEventuallyEquals(Arrays.asList("by ref", "by id", "published", "last"), TIMEOUT);

		ActorRef created = a.newActor(new ActorSpec(MyControllableActor.class.getName(), "created"));
		assertEquals(created, a.lookupActor("created"));
	}

	@Test
	public void assertionsPassOnTheRightMessagesAndOtherwiseFailNamingErrMsg() throws Exception {
		List<String> expected = Arrays.asList("a", "b");
		for (String received : Arrays.asList("a", "x", "b")) {
			platform.sendTo(bRef, received);
		}
		// The extra "x" between "a" and "b" is tolerated. A reversed order or a repeated "a"
		// fails, as the loop below checks.
		b.assertReceivedMessagesInOrderExactlyOnce(expected, TIMEOUT);

		for (List<String> wrong : Arrays.asList(Arrays.asList("b", "a"), Arrays.asList("a", "b", "a"))) {
			b.clearReceivedMessages();
			for (String received : wrong) {
				// Calling onMessage directly fills the record on the test thread, so a 50 ms
				// timeout is enough.
				b.onMessage(received, null);
			}
			assertThrows(AssertionError.class, () -> b.assertReceivedMessagesInOrderExactlyOnce(expected, 50));
		}
		AssertionError error = assertThrows(AssertionError.class,
				() -> b.assertReceivedMessagesEventuallyEquals(expected, "my errMsg", 50));
		assertTrue(error.getMessage().contains("my errMsg"));
	}

	@Test
	public void toyStateAndMessagesAreCarriedOverMigrate() throws Exception {
		a.setToyState("changed");
		// Both the toy state and this message must go through @PreSuspend and serialization to
		// reach the new instance.
		a.onMessage("before migrate", null);
		platform.migrate(aRef);
		assertEquals("changed", actor(aRef).getToyState());
		assertEquals(Arrays.<Serializable>asList("before migrate"), actor(aRef).getReceivedMessages());
	}

	@Test
	public void sendersSendNumberedMessagesOverMigrateUntilCancelled() throws Exception {
		ActorRef cRef = platform.newActor(new ActorSpec(MyControllableActor.class.getName(), "c"));
		Sender toB = a.scheduleSender(bRef, 0);
		toB.setWorkrate(100);
		a.scheduleSender(cRef, 100);
		// getSender hands back the very Sender object that scheduleSender returned.
		assertSame(toB, a.getSender(bRef));
		awaitSent(toB, 3);

		platform.migrate(aRef);
		MyControllableActor moved = actor(aRef);
		Sender resumedToB = moved.getSender(bRef);
		Sender resumedToC = moved.getSender(cRef);
		// Three more messages than the resumed sender already has show that sending continues
		// after migrate.
		awaitSent(resumedToB, resumedToB.getSentMsgs().size() + 3);
		assertSame(resumedToB, moved.cancelSender(bRef));
		// cancelAllSenders returns only the senders still scheduled, and a second call finds none.
		assertEquals(ImmutableMap.of(cRef, resumedToC), moved.cancelAllSenders());
		assertTrue(moved.cancelAllSenders().isEmpty());
		List<List<String>> sentWhenCancelled = Arrays.asList(resumedToB.getSentMsgs(), resumedToC.getSentMsgs());
		Thread.sleep(100);
		// Counts unchanged after 100 ms show that cancelled senders have stopped.
		assertEquals(sentWhenCancelled, Arrays.asList(resumedToB.getSentMsgs(), resumedToC.getSentMsgs()));

		for (List<String> sent : sentWhenCancelled) {
			// The prefix runs up to the last '-', so "p-q-2" gives "p-q". Indices must run from 0
			// without gaps, across the migrate.
			String prefix = sent.get(0).substring(0, sent.get(0).lastIndexOf('-'));
			for (int i = 0; i < sent.size(); i++) {
				assertEquals(prefix + "-" + i, sent.get(i));
			}
		}
		b.assertReceivedMessagesEventuallyEquals(sentWhenCancelled.get(0), TIMEOUT);
		actor(cRef).assertReceivedMessagesEventuallyEquals(sentWhenCancelled.get(1), TIMEOUT);
	}

	@Test
	public void stoppedOrReplacedSendersAreNotRestartedAndTerminateStopsSenders() throws Exception {
		// The sender is stopped before migrate, and it must not be restarted on the new instance.
		Sender stopped = a.scheduleSender(bRef, 100);
		stopped.stopNow();
		int stoppedCount = stopped.getSentMsgs().size();
		platform.migrate(aRef);
		MyControllableActor moved = actor(aRef);
		Sender running = moved.scheduleSender(aRef, 100);
		awaitSent(running, 5);
		// Five messages from the running sender leave enough time for a restarted sender to show
		// up in this count.
		assertEquals(stoppedCount, moved.getSender(bRef).getSentMsgs().size());
		Sender replacement = moved.scheduleSender(aRef, 100);

		moved.commitSuicide();
		// The first sleep lets in-flight sends settle. The counts must then hold still for 200 ms,
		// for both the running sender and its replacement.
		Thread.sleep(100);
		List<Integer> terminatedCounts = Arrays.asList(running.getSentMsgs().size(), replacement.getSentMsgs().size());
		Thread.sleep(200);
		assertEquals(terminatedCounts, Arrays.asList(running.getSentMsgs().size(), replacement.getSentMsgs().size()));
	}
}
