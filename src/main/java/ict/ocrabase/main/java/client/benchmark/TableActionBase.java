/*
 * Runs a producer-consumer pipeline for batch table operations. One DataInThread reads the data
 * files, keeps only this client's share of the lines, and turns them through the overridable
 * dataProduce into lists of DEFAULT_LIST_SIZE rows. It queues each list on a static queue guarded
 * by lock and waits once BUFFER_SIZE lists are pending. threadnums DataConsumeThreads poll those
 * lists, submit them with HTable.batch, add completed rows to costnum, and wake the producer when
 * the backlog falls to a third. readfinished marks the end of input so the consumers can drain the
 * queue and stop.
 */
package ict.ocrabase.main.java.client.benchmark;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.RetriesExhaustedWithDetailsException;
import org.apache.hadoop.hbase.client.Row;

public class TableActionBase extends TableBase {
	private static final Log LOG = LogFactory.getLog(TableActionBase.class);

	/**
	 * Cap on queued lists; at 100 rows per list that is up to 500000 rows held before the reader
	 * waits.
	 */
	public static final int BUFFER_SIZE = 5000;
	public static int DEFAULT_LIST_SIZE = 100;

	/**
	 * Written only by the reader after its last enqueue; consumers stop once it is true and the
	 * queue is empty.
	 */
	private volatile boolean readfinished = false;
	private volatile boolean buffer_full = false;
	/**
	 * Lists enqueued but not yet consumed: the reader increments it under lock and each consumer
	 * decrements it per iteration.
	 */
	public AtomicInteger buffernum = new AtomicInteger(0);
	/**
	 * LinkedList is not synchronized, so offer and poll are done inside synchronized(lock); the
	 * queue is static and shared by every instance in the JVM.
	 */
	public static final Queue<List<Row>> buffer = new LinkedList<List<Row>>();
	public AtomicInteger readnum = new AtomicInteger(0);

	public static Object lock = new Object();

	public TableActionBase(int threadnums, String tableinfoline) {
		super(threadnums, tableinfoline);
	}

	public void startDataproduce(FileSystem fs, FileStatus[] filelist,
			int clientindex, int totalclient) {
		Thread readtd = new Thread(new DataInThread(fs, filelist, clientindex,
				totalclient));
		readtd.setName("DataReader");
		readtd.start();
	}

	/**
	 * Each consumer opens its own HTable in its constructor, so an IOException here stops creation
	 * after the earlier consumers have already started.
	 */
	public void startHandleThread() throws IOException {
		Thread[] handler = new Thread[threadnums];
		for (int i = 0; i < threadnums; i++) {
			handler[i] = new Thread(new DataConsumeThread());
			handler[i].setName("DataEater_" + i);
			handler[i].start();
		}
	}

	/**
	 * 数据读入线程，同时负责数据的组装（由用户定义）
	 */
	protected class DataInThread implements Runnable {
		private final FileSystem fs;
		private final FileStatus[] filelist;
		private final int clientindex;
		private final int totalclient;
		public List<Row> actions = new ArrayList<Row>();
		public Row row = null;
		public String line = null;
		public String[] data = null;

		public DataInThread(FileSystem fs, FileStatus[] filelist,
				int clientindex, int totalclient) {
			this.fs = fs;
			this.filelist = filelist;
			this.clientindex = clientindex;
			this.totalclient = totalclient;
		}

