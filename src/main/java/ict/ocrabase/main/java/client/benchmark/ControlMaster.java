/*
 * Drives a distributed HBase benchmark from one machine. It reads the client host list, creates
 * the target table, then starts one MonitorWorker thread per host; each thread runs the chosen
 * test remotely over SSH and records that host's progress. The caller must run StartControl first,
 * because it sets CLIENT_NUMS, RS_NUMS and the monitor array that isEnded, ShowStatus and
 * waitToEnd read. main then polls every ten seconds, printing per-client rows and time and an
 * aggregate TPS per region server, until every worker thread has ended.
 */
package ict.ocrabase.main.java.client.benchmark;

import ict.ocrabase.main.java.client.bulkload.TableInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ControlMaster {

	private static final Log LOG = LogFactory.getLog(ControlMaster.class);

	/**
	 * Static and volatile, so other threads see the flag: StartControl sets it just before
	 * starting the workers, and waitToEnd clears it after joining them.
	 */
	public static volatile boolean ISRUNNING = false;

	/**
	 * Status history for this run; StartControl resets it and each ShowStatus call appends one
	 * "<br>"-prefixed entry.
	 */
	public static String OutPutLines = "";

	private int threadsPerClient = 0;
	private String hbaseHome = null;

	/**
	 * Static list shared by every instance; StartControl replaces it with the hosts read from the
	 * clients file, and its order gives each worker's client index.
	 */
	public static List<String> clientIP = new ArrayList<String>();
	private final String dataSource;
	private final String type;
	private final String tableinfoline;
	private long processTime;
	private long processLine;
	private int CLIENT_NUMS;
	private int RS_NUMS;

	// 监控工作线程
	private MonitorWorker[] monitor;

	public ControlMaster(int threadsPerClient, String tableinfoline,
			String hbaseHome, String dataSource, String type) {
		this.threadsPerClient = threadsPerClient;
		this.tableinfoline = tableinfoline;
		this.hbaseHome = hbaseHome;
		this.dataSource = dataSource;
		this.type = type;
		this.processTime = 0;
		this.processLine = 0;
	}

	public void StartControl() throws Exception {
		// The static list is reassigned through the instance, so the host order read here becomes
		// the index i passed to each MonitorWorker below.
		this.clientIP = GetClientInfo.getClientInformation(hbaseHome);
		if (clientIP.size() <= 0) {
			LOG
					.info("Clients is empty ,check $HBASE_HOME/conf/clients file");
			return;
		} else {
			LOG.info("Client number is " + clientIP.size());
		}
		// Parses the table description and creates the table before any client starts, so remote
		// tests find it present.
		TableInfo tableinfo = new TableInfo(this.tableinfoline);
		boolean available = this.checkTableInfoData(tableinfo, dataSource);
		if (!available) {
			LOG.info(
					"Data and Table "
					+ "doesn't match ,Control Master exiting...");
			throw new IOException("Data and Table doesn't match...");
		}
		LOG.info("Check table and data source successfullt!");
		this.CLIENT_NUMS = clientIP.size();
		this.RS_NUMS = GetClientInfo.getRSNums();
		// Every worker is built before any is started; an unsupported type throws from the
		// MonitorWorker constructor, so no remote test runs.
		this.monitor = new MonitorWorker[CLIENT_NUMS];
		for (int i = 0; i < CLIENT_NUMS; i++) {
			monitor[i] = new MonitorWorker(clientIP.get(i), CLIENT_NUMS, i,
					threadsPerClient, dataSource, hbaseHome,
					this.tableinfoline, this.type);
		}
		this.ISRUNNING = true;
		this.OutPutLines = "";
		LOG.info("Start to run benchmark test on different client...");
		// start one monitor thread per client
		for (int i = 0; i < CLIENT_NUMS; i++) {
			monitor[i].start();
		}
	}

	/**
	 * Returns true whenever table creation completes without an IOException; the dataSource
	 * argument is not read.
	 */
	private boolean checkTableInfoData(TableInfo tableinfo, String dataSource)
			throws IOException {
		CreateTable.initHBaseTable(tableinfo);
		return true;
	}

	/**
	 * Reports ended only when no worker thread is alive; with zero clients the loop never runs and
	 * the result is true.
	 */
	public boolean isEnded() {
		for (int i = 0; i < CLIENT_NUMS; i++) {
			if (monitor[i].isAlive() == true)
				return false;
		}
		return true;
	}

	public void waitToEnd() {
		for (int i = 0; i < CLIENT_NUMS; i++) {
			try {
				monitor[i].join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		this.ISRUNNING = false;
	}

	/**
	 * Both totals are reset and summed again on each call, so each report reflects every worker's
	 * latest PP or GG line.
	 */
	public void ShowStatus() {
		this.processTime = 0;
		this.processLine = 0;
		for (int i = 0; i < CLIENT_NUMS; i++) {
			processTime += monitor[i].getMonitorStatus()[0];
			processLine += monitor[i].getMonitorStatus()[1];
			System.out.println("Client " + i + " : " + clientIP.get(i)
					+ " ;processRows:" + monitor[i].getMonitorStatus()[1]
					+ "; and useTime:" + monitor[i].getMonitorStatus()[0]);
		}

		double writeTPS = 0;
		if (this.processTime != 0) {
			// The operands are longs, so the divisions truncate in left-to-right order; for
			// example 200000 rows over 40000 summed ms with 2 clients and 4 region servers gives
			// 1000*200000/40000 = 5000, then *2 = 10000, then /4 = 2500. The result is 0 while no
			// time is reported yet.
			writeTPS = 1000 * processLine / processTime * CLIENT_NUMS
					/ this.RS_NUMS;
		}
		System.out.println("TPS/Regionserver  :" + (int) writeTPS);
		OutPutLines += "<br>" + new Date() + "TPS/Regionserver  :"
				+ (int) writeTPS;
	}

	/**
	 * @return the iSRUNNING
	 */
	public static boolean isISRUNNING() {
		return ISRUNNING;
	}

	/**
	 * @param iSRUNNING
	 *            the iSRUNNING to set
	 */
	public static void setISRUNNING(boolean iSRUNNING) {
		ISRUNNING = iSRUNNING;
	}

	/**
	 * @return the outPutLines
	 */
	public static String getOutPutLines() {
		return OutPutLines;
	}

	/**
	 * @param outPutLines
	 *            the outPutLines to set
	 */
	public static void setOutPutLines(String outPutLines) {
		OutPutLines = outPutLines;
	}

	/**
	 * Expects five arguments in this order: threadsPerClient, tableinfoline, hbaseHome,
	 * dataSource, type.
	 */
	public static void main(String[] args) {
		if (args.length != 5) {
			System.out
					.println("bin/hbase ict.ocrabase.main.java.client.benchmark.ControlMaster threadsPerClient tableinfoline hbaseHome dataSource  type");
			return;
		}
		int threadnum = Integer.valueOf(args[0]);
		String tableinfoline = args[1];
		String hbasehome = args[2];
		String datasource = args[3];
		String type = args[4];
		ControlMaster ctrl = new ControlMaster(threadnum, tableinfoline,
				hbasehome, datasource, type);
		try {
			ctrl.StartControl();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// If StartControl returned early because the host list was empty, isEnded is already true,
		// so only one report of zero TPS is printed.
		while (true) {
			if (ctrl.isEnded()) {
				break;
			}
			ctrl.ShowStatus();
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// A final report after all workers exit captures their GG totals; the join then only waits
		// for threads that have already ended.
		ctrl.ShowStatus();
		ctrl.waitToEnd();

	}
}
