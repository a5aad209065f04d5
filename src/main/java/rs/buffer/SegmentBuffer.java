/*
 * Keeps a sliding window of Config.poolSize segment slots, where slot 0 holds sequence baseSeq.
 * addData gathers incoming fragments and stores them as whole segments near the far end of the
 * window. putSegment places any segment whose sequence falls inside the window and notifies the
 * scheduler. An inner Slider thread advances baseSeq once per Config.bufferTime ms, hands the
 * front segment to the player, counts hits and misses, asks the backup loader for gaps and
 * publishes a SequenceState snapshot to the scheduler and visualizers. putSegment and addData do
 * nothing before init and after stop.
 */
package rs.buffer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.Config;
import rs.algorithm.BufferScheduler;
import rs.channel.Channel;
import rs.i.ChannelSink;
import rs.i.WmpController;
import rs.player.wm.StreamServer;
import rs.net.BackupRequester;
import rs.membership.MemberCache;
import rs.visualizer.BufferVisualizer;
import rs.visualizer.NeighborVisualizer;

public class SegmentBuffer {
   
    private boolean playing = true;
    private int failedCount = 0;
    private int playedCount = 0;
    private int streak = 0;
    private int missStreak = 0;

    /**
     * Sequence numbers created by addData, newest first, trimmed after each add so it holds at
     * most MAX_HISTORY - 1 entries; null unless keepHistory is set.
     */
    private ArrayList history;
    private static final int MAX_HISTORY = 200;
    
    private WmpController requester;
    private Channel channel;
    private ChannelSink player;
    private BackupRequester loader;
    private BufferScheduler listener;
    private NeighborVisualizer neighborVisualizer;
    private BufferVisualizer bufferVisualizer;
    private Slider slider;
    
    private Segment[] segments;
    /**
     * Sequence number held in slot 0; only the slider changes it, one step per tick, and volatile
     * makes each step visible to readers that don't take the lock.
     */
    private volatile int baseSeq = -1;
    private int windowSize = 4;
    /**
     * Ring of the byte sizes of recent putSegment calls, written at historyIndex; historyFull
     * becomes true once the ring first wraps.
     */
    private int[] throughputSamples;
    private boolean historyFull = false;
    private int historyIndex = 0;
    private final boolean keepHistory;
    private boolean empty = true;
    /**
     * Highest slot offset ever filled, moved down one slot per tick; once it drops below zero the
     * buffer is flagged empty.
     */
    private int maxIndex = 0;
    /**
     * First sequence and length of the current run of empty segments inserted by addData; the run
     * is logged and reset after each flush, and -1 means no run is open.
     */
    private int blankStart = -1;
    private int blankCount = 0;
    private Object lock = new Object();

    /**
     * Sequence number the fragments in pending will be stored under; both are set on the first
     * addData call, with prefetchSeq at the window's last slot.
     */
    private int prefetchSeq;
    private List pending;

    
    /**
     * Consecutive ticks on which the checked slot was found empty while playing was false; it
     * resets when that slot is filled.
     */
    private int retryCount = 0;

    public SegmentBuffer(Channel channel) {
        this.channel = channel;
        this.keepHistory = false;
    }

    public SegmentBuffer(Channel channel, boolean keepHistory) {
        this.channel = channel;
        this.keepHistory = keepHistory;
        if (this.keepHistory) {
            this.history = new ArrayList();
        }
    }

    public void setListener(BufferScheduler l) {
        listener = l;
    }


    /**
     * pushData forwards to the server created here, so this must run before pushData.
     */
    public void start(int port) throws IOException {
        this.requester = new StreamServer(this, port);
        this.requester.open();
    }

    public void setBufferVisualizer(BufferVisualizer v) {
        bufferVisualizer = v;
    }

    public void setNeighborVisualizer(NeighborVisualizer v) {
        neighborVisualizer = v;
    }

    public void pushData(byte[] data) {
        requester.setHeader(data);
    }

    public void init(String mediaId, int s, MemberCache cache) {
        this.baseSeq = s;
        // Sized to the number of bufferTime intervals in windowSize seconds: with bufferTime 500
        // ms, 1000 * 4 / 500 = 8 samples. Math.max keeps at least one slot when bufferTime exceeds
        // 4000 ms.
        this.throughputSamples = new int[Math.max(1, 1000 * windowSize / Config.bufferTime)];
        this.segments = new Segment[Config.poolSize];

        // Without a member cache there is no loader, so gaps are never requested and the loader
        // counters stay 0.
        if (cache != null) {
            this.loader = new BackupRequester(mediaId, this, cache);
            this.loader.start();
        }

        // A non-null slider is what lets putSegment and addData accept data.
        this.slider = new Slider();
        this.slider.start();
    }

