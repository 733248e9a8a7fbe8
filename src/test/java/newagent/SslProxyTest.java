/*
 * Covers securing the agent's connection and authenticating to it. One test makes a keystore with
 * keytool, switches the agent to SSL with opcode 98 and a reset, checks that only a TLS client is
 * served, and switches back. The other builds proxy keys from the RSA public key the agent writes
 * to agent.properties. It checks that only a key for the right address unlocks agent settings and
 * pass-through.
 */
package newagent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.Properties;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;

// The SSL listener, and agent authentication by the proxy key.
public class SslProxyTest {
  static AgentRun.Client tlsClient(AgentRun run) throws Exception {
    SSLContext ctx = SSLContext.getInstance("TLS");
    // The trust manager checks nothing, so the self-signed certificate from keytool is accepted.
    ctx.init(null, new TrustManager[] {new X509TrustManager() {
      public void checkClientTrusted(X509Certificate[] c, String a) {}
      public void checkServerTrusted(X509Certificate[] c, String a) {}
      public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
      }
    }}, null);
    return new AgentRun.Client(ctx.getSocketFactory().createSocket("127.0.0.1", run.port()));
  }

  static void switchSsl(AgentRun.Client c, AgentRun run, int on) throws Exception {
    c.agentLogin("admin");
    assertEquals(350, c.cmd(98, new byte[] {(byte)on}).status);
    assertEquals(350, c.cmd(97, new byte[] {2, 0}).status);
    // Waits for the listener line. The plain case matches up to the newline, so the SSL line,
    // which has " (SSL)" after the port, does not satisfy it.
    assertTrue(run.waitFor("Agent listening on port " + run.port() + (on == 1 ? " (SSL)" : "\n"), 10000));
  }

  @Test
  public void servesTlsOnlyWhenEnabled() throws Exception {
    AgentRun run = new AgentRun();
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
        "-alias", "agent", "-keyalg", "RSA", "-dname", "CN=localhost", "-keystore", "agent.jks",
        "-storepass", "changeit", "-keypass", "changeit", "-noprompt").directory(run.dir).inheritIO().start();
    // keytool must exit 0, leaving agent.jks in the agent's folder, before the agent starts with
    // it as key store.
    assertEquals(0, keytool.waitFor());
    run.start("-Djavax.net.ssl.keyStore=agent.jks", "-Djavax.net.ssl.keyStorePassword=changeit");
    try {
      switchSsl(run.client(), run, 1);
      Thread.sleep(500);
      AgentRun.Client plain = run.client();
      try {
        // Once SSL is on, a plain login fails with an IOException, and getting any reply fails the
        // test.
        plain.login(4);
        throw new AssertionError("a plain client was served");
      } catch(IOException expected) {
      }
      AgentRun.Client tls = tlsClient(run);
      AgentRun.Reply r = tls.login(4);
      assertEquals(350, r.status);
      // The TLS login reply carries four zero CRC bytes.
      assertArrayEquals(new byte[4], r.crc);
      assertEquals(3 * 48, tls.cmd(5, new byte[0]).data.capacity());
      switchSsl(tls, run, 0);
      Thread.sleep(500);
      assertEquals(350, run.client().login(4).status);
    } finally {
      run.stop();
    }
  }

  // the client's IPv4 address, encrypted with the agent's public key, little-endian
  static byte[] proxyKey(File dir, long address) throws IOException {
    Properties p = new Properties();
    try(FileInputStream in = new FileInputStream(new File(dir, "agent.properties"))) {
      p.load(in);
    }
    BigInteger n = new BigInteger(p.getProperty("AGENT_RSA_MODULUS"), 16);
    BigInteger e = new BigInteger(p.getProperty("AGENT_RSA_PUBLIC_EXPONENT"), 16);
    // Raises the address to the public exponent mod n, then stores the big-endian result reversed
    // after a length byte and three zero bytes; key bytes {a, b, c} give {3, 0, 0, 0, c, b, a}.
    byte[] key = BigInteger.valueOf(address).modPow(e, n).toByteArray();
    byte[] data = new byte[4 + key.length];
    data[0] = (byte)key.length;
    for(int i = 0; i < key.length; i++) {
      data[4 + i] = key[key.length - 1 - i];
    }
    return data;
  }

  @Test
  public void proxyKeyAuthenticatesTheAgentSettings() throws Exception {
    AgentRun run = new AgentRun().start();
    try {
      AgentRun.Client c = run.client();
      c.login(4);
      byte[] port = AgentRun.data(2).putShort((short)run.port()).array();
      assertEquals(345, c.cmd(117, proxyKey(run.dir, 0x0200007fL)).status);
      assertEquals(370, c.cmd(99, port).status);
      assertEquals(360, c.cmd(3, AgentRun.command(1003, 5), 32).status);
      assertEquals(350, c.cmd(117, proxyKey(run.dir, 0x0100007fL)).status);
      assertEquals(350, c.cmd(99, port).status);
      assertEquals(1003, c.cmd(3, AgentRun.command(1003, 5), 32).data.getInt(4));
    } finally {
      run.stop();
    }
  }
}
