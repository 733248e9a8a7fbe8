/*
 * Runs protocol checks against one shared agent: requests without login or with a bad protocol,
 * the controller list, the host name and folder listing, CRC and unknown-opcode refusals, and a
 * packet split over two writes. The last test starts its own agent to set the agent password,
 * addresses, port and periods. It then stops and relaunches that agent to see the settings kept.
 */
package newagent;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.InetAddress;

import org.junit.ClassRule;
import org.junit.Test;

// Start, session, controllers, host and packet checks (one agent for the class).
public class SessionTest {
  @ClassRule
  public static AgentRun agent = new AgentRun();

  @Test
  public void sessionNeedsLoginWithASupportedProtocol() throws Exception {
    AgentRun.Client c = agent.client();
    // Before login a request gets 353. Login packet 50 ending in 5, rather than the 4 that
    // answersAPacketSentInTwoParts sends, gets 347.
    assertEquals(353, c.cmd(10, new byte[0]).status);
    assertEquals(347, c.cmd(50, new byte[] {4, 0, 3, 5}).status);
    AgentRun.Reply r = c.login(4);
    assertEquals(350, r.status);
    assertEquals(3, r.data.get(0));
    assertEquals(4, r.data.get(1));
    assertEquals('l', r.data.get(7));
    assertEquals(350, c.cmd(60, new byte[0]).status);
    assertEquals(350, c.cmd(51, new byte[0]).status);
  }

  @Test
  public void listsTheControllersFound() throws Exception {
    AgentRun.Client c = agent.client();
    c.login(4);
    assertEquals(3, c.cmd(10, new byte[0]).data.getInt(8));
    AgentRun.Reply r = c.cmd(5, new byte[0]);
    // Each controller takes 48 bytes, with serials 1001 to 1003 in order at record offset 4 and
    // the host's IPv4 address at 8.
    assertEquals(3 * 48, r.data.capacity());
    byte[] ip = InetAddress.getLocalHost().getAddress();
    for(int i = 0; i < 3; i++) {
      assertEquals(1001 + i, r.data.getInt(4 + i * 48));
      assertEquals(AgentRun.data(4).put(ip).getInt(0), r.data.getInt(8 + i * 48));
    }
  }

  @Test
  public void servesTheHostsNameAndFolders() throws Exception {
    AgentRun.Client c = agent.client();
    c.login(4);
    AgentRun.Reply r = c.cmd(131, new byte[0]);
    // The reply starts with a short length followed by the host name's bytes.
    assertEquals(InetAddress.getLocalHost().getHostName(), new String(r.data.array(), 2, r.data.getShort(0)));
    new File(agent.dir, "view/sub").mkdirs();
    new File(agent.dir, "view/file").createNewFile();
    String dir = new File(agent.dir, "view").getPath();
    // Without a controller password the folder listing is refused; opcode 72 with 1001's password
    // opens it.
    assertEquals(346, c.cmd(118, AgentRun.data(4).array()).status);
    c.cmd(72, AgentRun.password(1001, "pass1001"));
    for(int type = 1; type <= 2; type++) {
      // The request is a short path length, the type (1 for folders, 2 for files), a zero byte,
      // then the path. The reply holds a count at 0 and each name as a short length at 4 with
      // bytes from 6, so the one folder is sub and the one file is file.
      r = c.cmd(118, AgentRun.data(4 + dir.length()).putShort((short)dir.length()).put((byte)type).put((byte)0)
          .put(dir.getBytes()).array());
      assertEquals(1, r.data.getInt(0));
      assertEquals(type == 1 ? "sub" : "file", new String(r.data.array(), 6, r.data.getShort(4)));
    }
    // A relative name that is not there gets 357.
    r = c.cmd(118, AgentRun.data(8).putShort((short)4).put((byte)1).put((byte)0).put("nope".getBytes()).array());
    assertEquals(357, r.status);
  }