    public Segment getSegment(int seq) {
        synchronized(lock) {
            // With history kept, a sequence not in the history is replaced by the most recent one
            if (keepHistory) {
                synchronized(history) {
                    if (history.size() > 0) {
                        // Each lookup consumes its history entry: a hit removes that value (the
                        // Integer cast selects remove by object, not by index), and a miss pops
                        // the head entry and uses it instead.
                        if (history.contains(seq)) {
                            history.remove((Integer) seq);
                        } else {
                            seq = (int) history.remove(0);
                        }
                    }
                }
            }            
            
            // The slot is seq minus baseSeq: with baseSeq 100, seq 103 is slot 3, and anything
            // before 100 or past the last slot returns null.
            int i = toOffset(seq);
            if (isInRange(i))
                return segments[i];
            else 
                return null;
        }	
    }


    public boolean putSegment(Segment s) {
        if (this.slider == null) return false;

        if (s == null) return false;

        // The size is sampled before the range check, so a segment rejected below still counts
        // toward throughput.
        synchronized (throughputSamples) {
            throughputSamples[historyIndex++] = s.getSize();
            if (historyIndex == throughputSamples.length) {
                historyIndex = 0;
                historyFull = true;
            }
        }

        synchronized(lock) {
            int i = toOffset(s.getSeq());
            if (!isInRange(i)) {
                Config.logHandler.finest("Failed to set segment [seq#" + s.getSeq() + 
                    "] because of out of bounds, available bounds is seq#" + baseSeq + " to seq#" + (baseSeq+segments.length));
                return false;
            }
            
            // Overwrites whatever segment was already in this slot.
            segments[i] = s;
            maxIndex = Math.max(maxIndex, i);
            empty = false;
        }

        // Listeners run outside the lock, so the baseSeq passed here may already differ from the
        // one used to place the segment.
        if (listener != null) {
            listener.broadcast(baseSeq, s.getSeq(), s.getSource());
            listener.notifyListener(s.getSeq());
        }

        return true;
    }

    public boolean addData(SegmentData data) {
        if (slider == null) return false;

        if (pending == null) {
            prefetchSeq = this.baseSeq + Config.poolSize - 1;
            pending = new ArrayList();
        }

        // begin grows by one with each tick; a flush happens on the first call after prefetchSeq
        // falls behind it.
        int begin = this.baseSeq + Config.poolSize - 1;

        // Example: with prefetchSeq 109 and begin 112, seqs 109 and 110 become empty segments and
        // the pending fragments are stored as seq 111, which is always begin - 1.
        if (prefetchSeq < begin) {
            // Fill skipped sequence numbers with empty segments
            while (prefetchSeq < begin-1) {
                Segment s = new Segment(prefetchSeq++);
                putSegment(s);
                
                // A positive blankStart means a run is already open, so only its length grows.
                if (this.blankStart > 0) {
                    blankCount++;
                } else {
                    blankStart = s.getSeq();
                    blankCount = 1;
                }

                if (this.keepHistory) {
                    synchronized(history) {
                        history.add(0, s.getSeq());
                        if (history.size() >= MAX_HISTORY) {
                            history.remove(history.size()-1);
                        }
                    }
                }
            }

            if (this.blankStart > 0) {
                Config.logHandler.info("Blank seg set: seq#: " + blankStart + ", len: " + blankCount);

                blankStart = -1;
                blankCount = 0;
            }

            // pending always holds at least the fragment appended at the end of the previous call,
            // so the flushed segment has one or more fragments.
            SegmentData[] sd = new SegmentData[pending.size()];
            pending.toArray(sd);
            pending.clear();
            
            Segment s = new Segment(prefetchSeq++, sd);

            putSegment(s);
            logSetSegment(s, begin);

            if (this.keepHistory) {
                synchronized(history) {
                    history.add(0, s.getSeq());
                    if (history.size() >= MAX_HISTORY) {
                        history.remove(history.size()-1);
                    }
                }
            }
        }

        // The fragment that triggered a flush starts the next segment rather than joining the
        // flushed one.
        pending.add(data);

        return true;
    }

