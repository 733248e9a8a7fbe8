package QuadeFen;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/*
 * Stand-in for the FC HBA API library and its adapters. The adapters come from the file
 * named by the system property hba.adapters, one a line: manufacturer model serial ports.
 * Without that file the library is not there.
 */
public class HBAAPI {
  static ArrayList adapters = new ArrayList();

  public static boolean loadlibrary() {
    String file = System.getProperty("hba.adapters");
    if(file == null) {
      return false;
    }
    adapters.clear();
    try {
      BufferedReader in = new BufferedReader(new FileReader(file));
      for(String line; (line = in.readLine()) != null;) {
        String[] f = line.trim().split("\\s+");
        if(f.length >= 4 && !f[0].startsWith("#")) {
          adapters.add(f);
        }
      }
      in.close();
    } catch(IOException e) {
      return false;
    }
    return true;
  }

  public int Initialize() {
    return 0;
  }

  public int GetNumberOfAdapters() {
    return adapters.size();
  }

  public int OpenHBA(int adapter) {
    return adapter < adapters.size() ? 0 : -1;
  }

  private String[] get(int adapter) {
    return (String[])adapters.get(adapter);
  }

  // 8 bytes: 0x20 0x00, the adapter's serial's hash, the port (0xFF for the node)
  private void wwn(byte[] b, int adapter, int port) {
    int h = get(adapter)[2].hashCode();
    b[0] = 0x20;
    b[1] = 0;
    for(int i = 0; i < 4; i++) {
      b[2 + i] = (byte)(h >> (8 * i));
    }
    b[6] = (byte)adapter;
    b[7] = (byte)port;
  }

  public String[] GetHBAAttr(int adapter, byte[] nodeWWN) {
    String[] a = get(adapter);
    wwn(nodeWWN, adapter, 0xFF);
    return new String[] {a[0], a[2], a[1], a[0] + " " + a[1] + " FC host adapter", a[1] + "-" + adapter,
        "1.0", "2.1", "1.2", "3.4", "0", "sim" + a[1].toLowerCase()};
  }

  public int GetNumberOfPorts(int adapter) {
    return Integer.parseInt(get(adapter)[3]);
  }

  public String[] GetPortsAttr(int adapter, int port, byte[] nodeWWN, byte[] portWWN,
      byte[] supportedFc4, byte[] activeFc4, byte[] fabricName) {
    wwn(nodeWWN, adapter, 0xFF);
    wwn(portWWN, adapter, port);
    wwn(fabricName, adapter, 0xFE);
    // FCP (type 8)
    supportedFc4[2] = 1;
    activeFc4[2] = 1;
    String[] a = get(adapter);
    return new String[] {String.format("0x%02X%02X00", adapter + 1, port), "N_Port", "Online", "Class 3",
        a[1] + "-" + adapter + " port " + port, "/dev/fc" + adapter + "p" + port, "1 2 4 Gbit", "4 Gbit", "2048"};
  }

  public int CloseHBA(int adapter) {
    return 0;
  }

  public int Terminate() {
    return 0;
  }
}