		public void run() {
			Random rand = new Random();
			try {
				// A random 0 to 4 ms pause before reading starts.
				Thread.sleep(rand.nextInt(5));
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			long startTime = System.currentTimeMillis();
			int read_index = 0;
			for (FileStatus status : filelist) {
				if (status.isDir() == false) {
					try {
						FSDataInputStream in = this.fs.open(status.getPath(),
								5000000);

						BufferedReader read = new BufferedReader(
								new InputStreamReader(in));

						while (readfinished != true) {
							line = null;
							if ((line = read.readLine()) == null)
								break;
							if (line.length() <= 0) {
								continue;
							}

							read_index++;
							// Here use multi-clients to read,including one self
							if ((read_index % totalclient) != clientindex)
								continue;
							dataProduce(line, actions);// different

							line = null;
							// dataProduce may add any number of rows; a list is handed off only
							// once it holds at least DEFAULT_LIST_SIZE.
							if (actions.size() >= DEFAULT_LIST_SIZE) {

								synchronized (lock) {
									// The loop re-checks the flag after each wakeup, so the reader
									// resumes only after a consumer has cleared it.
									while (buffer_full == true) {
										try {
											lock.wait();
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									buffer.offer(actions);
									// A new list is required because the queued one now belongs to
									// whichever consumer polls it.
									actions = new ArrayList<Row>();
									if (buffernum.incrementAndGet() >= BUFFER_SIZE) {
										buffer_full = true;
									}
								}
								readnum.incrementAndGet();
							}
						}
						read.close();
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}// for

			// A leftover list of 1 to 99 rows is queued once after all files are read, without
			// waiting on buffer_full.
			if (actions.size() < DEFAULT_LIST_SIZE && actions.size() > 0) {
				synchronized (lock) {
					buffer.offer(actions);
				}
			}
			long endTime = System.currentTimeMillis();
			
			LOG.info(new Date() + " After read all simulate data from hdfs; Cost time :"
					+ (endTime - startTime) / 1000 + " seconds");

			readfinished = true;
		}

		// 数据组装，根据TableInfo的信息
		public void dataProduce(String line, List<Row> actions) {
			// for different operation.Do nothing here
		}

	}

	protected class DataConsumeThread implements Runnable {
		public HTable table = null;

		public DataConsumeThread() throws IOException {
			// Autoflush is off with a 5 MB write buffer, so mutations can stay on the client until
			// the buffer fills or the table is closed.
			table = new HTable(TableActionBase.this.tableinfo
					.getTableName());
			table.setAutoFlush(false);
			table.setWriteBufferSize(5000000);// 5M
		}

		// 批量提交数据的线程.当读线程已经终止，同时缓存中的队列为空.表示所有数据都已经提交.
		public void run() {
			List<Row> actions = null;

			// Stops only when the reader has finished and the queue is empty, so lists queued
			// before readfinished was set are still processed.
			while (readfinished == false || (buffer.isEmpty() == false)) {
				synchronized (lock) {
					actions = buffer.poll();
				}
				// An empty poll sleeps 10 ms while reading continues; once reading has finished it
				// goes straight back to the loop test.
				if (actions == null) {
					if (readfinished == true) {
						continue;
					} else {
						try {
							Thread.sleep(10);
							continue;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// done stays 0 when batch throws IOException or InterruptedException, so none of
				// those rows are counted.
				int done = 0;
				try {
					table.batch(actions);// different
					done = actions.size();
				} catch (RetriesExhaustedWithDetailsException e) {
					// Only the rows that failed are left out of the count.
					done = actions.size() - e.getNumExceptions();
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// Logs only when the running total lands exactly on a multiple of 100000, for
				// example after 1000 full lists of 100; "Out queue" estimates the lists processed
				// as total rows divided by 100.
				if ((costnum.addAndGet(done) % 100000) == 0) {
					LOG.info("Buffer size:" + buffer.size() + " ; In queue :"
							+ readnum.get() + " ;Out queue :"
							+ (costnum.get() / DEFAULT_LIST_SIZE));
				}
				actions = null;

				// Each decrement is atomic, so each value is reached by exactly one consumer; at
				// 5000/3 = 1666 pending lists the reader is released.
				if (buffernum.decrementAndGet() == BUFFER_SIZE / 3) {
					synchronized (lock) {
						buffer_full = false;
						lock.notifyAll();
					}
				}

			}
			try {
				// Sends rows still held in the write buffer since autoflush is off, then releases
				// the table.
				table.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			long endTime = System.currentTimeMillis();
			// Elapsed time is measured from teststartTime, which TableBase.startTest sets.
			LOG.info(new Date() + " Thread " + Thread.currentThread().getName()
					+ "cost time " + (endTime - teststartTime) / 1000
					+ " seconds");
			// StatusReport prints its final GG line once this counter reaches threadnums.
			finishedhandle.incrementAndGet();
		}

	}

}
