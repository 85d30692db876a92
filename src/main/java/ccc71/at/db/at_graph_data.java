package ccc71.at.db;

/**
 * One stored graph point; data2 is only filled when the second series is loaded.
 */
public class at_graph_data {
	public int data1;
	public int data2;
}
