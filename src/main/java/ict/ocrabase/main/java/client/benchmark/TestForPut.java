/*
 * Benchmarks HBase writes by turning tab-separated text lines into Put operations.
 * startDataproduce starts one background reader built on DataInThreadForPut, and that reader
 * passes each line to dataProduce, which adds the finished Put to the action list it is handed.
 * main reads five arguments and hands control to the inherited startTest.
 */
package ict.ocrabase.main.java.client.benchmark;

import ict.ocrabase.main.java.client.bulkload.TableInfo;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Row;
import org.apache.hadoop.hbase.util.Bytes;

public class TestForPut extends TableActionBase {


	public TestForPut(int threadnums, String tableinfoline) {
		super(threadnums, tableinfoline);
	}

	
	/**
	 * The reader thread is not joined, so this returns at once and production runs alongside
	 * whatever the caller starts next.
	 */
	public void startDataproduce(FileSystem fs, FileStatus[] filelist,
			int clientindex, int totalclient) {
		Thread readtd = new Thread(new DataInThreadForPut(fs, filelist,
				clientindex, totalclient));
		readtd.setName("DataReader");
		readtd.start();

	}
	

	
	class DataInThreadForPut extends DataInThread{
		private List<TableInfo.ColumnInfo> columns = null;
		
		public DataInThreadForPut(FileSystem fs, FileStatus[] filelist,
				int clientindex, int totalclient) {
			super(fs, filelist, clientindex, totalclient);
			// The column list is read once, and its order decides which field of each line fills
			// which column.
			columns = tableinfo.getColumnInfo();
		}

		/**
		 * Field 0 becomes the row key and fields 1..n fill the columns in list order, with the
		 * write-ahead log turned off; with two columns, the line "r7\tx\ty" gives row r7 holding x
		 * and y. A line with fewer than columns+1 fields throws ArrayIndexOutOfBoundsException.
		 */
		@Override
		public void dataProduce(String line, List<Row> actions) {
			data = line.split("\t");
			row = new Put(Bytes.toBytes(data[0]));
			int i = 1;
			for (TableInfo.ColumnInfo column : columns) {
				((Put) row).add(column.getFamily(), 
						column.getQualifier(), Bytes.toBytes(data[i++]));
			}
			((Put) row).setWriteToWAL(false);
			actions.add(row);
			line=null;
		}
		
	}

	

	public static void main(String[] args) {
		if (args.length != 5) {
			String usage = "bin/hbase ict.ocrabase.main.java.client.benchmark.TestForPut datadir clientindex totalclient threadnum tableinfoline";
			System.out.println(usage);
			return;
		}
		String datadir = args[0];
		int clientindex = Integer.valueOf(args[1]);
		int totalclient = Integer.valueOf(args[2]);
		int threadnum = Integer.valueOf(args[3]);
		String tableinfoline = args[4];

		TableBase testrd = new TestForPut(threadnum,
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
