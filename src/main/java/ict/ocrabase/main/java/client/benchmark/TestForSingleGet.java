/*
 * Benchmarks HBase random reads in two phases. First a single reader thread takes every
 * totalclient-th non-empty line of the input files, builds a Get from the line's first
 * tab-separated field, and queues it in the static buffer. It stops at BUFFER_SIZE entries or when
 * the files run out. Then threadnums consumer threads poll that queue under a shared lock, run
 * each Get against the table, and count it in costnum. A consumer exits as soon as the queue looks
 * empty, so the queue must be filled before the consumers start.
 */
package ict.ocrabase.main.java.client.benchmark;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.util.Bytes;

public class TestForSingleGet extends TableBase {

	private static final Log LOG = LogFactory.getLog(TestForSingleGet.class);
	private volatile boolean readfinished = false;
	private final int BUFFER_SIZE = 500000;

	/**
	 * Static, so the queue and the lock are shared by every instance of this class.
	 */
	public static final Queue<Get> buffer = new LinkedList<Get>();
	public AtomicInteger readnum = new AtomicInteger(0);
	public static Object lock = new Object();

	public TestForSingleGet(int threadnums, String tableline) {
		super(threadnums, tableline);
	}

	/**
	 * Joins the reader, so this returns only after the buffer holds BUFFER_SIZE gets or every file
	 * has been read. Consumers stop when the queue is empty, so they should start only after this
	 * returns.
	 */
	public void startDataproduce(FileSystem fs, FileStatus[] filelist,
			int clientindex, int totalclient) {
		Thread readtd = new Thread(new DataInThread(fs, filelist, clientindex,
				totalclient));
		readtd.setName("DataReader");
		readtd.start();

		try {
			readtd.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void startHandleThread() throws IOException {
		Thread[] handler = new Thread[threadnums];
		for (int i = 0; i < threadnums; i++) {
			handler[i] = new Thread(new DataConsumeThread());
			handler[i].setName("DataEater_" + i);
			handler[i].start();
		}
	}

	protected class DataInThread implements Runnable {
		private final FileSystem fs;
		private final FileStatus filelist[];
		private final int clientindex;
		private final int totalclient;
		public Get get = null;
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
				Thread.sleep(rand.nextInt(5));
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			long startTime = System.currentTimeMillis();
			int read_index = 0;
			for (FileStatus status : filelist) {
				// readfinished is checked for each file and each line, so once the cap is reached
				// the remaining lines and files are skipped.
				if (readfinished) {
					break; // stop once enough gets have been buffered
				}
				if (status.isDir()) {
					continue;
				}
				FSDataInputStream in;
				try {
					// open the data file with a large read buffer
					in = fs.open(status.getPath(), 5000000);

					BufferedReader read = new BufferedReader(
							new InputStreamReader(in));
					while (!readfinished) {
						line = read.readLine();
						if (null == line) {
							break;
						}
						if (line.length() > 0) {
							read_index++;
							// read_index counts non-empty lines across all files. With totalclient
							// 3 and clientindex 1, the lines numbered 1, 4, 7 and so on are kept,
							// and the other clients take the rest.
							if (read_index % totalclient != clientindex) {
								continue;
							}

							data = line.split("\t");
							get = new Get(Bytes.toBytes(data[0]));
							line = null;
							buffer.offer(get);
							// Caps the preload at 500000 gets, which bounds the memory the queue
							// uses.
							if (readnum.incrementAndGet() >= BUFFER_SIZE) {
								readfinished = true;
								LOG.info("Buffer number is " + readnum.get());
							}
						}

					}
					read.close();
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			long endTime = System.currentTimeMillis();
			LOG.info(new Date() + " After read all simulate data from hdfs;"
					+ " Cost time :" + (endTime - startTime) / 1000 + " seconds");
			readfinished = true;
		}
	}

	protected class DataConsumeThread implements Runnable {

		private HTable table = null;

		public DataConsumeThread() throws IOException {
			table = new HTable(tableinfo.getTableName());
		}

		public void run() {
			Get get = null;

			// Another consumer can take the last entry between the isEmpty check and poll, so poll
			// may still return null.
			while (!buffer.isEmpty()) {
				synchronized (lock) {
					get = buffer.poll();
				}
				if (get == null) {
					try {
						Thread.sleep(5);
						continue;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				try {
					table.get(get);
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Every 2000th completed get logs the queue length next to the totals put in and
				// taken out.
				if (costnum.incrementAndGet() % 2000 == 0) {
					LOG.info("Buffer size:" + buffer.size() + " ; In queue :"
							+ readnum.get() + " ;Out queue :" + costnum.get());
				}

				get = null;
			}
			try {
				table.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			long endTime = System.currentTimeMillis();
			LOG.info(new Date() + " Thread "
					+ Thread.currentThread().getName() + "cost time "
					+ (endTime - teststartTime) / 1000 + " seconds");

			// Marks this consumer as done for the shared finishedhandle counter.
			finishedhandle.incrementAndGet();
		}

	}

	public static void main(String[] args) {
		if (args.length != 5) {
			String usage = "bin/hbase ict.ocrabase.main.java.client.benchmark.TestForSingleGet datadir clientindex totalclient threadnum tableinfoline";
			System.out.println(usage);
			return;
		}
		String datadir = args[0];
		int clientindex = Integer.valueOf(args[1]);
		int totalclient = Integer.valueOf(args[2]);
		int threadnum = Integer.valueOf(args[3]);
		String tableinfoline = args[4];

		TableBase testrd = new TestForSingleGet(threadnum,
				tableinfoline);
		try {
			testrd.startTest(datadir, clientindex, totalclient);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}
}
