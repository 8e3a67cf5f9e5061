package com.ixnemex.service;

/**
 * Интерфейс, служащий для маркировки классов предназначенных для работы в
 * качестве обработчика сигналов в режиме идемпотентности;<br>
 * Маркирует идемпотентные обработчики, регистрируемые через {@link com.ixnemex.service.ServiceSignalBroadcaster#registerServiceSignalReciever(ServiceSignalReceiver)}<br>
 * Этот маркер подразумевает, что зарегистрированный
 * подобным образом обработчик получит, сразу после регистрации, текущее состояние сервиса через {@link com.ixnemex.service.ServiceSignalReceiver#setRunningState(int)}
 */
public interface IdempotentServiceSignalReceiver extends ServiceSignalReceiver {
}
