package newagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Test;

// Event registration, notices, the event log and its pull period (pulled every second here).
public class EventsTest {
  @ClassRule
  public static AgentRun agent = new AgentRun();

  /**
   * Logs a new client into the shared agent with the given number: 3 where a test calls the client
   * npc, 4 otherwise.
   */
  static AgentRun.Client client(int id) throws Exception {
    AgentRun.Client c = agent.client();
    c.login(id);
    return c;
  }

  /**
   * Packs the serial and any further ints, in order, into a buffer of 4 + 4 times their count
   * bytes; serial(1002, 7) gives 8 bytes, 1002 then 7.
   */
  static byte[] serial(int serial, int... more) {
    java.nio.ByteBuffer b = AgentRun.data(4 + 4 * more.length).putInt(serial);
    for(int m : more) {
      b.putInt(m);
    }
    return b.array();
  }

  // a command the controller logs; the newest index once the agent has read it
  static long logCommand(AgentRun.Client c, int serial) throws Exception {
    c.cmd(4, AgentRun.command(serial, 5), 16);
    AgentRun.Reply r = c.notice(0x34, 5000);
    assertNotNull(r);
    assertEquals(serial, r.data.getInt(0));
    return r.data.getInt(4);
  }

  @Test
  public void controllerThatDoesNotOpenIsNotActive() throws Exception {
    AgentRun run = new AgentRun();
    Files.write(new File(run.dir, "controllers.txt").toPath(), "1001 pass1001 A\n1004 pass1004 D offline".getBytes());
    try {
      AgentRun.Client c = run.start("-Dnrc.controllers=controllers.txt").client().agentLogin("admin");
      c.cmd(72, AgentRun.password(1001, "pass1001"));
      assertEquals(362, c.cmd(73, serial(1004, 0)).status);
      assertEquals(362, c.cmd(71, serial(1004)).status);
      assertEquals(362, c.cmd(8, serial(1004)).status);
      assertEquals(362, c.cmd(101, AgentRun.data(6).putInt(1004).putShort((short)6).array()).status);
    } finally {
      run.stop();
    }
  }

  @Test
  public void registersAndReportsIndexes() throws Exception {
    AgentRun.Client c = client(4);
    AgentRun.Reply r = c.cmd(8, serial(1001));
    assertEquals(1001, r.data.getInt(0));
    // Offset 4 holds the newest index, reused below to check that opcodes 63 and 71 report the
    // same value.
    long newest = r.data.getInt(4);
    assertEquals(r.data.getInt(12), 1);
    // Registering with -1 answers 24 bytes for each of the three controllers.
    assertEquals(3 * 24, c.cmd(8, serial(-1)).data.capacity());
    r = c.cmd(63, new byte[0]);
    // Opcode 63 answers 12 bytes per controller, with the serial at 0 and the newest index at 8.
    assertEquals(3 * 12, r.data.capacity());
    assertEquals(1001, r.data.getInt(0));
    assertEquals(newest, r.data.getInt(8));
    r = c.cmd(71, serial(1001));
    assertEquals(newest, r.data.getInt(4));
    // 4242 is no listed controller, so registering for it fails with 349.
    assertEquals(349, c.cmd(8, serial(4242)).status);
  }

  @Test
  public void notifiesNewEventsAndPassesThem() throws Exception {
    AgentRun.Client a = client(4), b = client(4);
    a.cmd(8, serial(1002));
    // b registers with -1, so it too gets the 0x34 notice for 1002's new record.
    b.cmd(8, serial(-1));
    long index = logCommand(a, 1002);
    assertNotNull(b.notice(0x34, 5000));
    AgentRun.Reply r = a.cmd(9, serial(1002, (int)index), 8 + 152 * 3);
    assertEquals(1002, r.data.getInt(0));
    assertEquals(index, r.data.getInt(4));
    assertEquals(8 + 152, r.data.capacity());
    assertEquals(index, r.data.getInt(8));
    assertEquals("command 5", new String(r.data.array(), 8 + 16, 9));
    // From index 1 the log holds at least the open record and the command, so the reply fills both
    // slots it has room for and reports 1 as its first index.
    r = a.cmd(9, serial(1002, 1), 8 + 152 * 2);
    assertEquals(8 + 152 * 2, r.data.capacity());
    assertEquals(1, r.data.getInt(4));
  }

