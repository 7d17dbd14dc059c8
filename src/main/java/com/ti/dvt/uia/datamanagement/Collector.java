/*
 * Routes event data from agents to per-logger receivers and measures the flow. The Collector keeps
 * Endpoints by name, each Endpoint keeps AgentPorts by agent name, and each AgentPort registers
 * its ReceivingPort with its agent under dataPortID. When an agent writes a packet with a header,
 * the port decodes the header's logger ID, looks up a claimed LogBuffer and writes the bytes to
 * that buffer's UIABuffer; packets with no matching claim are counted but not stored. One
 * FlowMonitor, shared by all ports, tallies bytes, timed throughput samples and sequence gaps.
 * Call addAgent before claim, because claim returns null when the endpoint or agent port does not
 * exist.
 */
package com.ti.dvt.uia.datamanagement;

import com.ti.uia.host.core.IEventAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * The Collector class is responsible for receiving the data from one or more IEventAgent objects and redirecting the received data to appropriate LogBuffer instances for further process.
 *
 */
public class Collector {

    public class LogBuffer {

        public String name;
        public String fullName;
        public String endpointName;
        public String agentName;
        public long loggerID;
        public String logger;
        UIABuffer storage;

        /**
         * The receiver is stored as given, and data routed to this entry goes to it.
         */
        public LogBuffer(String endpointName, String agentName, long loggerID, UIABuffer receiver) {
            this.endpointName = endpointName;
            this.agentName = agentName;
            this.loggerID = loggerID;
            storage = receiver;
        }

        public UIABuffer getStorage() {
            return storage;
        }
    }

    /**
     * Splits a logger ID into fields. Bit 31 is the dynamic flag, bits 16 to 30 hold a 15-bit
     * instance ID and bits 0 to 15 hold the module ID. For example, 0x80030005 gives dynamic true,
     * instance 3 and module 5.
     */
    public static class LoggerID {

    	long uID                = -1;
    	long moduleID       = -1;
    	long instanceID 	= -1;
    	boolean dynamic 	= false;

    	public LoggerID(long id) {
    		uID = id;
    		parse();
    	}

    	// 0000 0000 0000 0000 | 0000 0000 0000 0000
    	// Dyn        Instance ID             Module ID

    	void parse()
    	{
    		dynamic  = ((uID >> 31) & 1) == 1;
    		instanceID = (uID >> 16) & 0x7FFF;
    		moduleID = (uID & 0xFFFF);
    	}

		public long getModuleID()
		{
			return moduleID;
		}

		public long getInstanceID()
		{
			return instanceID;
		}

    	public boolean isDynamic()
    	{
    		return dynamic;
    	}
    }

    /**
     * This is the output stream an AgentPort registers with its agent, so the agent's writes
     * arrive here. Its constructor resets the collector-wide flowMonitor, so creating any new
     * agent port clears the counters gathered through the ports that already exist.
     */
    class ReceivingPort extends IEventAgent.EventOutputStream {

        AgentPort parentAgent;

        public ReceivingPort(AgentPort agent) {
            parentAgent = agent;
            flowMonitor.reset();
        }

        public void close() {
            flush();
        }

        /**
         * Pushes pending data out of each claimed buffer's write port and skips entries that have
         * no storage.
         */
        public void flush() {
            for (LogBuffer logbuffer : parentAgent.claimedBuffers.values()) {
                if (logbuffer.storage != null) {
                    logbuffer.storage.writePort.flush();
                }
            }
        }

        /**
         * Ignored: data without a header carries no logger ID, so there is nothing to route it by.
         */
        @Override
        public void write(byte[] b) throws IOException {
        }

        /**
         * Ignored for the same reason as the overload above.
         */
        @Override
        public void write(byte[] b, int offset, int length) throws IOException {
        }

