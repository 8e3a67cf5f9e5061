/*
 * Base for runnables that follow the broadcaster's service state. The constructor seeds the state
 * from the broadcaster, setRunningState stores the state and wakes a waiter, and goToSleep blocks
 * subclass code while paused.
 */
package com.ixnemex.service;

/**
 * <h2>Обертка реализации обработки сигналов сервиса</h2>
 */
public abstract class ServiceRunnable implements IdempotentServiceSignalReceiver, Runnable {
	protected int myRunningState = -1;

	public ServiceRunnable() {
		this.myRunningState = ServiceSignalBroadcaster.getInstance().getRunningState();
	}

	public int getRunningState() {
		return myRunningState;
	}

	protected void goToSleep() {
		synchronized (this) {
			// Re-checks after every wake-up, and interrupts are swallowed, so only a change to a
			// state other than paused ends the wait.
			while (myRunningState == ServiceSignalReceiver.thePaused)
				try {
					this.wait();
				} catch (InterruptedException e) {
				}
		}
	}

	@Override
	abstract public void run();

	@Override
	public void setRunningState(int state) {
		myRunningState = state;
		synchronized (this) {
			this.notify();
		}
	}

}
