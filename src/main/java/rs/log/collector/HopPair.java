/*
 * One link between two address keys: the probed peer as source and a neighbour it listed as
 * target.
 */
package rs.log.collector;

public class HopPair {

	private String sourceName;
	private String targetName;
	
	HopPair(String sourceName, String targetName){
		this.sourceName = sourceName;
		this.targetName = targetName;
	}
	
	public String getSource(){
		return sourceName;
	}
	
	public String getTarget(){
		return targetName;
	}
	
}
