package ch.talnofen.ppam.androidautomagic.model.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * The Wake-on-LAN action sends its magic packet to the UDP port that its form names, here one on
 * loopback; a MAC address that does not parse ends the flow on the error branch.
 */
@RunWith(RobolectricTestRunner.class)
public class WakeOnLanTest {

    private SendWakeOnLanPacketAction wake(ActionManagerService service, int port, String mac) throws Exception {
        return NetworkFlows.configure(service, new SendWakeOnLanPacketAction(), "Wake " + mac,
                "<host>localhost</host><port>" + port + "</port><macAddress>" + mac + "</macAddress>");
    }

    @Test
    public void magicPacketReachesThePort() throws Exception {
        // Port 0 lets the system choose a free port, which is then written into the action's form.
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("localhost"));
        try {
            // Bounds receive at ten seconds, so a packet that never arrives fails the test instead
            // of hanging it.
            socket.setSoTimeout(10000);
            ActionManagerService service = NetworkFlows.startService();
            assertFalse(NetworkFlows.runEndsOnErrorBranch(NetworkFlows.addFlow(service, wake(service, socket.getLocalPort(), "01:23:45:67:89:AB"))));

            // The buffer is larger than a magic packet, so an overlong packet would show in
            // getLength.
            DatagramPacket packet = new DatagramPacket(new byte[200], 200);
            socket.receive(packet);
            // 102 = 6 sync bytes of 0xff + 16 copies of the 6-byte MAC (6 + 96).
            assertEquals(102, packet.getLength());
            byte[] data = Arrays.copyOf(packet.getData(), 102);
            byte[] sync = new byte[6];
            Arrays.fill(sync, (byte) 0xff);
            assertArrayEquals(sync, Arrays.copyOfRange(data, 0, 6));
            // i runs 6, 12, …, 96, which covers all sixteen MAC copies.
            for (int i = 6; i < 102; i += 6) {
                assertArrayEquals(new byte[]{0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xab}, Arrays.copyOfRange(data, i, i + 6));
            }
        } finally {
            socket.close();
        }
    }

    @Test
    public void invalidMacAddressEndsOnTheErrorBranch() throws Exception {
        ActionManagerService service = NetworkFlows.startService();
        // Nothing listens on port 9 here; only the branch is checked.
        assertTrue(NetworkFlows.runEndsOnErrorBranch(NetworkFlows.addFlow(service, wake(service, 9, "not-a-mac"))));
    }
}
