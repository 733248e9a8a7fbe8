package newagent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import tool.Tool;

// The event log of one controller: read from it every pullPeriod seconds; the clients
// registered for it get a notice when new events came. Each record is 152 bytes and
// carries its index in its first 4.
public class EvtMgr extends Thread {
  static final int EVENT_SIZE = 152;
  ControllerMgr conMgr;
  public int serialNum;
  public int pullPeriod;
  // kept as the scan thread gives them
  int arg3, arg4;
  /**
   * -1 until initEvtMgr sets the handle the scan thread opened.
   */
  int handle = -1;
  // the newest event's index, the oldest held, and where the log was last cleared
  public long agentIndex = 0;
  public long agentSIndex = 1;
  public long agentLogIndex = 0;
  private ArrayList events = new ArrayList();

  public EvtMgr(ControllerMgr conMgr, int pullPeriod, int arg3, int arg4, int serialNum) {
    super("EvtMgr " + serialNum);
    this.conMgr = conMgr;
    this.pullPeriod = pullPeriod;
    this.arg3 = arg3;
    this.arg4 = arg4;
    this.serialNum = serialNum;
  }

  public void run() {
    try {
      while(!isInterrupted()) {
        // The wait comes first, so the first pull here is pullPeriod seconds after the one
        // initEvtMgr made.
        Thread.sleep(pullPeriod * 1000L);
        if(pull() > 0) {
          notifyClients();
        }
      }
    } catch(InterruptedException e) {
    }
  }

  // reads the controller's new records; how many came, below 0 when it cannot be read
  int pull() {
    // Room for 32 records per call. A full batch means more may be waiting, so it asks again from
    // the new agentIndex + 1.
    byte[] buf = new byte[EVENT_SIZE * 32];
    int total = 0, n;
    do {
      n = Agent.nrc.NrcGetEvents(handle, agentIndex + 1, buf);
      for(int i = 0; i < n; i++) {
        addRecord(Tool.getByte(buf, i * EVENT_SIZE, EVENT_SIZE));
      }
      total += n;
    } while(n == 32);
    // A failure on a later call returns that negative value, even if earlier calls added records.
    return n < 0 ? n : total;
  }

  synchronized void addRecord(byte[] record) {
    if(events.isEmpty()) {
      // The oldest index is taken only when the list is empty.
      agentSIndex = Tool.getLong(record, 0, 4);
    }
    events.add(record);
    // Records must come in rising index order; agentIndex is the last one added.
    agentIndex = Tool.getLong(record, 0, 4);
  }

  void notifyClients() {
    conMgr.notifyEvent(serialNum, MessageMgr.createEventNotificationMsg(agentIndex, serialNum));
  }

  public byte[] passEvents(long from, int count, Index index, byte proMaj, byte proMin) {
    return passEvents(from, count, index);
  }

  // up to count records from index from, with index.index set to the first one's
  public synchronized byte[] passEvents(long from, int count, Index index) {
    ByteArrayOutputStream rc = new ByteArrayOutputStream();
    index.index = from;
    int n = 0;
    // Matches by index, not position, and stops at count records. With no match, index.index stays
    // at from and null is returned.
    for(int i = 0; i < events.size() && n < count; i++) {
      byte[] record = (byte[])events.get(i);
      if(Tool.getLong(record, 0, 4) >= from) {
        if(n++ == 0) {
          index.index = Tool.getLong(record, 0, 4);
        }
        rc.write(record, 0, EVENT_SIZE);
      }
    }
    return n == 0 ? null : rc.toByteArray();
  }

  // clears the log up to upTo (0: all of it)
  public synchronized void clearLog(long upTo) {
    if(upTo == 0) {
      // With upTo 0 and agentIndex 120, it clears through 120 and agentSIndex becomes 121.
      upTo = agentIndex;
    }
    while(!events.isEmpty() && Tool.getLong((byte[])events.get(0), 0, 4) <= upTo) {
      events.remove(0);
    }
    agentLogIndex = upTo;
    agentSIndex = upTo + 1;
    // The controller is cleared with the same bound, after the agent's own list.
    Agent.nrc.NrcClearEvents(handle, upTo);
  }
}