  @Test
  public void refusesABadCrcAndUnknownOpcodes() throws Exception {
    AgentRun.Client c = agent.client();
    c.login(4);
    byte[] p = AgentRun.Client.packet(10, new byte[0], 0);
    // Flipping one bit of the last byte spoils the packet's CRC, answered with 351; opcode 200 is
    // unknown and gets 348.
    p[p.length - 1] ^= 1;
    assertEquals(351, c.send(p).status);
    assertEquals(348, c.cmd(200, new byte[0]).status);
  }

  @Test
  public void answersAPacketSentInTwoParts() throws Exception {
    AgentRun.Client c = agent.client();
    byte[] p = AgentRun.Client.packet(50, new byte[] {4, 0, 3, 4}, 0);
    // The pause lets the first 20 bytes arrive alone, so the agent must wait for the rest before
    // answering once.
    c.so.getOutputStream().write(p, 0, 20);
    Thread.sleep(500);
    c.so.getOutputStream().write(p, 20, p.length - 20);
    assertEquals(350, c.read().status);
  }

  @Test
  public void agentSettingsNeedItsPasswordAndHoldAfterARestart() throws Exception {
    AgentRun run = new AgentRun().start();
    try {
      AgentRun.Client c = run.client();
      c.login(4);
      // Agent settings need the agent login (370 without it), and opcode 104 with a wrong
      // length-prefixed password gets 345.
      assertEquals(370, c.cmd(99, AgentRun.data(2).putShort((short)run.port()).array()).status);
      assertEquals(345, c.cmd(104, new byte[] {3, 'b', 'a', 'd'}).status);
      c.agentLogin("admin");
      // Changes the agent password to new, which the relaunch below logs in with.
      assertEquals(350, c.cmd(105, new byte[] {3, 'n', 'e', 'w'}).status);
      assertEquals(350, c.cmd(99, AgentRun.data(2).putShort((short)run.port()).array()).status);
      // Address bytes 10,1,2,3 and port bytes 0x10,0x27 come back from opcode 102 as int
      // 0x0302010a and short 10000, so the fields read low byte first.
      assertEquals(350, c.cmd(100, new byte[] {10, 1, 2, 3, 0x10, 0x27}).status);
      // Serial 0 sets the period read at offset 10. A listed controller gets its own entry at 20
      // and 24, and unlisted 4242 is refused with 349.
      assertEquals(350, c.cmd(101, AgentRun.data(6).putInt(0).putShort((short)7).array()).status);
      assertEquals(350, c.cmd(101, AgentRun.data(6).putInt(1002).putShort((short)9).array()).status);
      assertEquals(349, c.cmd(101, AgentRun.data(6).putInt(4242).putShort((short)9).array()).status);
      AgentRun.Reply r = c.cmd(102, new byte[0]);
      assertEquals(0x0302010a, r.data.getInt(4));
      assertEquals(10000, r.data.getShort(8));
      assertEquals(7, r.data.getShort(10));
      assertEquals(1002, r.data.getInt(20));
      assertEquals(9, r.data.getShort(24));
      assertEquals(350, c.cmd(103, AgentRun.data(12).putShort((short)0).putShort((short)run.port())
          .put(new byte[] {10, 9, 8, 7}).putShort((short)2000).putShort((short)5).array()).status);
      run.stop();
      // The relaunched agent accepts the new password and reports what opcode 103 saved. The port
      // short is masked because a port above 32767 reads negative.
      c = run.launch().client().agentLogin("new");
      r = c.cmd(102, new byte[0]);
      assertEquals(0, r.data.get(0));
      assertEquals(run.port(), r.data.getShort(2) & 0xFFFF);
      assertEquals(0x0708090a, r.data.getInt(4));
      assertEquals(2000, r.data.getShort(8));
      assertEquals(5, r.data.getShort(10));
    } finally {
      run.stop();
    }
  }
}
