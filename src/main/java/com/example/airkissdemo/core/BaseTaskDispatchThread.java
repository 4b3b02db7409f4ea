/*
 * Runs queued tasks one at a time on whichever thread executes run(), passing each to the
 * subclass's taskImpl and then to the end callback. startTask inserts into a priority-ordered list
 * and releases one semaphore permit per task. run takes a permit, reads the head, runs it, then
 * removes it. stop clears the running flag and releases a permit, so a waiting run loop wakes and
 * exits.
 */
package com.example.airkissdemo.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import junit.framework.Assert;

/**
 * 任务分发线程 负责处理消息 创建此对象的时候请继承此类使用 重载taskImpl接口实现相关业务
 * 
 * 
 */
public abstract class BaseTaskDispatchThread implements Runnable {
	
	private static final String TAG = "AirKiss.BaseTaskDispatchThread";

	private final Lock mTaskListLock = new ReentrantLock();

	private final Semaphore mAvailable = new Semaphore(0);
	
	private final int MAX_AVAILABLE_PERMITS = 10000;
	
	private IOnTaskEndCallback mTaskEndCallback;
	
	private boolean mIsRunning = false;
	private final Lock mStateLock = new ReentrantLock();

	private List<BaseTask> mTaskList = new ArrayList<BaseTask>();

	public BaseTaskDispatchThread(IOnTaskEndCallback taskEndCallback) {
		mTaskEndCallback = taskEndCallback;
	}
	
	private boolean getRunningState() {
		
		boolean ret = false;
		
		mStateLock.lock();
		ret = mIsRunning;
		mStateLock.unlock();
		
		return ret;
	}
	
	private void setRunningState(boolean isRunning) {
		mStateLock.lock();
		mIsRunning = isRunning;
		mStateLock.unlock();
	}
	
	public void stop() {
		// not safe
		setRunningState(false);
		mAvailable.release();
	}

	public void startTask(BaseTask task) {
		
		Assert.assertNotNull(task);

		mTaskListLock.lock();
		{
			int i = 0;
			for (; i < mTaskList.size(); i++) {
				BaseTask tmpTask = mTaskList.get(i);

				// Inserts before the first strictly lower-priority task, so equal priorities stay
				// in arrival order: adding Normal to [High, Normal] lands at index 2.
				if (task.mPriority.compareTo(tmpTask.mPriority) > 0) {
					break;
				}
			}

			mTaskList.add(i, task);
		}
		mTaskListLock.unlock();
		
		mAvailable.release();
		try {
			synchronized (mAvailable) {
				// Past the permit limit the producer blocks on the semaphore's monitor until run
				// sees the backlog and calls notify.
				if (mAvailable.availablePermits() > MAX_AVAILABLE_PERMITS) {
					Log.w(TAG, "Too more tasks in queque(> " + MAX_AVAILABLE_PERMITS + "). change unblock to block");
					mAvailable.wait();
				}
			}
		} catch (InterruptedException e) {
			Log.e(TAG, "Semaphore.wait error"); 
			e.printStackTrace();
		}

	}

	@Override
	public void run() {
		
		BaseTask curTask = null;
		// not safe
		setRunningState(true);
		
		while (true) {
			
			try {
				mAvailable.acquire();
				synchronized (mAvailable) {
					// After taking a permit, wakes one producer that blocked in startTask while
					// the backlog stays at or above the limit.
					if (mAvailable.availablePermits() >= MAX_AVAILABLE_PERMITS) {
						mAvailable.notify();
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			if (!getRunningState()) {
				break;
			}

			mTaskListLock.lock(); 
			{
				// The head stays queued while it runs. It is removed by identity afterwards, so a
				// higher-priority task inserted at index 0 meanwhile is not lost.
				curTask = mTaskList.get(0);
			}
			mTaskListLock.unlock();
			
			int ret = taskImpl(curTask);
			if (mTaskEndCallback != null) {
				mTaskEndCallback.onTaskEnd(ret, curTask);
			}
			
			mTaskListLock.lock();
			{
				if (!mTaskList.remove(curTask)) {
					Log.e(TAG, "current task not found!");
				}
			}
			mTaskListLock.unlock();
		} 

	}
	// 需要子类重载
	protected abstract int taskImpl(BaseTask task);
	
}
