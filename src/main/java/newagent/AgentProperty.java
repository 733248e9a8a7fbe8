/*
 * Keeps the agent's settings in one static Properties that every instance and static call shares.
 * The first access loads agent.properties from the working folder, or the bundled resource of that
 * name when no file is there. Each setValue then rewrites the whole file. Every get and set goes
 * through load(), so after clear() drops the cache, the next access reads the saved file again.
 */
package newagent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

// The agent's settings: agent.properties in the agent's folder, made from the defaults
// that ship beside this class. What is set is saved there at once.
public class AgentProperty {
  public static final String ENABLE_LOG = "ENABLE_LOG";
  public static final String AGENT_SSLENABLE = "AGENT_SSLENABLE";
  public static final String AGENT_DEFAULTPORT = "AGENT_DEFAULTPORT";
  public static final String AGENT_AUTOLISTENIP = "AGENT_AUTOLISTENIP";
  public static final String AGENT_AUTOLISTENPORT = "AGENT_AUTOLISTENPORT";
  public static final String AGENT_DEFAULTEVTPULLTIME = "AGENT_DEFAULTEVTPULLTIME";
  public static final String AGENT_PASSWD = "AGENT_PASSWD";
  // the proxy key pair (hex), made on first use
  public static final String AGENT_RSA_MODULUS = "AGENT_RSA_MODULUS";
  public static final String AGENT_RSA_PUBLIC_EXPONENT = "AGENT_RSA_PUBLIC_EXPONENT";
  public static final String AGENT_RSA_PRIVATE_EXPONENT = "AGENT_RSA_PRIVATE_EXPONENT";

  /**
   * A relative name: as a File it resolves against the process's working directory, and for
   * getResourceAsStream against this class's package.
   */
  static final String FILE = "agent.properties";
  private static Properties props;

  public AgentProperty() {
    load();
  }

  private static synchronized Properties load() {
    if(props == null) {
      props = new Properties();
      try {
        // Once a save has run, the file exists, so later loads read the saved copy instead of the
        // bundled defaults.
        InputStream in = new File(FILE).exists() ? new FileInputStream(FILE)
            : AgentProperty.class.getResourceAsStream(FILE);
        props.load(in);
        in.close();
      } catch(IOException e) {
        e.printStackTrace();
      }
    }
    return props;
  }

  public static String getValue(String key) {
    return load().getProperty(key);
  }

  /**
   * Synchronized on the class, as load and save are, so each change and its rewrite of the file
   * stay together when several threads set values.
   */
  public static synchronized void setValue(String key, String value) {
    load().setProperty(key, value);
    save();
  }

  public static void setValue(String key, int value) {
    setValue(key, String.valueOf(value));
  }

  public static void setValue(String key, boolean value) {
    setValue(key, String.valueOf(value));
  }

  private static synchronized void save() {
    try {
      OutputStream out = new FileOutputStream(FILE);
      // store writes every key held, so the file keeps the loaded defaults along with the changes.
      load().store(out, "agent settings");
      out.close();
    } catch(IOException e) {
      e.printStackTrace();
    }
  }

  public void finish() {
    save();
  }

  public void clear() {
    synchronized(AgentProperty.class) {
      // Only the cache goes. Every setValue has already saved, and the next getValue or setValue
      // reloads from the file.
      props = null;
    }
  }
}
