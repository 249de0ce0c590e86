/*
 * Starts a ZooKeeper on port 2181 and a single-region-server HBase under target/hbase-test, then
 * writes two tab-separated data files that every test reads. Each test creates its table, starts a
 * benchmark program, waits until its finished-thread count reaches its thread count, and checks
 * rows or the program's operation count. All tests share one cluster, so tables left by one test
 * stay visible to the others until the class ends.
 */
package ict.ocrabase.main.java.client.benchmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ict.ocrabase.main.java.client.bulkload.TableInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.LocalHBaseCluster;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.MiniZooKeeperCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the programs against an HBase started in this JVM at localhost:2181, where the programs'
 * default configuration points.
 */
public class BenchmarkTest {
	private static final int ROWS = 240;
	private static final byte[] CF = Bytes.toBytes("cf");
	private static final File ROOT = new File("target/hbase-test").getAbsoluteFile();
	private static final String DATA = new File(ROOT, "data").getPath();
	private static MiniZooKeeperCluster zk;
	private static LocalHBaseCluster cluster;

	@BeforeClass
	public static void startHBase() throws Exception {
		// Clears files from an earlier run so no table or ZooKeeper state survives into this one.
		FileUtil.fullyDelete(ROOT);
		Configuration conf = HBaseConfiguration.create();
		conf.set(HConstants.HBASE_DIR, new File(ROOT, "hbase").toURI().toString());
		// A port of -1 turns off the master's and region server's web UI.
		conf.setInt("hbase.master.info.port", -1);
		conf.setInt("hbase.regionserver.info.port", -1);
		zk = new MiniZooKeeperCluster();
		zk.setClientPort(2181);
		// startup returns the port it actually bound; anything other than 2181 would leave the
		// programs' default configuration pointing at nothing.
		assertEquals(2181, zk.startup(new File(ROOT, "zk")));
		cluster = new LocalHBaseCluster(conf, 1);
		cluster.startup();
		// Two files of 120 rows each, one with a blank line: whatever order they are listed in,
		// client 1 of 2 takes the rows of even index.
		new File(DATA).mkdirs();
		for (int file = 0; file < 2; file++) {
			Writer out = new FileWriter(new File(DATA, "part" + file));
			// With ROWS = 240, file 0 gets indices 0 to 119 and file 1 gets 120 to 239.
			for (int i = file * ROWS / 2; i < (file + 1) * ROWS / 2; i++) {
				// Each line is key, a-value and b-value separated by tabs, for example
				// "Z4\ta4\tb4".
				out.write(key(i) + "\ta" + i + "\tb" + i + "\n" + (i == 7 ? "\n" : ""));
			}
			out.close();
		}
	}

	@AfterClass
	public static void stopHBase() throws IOException {
		cluster.shutdown();
		cluster.join();
		zk.shutdown();
	}

	/** Keys that sort before "0", between the digits and letters, and after "z". */
	private static String key(int i) {
		// Example: i = 10 gives 10 % 8 = 2, prefix '9', key "910"; keys stay distinct because the
		// full index follows the prefix.
		return "!09AZaz~".charAt(i % 8) + Integer.toString(i);
	}

	private static void runToEnd(TableBase program) throws InterruptedException {
		// Polls without any limit, so a thread that never finishes is caught only by the test
		// timeout.
		while (program.finishedhandle.get() < program.threadnums) {
			Thread.sleep(50);
		}
	}

	private static int countRows(String table) throws IOException {
		int rows = 0;
		// Scans the whole table, so rows from any earlier test on the same table are counted too.
		for (Result r : new HTable(HBaseConfiguration.create(), table).getScanner(new Scan())) {
			rows++;
		}
		return rows;
	}

	/** Runs a program on its share of the data to the end and returns the rows it did. */
	private static int runShare(TableBase program, int clientindex, int totalclient)
			throws Exception {
		// The table must exist before the program starts.
		CreateTable.initHBaseTable(program.tableinfo);
		program.startTest(DATA, clientindex, totalclient);
		runToEnd(program);
		return program.costnum.get();
	}

