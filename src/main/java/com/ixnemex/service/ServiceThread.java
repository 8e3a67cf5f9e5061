/*
 * Thread that registers itself with the broadcaster when started. When its target is itself a
 * ServiceSignalReceiver, state changes are forwarded to the target; otherwise the thread is
 * interrupted on stop. The static sleep waits in steps while polling the broadcaster's state.
 */
package com.ixnemex.service;

import java.time.Duration;
import java.time.Instant;

/**
 * <h2>Шаблон реализации дополнительных потоков сервиса</h2>
 */
public class ServiceThread extends Thread implements ServiceSignalReceiver {
	private Runnable myTarget;

	private static final long thePollPeriod = 1000; // milliseconds


	public ServiceThread(Runnable target) {
		super(target);
		myTarget = target;
	}


	public ServiceThread(Runnable target, String name) {
		super(target, name);
		myTarget = target;
	}

	public ServiceThread(ThreadGroup group, Runnable target) {
		super(group, target);
		myTarget = target;
	}

	public ServiceThread(ThreadGroup group, Runnable target, String name) {
		super(group, target, name);
		myTarget = target;
	}

	@Override
	public void setRunningState(int state) {
		// A target that handles signals itself is responsible for reacting to stop; the thread is
		// not interrupted in that case.
		if (myTarget != null && myTarget instanceof ServiceSignalReceiver) {
			((ServiceSignalReceiver) myTarget).setRunningState(state);
		} else if (state == ServiceSignalReceiver.theStopped)
			this.interrupt();
	}

	/**
	 *  Sleeps until "wakeupDate" (indefinitely if it is null), returning early once the service is stopped.
	 */
	public static void sleep(Instant wakeupDate) throws InterruptedException {
		ServiceSignalBroadcaster broadCaster = ServiceSignalBroadcaster.getInstance();
		long sleepTime = thePollPeriod;

		// Polls at most once per second. With a null wakeupDate it loops until the service stops;
		// either way it returns normally. Example: a wake-up 2500 ms away gives sleeps of 1000,
		// 1000 and 500 ms.
		while (broadCaster.getRunningState() != ServiceSignalReceiver.theStopped) {
			if (wakeupDate != null) {
				Instant now = Instant.now();
				if (!now.isBefore(wakeupDate))
					return;
				sleepTime = Math.min(thePollPeriod, Duration.between(now, wakeupDate).toMillis());
			}
			Thread.sleep(sleepTime);
		}
	}

	@Override
	public void start() {
		// Plain start() always makes a daemon thread.
		start(/*daemon*/ true);
	}

	/**
	 *  start
	 * @param daemon boolean
	 * @see com.ixnemex.service.ServiceThread#start
	 */
	public void start(boolean daemon) {
		// The thread, not its target, is registered. updateNow depends on the target's type, so an
		// idempotent target gets the current state through this thread before the thread runs.
		boolean updateNow = (myTarget instanceof IdempotentServiceSignalReceiver);
		ServiceSignalBroadcaster.getInstance().registerServiceSignalReciever(this, updateNow);
		this.setDaemon(daemon);
		super.start();
	}
}
