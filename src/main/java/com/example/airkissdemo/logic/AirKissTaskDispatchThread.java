/*
 * Adapts the generic dispatcher to AirKiss: each queued task is cast to AirKissTask and runs its
 * own taskImpl, whose result reaches the end callback.
 */
package com.example.airkissdemo.logic;

import com.example.airkissdemo.core.BaseTask;
import com.example.airkissdemo.core.BaseTaskDispatchThread;
import com.example.airkissdemo.core.IOnTaskEndCallback;

public class AirKissTaskDispatchThread extends BaseTaskDispatchThread {

	public AirKissTaskDispatchThread(IOnTaskEndCallback taskEndCallback) {
		super(taskEndCallback);
	}

	@Override
	protected int taskImpl(BaseTask task) {
		AirKissTask airKissTask = (AirKissTask)task;
		return airKissTask.taskImpl();
	}

}
