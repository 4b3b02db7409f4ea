package com.example.airkissdemo.core;

/**
 * Called on the dispatch thread after each task, before that task leaves the queue.
 */
public interface IOnTaskEndCallback {
	/**
	 * 任务处理结束后的回调
	 * 
	 * @param ret
	 *            0表示成功 其它 调用者定义 详见BaseTaskDispatchThread的子类定义
	 */
	public void onTaskEnd(int ret, BaseTask task);
}
