package newagent;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

// The host's SCSI devices (the LUNs the simulated controllers present) and the FC HBA scan.
public class HostDevicesTest {
  @Test
  public void listsTheHostsDevicesAndTheirInquiryData() throws Exception {
    AgentRun run = new AgentRun().start();
    try {
      AgentRun.Client c = run.client();
      c.login(4);
      AgentRun.Reply r = c.cmd(129, new byte[0]);
      assertEquals(3, r.data.getShort(0));
      assertEquals(0x00000100, r.data.getInt(8));
      r = c.cmd(130, new byte[] {0, 1, 0, 0});
      assertEquals(256, r.data.capacity());
      assertEquals("RAID-B24", new String(r.data.array(), 16, 8));
      assertEquals("1002", new String(r.data.array(), 36, 4));
      assertEquals(357, c.cmd(130, new byte[] {0, 9, 0, 0}).status);
      // a VDS command on a platform without VDS
      assertEquals(371, c.cmd(133, new byte[0]).status);
      assertEquals(371, c.cmd(4, AgentRun.command(0, 0x91), 16).status);
      assertEquals(true, run.output().contains("scanhba() -- numberofHba: 2"));
    } finally {
      run.stop();
    }
  }

  @Test
  public void scanhbaReadsEachAdapterAndItsPorts() throws Exception {
    // HBAAPI.loadlibrary reads the file named here, and the agent's static hbacard array then
    // holds one entry per adapter read.
    System.setProperty("hba.adapters", AgentRun.STUBS + "/hba.txt");
    new Agent().scanhba();
    assertEquals(2, Agent.numberofHba);
    HBAcard card = Agent.hbacard[0];
    assertEquals("SimFC", card.Manufacturer);
    assertEquals("FC2402", card.Model);
    assertEquals("SN-0001", card.SerialNumber);
    assertEquals(0x20, card.NodeWWN[0]);
    assertEquals(2, card.hbaport.length);
    assertEquals(1, card.hbaport[1].PortWWN[7]);
    assertEquals("Online", card.hbaport[1].PortState);
    assertEquals(1, Agent.hbacard[1].numberofPorts);
  }
}
