/*
 * Drives a ServiceThread through pause, resume and stop. Commands arrive both as text lines on a
 * named pipe, given by the -service switch, and as direct calls on ServiceSignalBroadcaster. The
 * broadcaster singleton and the process command line are static state, so the test clears or swaps
 * them first and restores both in the finally block. The pipe's writer end is opened on another
 * thread, because opening a FIFO blocks until its reader opens it too.
 */
package com.ixnemex.service;

import static org.junit.jupiter.api.Assertions.*;

import com.ixnemex.util.app.CommandLine;
import com.ixnemex.util.app.TheCommandLine;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServiceThreadTest {

	/** Swaps the process-wide command line, so this test leaves it as it found it. */
	static class Globals extends TheCommandLine {
		Globals(CommandLine c) {
			super(c);
		}
		/**
		 * The previous holder is returned so the caller can put it back afterwards.
		 */
		static TheCommandLine swap(TheCommandLine t) {
			TheCommandLine old = mySelf;
			mySelf = t;
			return old;
		}
	}

	/**
	 * Counts ticks until the shared state reaches theStopped; the pause check relies on goToSleep
	 * holding the loop while paused, and an interrupt ends it early.
	 */
	static class Worker extends ServiceRunnable {
		final AtomicInteger ticks = new AtomicInteger();
		public void run() {
			while (getRunningState() != theStopped) {
				goToSleep();
				ticks.incrementAndGet();
				try {
					ServiceThread.sleep(Instant.now().plusMillis(5));
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/**
	 * Polls up to 100 times at 50 ms, about five seconds, then asserts once more, so a timeout
	 * fails instead of passing silently.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	@Test
	void pausedResumedAndStoppedFromPipeAndBroadcaster(@TempDir Path dir) throws Exception {
		File fifo = dir.resolve("signals").toFile();
		// mkfifo must exit with 0, so the test needs a system that has that command.
		assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
		ServiceSignalBroadcaster oldBroadcaster = ServiceSignalBroadcaster.myInstance;
		// With the singleton cleared, getInstance builds a new broadcaster that reads the swapped
		// command line.
		ServiceSignalBroadcaster.myInstance = null;
		TheCommandLine old = Globals.swap(new Globals(new CommandLine(new String[] {"-service", fifo.getPath()})));
		// Opening the FIFO for writing blocks until the broadcaster opens it for reading, so it
		// runs asynchronously and is collected with a ten second limit after getInstance.
		CompletableFuture<FileOutputStream> opening = CompletableFuture.supplyAsync(() -> {
			try {
				return new FileOutputStream(fifo);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		try {
			ServiceSignalBroadcaster broadcaster = ServiceSignalBroadcaster.getInstance();
			try (OutputStream pipe = opening.get(10, TimeUnit.SECONDS)) {
				Worker worker = new Worker();
				ServiceThread thread = new ServiceThread(worker, "worker");
				thread.start();
				await(() -> worker.ticks.get() > 0);

				pipe.write("pause\n".getBytes(StandardCharsets.US_ASCII));
				pipe.flush();
				await(() -> worker.getRunningState() == ServiceSignalReceiver.thePaused);
				// Lets any tick already under way finish, then checks that no tick happens during
				// a further 200 ms.
				Thread.sleep(100);
				int paused = worker.ticks.get();
				Thread.sleep(200);
				assertEquals(paused, worker.ticks.get());
				assertEquals("Paused", broadcaster.getRunningStateAsString());

				// Resumes by a direct call rather than through the pipe.
				broadcaster.setRunningState(ServiceSignalReceiver.theRunning);
				await(() -> worker.ticks.get() > paused);

				// An unknown word does not stop the worker, while a padded, upper-case stop line
				// does.
				pipe.write("bogus\n  STOP \n".getBytes(StandardCharsets.US_ASCII));
				pipe.flush();
				thread.join(10000);
				assertFalse(thread.isAlive());
				assertEquals("Stopped", broadcaster.getRunningStateAsString());
				// Once stopped, setting running again has no effect and the state stays
				// theStopped.
				broadcaster.setRunningState(ServiceSignalReceiver.theRunning);
				assertEquals(ServiceSignalReceiver.theStopped, broadcaster.getRunningState());
			}
		} finally {
			Globals.swap(old);
			ServiceSignalBroadcaster.myInstance = oldBroadcaster;
		}
	}
}
