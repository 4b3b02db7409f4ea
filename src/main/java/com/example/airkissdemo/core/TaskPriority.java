/*
 * Declaration order sets queue rank: High before Normal before Low.
 */
package com.example.airkissdemo.core;

public enum TaskPriority {
	Low, Normal, High,
}
