/*
 * Polls a file named ".1" every three seconds and shuts the agent down when its first line equals
 * "kill yourself", ignoring case. The file is deleted at start so that a leftover request does not
 * stop a fresh agent.
 */
package newagent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class CheckService extends Thread {
  Agent agent;
  public CheckService(Agent agent) {
    this.agent=agent;
  }

  public void run() {
    try {
      File file=new File(".1");
      file.delete();
    }catch(Exception ex) {
    }
    System.out.println("Start check service");
    while(true) {
      try {
        // A missing file, or an empty one (where readLine returns null), throws, and the exception
        // is swallowed so polling continues.
        BufferedReader in=new BufferedReader(new FileReader(".1"));
        String key=in.readLine();
        in.close();
        if(key.equalsIgnoreCase("kill yourself")) {
          File file=new File(".1");
          file.delete();
          // Other agents are notified first, then event managers and connections stop, and exit
          // comes last because it calls System.exit.
          agent.conMgr.notifyReset(1);
          agent.conMgr.stopAllEvtMgr();
          agent.conMgr.closeAllConnection();
          agent.exit(); 
        }
      } catch(Exception ex){
      }
      try {
        Thread.sleep(3000);
      } catch(Exception ex) {
        if(ex instanceof InterruptedException) {
          System.out.println("Stop check service");
          return;
        }
      }
    }
  }
}
