/*
 * Drives a ControllableActor with command objects and checks what a MyControllableActor receiver
 * ends up recording. Each test gets a fresh platform with both actors from setUp, and tearDown
 * terminates them. The controllable actor handles its messages one by one on its single mailbox
 * thread, so the order of sendTo calls is the order in which commands take effect. Delivery is
 * asynchronous, so every check polls with assertReceivedMessagesEventuallyEquals instead of
 * reading the record once.
 */
package example.qa.controllable;

import static org.junit.Assert.assertTrue;

import com.google.common.base.Predicates;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import example.qa.controllable.Commands.ForwardToActorCommand;
import example.qa.controllable.Commands.ForwardToTopicCommand;
import example.qa.controllable.Commands.NewActorCommand;
import example.qa.controllable.Commands.NoopCommand;
import example.qa.controllable.Commands.PublishCommand;
import example.qa.controllable.Commands.SendCommand;
import example.qa.controllable.Commands.SleepCommand;
import example.qa.controllable.Commands.SubscribeCommand;
import example.qa.controllable.Commands.UnsubscribeCommand;
import example.qa.directaccess.MyControllableActor;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.stub.LocalPlatform;
import monterey.test.TestUtils;

public class ControllableActorTest {
	/**
	 * The upper bound in milliseconds for each poll; a passing check returns as soon as its
	 * condition holds.
	 */
	private static final long TIMEOUT = 10000;

	private LocalPlatform platform;
	private ActorRef controllable;
	private ActorRef receiverRef;
	private MyControllableActor receiver;

	@Before
	public void setUp() {
		platform = new LocalPlatform();
		controllable = platform.newActor(new ActorSpec(ControllableActor.class.getName(), "controllable"));
		receiverRef = platform.newActor(new ActorSpec(MyControllableActor.class.getName(), "receiver"));
		receiver = (MyControllableActor) platform.getActor(receiverRef);
	}

	@After
	public void tearDown() {
		platform.shutdown();
	}

	@Test
	public void sendCommandSendsEachPayloadInOrderAndAnEmptyOneNothing() throws Exception {
		// A SendCommand with no payloads sends nothing, so only "a" and "b" from the next command
		// are expected.
		platform.sendTo(controllable, new SendCommand(receiverRef));
		platform.sendTo(controllable, new SendCommand(receiverRef, "a", "b"));
		receiver.assertReceivedMessagesEventuallyEquals(Arrays.asList("a", "b"), TIMEOUT);
	}

	@Test
	public void publishCommandPublishesEachPayloadInOrder() throws Exception {
		// subscribeTo adds the receiver to the topic at once, before the publish is queued, so
		// both payloads find it.
		receiver.subscribeTo("topic");
		platform.sendTo(controllable, new PublishCommand("topic", "a", "b"));
		receiver.assertReceivedMessagesEventuallyEquals(Arrays.asList("a", "b"), TIMEOUT);
	}

	@Test
	public void subscribeAndUnsubscribeCommandsStartAndStopTheTopic() throws Exception {
		// Forwarding to the receiver makes it see whatever the controllable gets from the topic.
		// The "subscribed" marker is sent after the SubscribeCommand, so its arrival proves the
		// subscription exists before the publish below.
		platform.sendTo(controllable, new ForwardToActorCommand(receiverRef));
		platform.sendTo(controllable, new SubscribeCommand("topic"));
		platform.sendTo(controllable, new SendCommand(receiverRef, "subscribed"));
		receiver.assertReceivedMessagesEventuallyEquals(Arrays.asList("subscribed"), TIMEOUT);
		receiver.publishTo("topic", "while subscribed");

		platform.sendTo(controllable, new UnsubscribeCommand("topic"));
		platform.sendTo(controllable, new SendCommand(receiverRef, "unsubscribed"));
		// Waiting for "unsubscribed" proves the UnsubscribeCommand has run before the next
		// publish.
		receiver.assertReceivedMessagesEventuallyEquals(Arrays.asList("subscribed", "while subscribed", "unsubscribed"), TIMEOUT);
		receiver.publishTo("topic", "after unsubscribe");
		platform.sendTo(controllable, "direct");
		// "direct" is forwarded while "after unsubscribe" never reaches the controllable, which
		// shows the topic was stopped.
		receiver.assertReceivedMessagesEventuallyEquals(Arrays.asList("subscribed", "while subscribed", "unsubscribed", "direct"), TIMEOUT);
	}

	@Test
	public void newActorCommandCreatesTheActor() throws Exception {
		platform.sendTo(controllable, new NewActorCommand(new ActorSpec(MyControllableActor.class.getName(), "created")));
		// The NewActorCommand runs on the controllable's mailbox thread, so the new id is polled
		// for until it is live.
		TestUtils.assertEventually(() -> receiver.lookupActor("created"), Predicates.notNull(), "not created", TIMEOUT);
	}

	@Test
	public void forwardsOtherPayloadsToTheActorAndTheTopicButNeverCommands() throws Exception {
		// A second actor subscribed to the topic observes what the controllable forwards there.
		MyControllableActor topicListener = (MyControllableActor) platform.getActor(
				platform.newActor(new ActorSpec(MyControllableActor.class.getName(), "listener")));
		topicListener.subscribeTo("topic");
		platform.sendTo(controllable, new ForwardToActorCommand(receiverRef));
		platform.sendTo(controllable, new ForwardToTopicCommand("topic"));
		platform.sendTo(controllable, "both");
		// A null destination turns actor forwarding off, so "topic only" reaches the listener but
		// not the receiver; the null topic below does the same for the topic.
		platform.sendTo(controllable, new ForwardToActorCommand(null));
		platform.sendTo(controllable, "topic only");
		platform.sendTo(controllable, new ForwardToActorCommand(receiverRef));
		platform.sendTo(controllable, new ForwardToTopicCommand(null));
		platform.sendTo(controllable, "actor only");

		// Neither list contains a command object, so commands are consumed rather than forwarded.
		receiver.assertReceivedMessagesEventuallyEquals(Arrays.asList("both", "actor only"), TIMEOUT);
		topicListener.assertReceivedMessagesEventuallyEquals(Arrays.asList("both", "topic only"), TIMEOUT);
	}

	@Test
	public void sleepCommandHoldsBackLaterMessages() throws Exception {
		long start = System.currentTimeMillis();
		// The sleep blocks the controllable's only mailbox thread for 300 ms, so the SendCommand
		// queued behind it cannot run sooner.
		platform.sendTo(controllable, new SleepCommand(300));
		platform.sendTo(controllable, new SendCommand(receiverRef, "after sleep"));
		receiver.assertReceivedMessagesEventuallyEquals(Arrays.asList("after sleep"), TIMEOUT);
		assertTrue(System.currentTimeMillis() - start >= 300);
	}

	@Test
	public void noopCommandDoesNothing() throws Exception {
		platform.sendTo(controllable, new ForwardToActorCommand(receiverRef));
		// With forwarding on, the NoopCommand still does not reach the receiver; only "done"
		// arrives.
		platform.sendTo(controllable, new NoopCommand());
		// SendCommand also takes its payloads as one List.
		platform.sendTo(controllable, new SendCommand(receiverRef, Collections.<Object>singletonList("done")));
		receiver.assertReceivedMessagesEventuallyEquals(Arrays.asList("done"), TIMEOUT);
	}
}
