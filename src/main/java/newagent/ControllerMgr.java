/*
 * Runs the client listener and holds the per-controller state behind client sessions. It runs on
 * threads whose name picks plain or SSL. Each accepted connection becomes a ClientHandler thread,
 * given one ThreadGroup, and live clients are later found by enumerating that group. Controllers
 * are addressed by serial, mapped to an index into Agent's static arrays, and the handle there is
 * what the native calls on Agent.nrc receive. Event subscribers are kept per serial in registered;
 * writes to a client are serialized on its output stream, and a failed write is ignored.
 */
package newagent;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import javax.net.ssl.SSLServerSocketFactory;

// Serves the clients (one listener, plain or SSL as the settings say) and reaches the
// controllers through the RaidComm library for them.
public class ControllerMgr implements Runnable {
  Agent agent;
  // serial -> "ip:port" of the lock holder
  Hashtable Locker = new Hashtable();
  /**
   * Built with the manager, so the key pair is read from the settings, or first generated into
   * them, at this point.
   */
  RSA rsa = new RSA();
  ServerSocket listener;
  ThreadGroup clients;
  // serial -> the ClientHandlers registered for its events
  HashMap registered = new HashMap();

  public ControllerMgr(Agent agent) {
    this.agent = agent;
    // the controllers found are not open yet: the scan thread opens them
    for(int i = 0; i < Agent.numOfController; i++) {
      // -1 marks a controller with no open handle; handleOf hands this value on unchanged until
      // the scan thread stores a real one.
      Agent.handler[i] = -1;
    }
  }

