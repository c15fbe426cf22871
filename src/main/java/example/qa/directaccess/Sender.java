/*
 * Streams numbered string messages to one destination actor from a background thread, at a
 * configurable rate, and records each message it sends. The constructor sets the rate and starts
 * the thread. suspend stops the thread and joins it while keeping the counter and the sent list.
 * resume starts a new thread with a fresh context. stopNow and stopNowWithoutWaiting mark the
 * sender terminated, so resume no longer restarts it.
 */
package example.qa.directaccess;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import monterey.actor.ActorContext;
import monterey.actor.ActorRef;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.util.IdGenerator;

/**
 * Sends messages to a destination actor: runs its own thread, but saves state so the thread can be stopped/started.
 */
public class Sender implements Serializable {
	private static final long serialVersionUID = -6509189865342939338L;

	private static final Logger LOG = new LoggerFactory().getLogger(Sender.class);

	private final List<String> sentMsgs = Collections.synchronizedList(new ArrayList<String>());
	private final AtomicBoolean running = new AtomicBoolean(true);
	private final AtomicBoolean terminated = new AtomicBoolean(false);
	private final ActorRef destination;
	/**
	 * Random four-character id placed before each message's counter, giving messages of the form
	 * prefix-count.
	 */
	private final String prefix;
	/**
	 * Only the sending thread reads and advances this counter. It is serialized with the object,
	 * so numbering continues after resume.
	 */
	private int count;
	
	// mutable state, updated if/when setWorkrate called; guarded by this, as run reads it from the
	// sending thread
	private int workrateMsgsSec;
	private int msgsPerIteration;
	private int sleeptimePerIteration;
	private int remainderPerSec;

	private transient ActorContext context;
	private transient Thread thread;
	
	public Sender(ActorContext context, ActorRef destination, int workrateMsgsSec) {
		this.destination = destination;
		prefix = IdGenerator.makeRandomId(4);
		// The rate must be set before resume starts the thread, because the thread reads these
		// fields.
		setWorkrate(workrateMsgsSec);
		resume(context);
	}
	
	void resume(final ActorContext context) {
		this.context = context;
		if (!terminated.get()) {
			running.set(true);
			thread = new Thread(new Runnable() {
				public void run() {
					try {
						Sender.this.run();
						
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						
					} catch (Throwable e) {
						LOG.warn(e, "Error in MyControllableActor.Sender %s->%s (prefix %s)", 
								context.getSelf(), destination, prefix);
						throw Throwables.propagate(e);
					}
				}});
			thread.start();
		}
	}
	
	void suspend() throws InterruptedException {
		running.set(false);
		if (thread != null) {
			thread.join();
		}
	}

	public synchronized void setWorkrate(int msgsPerSec) {
		final int MIN_TIME_PER_ITERATION = 10;
		final int MAX_ITERATIONS_PER_SEC = 1000/MIN_TIME_PER_ITERATION;
		
		int oldRate = this.workrateMsgsSec;
		this.workrateMsgsSec = msgsPerSec;
		
		this.msgsPerIteration = workrateMsgsSec <= 0 ? 0 : workrateMsgsSec > MAX_ITERATIONS_PER_SEC ? workrateMsgsSec / MAX_ITERATIONS_PER_SEC : 1; 
		// For 250 msgs/sec, MAX_ITERATIONS_PER_SEC is 100. msgsPerIteration is 250/100 = 2, and
		// sleeptimePerIteration is (1000/250)*2 = 8 ms, giving 125 iterations of 2 messages each.
		// A rate of 0 sends nothing and wakes every 1000 ms.
		this.sleeptimePerIteration = workrateMsgsSec == 0 ? 1000 : (int) ((1000d / workrateMsgsSec)*msgsPerIteration); 
		this.remainderPerSec = workrateMsgsSec - (int) ((1000d/sleeptimePerIteration) * msgsPerIteration);
		LOG.info("Workrate changed from "+oldRate+" to "+msgsPerSec+" msgs/sec for sending to actor "+destination);
	}
	
	public void run() throws InterruptedException {
		while (running.get() && !Thread.currentThread().isInterrupted()) {
			long endSleeptimeThisIteration;
			int msgsThisIteration;
			// Reads the period and the batch size under the same lock, so a concurrent setWorkrate
			// is seen as one consistent pair.
			synchronized (this) {
				endSleeptimeThisIteration = System.currentTimeMillis() + sleeptimePerIteration;
				msgsThisIteration = msgsPerIteration;
			}

			// running is checked between sends, so a stop takes effect partway through a batch.
			for (int i = 0; i < msgsThisIteration && running.get(); i++) {
				String msg = prefix+"-"+count++;
				context.sendTo(destination, msg);
				sentMsgs.add(msg);
				if (i % 100 == 0) {
					System.out.println("Sent "+i+" msgs to "+destination);
				}
			}
			
			// The sleep covers only what remains of the iteration after the sends. If the sends
			// overran, the next iteration starts at once.
			long sleeptimeRemainingThisIteration = endSleeptimeThisIteration - System.currentTimeMillis();
			if (running.get() && sleeptimeRemainingThisIteration > 0) {
				Thread.sleep(sleeptimeRemainingThisIteration);
			}
		}
	}

	public void stopNow() throws Exception {
		stopNowWithoutWaiting();
		// Marks the sender terminated before joining, so it cannot be resumed. The join may wait
		// out one iteration's sleep.
		suspend();
	}

	public void stopNowWithoutWaiting() {
		terminated.set(true);
		running.set(false);
	}

	public List<String> getSentMsgs() {
		synchronized (sentMsgs) {
			return ImmutableList.copyOf(sentMsgs);
		}
	}
	
	public ActorRef getDestination() {
		return destination;
	}
}
