package QuadeFen;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.CRC32;

/*
 * Stand-in for the RaidComm library (NRC) and the RAID controllers behind it.
 * The controllers come from the file named by the system property nrc.controllers,
 * one a line: serial password model, and "offline" for one that never opens. Each checks
 * passwords against its own, answers pass-through commands from the command it gets, keeps
 * an event log of 152-byte records (one for each open and each command) and presents one
 * LUN to the host.
 */
public class NRC {
  static final int EVENT_SIZE = 152;
  static final int NO_ANSWER = -30;
  // the controllers outlive the library's sessions, as devices do
  static ArrayList controllers;

  static class Controller {
    int serial;
    String password, model;
    boolean open, offline;
    int executed;
    long nextIndex = 1;
    ArrayList log = new ArrayList();

    void log(int code, String text) {
      byte[] r = new byte[EVENT_SIZE];
      put(r, nextIndex++, 0, 4);
      put(r, System.currentTimeMillis() / 1000, 4, 4);
      put(r, serial, 8, 4);
      put(r, code, 12, 2);
      byte[] t = text.getBytes();
      System.arraycopy(t, 0, r, 16, Math.min(t.length, EVENT_SIZE - 16));
      log.add(r);
    }
  }

  static void put(byte[] b, long v, int pos, int len) {
    for(int i = 0; i < len; i++) {
      b[pos + i] = (byte)(v >> (8 * i));
    }
  }

  static long index(byte[] r) {
    return (r[0] & 0xFFL) | (r[1] & 0xFFL) << 8 | (r[2] & 0xFFL) << 16 | (r[3] & 0xFFL) << 24;
  }

  public static boolean loadlibrary() {
    return true;
  }

  public synchronized int NrcInitialize() {
    if(controllers != null) {
      return 0;
    }
    controllers = new ArrayList();
    String file = System.getProperty("nrc.controllers");
    if(file == null) {
      return 0;
    }
    try {
      BufferedReader in = new BufferedReader(new FileReader(file));
      for(String line; (line = in.readLine()) != null;) {
        String[] f = line.trim().split("\\s+");
        if(f.length < 3 || f[0].startsWith("#")) {
          continue;
        }
        Controller c = new Controller();
        c.serial = Integer.parseInt(f[0]);
        c.password = f[1];
        c.model = f[2];
        c.offline = f.length > 3 && f[3].equals("offline");
        controllers.add(c);
      }
      in.close();
    } catch(IOException e) {
      System.out.println("NRC: " + e);
      return -1;
    }
    return 0;
  }

  public synchronized int NrcGetInfo(int[] ids, int max) {
    int n = Math.min(max, controllers.size());
    for(int i = 0; i < n; i++) {
      ids[i] = ((Controller)controllers.get(i)).serial;
    }
    return n;
  }

  // the handle is the controller's place in the list
  public synchronized int NrcOpenComm(int type, int serial, int option) {
    for(int i = 0; i < controllers.size(); i++) {
      Controller c = (Controller)controllers.get(i);
      if(c.serial == serial && !c.offline) {
        c.open = true;
        c.log(0, "communication opened");
        return i;
      }
    }
    return -1;
  }

  private Controller get(int handle) {
    if(controllers == null || handle < 0 || handle >= controllers.size()) {
      return null;
    }
    Controller c = (Controller)controllers.get(handle);
    return c.open ? c : null;
  }

  public synchronized int NrcCloseComm(int handle) {
    Controller c = get(handle);
    if(c == null) {
      return -1;
    }
    c.open = false;
    return 0;
  }

  public synchronized int NrcTerminate() {
    for(int i = 0; controllers != null && i < controllers.size(); i++) {
      ((Controller)controllers.get(i)).open = false;
    }
    return 0;
  }

  public synchronized int NrcCheckPassword(int handle, byte[] pwd, int index) {
    Controller c = get(handle);
    return c != null && c.password.equals(new String(pwd)) ? 0 : -1;
  }

  // out: the command's opcode, the serial, the count of commands run, the command's CRC32,
  // then the command itself as far as out holds it. Mode 2 (shutdown/reset) gets no answer.
  public synchronized int NrcPassThrough(int handle, byte[] in, byte[] out, int mode) {
    Controller c = get(handle);
    if(c == null) {
      return -1;
    }
    int op = in.length >= 4 ? (in[2] & 0xFF) | (in[3] & 0xFF) << 8 : 0;
    c.executed++;
    c.log(op, "command " + op + " executed, " + in.length + " bytes");
    if(mode == 2) {
      return NO_ANSWER;
    }
    CRC32 crc = new CRC32();
    crc.update(in);
    byte[] a = new byte[16 + in.length];
    put(a, op, 0, 2);
    put(a, c.serial, 4, 4);
    put(a, c.executed, 8, 4);
    put(a, crc.getValue(), 12, 4);
    System.arraycopy(in, 0, a, 16, in.length);
    int n = Math.min(a.length, out.length);
    System.arraycopy(a, 0, out, 0, n);
    return n;
  }

  // copies the records from index from on, as many as out holds; their count
  public synchronized int NrcGetEvents(int handle, long from, byte[] out) {
    Controller c = get(handle);
    if(c == null) {
      return -1;
    }
    int n = 0;
    for(int i = 0; i < c.log.size() && (n + 1) * EVENT_SIZE <= out.length; i++) {
      byte[] r = (byte[])c.log.get(i);
      if(index(r) >= from) {
        System.arraycopy(r, 0, out, n++ * EVENT_SIZE, EVENT_SIZE);
      }
    }
    return n;
  }

  public synchronized int NrcClearEvents(int handle, long upTo) {
    Controller c = get(handle);
    if(c == null) {
      return -1;
    }
    while(!c.log.isEmpty() && index((byte[])c.log.get(0)) <= upTo) {
      c.log.remove(0);
    }
    return 0;
  }

  // the n-th LUN the controllers present to the host: its path/id/lun and INQUIRY data
  public synchronized int NrcGetHostDevice(int n, int[] address, byte[] inquiry) {
    if(controllers == null || n >= controllers.size()) {
      return -1;
    }
    Controller c = (Controller)controllers.get(n);
    address[0] = 0;
    address[1] = n;
    address[2] = 0;
    java.util.Arrays.fill(inquiry, (byte)0);
    inquiry[2] = 5;
    inquiry[3] = 2;
    inquiry[4] = (byte)(inquiry.length - 5);
    text(inquiry, "NRCSIM", 8, 8);
    text(inquiry, c.model, 16, 16);
    text(inquiry, "1.0", 32, 4);
    text(inquiry, String.valueOf(c.serial), 36, 20);
    return 0;
  }

  private static void text(byte[] b, String s, int pos, int len) {
    for(int i = 0; i < len; i++) {
      b[pos + i] = (byte)(i < s.length() ? s.charAt(i) : ' ');
    }
  }
}