  public void run() {
    // Both kinds of listener run this method: a thread whose name's SSL-ness does not match
    // AGENT_SSLENABLE returns at once, so the setting decides which kind listens.
    boolean ssl = Thread.currentThread().getName().equals("SSL");
    if(ssl != Boolean.valueOf(AgentProperty.getValue(AgentProperty.AGENT_SSLENABLE)).booleanValue()) {
      return;
    }
    // Integer.parseInt throws NumberFormatException if the port setting is missing or not a
    // number.
    int port = Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTPORT));
    clients = new ThreadGroup(Thread.currentThread().getName() + " clients");
    try {
      listener = ssl ? SSLServerSocketFactory.getDefault().createServerSocket(port) : new ServerSocket(port);
      System.out.println("Agent listening on port " + port + (ssl ? " (SSL)" : ""));
      while(true) {
        // Loops until accept throws, as it does when closeAllConnection closes the listener; the
        // catch below then ends this thread.
        new ClientHandler(listener.accept(), this, clients, ssl).start();
      }
    } catch(IOException e) {
      System.out.println("Listener on port " + port + " stop: " + e.getMessage());
    }
  }

  ClientHandler[] clients() {
    if(clients == null) {
      return new ClientHandler[0];
    }
    // Eight spare slots because threads can start between activeCount and enumerate; enumerate
    // fills at most the array's length and returns how many it stored, which sizes the result.
    Thread[] t = new Thread[clients.activeCount() + 8];
    int n = clients.enumerate(t);
    ClientHandler[] rc = new ClientHandler[n];
    // Copying into a ClientHandler[] requires every thread in the group to be a ClientHandler, or
    // arraycopy throws ArrayStoreException.
    System.arraycopy(t, 0, rc, 0, n);
    return rc;
  }

  void send(ClientHandler client, byte[] msg) {
    try {
      // Locking the stream keeps each message whole when several threads send to the same client
      // at once.
      synchronized(client.out) {
        client.out.write(msg);
        client.out.flush();
      }
    } catch(Exception e) {
      // the client has gone
    }
  }

  void sendAll(byte[] msg) {
    ClientHandler[] all = clients();
    for(int i = 0; i < all.length; i++) {
      send(all[i], msg);
    }
  }

  public boolean isGoodDeviceId(int serial) {
    return getControllerIndexBySn(serial) >= 0;
  }

  public int getControllerIndexBySn(int serial) {
    for(int i = 0; i < Agent.numOfController; i++) {
      if(Agent.controller[i] == serial) {
        return i;
      }
    }
    return -1;
  }

  public EvtMgr getEvtMgrBySn(int serial) {
    int i = getControllerIndexBySn(serial);
    return i < 0 ? null : Agent.evtMgr[i];
  }

  int handleOf(int serial) {
    // An unknown serial gives index -1, and indexing the array with it throws, so the serial must
    // already be known here.
    return Agent.handler[getControllerIndexBySn(serial)];
  }

  public int checkPW(byte[] pwd, int serial, int pwIndex) {
    // The native check returns 0 on a match; any other value maps to password_mismatch.
    return Agent.nrc.NrcCheckPassword(handleOf(serial), pwd, pwIndex) == 0 ? Code.ok : Code.password_mismatch;
  }

  public void notifyLockHolderChange(String oldHolder, String newHolder, int serial) {
    ClientHandler[] all = clients();
    for(int i = 0; i < all.length; i++) {
      // Only clients whose "ip:port" string equals the old holder, in the form Locker stores, get
      // the notice.
      if(oldHolder.equals(all[i].clientIP + ":" + all[i].clientPort)) {
        send(all[i], MessageMgr.createLockHolderChangeMsg(newHolder, serial));
      }
    }
  }

  public byte[] NdPassThrough(byte[] in, int outSize, int serial, int[] rsp, int mode) {
    byte[] out = new byte[outSize];
    rsp[0] = Agent.nrc.NrcPassThrough(handleOf(serial), in, out, mode);
    // rsp[0] hands the native status back to the caller; a negative status returns null instead of
    // the filled buffer.
    return rsp[0] < 0 ? null : out;
  }

  public void notifyDataUpdate(byte[] data, int serial) {
    sendAll(MessageMgr.createNotifyUpdateMsg(data, serial));
  }

  public void notifyReset(int op) {
    sendAll(MessageMgr.createNotifyResetMsg(op));
  }

  public void closeAllConnection() {
    ClientHandler[] all = clients();
    for(int i = 0; i < all.length; i++) {
      try {
        all[i].so.close();
      } catch(IOException e) {
      }
    }
    try {
      if(listener != null) {
        listener.close();
      }
    } catch(IOException e) {
    }
  }

  // files the agent keeps on its host, in its folder "files"
  private File file(byte[] name) {
    int len = 0;
    // The name is C-style: it ends at the first zero byte or at the array's end, so
    // {'a','b',0,'x'} gives "ab".
    while(len < name.length && name[len] != 0) {
      len++;
    }
    return new File("files", new String(name, 0, len));
  }

  public int writeFile(byte[] name, int start, int len, byte[] data) {
    try {
      File f = file(name);
      // Creates the "files" folder, or deeper folders if the name holds separators, on the first
      // write.
      f.getParentFile().mkdirs();
      RandomAccessFile raf = new RandomAccessFile(f, "rw");
      // Seeking past the end extends the file: start 2 with 6 bytes on a new file leaves it 8
      // bytes long.
      raf.seek(start);
      raf.write(data, 0, len);
      raf.close();
      return Code.ok;
    } catch(IOException e) {
      return Code.cannot_create_file;
    }
  }

  public byte[] readFile(byte[] name, int start, int[] len, long[] size) {
    File f = file(name);
    if(!f.isFile()) {
      return null;
    }
    try {
      RandomAccessFile raf = new RandomAccessFile(f, "r");
      size[0] = raf.length();
      // The length is clipped to what lies past start, and to 0 when start is at or beyond the
      // end: size 8, start 1, len 100 gives 7. len and size carry the results back.
      len[0] = (int)Math.max(0, Math.min(len[0], size[0] - start));
      byte[] rc = new byte[len[0]];
      raf.seek(start);
      raf.readFully(rc);
      raf.close();
      return rc;
    } catch(IOException e) {
      return null;
    }
  }

  public void initEvtMgr(EvtMgr evtMgr, int serial, int handle) throws IOException {
    evtMgr.handle = handle;
    // A first pull loads the existing log before the thread starts; if it fails, the IOException
    // ends setup and start is never reached.
    if(evtMgr.pull() < 0) {
      throw new IOException("cannot read the events of controller " + serial);
    }
    evtMgr.start();
  }

  public void registerEvents(ClientHandler client, int serial) {
    synchronized(registered) {
      // new Integer(serial) works as a key because Integer's equals and hashCode compare by value.
      ArrayList list = (ArrayList)registered.get(new Integer(serial));
      if(list == null) {
        registered.put(new Integer(serial), list = new ArrayList());
      }
      // contains uses equals, so a client is registered at most once per serial.
      if(!list.contains(client)) {
        list.add(client);
      }
    }
  }

  public void unRegisterEvents(ClientHandler client, int serial) {
    synchronized(registered) {
      ArrayList list = (ArrayList)registered.get(new Integer(serial));
      if(list != null) {
        list.remove(client);
      }
    }
  }

  // sends msg to the live clients registered for serial
  void notifyEvent(int serial, byte[] msg) {
    ArrayList list;
    synchronized(registered) {
      list = (ArrayList)registered.get(new Integer(serial));
      if(list == null) {
        return;
      }
      // The list is copied under the lock and sent to outside it, so slow sends don't hold
      // registered, and unRegisterEvents below can change the original while this copy is walked.
      list = new ArrayList(list);
    }
    for(int i = 0; i < list.size(); i++) {
      ClientHandler client = (ClientHandler)list.get(i);
      if(client.isAlive()) {
        send(client, msg);
      } else {
        // A dead client leaves the list here, the next time an event for this serial is sent.
        unRegisterEvents(client, serial);
      }
    }
  }

  public void stopAllEvtMgr() {
    for(int i = 0; i < Agent.numOfController; i++) {
      if(Agent.evtMgr[i] != null) {
        // interrupt ends EvtMgr.run's sleep with InterruptedException, which leaves its loop.
        Agent.evtMgr[i].interrupt();
      }
    }
  }

  public Collection getHostSCSIDevice() {
    ArrayList rc = new ArrayList();
    int[] address = new int[3];
    byte[] inquiry = new byte[256];
    // Asks for devices by index from 0 until the native call returns non-zero; each success fills
    // address with path, id and lun.
    for(int i = 0; Agent.nrc.NrcGetHostDevice(i, address, inquiry) == 0; i++) {
      // The clone is needed because inquiry is reused and overwritten for the next device.
      rc.add(new SCSIDevice(address[0], address[1], address[2], inquiry.clone()));
    }
    return rc;
  }

  public byte[] sendVDSCmd(byte[] in, int size) {
    return Agent.vds.CmdHandler(in, size);
  }
}
