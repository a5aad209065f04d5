package rs.util;

import app.Config;

public class UserAgent {
	private final String agent;
	
	public UserAgent(final String agent) {
		if (agent != null && !agent.equals("")) {
			String shortName;
			int offset, startIndex, endIndex;
			
			if (agent.indexOf("MSIE") >= 0) {
				shortName = "MSIE";
				offset = "MSIE ".length();
				startIndex = agent.indexOf(shortName) + offset;
				endIndex = findVersionEnd(agent, startIndex);
				this.agent = "MSIE/"+ agent.substring(startIndex, endIndex);
			} else if (agent.indexOf("Firefox") >= 0) {
				shortName = "Firefox";
				offset = "Firefox/".length();
				startIndex = agent.indexOf(shortName) + offset;
				endIndex = findVersionEnd(agent, startIndex);
				this.agent = "Firefox/"+ agent.substring(startIndex, endIndex);
			} else if (agent.indexOf("Safari") >= 0) {
				shortName = "Version";
				offset = "Version/".length();
				if (agent.indexOf(shortName) < 0) {
					// no Version token (Chromium-based browsers): the Safari token's version
					shortName = "Safari";
					offset = "Safari/".length();
				}
				startIndex = agent.indexOf(shortName) + offset;
				endIndex = findVersionEnd(agent, startIndex);
				this.agent = "Safari/"+ agent.substring(startIndex, endIndex);
			} else if (agent.indexOf("Opera") >= 0) {
				shortName = "Opera";
				offset = "Opera/".length();
				startIndex = agent.indexOf(shortName) + offset;
				endIndex = findVersionEnd(agent, startIndex);
				this.agent = "Opera/"+ agent.substring(startIndex, endIndex);
			} else {
				this.agent = agent;
			}
			
			Config.logHandler.info("Setting browser user agent: "+ this.agent);
		} else {
			this.agent = "";
		}
	}
	
	@Override
	public String toString() {
		return agent;
	}
	
	/**
	 * Finds the end of the version number that begins at start.
	 * 
	 * @param str
	 * @param start
	 */
	private int findVersionEnd(final String str, final int start) {
		int index;
		int length = str.length();
		char c;

		for (index = start; index < length; ++index) {
			c = str.charAt(index);
			if (c < '0' || c > '9') {
				if (c != '.')
					return index;
			}
		}
		
		return index;
	}
}
