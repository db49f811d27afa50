package com.oblario.brandboost.util;

import android.app.Activity;
import android.view.View;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Calls the given closure on the main UI thread, either through a View or an Activity,
 * and waits for its result.
 */
public class ViewTaskRunner {
	private View view;
	
	/**
	 * Construct the object with a view used by this class.
	 */
	public ViewTaskRunner(View view) {
		this.view = view;
	}
	
	/**
	 * Given a closure, execute the code on the main/UI thread.
	 */
	public <T> T callOnView(Callable<T> callable) {
		T result = null;
		
		try {
			// Blocks the caller until the UI thread has run the task; calling this from the UI
			// thread itself deadlocks, since the task can never run while get() waits.
			FutureTask<T> task = new FutureTask<T>(callable);
			view.post(task);
			
			// On interruption or a thrown callable the error is logged and null is returned, so
			// callers cannot tell failure from a null result.
			result = task.get();
		} catch (InterruptedException e) {
			BrandBoostLog.error("Interrupted when trying to execute task", e);
		} catch (ExecutionException e) {
			BrandBoostLog.error("Failed to execute task", e);
		}
		
		return result;
	}
	
	/**
	 * Given a closure, execute the code on the main/UI thread.
	 */
	public <T> T callOnActivity(Activity activity, Callable<T> callable) {
		T result = null;
		
		try {
			FutureTask<T> task = new FutureTask<T>(callable);
			// runOnUiThread runs immediately when already on the UI thread, so unlike callOnView
			// this does not deadlock there.
			activity.runOnUiThread(task);
			
			result = task.get();
		} catch (InterruptedException e) {
			BrandBoostLog.error("Interrupted when trying to execute task", e);
		} catch (ExecutionException e) {
			BrandBoostLog.error("Failed to execute task", e);
		}
		
		return result;
	}
}
