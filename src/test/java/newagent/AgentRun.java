/*
 * A JUnit rule that runs the agent as a separate java process in a working folder of its own and
 * gives tests socket clients for its protocol. Before the tests, or on start, it writes the
 * settings into that folder: the test resource agent.properties, with a free port and an event
 * pull time of 1. It then launches newagent.Agent with paths taken from system properties and
 * waits until the output shows "Start check service". Client builds packets of a 40-byte header,
 * data and a CRC32. While it waits for a reply, it keeps any other opcode it reads as a notice for
 * later lookup.
 */
package newagent;

import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.CRC32;

import org.junit.rules.ExternalResource;

// Starts the agent as its README does (newagent.Agent with the stand-ins), in a folder of
// its own with its own settings, and talks to it over a socket.
class AgentRun extends ExternalResource {
  /**
   * TARGET holds the build output, with classes under TARGET/classes and native libraries in
   * TARGET itself; STUBS holds controllers.txt and hba.txt.
   */
  static final String TARGET = System.getProperty("agent.target");
  static final String STUBS = System.getProperty("agent.stubs");
  final File dir;
  final Properties settings = new Properties();
  final String[] options;
  Process process;

  // also a @ClassRule: one agent for a test class, started with these java options
  AgentRun(String... options) {
    // Each rule gets a fresh temporary folder, so runs don't share settings or output files.
    this(tempDir(), options);
  }

  AgentRun(File dir, String... options) {
    this.dir = dir;
    this.options = options;
    try {
      // getResourceAsStream resolves the name against this class's package, newagent.
      settings.load(AgentRun.class.getResourceAsStream("agent.properties"));
      // freePort only finds a port free at this moment; the agent binds it later, once launched.
      settings.setProperty("AGENT_DEFAULTPORT", String.valueOf(freePort()));
    } catch(IOException e) {
      throw new UncheckedIOException(e);
    }
    settings.setProperty("AGENT_DEFAULTEVTPULLTIME", "1");
    new File(dir, ".1").delete();
  }

