/*
 * Base for dispatch-queue tasks; each starts at Normal priority, settable before queuing.
 */
package com.example.airkissdemo.core;

/**
 * 
 * 一个处理业务留你的基本数据子类
 *
 */
public abstract class BaseTask {
	
	public TaskPriority mPriority;
	
	public BaseTask() {
		mPriority = TaskPriority.Normal;
	}

}
