package com.ixnemex.service;

/**
 * <h2>
 * 	Интерфейс, для обработки сигналов от генератора сигналов
 * - Останвка 
 * - Паузы
 * Позволяет реадизовать поддержку изменений состояния работы приложения из приложения
 * </h2>
 */
public interface ServiceSignalReceiver {
	/**
	 * Running states passed to setRunningState
	 */
	public static final int theStopped = 0;
	/**
	 * These codes equal the positions of "stop", "continue" and "pause" in ServiceSignalListener.
	 */
	public static final int theRunning = 1;
	public static final int thePaused = 2;	


	public void setRunningState(int state);
}