        /**
         * Synchronized on this port only, so writes through one agent port are serialized while
         * other ports can still run at the same time.
         */
        @Override
        public synchronized void write(IEventAgent.OutputHeader header, byte[] buffer, int offset, int length) throws IOException {
            LogBuffer _logbuffer = null;

            //Get the the instance Id from the decoded logger ID.
            LoggerID _loggerID = new LoggerID(header.loggerID);
            // The lookup key is the decoded instance ID, but AgentPort.claim stores entries under
            // the raw loggerID passed to it. A claim therefore matches only when its key equals
            // the instance ID: header.loggerID 0x80030005 finds the entry claimed with key 3.
            long _loggerInstanceID = _loggerID.getInstanceID();

            //Retrieve the logBuffer based off of the loggerInstance ID.
            _logbuffer = parentAgent.claimedBuffers.get(_loggerInstanceID);

            //If we didn't get a matching LogBuffer by loggerInstanceID then try by using the header.reserved
            if(null == _logbuffer)
            {
            	// A second lookup keyed by the header's reserved field, used when no entry matches
            	// the instance ID.
            	_logbuffer = parentAgent.claimedBuffers.get((long)header.reserved);
            }

            UIABuffer receiver = null;

            if(null != _logbuffer)
            	receiver = _logbuffer.storage;

            if (receiver != null) {
                // Claimed bytes are counted and fed into throughput sampling before the write. A
                // write that throws has therefore already been counted.
                flowMonitor.received(length, parentAgent.endpoint, receiver);
                receiver.getWritePort().write(buffer, offset, length);
            } else {
                flowMonitor.received(length, null, null);
            }
            // Sequence tracking runs for every packet, whether or not it was matched to a buffer.
            flowMonitor.addReceivedPacket(header, length);
        }
    }

    class Endpoint {

        String name;
        HashMap<String, AgentPort> agentPorts = new HashMap<String, AgentPort>();

        public Endpoint(String endpointName) {
            name = endpointName;
        }

        /**
         * Re-adding an existing agent name reuses its AgentPort and its ReceivingPort. All claims
         * are dropped, the agent is replaced and the same receiver is registered with the new
         * agent. A new name creates an AgentPort, and that AgentPort registers itself.
         */
        public void addAgent(String name, IEventAgent agent) {
            AgentPort agentPort = agentPorts.get(name);
            if (agentPort != null) {
                agentPort.clear();
                agentPort.agent = agent;
                if (agent != null) {
                    agent.registerReceiver(dataPortID, agentPort.receiver);
                }
            } else {
                agentPort = new AgentPort(this, name, agent);
                agentPorts.put(name, agentPort);
            }
        }

        public HashMap<String, AgentPort> getAgentPorts() {
            return agentPorts;
        }
    }

    class AgentPort {

        String name;
        Endpoint endpoint;
        IEventAgent agent;
        ReceivingPort receiver;
        /**
         * Keyed by the id given to claim. Claiming the same id again replaces the earlier
         * LogBuffer, and iteration runs in ascending id order.
         */
        TreeMap<Long, LogBuffer> claimedBuffers = new TreeMap<Long, LogBuffer>();

        public AgentPort(Endpoint endpoint, String name, IEventAgent agent) {
            this.endpoint = endpoint;
            this.name = name;
            this.agent = agent;
            this.receiver = new ReceivingPort(this);
            if (agent != null) {
                agent.registerReceiver(dataPortID, receiver);
            }
        }

        public void clear() {
            claimedBuffers.clear();
        }

        public LogBuffer claim(long loggerID) {
            return claim(loggerID, null);
        }

        /**
         * With a null receiver, this asks UIABuffer for a directory built from tempRoot plus the
         * endpoint and agent names, then for a FIFO named "Log" followed by the id in that
         * directory. tempRoot is whatever setTempRoot last set, and null until then.
         */
        public LogBuffer claim(long loggerID, UIABuffer receiver) {
            if (receiver == null) {
                ArrayList<String> subdirs = new ArrayList<String>();
                subdirs.add(this.endpoint.name);
                subdirs.add(this.name);
                String path = UIABuffer.createDir(tempRoot, subdirs);
                receiver = UIABuffer.createFIFO("Log" + loggerID, path);
            }
            LogBuffer logbuff = new LogBuffer(this.endpoint.name, this.name, loggerID, receiver);
            claimedBuffers.put(loggerID, logbuff);
            return logbuff;
        }

        /**
         * After this call, packets for that id find no buffer and are only counted.
         */
        public void unclaim(long loggerID) {
            claimedBuffers.remove(loggerID);
        }

        /**
         * Delegates to ReceivingPort.flush, which flushes every claimed buffer of this port.
         */
        public void flush() {
            if (receiver != null) {
                receiver.flush();
            }
        }
    }