  static File tempDir() {
    try {
      // Created under the current working directory, not the system temp folder, with the prefix
      // "agent".
      return Files.createTempDirectory(new File("").getAbsoluteFile().toPath(), "agent").toFile();
    } catch(IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  protected void before() throws Exception {
    start(options);
  }

  protected void after() {
    stop();
  }

  static int freePort() throws IOException {
    // Port 0 asks the OS for any free port, and try-with-resources closes the socket at once so
    // the agent can take the port.
    try(ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  int port() {
    return Integer.parseInt(settings.getProperty("AGENT_DEFAULTPORT"));
  }

  AgentRun start(String... javaOptions) throws Exception {
    // The agent reads agent.properties from its working directory, which launch sets to dir.
    try(OutputStream out = new FileOutputStream(new File(dir, "agent.properties"))) {
      settings.store(out, null);
    }
    return launch(javaOptions);
  }

  // starts it again on the settings it has saved
  AgentRun launch(String... javaOptions) throws Exception {
    // The caller's options go after these fixed ones and before the main class, where java takes
    // them as JVM options.
    List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
        "-cp", TARGET + "/classes", "-Djava.library.path=" + TARGET,
        "-Dnrc.controllers=" + STUBS + "/controllers.txt", "-Dhba.adapters=" + STUBS + "/hba.txt"));
    cmd.addAll(Arrays.asList(javaOptions));
    cmd.add("newagent.Agent");
    // Old output is removed so waitFor cannot match text left by an earlier run.
    new File(dir, "out.txt").delete();
    new File(dir, "agent-log.txt").delete();
    // stderr is merged into out.txt, which output() reads.
    process = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
        .redirectOutput(new File(dir, "out.txt")).start();
    // Fails, with the agent's output as the message, if the marker doesn't appear within 20
    // seconds.
    assertTrue(output(), waitFor("Start check service", 20000));
    return this;
  }

  // what it printed, to its console or its log file
  String output() throws IOException {
    return read("out.txt") + read("agent-log.txt");
  }

  String read(String name) throws IOException {
    File f = new File(dir, name);
    return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
  }

  boolean waitFor(String text, long ms) throws Exception {
    // Polls every 100 ms, rereading both files each time, until ms milliseconds have passed.
    for(long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(100)) {
      if(output().contains(text)) {
        return true;
      }
    }
    return false;
  }

  boolean exited(long ms) throws InterruptedException {
    return process.waitFor(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
  }

  void stop() {
    if(process != null) {
      // destroy asks the process to end; waitFor then blocks until it has gone, so the port and
      // folder are free afterwards.
      process.destroy();
      try {
        process.waitFor();
      } catch(InterruptedException e) {
      }
    }
  }

  Client client() throws IOException {
    return new Client(new Socket("127.0.0.1", port()));
  }

  static ByteBuffer data(int size) {
    return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
  }

  // serial, password index 0, password length, password
  static byte[] password(int serial, String pwd) {
    // password(1001, "pass1001") is 20 bytes: ints 1001, 0 and 8, then the 8 ASCII bytes.
    return data(12 + pwd.length()).putInt(serial).putInt(0).putInt(pwd.length()).put(pwd.getBytes()).array();
  }

  // a pass-through command for a controller: serial, 4 bytes, then the command (its opcode in bytes 2-3)
  static byte[] command(int serial, int opcode, int... rest) {
    // Layout: serial, a zero int, a zero short, the opcode short, then each value of rest as one
    // byte, 12 + rest.length bytes in all.
    ByteBuffer b = data(12 + rest.length).putInt(serial).putInt(0).putShort((short)0).putShort((short)opcode);
    for(int r : rest) {
      b.put((byte)r);
    }
    return b.array();
  }

  static class Reply {
    int op, status;
    ByteBuffer data;
    byte[] crc;
  }

  static class Client {
    final Socket so;
    final DataInputStream in;
    final List<Reply> notices = new ArrayList<>();

    Client(Socket so) throws IOException {
      this.so = so;
      // A read that gets nothing for 10 seconds throws SocketTimeoutException.
      so.setSoTimeout(10000);
      in = new DataInputStream(so.getInputStream());
    }

    static byte[] packet(int op, byte[] data, int replySize) {
      // Header as Message reads it: the marker, header size 40 and the opcode at 0-5, data size at
      // 20, requested reply size at 24, data from 40.
      ByteBuffer b = data(44 + data.length).putShort((short)0xAEFA).putShort((short)40).putShort((short)op);
      b.putInt(20, data.length).putInt(24, replySize).position(40);
      b.put(data);
      CRC32 crc = new CRC32();
      // The CRC covers header and data, and putInt writes it at 40 + data length, filling the last
      // 4 bytes as checkHeaderCRC expects.
      crc.update(b.array(), 0, 40 + data.length);
      return b.putInt((int)crc.getValue()).array();
    }

    Reply read() throws IOException {
      byte[] h = new byte[40];
      in.readFully(h);
      ByteBuffer head = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
      Reply r = new Reply();
      // & 0xFFFF reads the 16-bit fields as unsigned.
      r.op = head.getShort(4) & 0xFFFF;
      r.status = head.getShort(16) & 0xFFFF;
      // The data size at 20 says how many bytes follow the header; the 4-byte CRC after them is
      // stored but not checked here.
      byte[] d = new byte[head.getInt(20)];
      in.readFully(d);
      r.data = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
      r.crc = new byte[4];
      in.readFully(r.crc);
      return r;
    }

    Reply send(byte[] packet) throws IOException {
      so.getOutputStream().write(packet);
      // getShort is signed while r.op is unsigned, so this match holds for opcodes below 0x8000.
      int op = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN).getShort(4);
      for(;;) {
        Reply r = read();
        if(r.op == op) {
          return r;
        }
        // Anything else that arrives first, such as a notice the agent sends on its own, is queued
        // for notice().
        notices.add(r);
      }
    }

    Reply cmd(int op, byte[] data, int replySize) throws IOException {
      return send(packet(op, data, replySize));
    }

    Reply cmd(int op, byte[] data) throws IOException {
      return cmd(op, data, 0);
    }

    Reply login(int clientId) throws IOException {
      // Opcode 50; the client id goes in the first of four data bytes.
      return cmd(50, new byte[] {(byte)clientId, 0, 3, 4});
    }

    Client agentLogin(String pwd) throws IOException {
      login(4);
      // Opcode 104 carries a length byte, then the password bytes.
      cmd(104, data(1 + pwd.length()).put((byte)pwd.length()).put(pwd.getBytes()).array());
      return this;
    }

    // the notice of that opcode within ms, or null
    Reply notice(int op, int ms) throws IOException {
      long end = System.currentTimeMillis() + ms;
      for(;;) {
        for(Reply r : notices) {
          if(r.op == op) {
            // The removal is followed at once by return, so the iterator is not used again and no
            // ConcurrentModificationException arises.
            notices.remove(r);
            return r;
          }
        }
        // The time left is recomputed on each pass and used as the socket timeout, so no read runs
        // past the deadline.
        int left = (int)(end - System.currentTimeMillis());
        if(left <= 0) {
          return null;
        }
        so.setSoTimeout(left);
        try {
          notices.add(read());
        } catch(java.net.SocketTimeoutException e) {
          return null;
        } finally {
          // Restores the 10-second timeout that send and read rely on.
          so.setSoTimeout(10000);
        }
      }
    }
  }
}
