package ict.ocrabase.main.java.client.benchmark;

import ict.ocrabase.main.java.client.bulkload.TableInfo;

import java.io.IOException;

import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.HBaseAdmin;

public class CreateTable {
	/**
	 * Creates the table with one family for each distinct family of its columns; an existing
	 * table is left as it is.
	 */
	public static void initHBaseTable(TableInfo tableinfo) throws IOException {
		HBaseAdmin admin = new HBaseAdmin(HBaseConfiguration.create());
		if (!admin.tableExists(tableinfo.getTableName())) {
			HTableDescriptor desc = new HTableDescriptor(tableinfo.getTableName());
			for (TableInfo.ColumnInfo column : tableinfo.getColumnInfo()) {
				if (!desc.hasFamily(column.getFamily())) {
					desc.addFamily(new HColumnDescriptor(column.getFamily()));
				}
			}
			admin.createTable(desc);
		}
		admin.close();
	}
}
