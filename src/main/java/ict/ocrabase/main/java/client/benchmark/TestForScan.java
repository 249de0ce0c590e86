/*
 * Benchmarks a full-table HBase scan by splitting the row-key space into 37 contiguous buckets and
 * giving each worker thread one range of them. startTest asks selectrange for each thread's start
 * and end keys, starts one RowsConsumeThread per range, and then starts a StatusReport thread. The
 * workers share the inherited costnum row counter, the finishedhandle counter and teststartTime. A
 * worker that hits an IOException retries its range from just after the last row it saw.
 */
package ict.ocrabase.main.java.client.benchmark;

import java.io.IOException;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;

public class TestForScan extends TableBase {

	private static final Log LOG = LogFactory.getLog(TestForScan.class);
	/**
	 * These are the split points. Indexes 0 and 37 are the empty key (start and end of the table),
	 * 1-10 hold "0" to "9", and 11-36 hold "a" to "z".
	 */
	private final byte[][] bytecode = new byte[38][];

	public TestForScan(int threadnums, String tableinfoline) {
		super(threadnums, tableinfoline);
		// Only 37 buckets exist. With more threads, avg in selectrange would be 37/threadnums = 0
		// and every range would collapse.
		if (threadnums > 37) {
			this.threadnums = 37;
			LOG.info("When scan hbase table , we run 37 threads at most!");
		}
		initbytecode();
	}

	private void initbytecode() {
		bytecode[0] = HConstants.EMPTY_START_ROW;
		for (int i = 0; i < 10; i++) {
			bytecode[i + 1] = Bytes.toBytes(Integer.toString(i));
		}
		for (int i = 11; i < 37; i++) {
			bytecode[i] = Bytes.toBytes(Character.toString((char) ('a' + i - 11)));
		}
		bytecode[37] = HConstants.EMPTY_START_ROW;
	}

	@Override
	public void startTest() throws IOException, InterruptedException {
		this.teststartTime = System.currentTimeMillis();
		Thread[] handler = new Thread[threadnums];
		for (int i = 0; i < threadnums; i++) {
			Pair<byte[], byte[]> range = selectrange(i, threadnums);
			handler[i] = new Thread(new RowsConsumeThread(range.getFirst(),
					range.getSecond()));
			handler[i].setName("DataEater_" + i);
			handler[i].start();
		}
		Thread report = new Thread(new StatusReport());
		report.setName("Report");
		report.start();
	}

	
	/**
	 * Thread index gets the boundaries [index*avg, index*avg+avglen), and the last thread also
	 * takes the remainder. The ranges are therefore contiguous and, with empty outer bounds, cover
	 * the whole table. With 5 threads avg is 7, so threads 0-3 get 0-7, 7-14, 14-21 and 21-28, and
	 * thread 4 gets 28-37, ending at the empty key.
	 */
	private Pair<byte[], byte[]> selectrange(int index, int threadnums) {
		int totalnum = 37;
		int avg = totalnum / threadnums;
		int avglen = (index == threadnums - 1) ? totalnum - avg * index : avg;
		return new Pair<byte[], byte[]>(bytecode[index * avg],
				bytecode[index * avg + avglen]);
	}

	class RowsConsumeThread implements Runnable {
		private HTable table = null;
		private byte[] startkey;
		private byte[] endkey;

		/**
		 * Each worker opens its own table handle from a fresh configuration, so handles are never
		 * shared between threads.
		 */
		public RowsConsumeThread(byte[] startkey, byte[] endkey) throws IOException {
			Configuration conf = HBaseConfiguration.create();
			table = new HTable(conf, tableinfo.getTableName());
			table.setScannerCaching(1000);
			this.startkey = startkey;
			this.endkey = endkey;
		}

		@Override
		public void run() {
			byte[] startrow = startkey;
			byte[] lastrow = startrow;
			Result rr = null;
			ResultScanner rs = null;
			Scan scan = null;
			boolean finished = false;
			// an empty end key means scanning to the end of the table
			while (!finished && (endkey.length == 0
					|| Bytes.compareTo(lastrow, endkey) < 0)) {
				// Until a row comes back lastrow is startkey itself and a pass starts there; after
				// that it starts just after the last row returned, so after an IOException the range
				// resumes rather than restarting from its start.
				scan = new Scan(lastrow == startkey ? startkey : Bytes.add(lastrow,
						new byte[] { 0 }), endkey);
				// set cache to 1000
				scan.setCaching(1000);
				try {
					rs = table.getScanner(scan);
					while ((rr = rs.next()) != null) {
						costnum.incrementAndGet();
						if (!rr.isEmpty()) {
							lastrow = rr.getRow();
						}
					}
					// The pass reached the end of its range. Setting finished stops the loop even
					// when endkey is empty, because in that case the key comparison alone would
					// never end it.
					lastrow = endkey;
					finished = true;
				} catch (IOException e) {
					// The outer loop then builds a new scan resuming after lastrow. Rows already
					// counted are not scanned again.
					LOG.info("Scan exception an exception ,process rows "
							+ costnum.get());
				} finally {
					if (rs != null) {
						rs.close();
					}
				}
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

			// Counts threads that have completed their range.
			finishedhandle.incrementAndGet();
		}
	}

	public static void main(String[] args) {
		if (args.length != 2) {
			String usage = "bin/hbase ict.ocrabase.main.java.client.benchmark.TestForScan threadnum tableinfoline";
			System.out.println(usage);
			return;
		}
		int threadnum = Integer.valueOf(args[0]);
		String tableinfoline = args[1];

		TableBase testrd = new TestForScan(threadnum,
				tableinfoline);
		try {
			testrd.startTest();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
