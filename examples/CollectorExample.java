import com.ti.dvt.uia.datamanagement.Collector;
import com.ti.dvt.uia.datamanagement.UIABuffer;
import com.ti.uia.host.core.IEventAgent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Routes the packets of an event agent into a claimed log buffer and reads them back.
 * Run from the project's root: mvn -B -q package -DskipTests && java -cp target/classes examples/CollectorExample.java [tempRoot]
 */
public class CollectorExample {

    /**
     * Stands in for the target's transport: keeps the receiver the collector registers and hands it packets.
     */
    static class Agent implements IEventAgent {
        /**
         * Set when addAgent registers the agent; it stays null before that.
         */
        EventOutputStream receiver;

        public void registerReceiver(int portID, EventOutputStream receiver) {
            this.receiver = receiver;
        }

        void send(long loggerID, int seqNum, String packet) throws IOException {
            OutputHeader header = new OutputHeader();
            header.loggerID = loggerID;
            header.seqNum = seqNum;
            byte[] bytes = packet.getBytes(StandardCharsets.US_ASCII);
            receiver.write(header, bytes, 0, bytes.length);
        }
    }

    public static void main(String[] args) throws IOException {
        String tempRoot = args.length > 0 ? args[0] : Files.createTempDirectory("uia").toString();
        Collector collector = new Collector();
        collector.setTempRoot(tempRoot);
        Agent agent = new Agent();
        collector.addAgent("target", "agent", agent);
        Collector.LogBuffer log = collector.claim("target", "agent", 3);

        // Shift binds before |, so this is 0x30001: instance 3 in the upper 16 bits, module 1 in
        // the lower, which matches the claim on instance 3.
        long claimedLogger = 3 << 16 | 1;   // instance 3, module 1
        agent.send(claimedLogger, 0, "Hello ");
        agent.send(claimedLogger, 1, "from ");
        agent.send(claimedLogger, 3, "the target");   // sequence number 2 is lost
        // Instance 7 has no claim, so its 9 bytes count in the flow monitor's total (30) but not
        // in the claimed count (6 + 5 + 10 = 21).
        agent.send(7 << 16 | 1, 4, "unclaimed");
        // The tests also flush before every read.
        collector.flush();

        UIABuffer.ReadPort in = log.getStorage().getReadPort();
        byte[] bytes = new byte[in.available()];
        int read = in.read(bytes, 0, bytes.length);
        System.out.println("read " + read + " bytes: " + new String(bytes, 0, read, StandardCharsets.US_ASCII));
        System.out.println("claimed bytes received: " + collector.getReceivedBytes());
        System.out.println("total bytes received: " + collector.getFlowMonitor().total.counts);
        System.out.println("lost packets: " + collector.getFlowMonitor().getNumLostPackets());
        // true discards the temp files behind the storage.
        log.getStorage().close(true);
    }
}