    /**
     * Counts packets, total bytes and claimed bytes. It samples the claimed-byte rate in time
     * windows, keeps the last 25 samples and tracks sequence-number gaps. A reset also resets any
     * child monitors.
     */
    public class FlowMonitor {

        public class Counter {

            public long counts = 0;

            public long add(long n) {
                counts = counts + n;
                return counts;
            }

            public void reset() {
                counts = 0;
            }
        }

        /**
         * A bounded queue: size holds the capacity, and size() returns how many items are present.
         * When the queue is full, push evicts index 0, the oldest item, so peek(0) is always the
         * oldest item held.
         */
        public class HistoryStack<E>
        {
           public  Vector<E>       stack    = new Vector<E>();
           public int                      size             = 0;

           public HistoryStack(int size)
           {
                   this.size = size;
           }

           public  E    push(E item)
           {
                   if (stack.size() == size)
                   {
                           stack.remove(0);
                   }

                   stack.add(item);
                   return item;
           }

           public void clear()
           {
                   stack.clear();
           }

           public E peek(int index)
           {
                   // Out-of-range indices return null instead of throwing, so peekHead and
                   // peekTail return null when the stack is empty.
                   if ((index >= 0) && (index < stack.size()))
                   {
                           return stack.get(index);
                   }

                   return null;
           }

          public E peekHead() {
            return this.peek(0);
          }

          public E peekTail() {
            return this.peek(stack.size() - 1);
          }

          public Vector<E>  getStack() {
            return stack;
          }

         public int size() {
            return stack.size();
          }

        }


        /**
         * One throughput sample: stsCount bytes counted over stsPeriod milliseconds, starting at
         * stsStart.
         */
        public class STSSample
        {
                public long stsCount               = 0;
                public long   stsPeriod            = 0; //milliseconds
                public long   stsStart             = 0;   //ms

                public void reset()
                {
                        stsCount = 0;
                        stsPeriod = 0;
                        stsStart = 0;
                }

                public void copy(STSSample src)
                {
                        stsCount       = src.stsCount;
                        stsPeriod     = src.stsPeriod;
                        stsStart       = src.stsStart;
                }
        }

        /**
         * Stores copies of pushed samples, reusing the object it evicts when full, so a caller may
         * overwrite its own sample after pushing it. cachedRecentCounts is recomputed only inside
         * push, and only while recentCountFrames is positive. Calling setRecentCountFrames alone
         * does not refresh the cached value.
         */
        public class STSHistoryStack extends HistoryStack<STSSample>
        {
                private int recentCountFrames = 0;
                public long getCachedRecentCounts()
                {
                        return cachedRecentCounts;
                }

                public void setRecentCountFrames(int recentCountFrames)
                {
                        this.recentCountFrames = recentCountFrames;
                }

                /**
                 * cached recent data transfer counts
                 */
                private long cachedRecentCounts = 0;

                public STSHistoryStack(int size)
                {
                        super(size);
                }

                @Override
                public STSSample    push(STSSample   item)
                {
                        STSSample modItem = null;

                        if (stack.size() == size)
                        {
                                modItem = stack.remove(0);
                        }
                        else
                        {
                                modItem = new STSSample();
                        }

                        //Copy src into modified item before pushing onto stack.
                        modItem.copy(item);
                        stack.add(modItem);


                        //Update the cached recent counts so we only need to calculate it when there is a new
                        // STS result pushed onto the stsSampleStack
                        if (recentCountFrames > 0){
                                cachedRecentCounts = getRecentCounts(recentCountFrames);
                        }

                        return modItem;
                }

                /*
                 * Sums the counts of the most recent frames, limited to the number of samples on the stack
                 */
                private long getRecentCounts(int frames)
                {
                        long total = 0;

                        int     stackSize = stack.size();
                        int _frames = Math.min(frames, stackSize);


                        for (int i = 1 ; i <= _frames; i++)
                        {
                                total += this.peek((stackSize) - i).stsCount;
                        }

                        return total;
                }
        }

