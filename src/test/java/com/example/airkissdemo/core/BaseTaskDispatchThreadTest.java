package com.example.airkissdemo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseTaskDispatchThreadTest {

	@Test
	public void highTaskRunsBeforeANormalOne() throws Exception {
		final List<BaseTask> ran = Collections.synchronizedList(new ArrayList<BaseTask>());
		final CountDownLatch done = new CountDownLatch(2);
		BaseTaskDispatchThread dispatch = new BaseTaskDispatchThread(null) {
			@Override
			protected int taskImpl(BaseTask task) {
				ran.add(task);
				done.countDown();
				return 0;
			}
		};
		BaseTask normal = new BaseTask() {};
		BaseTask high = new BaseTask() {};
		high.mPriority = TaskPriority.High;

		dispatch.startTask(normal);
		dispatch.startTask(high);
		new Thread(dispatch).start();

		assertTrue(done.await(5, TimeUnit.SECONDS));
		dispatch.stop();
		assertEquals(Arrays.asList(high, normal), ran);
	}
}
