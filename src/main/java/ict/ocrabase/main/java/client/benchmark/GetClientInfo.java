/*
 * Static helpers that run local shell commands and query HBase. getClientInformation lists the
 * benchmark hosts by running cat on the clients file under the HBase home conf directory;
 * getClientUser returns the output of whoami; getRSNums asks the HBase master for the live region
 * server count.
 */
package ict.ocrabase.main.java.client.benchmark;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HBaseAdmin;

public class GetClientInfo {
	public static List<String> getClientInformation(String hbasehome) {
		List<String> clientlist = new ArrayList<String>();
		Runtime runtime = Runtime.getRuntime();
		try {
			// hbasehome should be end without '/
			Process process = runtime.exec("cat " + hbasehome + "/conf/"
					+ "clients");
			// Output is read only after the process exits; any exception is printed and the hosts
			// gathered so far are returned, possibly none.
			process.waitFor();
			BufferedReader read = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			String line = null;
			while ((line = read.readLine()) != null) {
				// Empty lines are skipped but other lines are kept untrimmed, so each one must be
				// exactly a host name or address.
				if (line.length() <= 0)
					continue;
				clientlist.add(line);
			}
			read.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return clientlist;
	}

	/**
	 * get client user name
	 * 
	 * @return the user name, or null if it can't be read
	 */
	public static String getClientUser() {
		Runtime runtime = Runtime.getRuntime();
		String line = null;
		try {
			Process process = runtime.exec("whoami");
			process.waitFor();
			BufferedReader read = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			// Only the first line of output is used, and it is null if whoami printed nothing.
			line = read.readLine();
			return line;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return line;
	}

	/**
	 * get region servers num
	 */
	public static int getRSNums() throws IOException {
		Configuration conf = HBaseConfiguration.create();
		HBaseAdmin admin = new HBaseAdmin(conf);
		// Counts the servers in the master's current cluster status; ControlMaster divides
		// throughput by this number.
		int servers = admin.getConnection().getMaster().getClusterStatus().getServers();
		admin.close();
		return servers;
	}
}
