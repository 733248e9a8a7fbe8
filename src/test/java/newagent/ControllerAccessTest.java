/*
 * Integration tests that share one agent for the whole class and check, over the socket protocol:
 * controller passwords, a controller's lock and how it passes between clients, pass-through
 * commands and the update notice they trigger, a command that drops the connection, read-only
 * guest access, and files written to and read from the agent's folder. Each test starts from a
 * client logged in with id 4.
 */
package newagent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.EOFException;

import org.junit.ClassRule;
import org.junit.Test;

// Controller passwords, locks, pass-through commands, update notices and host files.
public class ControllerAccessTest {
  @ClassRule
  public static AgentRun agent = new AgentRun();
  static final int LOCALHOST = 0x0100007f;

  static AgentRun.Client client() throws Exception {
    AgentRun.Client c = agent.client();
    c.login(4);
    return c;
  }

  @Test
  public void authenticatesWithTheControllersPassword() throws Exception {
    AgentRun.Client c = client();
    // A wrong password for 1001 gets 345 and an unknown serial 349; the right one gets 350 with
    // the serial echoed in the data.
    assertEquals(345, c.cmd(72, AgentRun.password(1001, "pass1002")).status);
    assertEquals(349, c.cmd(72, AgentRun.password(4242, "pass1001")).status);
    AgentRun.Reply r = c.cmd(72, AgentRun.password(1001, "pass1001"));
    assertEquals(350, r.status);
    assertEquals(1001, r.data.getInt(0));
  }

  @Test
  public void locksPassBetweenClients() throws Exception {
    AgentRun.Client a = client(), b = client();
    assertEquals(345, a.cmd(54, AgentRun.password(1002, "wrong")).status);
    assertEquals(350, a.cmd(54, AgentRun.password(1002, "pass1002")).status);
    AgentRun.Reply r = b.cmd(54, AgentRun.password(1002, "pass1002"));
    // The second client is refused with 0x158, and bytes 4-7 of the reply carry the holder's
    // address.
    assertEquals(0x158, r.status);
    assertEquals(LOCALHOST, r.data.getInt(4));
    // b doesn't hold the lock, so its release gets 361.
    assertEquals(361, b.cmd(55, AgentRun.data(4).putInt(1002).array()).status);
    // Opcode 58 takes the lock over with the password; former holder a then receives notice 0x3b
    // carrying the serial and the new holder's address.
    assertEquals(350, b.cmd(58, AgentRun.password(1002, "pass1002")).status);
    r = a.notice(0x3b, 5000);
    assertEquals(1002, r.data.getInt(0));
    assertEquals(LOCALHOST, r.data.getInt(4));
    assertEquals(350, b.cmd(55, AgentRun.data(4).putInt(1002).array()).status);
    // b's second release, after the first has freed the lock, gets 360.
    assertEquals(360, b.cmd(55, AgentRun.data(4).putInt(1002).array()).status);
    // a lock is freed when its holder goes
    assertEquals(350, a.cmd(54, AgentRun.password(1002, "pass1002")).status);
    a.so.close();
    // Gives the agent time to see the closed socket and free a's lock.
    Thread.sleep(500);
    assertEquals(350, b.cmd(54, AgentRun.password(1002, "pass1002")).status);
    // Releases the lock so later tests on the shared agent don't find 1002 locked.
    b.cmd(55, AgentRun.data(4).putInt(1002).array());
  }

  @Test
  public void passesCommandsToTheControllerAndNotifiesChanges() throws Exception {
    AgentRun.Client a = client(), b = client();
    // Before opcode 72 authenticates, the pass-through is refused with 360.
    assertEquals(360, a.cmd(3, AgentRun.command(1001, 5), 32).status);
    a.cmd(72, AgentRun.password(1001, "pass1001"));
    AgentRun.Reply r = a.cmd(3, AgentRun.command(1001, 5, 7), 32);
    assertEquals(350, r.status);
    // The reply data is sized by the reply size requested in the packet: 32 here, 20 below.
    assertEquals(32, r.data.capacity());
    assertEquals(5, r.data.getShort(0));
    assertEquals(1001, r.data.getInt(4));
    r = b.cmd(4, AgentRun.command(1003, 6), 20);
    assertEquals(20, r.data.capacity());
    assertEquals(1003, r.data.getInt(4));
    // None of the commands so far sends a 0x72 notice; the 300 ms wait checks that none arrives.
    assertNull(a.notice(0x72, 300));
    // Command 18 does, and both clients, the sender included, receive it with serial 1001.
    assertEquals(350, a.cmd(3, AgentRun.command(1001, 18, 4), 32).status);
    for(AgentRun.Client c : new AgentRun.Client[] {a, b}) {
      r = c.notice(0x72, 5000);
      assertNotNull(r);
      assertEquals(1001, r.data.getInt(0));
      assertArrayEquals(new byte[] {1, 0, 4, 0}, new byte[] {r.data.get(4), r.data.get(5), r.data.get(6), r.data.get(7)});
    }
  }

  @Test(expected = EOFException.class)
  public void controllerShutdownClosesTheConnection() throws Exception {
    AgentRun.Client c = client();
    // This command makes the agent close the connection, so read() hits end of stream and throws
    // the expected EOFException.
    c.cmd(4, AgentRun.command(1003, 8, 1, 0, 0, 0, 0), 32);
  }

  @Test
  public void guestMayOnlyRead() throws Exception {
    AgentRun.Client c = client();
    assertEquals(350, c.cmd(54, AgentRun.password(1003, "guest")).status);
    assertEquals(350, c.cmd(3, AgentRun.command(1003, 5), 32).status);
    // With a guest lock, command 5 goes through, but 18 gets 0x16D and a file write 346.
    assertEquals(0x16D, c.cmd(3, AgentRun.command(1003, 18), 32).status);
    assertEquals(346, c.cmd(57, AgentRun.data(25).put("g".getBytes()).putInt(16, 1).array()).status);
    // Releases the guest lock so it doesn't carry over to other tests.
    c.cmd(55, AgentRun.data(4).putInt(1003).array());
  }

  @Test
  public void writesAndReadsHostFiles() throws Exception {
    // Write request: name from 0, start 2 at 12, length 6 at 16, data from 24, matching the file
    // fields Message reads at 52 and 56.
    byte[] write = AgentRun.data(30).put("notes.txt".getBytes()).putInt(12, 2).putInt(16, 6).position(24)
        .put("abcdef".getBytes()).array();
    // Read request: start 1, length 100; the agent clips the length to what lies past the start.
    byte[] read = AgentRun.data(20).put("notes.txt".getBytes()).putInt(12, 1).putInt(16, 100).array();
    AgentRun.Client c = client();
    // Without a prior authentication, both file operations get 346.
    assertEquals(346, c.cmd(57, write).status);
    assertEquals(346, c.cmd(56, read).status);
    c.cmd(72, AgentRun.password(1001, "pass1001"));
    assertEquals(350, c.cmd(57, write).status);
    AgentRun.Reply r = c.cmd(56, read);
    // File size 8, start 2 plus 6 bytes; 7 bytes come back from start 1.
    assertEquals(8, r.data.getInt(0));
    assertEquals(7, r.data.getInt(4));
    // Byte 1 was never written and reads as zero ahead of "abcdef", which starts at 12 in the
    // reply data.
    assertEquals("\0abcdef", new String(r.data.array(), 12, 7));
    // A file that doesn't exist gets 358.
    assertEquals(358, c.cmd(56, AgentRun.data(20).put("none".getBytes()).putInt(16, 9).array()).status);
  }
}
