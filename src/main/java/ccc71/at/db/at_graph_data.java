package ccc71.at.db;

/**
 * One stored graph point; data2 is read back even when the second series is not shown.
 */
public class at_graph_data {
	public int data1;
	public int data2;
}
