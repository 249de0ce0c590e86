package ict.ocrabase.main.java.client.bulkload;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * A table and its columns, parsed from a line "tableName,family:qualifier[,family:qualifier...]".
 * Columns keep the order written.
 */
public class TableInfo {
	private final String tableName;
	private final List<ColumnInfo> columns = new ArrayList<ColumnInfo>();

	public TableInfo(String tableinfoline) {
		String[] parts = tableinfoline.split(",");
		this.tableName = parts[0];
		for (int i = 1; i < parts.length; i++) {
			columns.add(new ColumnInfo(parts[i]));
		}
	}

	public String getTableName() {
		return tableName;
	}

	public List<ColumnInfo> getColumnInfo() {
		return columns;
	}

	public static class ColumnInfo {
		private final byte[] family;
		private final byte[] qualifier;

		/**
		 * column is "family:qualifier"; a column without ':' has an empty qualifier.
		 */
		private ColumnInfo(String column) {
			byte[][] parsed = KeyValue.parseColumn(Bytes.toBytes(column));
			this.family = parsed[0];
			this.qualifier = parsed.length > 1 ? parsed[1] : HConstants.EMPTY_BYTE_ARRAY;
		}

		public byte[] getFamily() {
			return family;
		}

		public byte[] getQualifier() {
			return qualifier;
		}
	}
}
