/*
 * Tests RequestQueue by adding anonymous RequestTask objects whose run body is a lambda and whose
 * success and error listeners both add to one shared blocking queue, so next() reads each outcome
 * in order. The queue is built on a ConnectionApi whose execute calls the task's run with a null
 * connection, so no native connection is involved. Each test starts the queue before adding tasks.
 * The tests then check how errors are delivered, that verify comes before run, and that tag-based
 * and full cancellation drop results.
 */
package cn.com.lorvatix.sdk.hke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.com.lorvatix.sdk.hke.util.Constants;

import org.junit.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class RequestQueueTest {

    /** A task whose work is given as a lambda; what it delivers goes to one queue. */
    interface Work {
        /**
         * Declared to throw HKEException so a lambda can raise the checked error that the queue is
         * expected to pass on as the same object.
         */
        String run() throws HKEException;
    }

    /**
     * Both listeners feed this queue. Successes arrive as Strings and failures as HKEException, so
     * tests tell them apart by casting.
     */
    private final BlockingQueue<Object> delivered = new LinkedBlockingQueue<>();
    /**
     * Every task gets a null connection here, which the test tasks never touch.
     */
    private final RequestQueue queue = new RequestQueue(new ConnectionApi() {
        @Override
        public TaskResult execute(RequestTask task) throws HKEException {
            return task.run(null);
        }

        @Override
        public String alias() {
            return "";
        }
    });

    /**
     * Passing valid as false makes verify throw, which lets a test check that the queue calls
     * verify first and skips run when it fails.
     */
    private RequestTask<String> task(Work work, boolean valid) {
        // delivered::add is both the success and the error listener, so one poll reads the outcome
        // whichever way it went.
        return new RequestTask<String>(delivered::add, delivered::add) {
            @Override
            TaskResult<String> run(NativeApiConnection connection) throws HKEException {
                return TaskResult.success(work.run());
            }

            @Override
            void verify() throws HKEException {
                if (!valid) {
                    throw new HKEException(269156364, "invalid");
                }
            }
        };
    }

    /**
     * Waits up to 10 seconds, so a task that is never reported fails the test instead of hanging
     * it.
     */
    private Object next() throws InterruptedException {
        Object result = delivered.poll(10, TimeUnit.SECONDS);
        assertTrue("nothing delivered", result != null);
        return result;
    }

    @Test
    public void errorsReachTheErrorListenerWithTheirTime() throws Exception {
        queue.start();
        HKEException failure = new HKEException(268501002, "wrong");
        queue.add(task(() -> {
            // Sleeping 60 ms makes the recorded network time measurable; the check below asks for
            // at least 50, leaving 10 ms of slack.
            try {
                Thread.sleep(60);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            throw failure;
        }, true));
        // The very same exception object must come back, not a copy or a wrapper.
        assertSame(failure, next());
        assertTrue(failure.getNetworkTimeMs() >= 50);

        // An unchecked exception must arrive wrapped in an HKEException with UNKNOWN_ERROR and the
        // original as its cause.
        IllegalStateException bug = new IllegalStateException("bug");
        queue.add(task(() -> {
            throw bug;
        }, true));
        HKEException wrapped = (HKEException) next();
        assertEquals(Constants.UNKNOWN_ERROR, wrapped.getErrorCode());
        assertSame(bug, wrapped.getCause());

        // A one-element array lets the lambda record that it ran, because a captured local cannot
        // be reassigned inside it.
        boolean[] ran = {false};
        queue.add(task(() -> {
            ran[0] = true;
            return "ran";
        }, false));
        // The code is the one verify throws, which shows the failed verify was reported and run
        // was skipped.
        assertEquals(269156364, ((HKEException) next()).getErrorCode());
        assertFalse("run after a failed verify", ran[0]);
    }

    @Test
    public void cancellingDropsResultsOfRunningAndQueuedTasks() throws Exception {
        queue.start();
        // running signals that the first task has begun, and release holds it inside run until
        // both cancels are issued. So SIGN is cancelled mid-run and SR_REQUEST while it is still
        // waiting.
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        boolean[] queuedRan = {false};
        queue.add(task(() -> {
            running.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return "running";
        }, true)).setTag("SIGN");
        queue.add(task(() -> {
            queuedRan[0] = true;
            return "queued";
        }, true)).setTag("SR_REQUEST");
        queue.add(task(() -> "kept", true)).setTag("SET_PASSWORD");
        // Cancelling only after this wait makes sure the first cancel hits a task already in
        // flight.
        assertTrue(running.await(10, TimeUnit.SECONDS));
        queue.cancel("SIGN");
        queue.cancel("SR_REQUEST");
        release.countDown();
        // Only SET_PASSWORD's result appears: the running task's result is dropped after release,
        // and the queued task never runs.
        assertEquals("kept", next());
        assertFalse(queuedRan[0]);
        // A quiet 200 ms confirms that the cancelled tasks make no late delivery.
        assertNull(delivered.poll(200, TimeUnit.MILLISECONDS));

        CountDownLatch blocked = new CountDownLatch(1);
        queue.add(task(() -> {
            try {
                blocked.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return "a";
        }, true)).setTag("A");
        queue.add(task(() -> "b", true)).setTag("B");
        // A is running and B is queued when cancelAll is called. Releasing A afterward and adding
        // an untagged task checks that the queue keeps working and that the next delivery is
        // after, not a or b.
        queue.cancelAll();
        blocked.countDown();
        queue.add(task(() -> "after", true));
        assertEquals("after", next());
    }
}
