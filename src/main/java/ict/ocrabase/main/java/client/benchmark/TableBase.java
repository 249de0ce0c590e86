/*
 * Base class for the per-client benchmark programs. It holds the thread count, the parsed table
 * description and shared counters. startTest checks that the data path is an existing directory
 * and lists it, then calls three hooks in order: the producer, the consumer threads and the status
 * reporter; subclasses override the first two. The reporter prints "PP:elapsedMs:rows" every five
 * seconds and a final "GG" line to stdout, which MonitorWorker parses on the controlling machine.
 */
package ict.ocrabase.main.java.client.benchmark;

import ict.ocrabase.main.java.client.bulkload.TableInfo;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;

public abstract class TableBase {
	private static final Log LOG = LogFactory.getLog(TableBase.class);

	public int threadnums = 0;
	public TableInfo tableinfo = null;
	/**
	 * Rows completed by all consumer threads together; it is the row figure in every PP and GG
	 * line.
	 */
	public AtomicInteger costnum = new AtomicInteger(0);
	public AtomicInteger finishedhandle = new AtomicInteger();
	/**
	 * Set after the producer starts, so elapsed time in reports is counted from when the consumers
	 * begin.
	 */
	public long teststartTime = 0l;

	public TableBase(int threadnums, String tableline) {
		this.threadnums = threadnums;
		this.tableinfo = new TableInfo(tableline);
	}

	public void startTest() throws IOException, InterruptedException {
	}

	public void startTest(String datadir, int clientindex, int totalclient)
			throws IOException, InterruptedException {
		Path datapath = new Path(datadir);
		Configuration conf = HBaseConfiguration.create();
		FileSystem fs = datapath.getFileSystem(conf);
		boolean pathexist = fs.exists(datapath);
		// A missing path or a plain file returns without starting any thread, so no PP or GG line
		// is printed and the monitor's counts stay at 0.
		if (pathexist == false) {
			return;
		}
		FileStatus filestatus = fs.getFileStatus(datapath);

		if (filestatus.isDir() == false) {
			return;
		}
		FileStatus[] filelist = fs.listStatus(datapath);

		// data product device
		startDataproduce(fs, filelist, clientindex, totalclient);
		teststartTime = System.currentTimeMillis();
		LOG.info("HBase Benchmark start...");

		// handler thread product device
		startHandleThread();

		// report thread
		startStatusproduce();
	}

	/**
	 * 数据生产设备，将文件中的数据读入缓存，这里涉及到数据的解析和组装,由用户自定定义产生方式，为了提高效率，会单独为producer开辟一定的线程
	 * . 比如如果hdfs中的数据就不用解析，直接读入.
	 */
	public void startDataproduce(FileSystem fs, FileStatus[] filelist,
			int clientindex, int totalclient) {

	}

	/**
	 * 数据消费线程 处理从缓冲队列中读出的数据 具体操作由用户定义
	 */
	public void startHandleThread() throws IOException {
	}

	/**
	 * 开启监控信息输出
	 */
	public void startStatusproduce() {
		Thread report = new Thread(new StatusReport());
		report.setName("Report");
		report.start();
	}
	
	
	/**
	 * 状况结果输出：5秒写出一次
	 */
	protected class StatusReport implements Runnable
	{
		    @Override
			public void run() {
				String pingline=null;
				
				while (finishedhandle.get() < threadnums) {

					// For example "PP:15000:230000" means 15 seconds since teststartTime and
					// 230000 rows completed.
					pingline="PP:"+(System.currentTimeMillis()-teststartTime)+":"+costnum.get();
					System.out.println(pingline);
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				// The GG prefix tells MonitorWorker to stop reading; it is printed only after all
				// threadnums consumers have incremented finishedhandle.
				pingline="GG:"+(System.currentTimeMillis()-teststartTime)+":"+costnum.get();
				System.out.println(pingline);
				LOG.info("HBase Benchmark finished...");
			}
	}
}
