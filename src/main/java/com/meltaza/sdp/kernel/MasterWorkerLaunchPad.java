/*
 * Runs a timed producer/consumer test in which producer threads build DeliverSM objects into a
 * shared list and consumer threads take them out, all coordinated by one ReentrantLock and two
 * Conditions. The constructor creates the threads, starts them, sleeps for mainDriverWaitTime,
 * then raises shutdown, interrupts every thread and joins each one. Producers wait on
 * waiting_on_full_buffer and signal waiting_on_empty_buffer once per item. Consumers do the
 * reverse and count processed items, so the run can end early once testMsgCount items are
 * processed. currentIndex always holds the list size minus one and is only changed while the lock
 * is held.
 */
package com.meltaza.sdp.kernel;

import com.meltaza.sdp.smpp.factor.DeliverSMFactory;

import java.util.ArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.smpp.pdu.DeliverSM;

public class MasterWorkerLaunchPad {

	int maxSize = 20;
	ArrayList<DeliverSM> boundedBuffer = new ArrayList<DeliverSM>(maxSize);
	/**
	 * -1 means empty and maxSize - 1 means full; both Conditions test this value instead of the
	 * list size.
	 */
	int currentIndex = -1;
	ReentrantLock lock = new ReentrantLock(false);
	Condition waiting_on_full_buffer = lock.newCondition();
	Condition waiting_on_empty_buffer = lock.newCondition();
	/**
	 * Volatile because consumers read it without the lock and both consumers and the constructor
	 * write it.
	 */
	volatile boolean shutdown = false;
	/**
	 * The sleep and wait times are in milliseconds; mainDriverWaitTime is 5 * 60 * 1000 = 300000,
	 * which is five minutes.
	 */
	int totalInserts = 0, totalDeletes = 0, producerSleepTime = 1,
			consumerSleepTime = 1000, mainDriverWaitTime = 5*60*1000, 
			totalConsumerThreads = 20, totalProducerThreads = 1,
			criticalSectionDelay = 0,testMsgCount = 1;
	volatile int processedMsgCount = 0;

	/**
	 * Makes a single pass, inserting testMsgCount items under the lock and then sleeping briefly;
	 * it does not loop.
	 */
	public class Producer implements Runnable {

		@Override
		public void run() {

			System.out.println(":: "
					+ Thread.currentThread().getName()
					+ " has been started ::");

			try {
				lock.lock();

				System.out.println(":: "
						+ Thread.currentThread().getName()
						+ " acquired the lock ::");

				// A while loop rather than an if, so the producer checks the index again after
				// each wakeup.
				while (currentIndex == maxSize - 1) {

					System.out.println(":: buffer is full - "
							+ Thread.currentThread().getName()
							+ " is going to wait ::");

					waiting_on_full_buffer.await();
				}
				
				
				for (int idx = 0 ; idx < testMsgCount ; idx++){
					boundedBuffer.add(DeliverSMFactory.create());
					// add
					currentIndex++;
					// Each item wakes at most one waiting consumer, so three items wake up to
					// three consumers.
					waiting_on_empty_buffer.signal();
					System.out.println(":: "+Thread.currentThread().getName()+" signalling waiting_on_empty_buffer ::");
				}
				

				System.out.println(":: "
						+ Thread.currentThread().getName()
						+ " just added item, totalInserts = " + totalInserts
						+ " ::");

			} catch (InterruptedException e) {

				e.printStackTrace();

				System.out.println(":: " + Thread.currentThread().getName()
						+ " was interrupted ::");

				// Restores the interrupt flag, which catching InterruptedException clears.
				Thread.currentThread().interrupt();
			} finally {
				lock.unlock();
				
				System.out.println(":: " + Thread.currentThread().getName()
						+ " released the lock ::");
			}

			try {
				
				System.out.println(":: " + Thread.currentThread().getName()
						+ " is sleeping for "+producerSleepTime+" ms ::");
				
				Thread.sleep(producerSleepTime);
				
			} catch (InterruptedException e) {
				e.printStackTrace();
				
				System.out.println(":: " + Thread.currentThread().getName()
						+ " was interrupted ::");
				
				Thread.currentThread().interrupt();
			}

			System.out.println(":: " + Thread.currentThread().getName()
					+ " has been shutdown ::");
		}

	}

	/**
	 * Repeats take, sleep and count until shutdown is set or the thread is interrupted.
	 */
	public class Consumer implements Runnable {