	@Test(timeout = 120000)
	public void putLoadsTheClientShareUnderItsColumns() throws Exception {
		runShare(new TestForPut(3, "puttable,cf:a,cf:b"), 1, 2);
		HTable table = new HTable(HBaseConfiguration.create(), "puttable");
		for (int i = 0; i < ROWS; i += 2) {
			Result r = table.get(new Get(Bytes.toBytes(key(i))));
			assertEquals("a" + i, Bytes.toString(r.getValue(CF, Bytes.toBytes("a"))));
			assertEquals("b" + i, Bytes.toString(r.getValue(CF, Bytes.toBytes("b"))));
		}
		// Exactly 120 rows means no odd-index row was written.
		assertEquals(ROWS / 2, countRows("puttable"));
	}

	@Test(timeout = 120000)
	public void getCountsTheClientShare() throws Exception {
		// Client 0 of 2 does 240 / 2 = 120 operations.
		assertEquals(ROWS / 2, runShare(new TestForGet(2, "gettable,cf:a"), 0, 2));
	}

	@Test(timeout = 120000)
	public void singleGetCountsTheClientShare() throws Exception {
		// Three clients split 240 rows, so client 0 does 80.
		assertEquals(ROWS / 3, runShare(new TestForSingleGet(2, "gettable,cf:a"), 0, 3));
	}

	@Test(timeout = 120000)
	public void scanRunsAtMost37ThreadsOverEveryKey() throws Exception {
		String line = "scantable,cf:a";
		CreateTable.initHBaseTable(new TableInfo(line));
		HTable table = new HTable(HBaseConfiguration.create(), "scantable");
		for (int i = 0; i < ROWS; i++) {
			table.put(new Put(Bytes.toBytes(key(i))).add(CF, Bytes.toBytes("a"),
					Bytes.toBytes(i)));
		}
		TestForScan scan = new TestForScan(50, line);
		// Asking for 50 threads yields 37.
		assertEquals(37, scan.threadnums);
		scan.startTest();
		runToEnd(scan);
		// All 240 keys, from '!' to '~' prefixes, must be reached by the 37 threads together.
		assertEquals(ROWS, scan.costnum.get());
	}

	/** Needs stubs/start-sshd: the client 127.0.0.1 runs TestForPut over SSH. */
	@Test(timeout = 120000)
	public void controlMasterPutsEveryRowThroughItsClients() throws Exception {
		String home = new File("stubs/hbase-home").getAbsolutePath();
		// Arguments are a count, the table line, the HBase home with conf/clients, the data
		// directory and the operation type.
		ControlMaster.main(new String[] { "2", "cmtable,cf:a,cf:b", home, DATA, "Put" });
		assertEquals(ROWS, countRows("cmtable"));
		assertTrue(ControlMaster.getOutPutLines().contains("TPS/Regionserver"));
	}

	@Test
	public void controlMasterStartsNothingForAnUnknownTypeOrNoClients() throws Exception {
		try {
			// An unknown operation type must make the constructor throw.
			new MonitorWorker("127.0.0.1", 1, 0, 2, DATA, "/nowhere", "t,cf:a", "Delete");
			fail("type Delete was accepted");
		} catch (Exception expected) {
		}
		File home = new File(ROOT, "noclients");
		new File(home, "conf").mkdirs();
		// An empty clients file gives the control master no client to start.
		new FileWriter(new File(home, "conf/clients")).close();
		ControlMaster ctrl = new ControlMaster(2, "t,cf:a", home.getPath(), DATA, "Put");
		ctrl.StartControl();
		assertTrue(ctrl.isEnded());
		// With no clients, control ends without creating the table.
		assertFalse(new HBaseAdmin(HBaseConfiguration.create()).tableExists("t"));
	}
}
