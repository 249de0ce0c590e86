/*
 * Watches one client host's benchmark over SSH. The constructor picks the remote test class from
 * type and builds its command line with this host's index and the client count. run connects with
 * the local user's DSA or RSA private key, executes the command with stderr sent to a file, and
 * parses stdout. PP lines update the volatile time and row fields, and a GG line ends the read;
 * ControlMaster reads these fields through getMonitorStatus.
 */
package ict.ocrabase.main.java.client.benchmark;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.Session;
import ch.ethz.ssh2.StreamGobbler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * 监控一个客户端机器上的benchmark进度。 这里依靠ssh2协议。而且该进程要和客户端建立通道经常通信。
 * 
 */
public class MonitorWorker extends Thread {

	private static final Log LOG = LogFactory.getLog(MonitorWorker.class);
	private final String clientip;
	private String Command = null;
	/**
	 * Milliseconds elapsed on the remote test, as reported on its last PP or GG line; it stays 0
	 * until the first report arrives.
	 */
	private volatile long processTime;
	private volatile long processLine;

	public MonitorWorker(String clientip, int CLIENT_NUMS, int index,
			int threadsPerClient, String dataSource, String hbaseHome,
			String tableinfoline, String type) throws Exception {
		this.clientip = clientip;
		this.processTime = 0;
		this.processLine = 0;
		// The type match is case-sensitive; only "Put", "Get" and "Scan" are accepted.
		if (type.equals("Put")) {
			// The argument order matches what TestForGet.main expects: data directory, client
			// index, client count, thread count, table line.
			this.Command = hbaseHome
					+ "/bin/hbase ict.ocrabase.main.java.client.benchmark.TestForPut "
					+ dataSource
					+ " "
					+ index
					+ " "
					+ CLIENT_NUMS
					+ " "
					+ threadsPerClient + " " + tableinfoline + " ";
		} else if (type.equals("Get")) {
			this.Command = hbaseHome
					+ "/bin/hbase ict.ocrabase.main.java.client.benchmark.TestForGet "
					+ dataSource
					+ " "
					+ index
					+ " "
					+ CLIENT_NUMS
					+ " "
					+ threadsPerClient + " " + tableinfoline + " ";
		} else if (type.equals("Scan")) {
			// The Scan command passes only the thread count and table line, without a data source
			// or client index.
			this.Command = hbaseHome
					+ "/bin/hbase ict.ocrabase.main.java.client.benchmark.TestForScan "
					+ threadsPerClient + " " + tableinfoline + " ";
		} else {
			LOG.error("Do not support this type!!");
			throw new Exception("Do not support this type!!");
		}
		LOG.info("Remote Command is:" + Command);

	}

	/**
	 * Builds a fresh array on each call, so callers get a snapshot of time at index 0 and rows at
	 * index 1.
	 */
	public long[] getMonitorStatus() {
		return new long[] { this.processTime, this.processLine };
	}

	@Override
	public void run() {
		String username = GetClientInfo.getClientUser();
		if (username == null) {
			LOG.error("Can't get username!");
			return;
		}
		// The home path is worked out from the local user name and used both for the local key
		// files and for the remote stderr file.
		String HOMEDIR = username.equals("root") ? "/root/" : ("/home/"
				+ username + "/");
		try {
			/* Create a connection instance */
			Connection conn = new Connection(clientip);

			/* Now connect */

			if (conn.connect() == null) {
				LOG.info("Connect to " + clientip + " failed!");
				return;
			}

			/*
			 * 使用私钥授权
			 */
			boolean status = false;
			// Keys are tried in order, DSA first and then RSA, each with an empty passphrase;
			// authentication fails if neither key file exists or is accepted.
			File id_dsa = new File(HOMEDIR + ".ssh/id_dsa");
			if (id_dsa.exists() == true) {
				status = conn.authenticateWithPublicKey(username, id_dsa,
						"");
			}
			if (status == false) {
				File id_rsa = new File(HOMEDIR + ".ssh/id_rsa");
				if (id_rsa.exists() == true) {
					status = conn.authenticateWithPublicKey(username,
							id_rsa, "");
				}
			}
			/* Authenticate */
			if (status == false) {
				throw new IOException("Authentication failed.");
			}
			LOG.info("Client starts benchmark test...");
			Session sess = conn.openSession();
			// Redirecting stderr into a file in the user's home directory leaves stdout carrying
			// only the program's printed lines for the loop below.
			String cmd = this.Command + " 2>" + HOMEDIR
					+ "MonitorMan.loginfo";
			sess.execCommand(cmd);

			InputStream stdout = new StreamGobbler(sess.getStdout());
			BufferedReader read = new BufferedReader(
					new InputStreamReader(stdout));

			String line = null;
			// For example "PP:15000:230000" sets processTime to 15000 and processLine to 230000.
			// If the stream ends without a GG line, the last PP values remain. Any exception is
			// printed and the thread ends, which isEnded then counts as finished.
			while ((line = read.readLine()) != null) {
				if (line.startsWith("PP")) {
					String[] temp = line.split(":");
					this.processTime = Long.valueOf(temp[1]);
					this.processLine = Long.valueOf(temp[2]);
				} else if (line.startsWith("GG")) {
					String[] temp = line.split(":");
					this.processTime = Long.valueOf(temp[1]);
					this.processLine = Long.valueOf(temp[2]);
					break;
				}

			}
			sess.close();
			conn.close();
			LOG.info("Client has finished benchmark test...");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
