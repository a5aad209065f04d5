package rs.i;

import rs.buffer.Segment;

/*****************************************************************
//
// ChannelSink receives stream data from a channel, so that the
// channel does not need to know just where it sends the stream.
//
******************************************************************/
public interface ChannelSink {
	
	//A channel submits stream data to this method.
	public void submit(Segment file) ;
}
