/*
 * Checks that TableInfo takes the first field as the table name and keeps columns in written
 * order, even when a family repeats with another family between.
 */
package ict.ocrabase.main.java.client.bulkload;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class TableInfoTest {
	@Test
	public void parsesNameAndColumnsInOrder() {
		TableInfo info = new TableInfo("t1,cf:b,other:x,cf:a");
		assertEquals("t1", info.getTableName());
		List<TableInfo.ColumnInfo> columns = info.getColumnInfo();
		String[] expected = { "cf:b", "other:x", "cf:a" };
		assertEquals(expected.length, columns.size());
		for (int i = 0; i < expected.length; i++) {
			// Rebuilds "family:qualifier" from the parsed bytes to compare with the input.
			assertEquals(expected[i], Bytes.toString(columns.get(i).getFamily()) + ":"
					+ Bytes.toString(columns.get(i).getQualifier()));
		}
	}
}
