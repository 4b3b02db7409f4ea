/*
 * Checks the queue order of BaseTaskDispatchThread: tasks run by priority and, within a priority,
 * in the order they were added. It also checks that a call that adds a task past ten thousand
 * waits until the dispatch loop frees room. dispatchInto builds a dispatcher whose taskImpl
 * records each task and counts a latch down, and the dispatcher runs on a thread the test starts.
 */
package com.example.airkissdemo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseTaskDispatchThreadTest {

	private static BaseTaskDispatchThread dispatchInto(final List<BaseTask> ran, final CountDownLatch done) {
		// Passes null as the constructor argument, since taskImpl is overridden here.
		return new BaseTaskDispatchThread(null) {
			@Override
			protected int taskImpl(BaseTask task) {
				ran.add(task);
				done.countDown();
				// Returns 0 for every task.
				return 0;
			}
		};
	}

	@Test
	public void tasksRunByPriorityThenInArrivalOrder() throws Exception {
		List<BaseTask> ran = Collections.synchronizedList(new ArrayList<BaseTask>());
		CountDownLatch done = new CountDownLatch(5);
		BaseTaskDispatchThread dispatch = dispatchInto(ran, done);
		BaseTask normal1 = new BaseTask() {};
		BaseTask normal2 = new BaseTask() {};
		BaseTask normal3 = new BaseTask() {};
		BaseTask high = new BaseTask() {};
		high.mPriority = TaskPriority.High;
		BaseTask low = new BaseTask() {};
		low.mPriority = TaskPriority.Low;

		dispatch.startTask(normal1);
		dispatch.startTask(normal2);
		dispatch.startTask(high);
		dispatch.startTask(normal3);
		dispatch.startTask(low);
		// All five tasks are queued before the loop starts, so the order checked comes from the
		// queue alone.
		new Thread(dispatch).start();

		assertTrue(done.await(5, TimeUnit.SECONDS));
		dispatch.stop();
		// The High task runs first, the Normal tasks keep their order, and the Low task comes
		// last.
		assertEquals(Arrays.asList(high, normal1, normal2, normal3, low), ran);
	}

	@Test
	public void theTaskPastTenThousandWaitsUntilTheQueueRuns() throws Exception {
		CountDownLatch done = new CountDownLatch(10001);
		final BaseTaskDispatchThread dispatch = dispatchInto(Collections.synchronizedList(new ArrayList<BaseTask>()), done);
		// The same task is added every time, so the count reaches 10001 without new objects.
		final BaseTask task = new BaseTask() {};
		FutureTask<Void> queueing = new FutureTask<Void>(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < 10001; i++) {
					dispatch.startTask(task);
				}
			}
		}, null);
		Thread caller = new Thread(queueing);
		caller.start();
		// Waits until the caller blocks or ends before the loop starts; a caller that ends here
		// would fail the latch count.
		while (caller.isAlive() && caller.getState() != Thread.State.WAITING) {
			Thread.sleep(10);
		}

		new Thread(dispatch).start();

		// The blocked call must return once the loop starts taking tasks.
		queueing.get(10, TimeUnit.SECONDS);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		dispatch.stop();
	}
}
