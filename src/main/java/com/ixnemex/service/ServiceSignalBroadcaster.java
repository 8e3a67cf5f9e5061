/*
 * Process-wide relay of service state. When the command line has a "service" switch, the
 * constructor opens that path and starts a ServiceSignalListener that feeds setRunningState. Each
 * accepted change is pushed to every registered receiver and then stored as the current state.
 * Receivers can also ask to be told the current state right when they register.
 */
package com.ixnemex.service;

import com.ixnemex.util.app.TheCommandLine;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <h2>Broadcaster рассылающий ServiceSignalReceiver-и</h2>
 */
public class ServiceSignalBroadcaster implements ServiceSignalReceiver {

	static protected ServiceSignalBroadcaster myInstance;
	protected Vector<ServiceSignalReceiver> myServiceSignalReceivers = new Vector<>();
	/**
	 * Starts as running, so receivers that register before any signal arrives see running.
	 */
	protected int myState = ServiceSignalReceiver.theRunning;

	static public ServiceSignalBroadcaster getInstance() {
		// Created on the first call. The constructor may start the listener thread as a side
		// effect.
		if (myInstance == null)
			myInstance = new ServiceSignalBroadcaster();
		return myInstance;
	}

	private Logger log;

	public ServiceSignalBroadcaster() {
		TheCommandLine cmd = TheCommandLine.getInstance();
		if (cmd != null && cmd.containsSwitch("service")) {
			String namedPipe = cmd.get("service");
			setupListener(namedPipe);
		}
	}

	public int getRunningState() {
		return myState;
	}

	/**
	 * @return State of service in type {@link String}
	 */
	public String getRunningStateAsString() {
		String state = null;
		switch (myState) {
		case ServiceSignalReceiver.theStopped:
			state = "Stopped";
			break;

		case ServiceSignalReceiver.theRunning:
			state = "Running";
			break;

		case ServiceSignalReceiver.thePaused:
			state = "Paused";
			break;

		default:
			state = "Unknown";
		}

		return state;
	}

	/**
	 * Регистрирует обработчик ServiceSignalReceiver.
	 * В дальнейшем когда придет сигнал, этот обработчик получит вызов метода setRunningState(int)
	 *
	 * @param ssr ServiceSignalReceiver
	 */
	public void registerServiceSignalReciever(ServiceSignalReceiver ssr) {
		// Only idempotent receivers get the current state immediately; others hear only about
		// later changes.
		boolean updateNow = (ssr instanceof IdempotentServiceSignalReceiver);
		registerServiceSignalReciever(ssr, updateNow);
	}

	/**
	 * Регистрирует обработчик ServiceSignalReceiver
	 * @param ssr ServiceSignalReceiver
	 * @param updateNow Получить ли зарегистрированному ServiceSignalReceiver текущее состояние
	 */
	public void registerServiceSignalReciever(ServiceSignalReceiver ssr, boolean updateNow) {
		// Registering twice does not add a duplicate, but updateNow still delivers the state
		// again.
		if (!myServiceSignalReceivers.contains(ssr))
			myServiceSignalReceivers.addElement(ssr);
		if (updateNow)
			ssr.setRunningState(myState);
	}

	/**
	 * Static entry point that routes an externally supplied state to the singleton.
	 */
	@CalledByReflection(caller = "generalservice.exe")
	public static void serviceWrapperSetRunningState(int newState) {
		getInstance().setRunningState(newState);
	}

	@Override
	public void setRunningState(int state) {
		// Repeated paused or running signals are dropped, and once stopped every later signal is
		// ignored, so stopped is final. Example: running to paused is forwarded, paused to paused
		// is dropped, and paused to running is forwarded.
		if ((myState == ServiceSignalReceiver.thePaused && state == ServiceSignalReceiver.thePaused)
				|| (myState == ServiceSignalReceiver.theRunning && state == ServiceSignalReceiver.theRunning)
				|| myState == ServiceSignalReceiver.theStopped)
			return;

		if (log == null)
			log = Logger.getLogger(getClass().getName());

		// Receivers are notified before myState changes, so a receiver that reads getRunningState
		// inside its callback still sees the old state.
		Enumeration<ServiceSignalReceiver> e = myServiceSignalReceivers.elements();
		while (e.hasMoreElements())
			e.nextElement().setRunningState(state);

		myState = state;

		log.log(Level.INFO, "Received state change signal: New state is {0}", new Object[]{ getRunningStateAsString() });
	}

	protected void setupListener(String namedPipe) {
		try {
			// If the path cannot be opened, no listener runs and the state changes only through
			// direct setRunningState calls.
			FileInputStream fis = new FileInputStream(namedPipe);
			new ServiceSignalListener(fis, this).start();
		} catch (FileNotFoundException e) {
			// no pipe to listen on: run without service signals
		}
	}

}
