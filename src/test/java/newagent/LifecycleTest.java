/*
 * Starts agents of their own and ends them in each way the agent offers: a stop file, the service
 * stop call, and the shutdown opcode. The reset variant restarts the listener on a newly saved
 * port. A logged-in client sees each as a 0x71 notice whose first short is 1 for a stop, after
 * which the process exits, and 2 for a reset. It also checks the log file and running without a
 * tray.
 */
package newagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.EOFException;
import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

// Stopping, shutting down and resetting the agent, its log file and its tray.
public class LifecycleTest {
  /**
   * The process output is the failure message, so a hang shows what the agent printed.
   */
  static void assertStopsAfterNotice(AgentRun run, AgentRun.Client watcher) throws Exception {
    AgentRun.Reply r = watcher.notice(0x71, 8000);
    assertEquals(1, r.data.getShort(0));
    assertTrue(run.output(), run.exited(8000));
  }

  @Test
  public void stopsByFile() throws Exception {
    AgentRun run = new AgentRun().start();
    AgentRun.Client c = run.client();
    c.login(4);
    // Writing the file .1 with this text in the agent's folder is enough to stop it.
    try(FileWriter w = new FileWriter(new File(run.dir, ".1"))) {
      w.write("kill yourself");
    }
    assertStopsAfterNotice(run, c);
  }

  @Test
  public void stopsByTheServiceCall() throws Exception {
    // the service call writes in its own folder: the agent runs in this one
    AgentRun run = new AgentRun(new File("").getAbsoluteFile()).start();
    AgentRun.Client c = run.client();
    c.login(4);
    Agent.stopJavaService(new String[0]);
    assertStopsAfterNotice(run, c);
  }

  @Test
  public void shutsDownOnlyForAnAuthenticatedClient() throws Exception {
    AgentRun run = new AgentRun().start();
    try {
      AgentRun.Client a = run.client(), b = run.client();
      a.login(4);
      b.login(4);
      // Before the agent login the shutdown opcode is refused (370); after it, first byte 3 is
      // refused (348) and 1 is accepted.
      assertEquals(370, a.cmd(97, new byte[] {1, 0}).status);
      a.agentLogin("admin");
      assertEquals(348, a.cmd(97, new byte[] {3, 0}).status);
      assertEquals(350, a.cmd(97, new byte[] {1, 0}).status);
      assertStopsAfterNotice(run, b);
    } finally {
      run.stop();
    }
  }

  @Test
  public void resetsOnTheSavedPortAgainAndAgain() throws Exception {
    AgentRun run = new AgentRun().start();
    try {
      for(int i = 0; i < 2; i++) {
        AgentRun.Client a = run.client().agentLogin("admin"), b = run.client();
        b.login(4);
        int port = AgentRun.freePort();
        a.cmd(99, AgentRun.data(2).putShort((short)port).array());
        // The harness settings get the new port too, keeping them in step with what the agent
        // saved.
        run.settings.setProperty("AGENT_DEFAULTPORT", String.valueOf(port));
        assertEquals(350, a.cmd(97, new byte[] {2, 0}).status);
        assertEquals(2, b.notice(0x71, 5000).data.getShort(0));
        // After the reset notice the agent either stays quiet or closes the connection, and both
        // are accepted.
        try {
          assertNull(b.notice(0x71, 5000));
        } catch(EOFException | java.net.SocketException closed) {
        }
        assertTrue(run.output(), run.waitFor("Agent listening on port " + port, 10000));
        Thread.sleep(500);
        // A fresh client must be served on the new port with all three controllers, in both
        // rounds.
        AgentRun.Client c = run.client();
        assertEquals(350, c.login(4).status);
        assertEquals(3, c.cmd(10, new byte[0]).data.getInt(8));
      }
    } finally {
      run.stop();
    }
  }

  @Test
  public void logsToItsFileWhenEnabled() throws Exception {
    AgentRun run = new AgentRun();
    run.settings.setProperty("ENABLE_LOG", "true");
    run.start();
    run.stop();
    String log = run.read("agent-log.txt");
    assertTrue(log, log.contains("total number of controllers: 3"));
  }

  @Test
  public void runsOnWithoutASystemTray() throws Exception {
    // Headless mode leaves no system tray, so init keeps icon null rather than failing.
    System.setProperty("java.awt.headless", "true");
    AgentTray tray = new AgentTray(null);
    tray.init();
    assertNull(tray.icon);
  }
}
