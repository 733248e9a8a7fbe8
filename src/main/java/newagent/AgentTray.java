package newagent;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;

// The agent's icon in the system tray, with an Exit item that stops the agent the way
// CheckService does. The icon's art is missing: a blank placeholder.
public class AgentTray {
  Agent agent;
  TrayIcon icon;

  public AgentTray(Agent agent) {
    this.agent = agent;
  }

  /**
   * Any failure, a headless AWT included, only prints a note. The agent keeps running without the
   * icon.
   */
  public void init() {
    try {
      if(!SystemTray.isSupported()) {
        System.out.println("No system tray: the agent runs on without its icon");
        return;
      }
      PopupMenu menu = new PopupMenu();
      MenuItem exit = new MenuItem("Exit");
      exit.addActionListener(e -> Agent.stopJavaService(null));
      menu.add(exit);
      // setImageAutoSize scales the 16x16 blank image to whatever size the tray uses.
      icon = new TrayIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "Agent " + Agent.version(), menu);
      icon.setImageAutoSize(true);
      SystemTray.getSystemTray().add(icon);
      System.out.println("Tray icon shown");
    } catch(Throwable e) {
      System.out.println("No system tray (" + e + "): the agent runs on without its icon");
    }
  }
}
