/*
 * Runs one agent that takes itself to be on Windows Server 2003, so the VDS opcodes are served. It
 * checks that a VDS pass-through is answered, and that a client logged in with 7 and registered
 * for serial 0 gets a 0x34 notice and the event record for a VDS command.
 */
package newagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;

// VDS on Windows Server 2003, with the stand-in provider (target/libVdsRaid.so). The name is
// lower case: the JDK's own socket options take a name starting "Windows" for Windows itself.
public class VdsTest {
  @ClassRule
  public static AgentRun agent = new AgentRun("-Dos.name=windows server 2003");

  @Test
  public void supportsVdsAndPassesItsCommands() throws Exception {
    AgentRun.Client c = agent.client();
    c.login(4);
    assertEquals(350, c.cmd(133, new byte[0]).status);
    // The reply carries the command's 0x93 at offset 0 and its last argument, 6, at offset 4.
    AgentRun.Reply r = c.cmd(3, AgentRun.command(0, 0x93, 5, 6), 16);
    assertEquals(350, r.status);
    assertEquals(0x93, r.data.getShort(0));
    assertEquals(6, r.data.getInt(4));
    assertTrue(agent.waitFor("No system tray", 5000));
  }

  @Test
  public void vdsClientGetsNotificationsAsEvents() throws Exception {
    AgentRun.Client c = agent.client();
    c.login(7);
    long newest = c.cmd(8, AgentRun.data(4).putInt(0).array()).data.getInt(4);
    c.cmd(4, AgentRun.command(0, 0x92, 7), 16);
    AgentRun.Reply r = c.notice(0x34, 5000);
    assertNotNull(r);
    assertEquals(0, r.data.getInt(0));
    assertEquals(newest + 1, r.data.getInt(4));
    // The new record's index is newest + 1, and its command code sits at record offset 10.
    r = c.cmd(9, AgentRun.data(8).putInt(0).putInt((int)newest + 1).array(), 8 + 152 * 4);
    assertEquals(8 + 152, r.data.capacity());
    assertEquals(newest + 1, r.data.getInt(8));
    assertEquals(0x92, r.data.getShort(8 + 10));
  }
}