    private void logSetSegment(Segment s, int end) {
        // Logs only when the low eight bits are zero, once per 256 sequences; seq 512 prints as
        // 2*256.
        if ((s.getSeq() & 0x000000ff) == 0) {
            Config.logHandler.finest("Segments set: seq#: " + (s.getSeq() >> 8) + "*256");  
        }          
    }

    
    public void setPlayer(ChannelSink player) {
        this.player = player;
    }

    public void stop() {
        // halt clears the loop flag and interrupt wakes the slider from its sleep; setting slider
        // to null makes putSegment and addData return false from then on.
        if (slider != null) {
            slider.halt();
            slider.interrupt();
            slider = null;
        }

        if (requester != null) {
            requester.close();
            requester = null;
        }

        if (loader != null) {
            loader.interrupt();
            loader = null;
        }
    }

    /**
     * Records under the lock the base sequence and the sequence and source of each filled slot; a
     * segment without a source is recorded with a null address.
     */
    public SequenceState snapshot() {
        SequenceState bm = null;
        synchronized(lock) {
            bm = new SequenceState(baseSeq);
            if (segments != null) {
                for (int i = 0; i < segments.length; i++) {
                    if (segments[i] != null) {
                        bm.putAddress(segments[i].getSeq(), segments[i].getSource());
                    }
                }
            }
        }
        return bm;
    }


    /**
     * Gives the same result as snapshot; the slider calls this one every tick.
     */
    public SequenceState createSnapshot() {
        SequenceState bm = null;
        synchronized(lock) {
            bm = new SequenceState(baseSeq);
            if (segments != null) {
                for (int i = 0; i < segments.length; i++) {
                    if (segments[i] != null) {
                        bm.putAddress(segments[i].getSeq(), segments[i].getSource());
                    }
                }
            }
        }
        return bm;        
    }



    private boolean isInRange(int s) {
        if (s < 0 || s >= segments.length) {
            return false;
        }

        return true;
    }

    private int toOffset(int s) {
        return s - baseSeq;
    }

    public WmpController getRequester() {
        return requester;
    }

    public int getFailedCount() {
        return failedCount;
    }

    public int getPlayedCount() {
        return playedCount;
    }

    public int getStreak() {
        return streak;
    }

    public int getMissStreak() {
        return missStreak;
    }

    public int getLoaderRequested() {
        if (this.loader != null) {
            return loader.getRequestsSent();
        } else {
            return 0;
        }
    }

