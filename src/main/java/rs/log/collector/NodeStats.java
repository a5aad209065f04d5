/*
 * Mutable per-peer record that Collector.probe fills from one status reply and that setHop and
 * writeReport read later. Only hop changes after probe fills it; its -1 default marks a node that
 * no breadth-first level has reached yet.
 */
package rs.log.collector;

import rs.buffer.SequenceState;

public class NodeStats {
	
	/**
	 * Status payload kept as received; writeReport prints it through string concatenation, so its
	 * toString decides that output.
	 */
	private SequenceState bm = null;

	
	/**
	 * Collector's address key (host address and port), matched against HopPair ends in computeHop.
	 */
	private String address;
	private int limitBw;
	private int maxNeighborSize;
	private int upBw;
	private int downBw;
	/**
	 * -1 means unassigned; computeHop only sets nodes still at -1, so the first and shortest level
	 * sticks.
	 */
	private int hop = -1;
	private int neighborSize = 0;
	private int lastSeen = 0;
	private int playSegment = 0;
	private int timeOutNum = 0;
	private int notPlaySegment = 0;
	private int aliveMessage = 0;
	private int neighborNum = 0;
	private boolean buffering = false;
	/**
	 * Only ever set to true, by Collector, when the download segment value passes its threshold.
	 */
	private boolean playNode = false;

	public NodeStats(String address){
		this.address = address;
	}
	
	public String getAddress(){
		return address;
	}
	
	public int getTimeOutNum() {
		return timeOutNum;
	}

	public void setTimeOutNum(int timeOutNum) {
		this.timeOutNum = timeOutNum;
	}

	public int getAliveMessage() {
		return aliveMessage;
	}

	public void setAliveMessage(int aliveMessage) {
		this.aliveMessage = aliveMessage;
	}

	public SequenceState getBm() {
		return bm;
	}

	public void setBm(SequenceState bm) {
		this.bm = bm;
	}

	public boolean isBuffering() {
		return buffering;
	}

	public void setBuffering(boolean buffering) {
		this.buffering = buffering;
	}

	public void setPlayNode(boolean playNode) {
		this.playNode = playNode;
	}

	public int getLastSeen() {
		return lastSeen;
	}

	public void setLastSeen(int lastSeen) {
		this.lastSeen = lastSeen;
	}

	public int getHop() {
		return hop;
	}

	public void setHop(int hop) {
		this.hop = hop;
	}

	public int getNeighborSize() {
		return neighborSize;
	}

	public void setNeighborSize(int neighborSize) {
		this.neighborSize = neighborSize;
	}

	public int getNotPlaySegment() {
		return notPlaySegment;
	}

	public void setNotPlaySegment(int notPlaySegment) {
		this.notPlaySegment = notPlaySegment;
	}

	public int getNeighborNum() {
		return neighborNum;
	}

	public void setNeighborNum(int neighborNum) {
		this.neighborNum = neighborNum;
	}

	public int getPlaySegment() {
		return playSegment;
	}

	public void setPlaySegment(int playSegment) {
		this.playSegment = playSegment;
	}

	public int getLimitBw() {
		return limitBw;
	}

	public void setLimitBw(int limitBw) {
		this.limitBw = limitBw;
	}

	public int getDownBw() {
		return downBw;
	}

	public void setDownBw(int downBw) {
		this.downBw = downBw;
	}

	public int getMaxNeighborSize() {
		return maxNeighborSize;
	}

	public void setMaxNeighborSize(int maxNeighborSize) {
		this.maxNeighborSize = maxNeighborSize;
	}

	public int getUpBw() {
		return upBw;
	}

	public void setUpBw(int upBw) {
		this.upBw = upBw;
	}
	
	public boolean isPlayNode(){
		return playNode;
	}
	
}
