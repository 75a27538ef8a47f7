/*
 * A single-method contract whose releaseAll performs a release run.
 */
package com.pritavel.dev.processor;

/**
 * 
 * @function 发布处理
 */
public interface ReleaseProcessor {

	void releaseAll();
}