        /**
         * Accumulates counts and emits a sample once at least samplingWin ms have passed since the
         * last sample. The same stss object is returned each time and is overwritten by the next
         * sample, so callers must copy it, as STSHistoryStack.push does.
         */
        public class TimedSTS
        {
                public long samplingWin  = 200; //milliseconds
                public long lastSampleTime  = 0; //ms
                public long count = 0; //in the samplingWin
                public STSSample stss = new STSSample();

                public TimedSTS()
                {
                }

                public TimedSTS(long samplingWin)
                {
                        this.samplingWin = samplingWin;
                }

                public void reset()
                {
                        lastSampleTime = 0;
                        count = 0;
                        stss.reset();
                }

                /**
                 * A lastSampleTime of 0 means no window has started yet. The first call opens a
                 * window, and its count is kept for the first sample. With a 200 ms window,
                 * add(1000,100) and add(1100,50) return null; add(1250,30) returns count 180,
                 * period 250 and start 1000, and opens the next window at 1250.
                 */
                public STSSample  add(long time, int count)
                {
                        this.count += count;

                        if (lastSampleTime == 0)
                        {
                                lastSampleTime = time;
                                return null;
                        }

                        if ((time - lastSampleTime) < samplingWin)
                        {
                                return null;
                        }

                        stss.reset();
                        stss.stsCount  = this.count;
                        stss.stsPeriod = time - lastSampleTime;
                        stss.stsStart     = lastSampleTime;
                        lastSampleTime = time;
                        this.count = 0;
                        return stss;
                }
        }

        public class PacketTracker {

            int lastSeqNo = -1;
            long count = 0;
            long totalSize = 0;
            int lostPackets = 0;

            public void reset() {
                lastSeqNo = -1;
                count = 0;
                totalSize = 0;
                lostPackets = 0;
            }

            /**
             * The return value is the gap between seqNo and the previous number. lostPackets grows
             * only for positive gaps after the first packet: after 5, seqNo 9 adds 3. Repeated or
             * lower numbers give 0 or less and add nothing.
             */
            public int update(int seqNo, int len) {
                int lostSeq = seqNo - lastSeqNo - 1;
                if (count > 0 && lostSeq > 0) {
                    lostPackets += lostSeq;
                }
                count++;
                totalSize += len;
                lastSeqNo = seqNo;
                return lostSeq;
            }
        }
        FlowMonitor parent = null;
        ArrayList<FlowMonitor> children = new ArrayList<FlowMonitor>();
        public Counter count = new Counter();
        public Counter total = new Counter();
        public Counter totalClaimed = new Counter();
        public TimedSTS timedSTS = new TimedSTS();
        public STSHistoryStack stsSampleHistory = new STSHistoryStack(25);
        public long firstUpdateTime = 0;
        public long lastUpdateTime = 0;
        PacketTracker packetTracker = new PacketTracker();
        long dataLoss = 0; //total number of bytes received in data loss events
        long dataLossCount = 0; //number of data loss events

        public FlowMonitor() {
        }

        public FlowMonitor(FlowMonitor parent) {
            this.parent = parent;
        }

        /**
         * The endpoint is not used; a packet counts as claimed when its receiver is non-null.
         */
        public void received(int length, Endpoint endpoint, UIABuffer receiver) {
            addReceived(length, (receiver != null));
        }

        /**
         * Every packet adds to count and total, but only claimed packets feed totalClaimed and
         * timed sampling. The first call sets firstUpdateTime, because count is already positive
         * by then.
         */
        public synchronized void addReceived(int length, boolean claimed) {
            STSSample stss;

            long currTime = System.currentTimeMillis();
            count.add(1);
            total.add(length);
            if (claimed) {
                totalClaimed.add(length);

                stss = timedSTS.add(currTime, length);
                if (stss != null) {
                    stsSampleHistory.push(stss);
                }
            }

            //Collect the earliest packet arrival time
            if ((firstUpdateTime == 0) && (count.counts > 0)) {
                firstUpdateTime = currTime;
            }

            lastUpdateTime = currTime;
        }

        public int addReceivedPacket(IEventAgent.OutputHeader header, int len) {
            return packetTracker.update(header.seqNum, len);
        }

        public int getNumLostPackets() {
            return packetTracker.lostPackets;
        }

        public void addDataLoss(int length, Endpoint endpoint, UIABuffer receiver) {
            dataLossCount++;
            dataLoss += length;
        }