    public int getLoaderReceived() {
        if (this.loader != null) {
            return loader.getSegmentsBuffered();
        } else {
            return 0;
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public double getThroughput() {
        // Returns 0 until the sample ring has wrapped once, then the total in KiB divided by
        // windowSize: eight samples of 2048 bytes give 16384 / 1024 / 4 = 4.0.
        if (!historyFull) return 0;
        
        synchronized(throughputSamples) {
            int sum = 0;
            for (int i : throughputSamples) {
                sum += i;
            }
            
            return sum/1024.0/windowSize;
        }
    }

    public int countSegments() {
        int count = 0;
        // Returns 0 before init, while segments is still null.
        synchronized(lock) {       
    	    try {
    	        if (segments != null) {
    		        for (Segment s: segments) {
    			        if (s != null) count++;
    		        }
    	        }
            } catch (NullPointerException npe) {
                count = -1;    
            }
        }
   		return count;
    }

    public Channel getChannel() {
        return channel;
    }

    public int getBaseSeq() {
        return baseSeq;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public boolean isEmpty() {
        return empty;
    }

    private class Slider extends Thread { 
		
        /**
         * Tick length in milliseconds; each tick plays one segment and shifts the window by one
         * slot.
         */
        private final int interval = Config.bufferTime;
        private long nextTick;
        private boolean running = true;
        private int tickCount = 0;
        private long lastTick;
        
        @Override
        public void run() {
            Thread.currentThread().setName("BufferSlider");
            // Window offset whose slot is checked after each shift, and requested from the loader
            // when it is empty.
            int oldSeqOffset = Config.workerCount;
            int oldSeq;

            lastTick = System.currentTimeMillis();

            try {
                nextTick = System.currentTimeMillis() + interval;
                while (running) {
                    // nextTick advances by a fixed interval rather than from the wake time, so
                    // oversleeping doesn't build up drift; a late tick gets a non-positive wait
                    // and runs at once to catch up.
                    long wait = nextTick - System.currentTimeMillis();
                    if (wait > 0) {
                        Thread.sleep(wait);
                    }
                    
                    tickCount++;
                    // playing stays true for the first Config.ticksPerMinute ticks; until then a
                    // missing front segment is not counted as a failure and the loader is not
                    // asked for gaps, though missStreak still grows.
                    if (tickCount > Config.ticksPerMinute) {
                        playing = false;
                    }

                    nextTick += interval;
                    Segment playSeg = null;

                    synchronized(lock) {
                        oldSeq = baseSeq;
                        baseSeq++;
                        // Slot 0 holds the segment for oldSeq, the sequence being played on this
                        // tick.
                        playSeg = segments[0];
                        
                        if (playSeg == null) {
                            if (playing) {
                            } else {
                                failedCount++;
                                streak = 0;

                                Config.logHandler.info("Failed to play seg: seq#: " + oldSeq);
                            }

                            missStreak++;
                        } else {
                            // With no player set, a present segment is dropped without changing
                            // the play counters or missStreak.
                            if (player != null) {
                                playedCount++;
                                streak++;
                                missStreak = 0;
                                player.submit(playSeg);
                            }
                        }

                        // Slide the window by one segment
                        System.arraycopy(segments, 1, segments, 0, segments.length-1);
                        segments[segments.length-1] = null;

                        // maxIndex follows the shift so it still points at the same segment.
                        maxIndex--;
                        if (maxIndex < 0) {
                            empty = true;
                            maxIndex = 0;
                        }
                    }    

                    // Checks the slot Config.workerCount ahead of the new base; with workerCount 5
                    // and baseSeq 200 this requests seq 205.
                    if (loader != null) {
                        if (segments[oldSeqOffset] == null) {
                            if (!playing) {
                                loader.requestSegment(oldSeqOffset+baseSeq);
                                retryCount++;
                            }
                        } else {
                            retryCount = 0;
                        }
                    }

                    // A fresh snapshot is taken after the shift on every tick and handed to the
                    // scheduler and the visualizers.
                    SequenceState bm = createSnapshot();
                    bm.setVisualizer(bufferVisualizer);
                    
                    if (listener != null) {
                        listener.setListener(bm);
                    }

                    
                    // Logs once per 64 sequences, when the low six bits of oldSeq are zero, for
                    // example at 64, 128 and 192.
                    if ((oldSeq & 0x0000003f) == 0) {
                        if (playSeg != null) {
                            logPlayTiming(oldSeq);
                        }
                        logBufferState(bm);
                    } 

                    if (bufferVisualizer != null) {
                        bufferVisualizer.setModel(bm);
                    }
                    if (neighborVisualizer != null) {
                        neighborVisualizer.update(playedCount, failedCount, getThroughput());
                    }
                }
            } catch (InterruptedException ie) {
                // A stop that arrives during the sleep ends the thread here.
                Config.logHandler.logError("BufferSlider thread interrupted", ie);
            } catch (Exception e) {
                Config.logHandler.logError("BufferSlider thread causes an Exception", e);
            }

            Config.logHandler.finest("BufferSlider thread finished");
        }
		
        /**
         * Only clears the flag, so a sleeping slider that is not also interrupted finishes its
         * wait and runs one more tick.
         */
        public void halt() {
            running = false;
        }

        private void logPlayTiming(int oldSeq) {
            long now = System.currentTimeMillis();
            // Time since the previous logged play or the thread start; oldSeq >> 8 rounds down to
            // a multiple of 256, so 320 shows as 1*256.
            long elapsed = now - lastTick;
            Config.logHandler.finest("Playing segment: seq#: " + (oldSeq >> 8) + "*256, elapsed time: " + elapsed + " ms");        

            lastTick = now;            
        }

        private void logBufferState(SequenceState bm) {
            if (bm != null) {
                StringBuilder sb = new StringBuilder();
                int recvd = 0;                    
                // One character per slot: '*' for a seen sequence with a source, '#' for a seen
                // one without a source, '-' for unseen; 3 seen of 10 slots gives 30.0%.
                for (int i = 0; i < Config.poolSize; i++) {
                    if (bm.isSeen(baseSeq+i)) {
                        if (bm.getSeenAddress(baseSeq+i) != null) {
                            sb.append("*");
                        } else {
                            sb.append("#");
                        }
                        recvd++;
                    } else {
                        sb.append("-");
                    }
                }

                String rate = String.format("%.1f", (double)recvd/Config.poolSize*100);
                Config.logHandler.finest("Buffer state: " + rate + "% " 
                                         + recvd + "/" + Config.poolSize + " [" + sb.toString() + "]");        
            }
        }        
    }
}