  @Test
  public void acknowledgesOnlyForNpcsAndWithinTheLog() throws Exception {
    AgentRun.Client npc = client(3), gui = client(4);
    npc.cmd(8, serial(1003));
    long index = logCommand(npc, 1003);
    // gui, logged in with 4, is refused (352), while npc may acknowledge.
    assertEquals(352, gui.cmd(62, serial(1003, (int)index)).status);
    // Acknowledging past the newest index is refused with 357.
    assertEquals(357, npc.cmd(62, serial(1003, (int)index + 1)).status);
    assertEquals(350, npc.cmd(62, serial(1003, (int)index)).status);
    // After acknowledging, opcode 71 reports the acknowledged index at offset 8.
    assertEquals(index, npc.cmd(71, serial(1003)).data.getInt(8));
    // Going back below the acknowledged index is refused with the same 357.
    assertEquals(357, npc.cmd(62, serial(1003, (int)index - 1)).status);
  }

  @Test
  public void clearsTheLogUpToAnIndex() throws Exception {
    AgentRun.Client c = client(4);
    c.cmd(8, serial(1001));
    c.cmd(72, AgentRun.password(1001, "pass1001"));
    long first = logCommand(c, 1001);
    long last = logCommand(c, 1001);
    // Clearing up to last + 1 reaches past the log and is refused. Clearing to first succeeds, and
    // repeating it is refused once first is gone.
    assertEquals(357, c.cmd(73, serial(1001, (int)last + 1)).status);
    assertEquals(350, c.cmd(73, serial(1001, (int)first)).status);
    assertEquals(357, c.cmd(73, serial(1001, (int)first)).status);
    // With everything up to first removed, reading from 1 with room for ten returns one record,
    // and the header reports last as its first index. Opcode 71's offset 12 then shows first + 1
    // as the oldest index left.
    AgentRun.Reply r = c.cmd(9, serial(1001, 1), 8 + 152 * 10);
    assertEquals(last, r.data.getInt(4));
    assertEquals(8 + 152, r.data.capacity());
    assertEquals(first + 1, c.cmd(71, serial(1001)).data.getInt(12));
  }

  @Test
  public void unregisteredClientsGetNoNotices() throws Exception {
    AgentRun.Client a = client(4), b = client(4), c = client(4);
    a.cmd(8, serial(1002));
    // b sends opcode 63 and then 64, whose reply holds 4 bytes for each of the three controllers,
    // and afterwards b gets no notice.
    b.cmd(63, new byte[0]);
    c.cmd(8, serial(1002));
    // Opcode 11 answers with the serial it is given. After it, a gets no notice for 1002, even
    // though c logs a command there.
    assertEquals(1002, a.cmd(11, serial(1002)).data.getInt(0));
    assertEquals(3 * 4, b.cmd(64, new byte[0]).data.capacity());
    logCommand(c, 1002);
    assertNull(a.notice(0x34, 1000));
    // b's wait is short because a's one-second wait already gave any notice time to arrive.
    assertNull(b.notice(0x34, 100));
  }

  @Test
  public void pullPeriodOfOneControllerSetsHowOftenItIsRead() throws Exception {
    AgentRun.Client c = client(4).agentLogin("admin");
    c.cmd(8, serial(1003));
    // Admin login lets opcode 101 set controller 1003's pull period to 6, against the one-second
    // reading the class otherwise runs with.
    assertEquals(350, c.cmd(101, AgentRun.data(6).putInt(1003).putShort((short)6).array()).status);
    Thread.sleep(1200);
    long sent = System.currentTimeMillis();
    c.cmd(4, AgentRun.command(1003, 5), 16);
    // The notice must not come within 2.5 s but must come within the next 6 s, and all within 7 s
    // of sending, which brackets the 6-second period.
    assertNull(c.notice(0x34, 2500));
    assertNotNull(c.notice(0x34, 6000));
    assertEquals(true, System.currentTimeMillis() - sent < 7000);
    // Period 0 is set again before the shared agent serves other tests.
    c.cmd(101, AgentRun.data(6).putInt(1003).putShort((short)0).array());
  }
}
