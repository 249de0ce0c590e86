/*
 * Get benchmark for one client host. It reuses the TableActionBase pipeline but swaps in a reader
 * whose dataProduce turns each line's first tab-separated field into a Get for that row key; the
 * consumer threads then submit the Gets through HTable.batch. main parses the arguments that
 * MonitorWorker passes and starts the test.
 */
package ict.ocrabase.main.java.client.benchmark;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Row;
import org.apache.hadoop.hbase.util.Bytes;

public class TestForGet extends TableActionBase {

	public TestForGet(int threadnums, String tableinfoline) {
		super(threadnums, tableinfoline);
	}

	public void startDataproduce(FileSystem fs, FileStatus[] filelist,
			int clientindex, int totalclient) {
		Thread readtd = new Thread(new DataInThreadForGet(fs, filelist,
				clientindex, totalclient));
		readtd.setName("DataReader");
		readtd.start();
	}

	class DataInThreadForGet extends DataInThread {
		public DataInThreadForGet(FileSystem fs, FileStatus[] filelist,
				int clientindex, int totalclient) {
			super(fs, filelist, clientindex, totalclient);
		}

		@Override
		public void dataProduce(String line, List<Row> actions) {
			// For example "row42\tvalue" gives a Get for "row42"; a line with no tab uses the
			// whole line as the row key.
			this.data = line.split("\t");
			row = new Get(Bytes.toBytes(data[0]));
			actions.add(row);

			// Only the local parameter is cleared; the caller's line variable is not affected.
			line = null;
		}

	}

	public static void main(String[] args) {
		if (args.length != 5) {
			String usage = "bin/hbase ict.ocrabase.main.java.client.benchmark.TestForGet datadir clientindex totalclient threadnum tableinfoline";
			System.out.println(usage);
			return;
		}
		String datadir = args[0];
		int clientindex = Integer.valueOf(args[1]);
		int totalclient = Integer.valueOf(args[2]);
		int threadnum = Integer.valueOf(args[3]);
		String tableinfoline = args[4];

		TableBase testrd = new TestForGet(threadnum, tableinfoline);
		try {
			// startTest returns once the threads are started, and the JVM keeps running until
			// those non-daemon threads finish.
			testrd.startTest(datadir, clientindex, totalclient);
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

	}

}
