package newagent;

import java.util.ArrayList;

import tool.Tool;

// The VDS provider's notifications as event records of serial 0, kept as EvtMgr keeps them.
public class VdsEvtMgr extends EvtMgr {
  Agent agent;

  public VdsEvtMgr(Agent agent) {
    super(null, 0, 0, 0, 0);
    this.agent = agent;
  }

  public void notifyProcess(ArrayList notifications) {
    for(int i = 0; i < notifications.size(); i++) {
      byte[] note = (byte[])notifications.get(i);
      byte[] record = new byte[EVENT_SIZE];
      // Each record is numbered one past the last, and addRecord advances agentIndex. Three notes
      // after index 10 get 11, 12 and 13.
      Tool.setValue(record, agentIndex + 1, 0, 4);
      // Bytes 4-7 hold seconds since 1970. The note fills from byte 8 and is cut at 144 bytes.
      Tool.setValue(record, System.currentTimeMillis() / 1000, 4, 4);
      System.arraycopy(note, 0, record, 8, Math.min(note.length, EVENT_SIZE - 8));
      addRecord(record);
    }
    // the agent's ControllerMgr is made anew on each reset
    conMgr = agent.conMgr;
    if(conMgr != null) {
      notifyClients();
    }
  }
}