        /**
         * Clears the byte totals, loss figures, sample history, last update time and packet
         * tracker, including those of child monitors. The packet count, firstUpdateTime and the
         * timed window are left as they were.
         */
        public void reset() {
            total.reset();
            totalClaimed.reset();
            dataLossCount = 0;
            dataLoss = 0;
            stsSampleHistory.clear();
            lastUpdateTime = 0;
            for (FlowMonitor child : children) {
                child.reset();
            }
            packetTracker.reset();
        }
    }

    String name = "dvt.uia.collector";
    String tempRoot = null;
    HashMap<String, Endpoint> endpoints = new HashMap<String, Endpoint>();
    UIABuffer unclaimedBuffer = new UIABuffer();
    /**
     * Port id passed to registerReceiver for every agent.
     */
    int dataPortID = 0;
    FlowMonitor flowMonitor = new FlowMonitor();

    public Collector() {
    }

    /**
     * Adds an agent that has a receiver
     */
    public void addAgent(String endpointName, String name, IEventAgent agent) {
        Endpoint endpt = endpoints.get(endpointName);
        if (endpt == null) {
            endpt = new Endpoint(endpointName);
            endpoints.put(endpointName, endpt);
        }
        endpt.addAgent(name, agent);
    }

    /**
     * Sets the root folder for temporary file storage
     */
    public void setTempRoot(String tempRoot) {
        this.tempRoot = tempRoot;
    }

    /**
     * Finds an agent port
     *
     * @return An AgentPort object or null if none found
     */
    public AgentPort findAgentPort(String endpointName, String agentName) {
        Endpoint endpt = endpoints.get(endpointName);
        if (endpt == null) {
            return null;
        }
        return endpt.agentPorts.get(agentName);
    }

    /**
     * Causes an endpoint to claim a log buffer
     */
    public LogBuffer claim(String endpointName, String agentName, long loggerID) {
        return claim(endpointName, agentName, loggerID, null);
    }

    /**
     * Causes an endpoint to claim a log buffer
     *
     * @return Returns a LogBuffer object or null if claim is not successful
     */
    public LogBuffer claim(String endpointName, String agentName, long loggerID, UIABuffer receiver) {
        // Returns null when the endpoint or the agent name is unknown.
        AgentPort agentPort = findAgentPort(endpointName, agentName);
        if (agentPort == null) {
            return null;
        }
        return agentPort.claim(loggerID, receiver);
    }


    /**
     * Gets the claimed buffers of the specified agent port
     *
     * @param endpointName The endpoint name
     * @param agentName The agent port name
     * @return Returns the claimed buffers which maybe empty. Null if there is no such endpoint or agent port
     */
    public TreeMap<Long, LogBuffer> getClaimedBuffers(String endpointName, String agentName) {
        AgentPort agentPort = findAgentPort(endpointName, agentName);
        if (agentPort == null) {
            return null;
        }
        // Returns the live map, so changes to it also change routing.
        return agentPort.claimedBuffers;
    }


    /**
     * Builds a new list. Endpoints and ports come in HashMap order, and within each port entries
     * are in ascending id order.
     */
    public ArrayList<LogBuffer> getAllClaimedBuffers() {
        ArrayList<LogBuffer> ret = new ArrayList<LogBuffer>();
        for (Endpoint endpt : endpoints.values()) {
            for (AgentPort agentPort : endpt.getAgentPorts().values()) {
                ret.addAll(agentPort.claimedBuffers.values());
            }
        }
        return ret;
    }

    /**
     * @return Returns the number of bytes claimed and received
     */
    public long getReceivedBytes() {
        // Counts only bytes that matched a claim, since the last reset of the flow monitor.
        return flowMonitor.totalClaimed.counts;
    }

    /**
     * Gets the flow monitor that reports the flow to all endpoints of this collector.
     *
     * @return The flow monitor
     */
    public FlowMonitor getFlowMonitor() {
        return flowMonitor;
    }

    /**
     * Flushes every claimed buffer of every agent port.
     */
    public void flush() {
        for (Endpoint endpoint : endpoints.values()) {
            for (AgentPort agentPort : endpoint.agentPorts.values()) {
                agentPort.flush();
            }
        }
    }
}
