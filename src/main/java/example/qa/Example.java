/*
 * Starts two actors on a local platform and has the controllable one send three payloads to the
 * receiver. The program then waits up to 10 seconds until the receiver has recorded exactly those
 * payloads, and prints them.
 */
package example.qa;

import java.util.Arrays;
import java.util.List;

import example.qa.controllable.Commands.SendCommand;
import example.qa.controllable.ControllableActor;
import example.qa.directaccess.MyControllableActor;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.stub.LocalPlatform;

/**
 * Starts a ControllableActor and a MyControllableActor, has the first send payloads to the second
 * through a SendCommand, and prints what the second received.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		LocalPlatform platform = new LocalPlatform();
		try {
			ActorRef controllable = platform.newActor(new ActorSpec(ControllableActor.class.getName(), "controllable"));
			ActorRef receiver = platform.newActor(new ActorSpec(MyControllableActor.class.getName(), "receiver"));
			List<Object> payloads = Arrays.<Object>asList("hello", "world", 42);

			// sendTo only queues the command on the controllable actor's mailbox thread and
			// returns, so delivery to the receiver happens later and must be polled for.
			platform.sendTo(controllable, new SendCommand(receiver, payloads));

			// The cast holds because the receiver was created from MyControllableActor's class
			// name.
			MyControllableActor actor = (MyControllableActor) platform.getActor(receiver);
			actor.assertReceivedMessagesEventuallyEquals(payloads, "example payloads not received", 10000);
			System.out.println(receiver + " received: " + actor.getReceivedMessages());
		} finally {
			// Shutdown terminates every live actor and stops each mailbox executor, even when the
			// wait above fails.
			platform.shutdown();
		}
	}
}