		@Override
		public void run() {

			System.out.println(":: " + Thread.currentThread().getName()
					+ " has been started ::");

			while (shutdown == false
					&& !Thread.currentThread().isInterrupted()) {

				try {

					lock.lock();

					System.out.println(":: "
							+ Thread.currentThread().getName()
							+ " acquired the lock ::");

					// is buffer empty?
					while (currentIndex == -1) {

						System.out.println(":: Buffer is empty - "
								+ Thread.currentThread().getName()
								+ " will wait ::");

						waiting_on_empty_buffer.await();
					}

					// remove
					boundedBuffer.remove(currentIndex);
					// Removing at currentIndex takes the last element, so items leave in reverse
					// order of insertion.
					currentIndex--;
					totalDeletes++;

					System.out
							.println(":: "
									+ Thread.currentThread().getName()
									+ " just removed item, totalDeletes = "
									+ totalDeletes + " ::");

					// Wakes one producer that may be waiting for free space.
					waiting_on_full_buffer.signal();
					System.out.println(":: "+Thread.currentThread().getName()+" signalling waiting_on_full_buffer ::");

				} catch (InterruptedException e) {

					e.printStackTrace();

					System.out.println(":: " + Thread.currentThread().getName()
							+ " was interrupted ::");

					Thread.currentThread().interrupt();

					// Leaves the loop after finally releases the lock; the interrupt is how the
					// constructor stops consumers blocked in await.
					break;
				} finally {
					lock.unlock();
					
					System.out.println(":: " + Thread.currentThread().getName()
							+ " released the lock ::");
				}

				try {
					
					System.out.println(":: " + Thread.currentThread().getName()
							+ " is sleeping for "+consumerSleepTime+" ms ::");
					
					Thread.sleep(consumerSleepTime);
					
					// Counted outside the lock, after the sleep. With testMsgCount 3, the third
					// increment sets shutdown, and consumers still in await stay there until
					// interrupted.
					processedMsgCount++;
					
					if (processedMsgCount >= testMsgCount){
						shutdown = true;
						System.out.println(":: Test Completed ::");
					}
					
				} catch (InterruptedException e) {
					
					e.printStackTrace();
					
					System.out.println(":: " + Thread.currentThread().getName()
							+ " was interrupted ::");
					
					Thread.currentThread().interrupt();
					
					break;
				}
			}

			System.out.println(":: " + Thread.currentThread().getName()
					+ " has been shutdown ::");

		}
	}

	/**
	 * Blocks the calling thread for the whole run, including the pause and the fixed wait.
	 */
	public MasterWorkerLaunchPad(int testMsgCount) {

		System.out.println("::::::::::::::::::::::::::::::::::::");
		System.out.println(":: Starting MasterWorkerLaunchPad ::");
		System.out.println("::::::::::::::::::::::::::::::::::::");
		
		this.testMsgCount = testMsgCount;

		ArrayList<Thread> threads = new ArrayList<Thread>();

		// create thread group
		ThreadGroup tg = new ThreadGroup("MasterWorkerLaunchPad Thread Group");

		// create consumers
		for (int i = 1; i <= this.totalConsumerThreads; i++) {
			threads.add(new Thread(tg, new Consumer(), "consumer_thread_" + i));
		}

		try {
			// Threads are only created up to this point, so this ten-second pause just delays the
			// moment they all start together below.
			Thread.sleep(10000);
		} catch (InterruptedException ignore) {
		}
		
		// create producers
		for (int i = 1; i <= totalProducerThreads; i++) {
			threads.add(new Thread(tg, new Producer(), "producer_thread_" + i));
		}

		// start threads
		for (Thread t : threads) {
			t.start();
		}

		try {
			Thread.sleep(mainDriverWaitTime);
		} catch (InterruptedException ignore) {
			ignore.printStackTrace();
		} finally {
			// Placed in finally so shutdown is set even if the main sleep is interrupted.
			shutdown = true;
			System.out
					.println(":: MasterWorkerLaunchPad - setting shutdown to false ::");
		}

		System.out
				.println(":: MasterWorkerLaunchPad - signalling interrupt and waiting for "
						+ tg.activeCount() + " threads to die ::");

		for (Thread t : threads) {
			System.out.println(":: Interrupting " + t.getName() + " ::");
			try {
				// Wakes consumers blocked in await or sleep so their loops exit.
				t.interrupt();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		for (Thread t : threads) {
			try {
				System.out.println(":: Waiting for " + t.getName() +" to die ::");
				t.join();
				System.out.println(":: " + t.getName() + " is dead ::");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		System.out.println(":::::::::::::::::::::::::::::::::");
		System.out.println(":: MasterWorkerLaunchPad Ended ::");
		System.out.println(":::::::::::::::::::::::::::::::::");

	}

	public static void main(String args[]) {
		// Expects the message count as the first argument.
		new MasterWorkerLaunchPad(Integer.parseInt(args[0]));
	}

}
