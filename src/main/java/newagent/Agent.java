/*
 * Runs the agent process. main loads the NRC native library, then builds an Agent, which reads
 * properties, may send console output to a log file and sets PLATFORM. On platform 'x' it also
 * wires up the VDS library, then runs init and starts CheckService, plus a tray on 'w' or 'x'.
 * init records the host IP and name, copies HBA adapter and port attributes into hbacard, asks NRC
 * for controller ids and starts two daemon threads sharing one ControllerMgr. The static arrays
 * controller, handler and evtMgr are parallel by slot, and reset and exit both shut NRC down
 * through close().
 */
package newagent;

import QuadeFen.HBAAPI;
import QuadeFen.NRC;
import QuadeFen.Syslog;
import QuadeFen.VdsRaid;

import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

public class Agent {
  /**
   * Sizes the three slot arrays at 30; init passes controller.length to NrcGetInfo as the upper
   * limit.
   */
  static final byte MAXCOUNTOFCONTROLLER = 30;
  /**
   * Set by init from NrcGetInfo; every slot loop below stops before this index, so later slots are
   * ignored.
   */
  public static int numOfController = 0;
  public static int numberofHba = 0;
  public static int[] controller = new int[MAXCOUNTOFCONTROLLER];
  public static EvtMgr[] evtMgr = new EvtMgr[MAXCOUNTOFCONTROLLER];
  /**
   * A slot counts as open unless handler holds -1, and as alive only when it is open and its
   * evtMgr entry is non-null.
   */
  public static int[] handler = new int[MAXCOUNTOFCONTROLLER];
  /**
   * Stays null when the HBA library does not load; otherwise has one entry per adapter, left null
   * for any adapter whose OpenHBA call does not return 0.
   */
  public static HBAcard[] hbacard;
  AgentProperty property;
  ScanControllerThread scan;
  Thread conMT;
  Thread conMTSSL;
  ControllerMgr conMgr;
  ScanControllerThread scanController;
  public boolean isHBAFound=false;
  
  // use for logging agent info
  boolean ENABLE_LOG = false;
  /**
   * Created only when ENABLE_LOG is true, and it then replaces System.out and System.err, so exit
   * flushes and closes it only in that case.
   */
  PrintStream log;
  /**
   * A relative path, so the file lands in the working directory, and each start overwrites it
   * because FileOutputStream opens it without append.
   */
  final String logFile = "agent-log.txt";
  
  static NRC nrc = null;
  static Syslog syslog = null;
  static VdsRaid vds;

  // platform
  public static byte PLATFORM;

  // SDK version
   static final byte VER_MAJOR = 3;
   static final byte VER_MINOR = 0;
  
  static final byte PRO_MAJOR = 3;
  static final byte PRO_MINOR = 4;
 
  //engineering no for total SDK builds
  static final byte VER_ENG = 1;

  // info
  public static String hostname;
  static byte[] ip;
  
  public VdsEvtMgr vdsEvtMgr;
  /**
   * Set true only when VdsRaid.Initialize returns 0.
   */
  boolean isSupportVDS = false;

  public Agent() {
	  // setLog runs first, so setPlatform's output already goes to the log file when logging is
	  // enabled.
	  setLog();
	  setPlatform();
  }
  
  /**
   * Precondition: init must have set nrc, or NrcTerminate throws NullPointerException even when
   * there are no controllers.
   */
  private void close()
  {
    for(int i=0;i<numOfController;i++)
    {
    	if(handler[i] != -1)
    	{
		 nrc.NrcCloseComm(controller[i]);
       	}
	}
	nrc.NrcTerminate();
  }

  /**
   * Runs in this order: the log is closed, property is finished and cleared, NRC is shut down, and
   * System.exit(0) then ends the JVM, so nothing after a call to exit runs.
   */
  public void exit() {
      System.out.println("Agent Exit!");
      if(ENABLE_LOG)
      {
    	  log.flush();
    	  log.close();
      }
      if(property!=null) {
        property.finish();
        property.clear();
        property=null;
      }

      close();
      System.exit(0);
}

  /**
   * Collects the ids of alive slots in slot order into an array sized by
   * getAliveCountOfController. Example: numOfController 3, handler {5, -1, 7} and every evtMgr set
   * gives {controller[0], controller[2]}.
   */
  public static int[] getAliveController() {
	  int[] rc= new int[getAliveCountOfController()];
	  int j = 0;
	 for (int i =0; i<numOfController; i++)
	  {
		  if(handler[i] != -1 && evtMgr[i]!=null )
		  {
			  {
				 rc[j] = controller[i];
				 j++;
			  }
		  }
	  }
	  return rc;
  }
  
  /**
   * Uses the same alive test but returns slot numbers, which give {0, 2} for the example above and
   * can index controller, handler and evtMgr directly.
   */
  public static int[] getAliveControllerIndex() {
	  int[] rc= new int[getAliveCountOfController()];
	  int j = 0;
	 for (int i =0; i<numOfController; i++)
	  {
		  if(handler[i] != -1 && evtMgr[i]!=null)
		  {
			  {
				 rc[j] = i;
				 j++;
			  }
		  }
	  }
	  return rc;
  }
  /**
   * Counts down from numOfController once for each slot that is not alive; this exact negation of
   * the alive test keeps the two arrays above correctly sized.
   */
  public static int getAliveCountOfController() {
	  int rc=numOfController;
	  for (int i =0; i<numOfController; i++)
	  {
		  if(handler[i] == -1 || evtMgr[i]==null)
		  {
			 rc=rc-1;
		  }
	  }
	  return rc;
  }

 // initialize
  public int init() {
	// Syslog is optional: an UnsatisfiedLinkError from its native library is swallowed and syslog
	// keeps its previous value.
	try
	{
		syslog = new Syslog();
	}
	catch(UnsatisfiedLinkError ex){}
	System.out.println("newAgent init...........");
	int rc = 0;
	nrc = new NRC();
	// Each lookup falls back on failure, to four zero bytes for ip and "localhost" for hostname.
	setIp();
    setHostname();
    scanhba();
	nrc.NrcInitialize();

    numOfController = nrc.NrcGetInfo(controller, controller.length);
    // Finding no controllers does not stop startup; a ControllerMgr is still created below, so the
    // connection threads always start.
    if(numOfController <= 0)
    {
      	System.out.println("Agent can't find any controller exists!");
      	rc = 0;
    }
    else
    {
    	System.out.println("\ntotal number of controllers: "+numOfController);
    	conMgr= new ControllerMgr(this);
  	  
    }
    if(conMgr==null)
    {
    	 conMgr= new ControllerMgr(this);
  	  
    }
	  // Both threads run the same ControllerMgr instance and differ only in name; as daemons they
	  // do not keep the JVM alive by themselves.
	  conMT = new Thread(conMgr,"NONSSL");
	  conMTSSL= new Thread(conMgr,"SSL");
	  conMT.setDaemon(true);
	  conMTSSL.setDaemon(true);
	  conMT.start();
	  conMTSSL.start();
	  
      scanController= new ScanControllerThread(this);
      
      return rc;  
  }

  // /////////////////////////////////////////////////////////////////////
  public static void main(String[] args) {
	  // The NRC library is required: without it the process exits before any Agent is built.
	  if(!NRC.loadlibrary())
	  {
		  	System.out.println("New RaidComm load error");
		  	System.exit(0);
	  }
  	  Agent agent = new Agent();
  	  // handle VDS
  	  if(PLATFORM == 'x')    	  
  	  {
	  	  // VDS is optional: when loading fails, vds stays null and isSupportVDS stays false.
	  	  if(!VdsRaid.loadlibrary())
		  {
		  	System.out.println("VDS load error");
		  }else
		  {	
			 vds = new VdsRaid();
			 agent.vdsEvtMgr = new VdsEvtMgr(agent);
			 // The manager is attached before Initialize, so onNotify already has somewhere to
			 // send notifications once the native side is running.
			 vds.setEvtMgr(agent.vdsEvtMgr);
			 int c = vds.Initialize();
			 System.out.println("VDS init:"+c);
			 if(c == 0)
				 agent.isSupportVDS=true;
		  }
  	  }
	  
	  if(agent.init()<0) {
		System.out.println("Agent nrc init error");
      }
      try {
        Thread.sleep(2000);
      }
      catch(Exception e) {
      }
      // watches the ".1" file, and keeps the agent running until it is told to stop
      new CheckService(agent).start();
      if(PLATFORM == 'w' || PLATFORM == 'x') 
      {
       AgentTray tray = new AgentTray(agent);
       tray.init();
      }
  }

  /**
   * Precondition: property must be non-null. A fresh AgentProperty is built and init runs again,
   * which starts two more connection threads.
   */
  public void reset()
  {
  	close();
  	property.finish();
  	property.clear();
  	property = null;
  	conMgr = null;
	scan = null;
	System.out.println("Agent Reset!");
	System.gc();
	property = new AgentProperty();
	init();
  }
  
  // asks the running agent to stop, the way CheckService listens for
  public static void stopJavaService(String[] args) {
    try {
      // The path is relative, so the caller must share the agent's working directory; CheckService
      // reads the file within about three seconds and deletes it.
      FileWriter w = new FileWriter(".1");
      w.write("kill yourself");
      w.close();
    } catch(IOException e) {
      e.printStackTrace();
    }
  }
  
  public void scanhba(){
	  
	  HBAAPI hba = new HBAAPI();
	  if(HBAAPI.loadlibrary()){
		  isHBAFound=true;
	  }
		
	  // Initialize, the per-adapter reads and Terminate happen only if the HBA library loaded.
	  if(isHBAFound){
		  
		      String[] buffer;
		  
			  int adapterIndex=0;
			  hba.Initialize();
			 
			  numberofHba=hba.GetNumberOfAdapters();
			  System.out.println("scanhba() -- numberofHba: " + numberofHba);
			  hbacard = new HBAcard[numberofHba];
		  
			  for(adapterIndex=0; adapterIndex < numberofHba; adapterIndex++){
				// An adapter is read, and CloseHBA called, only when OpenHBA returns 0.
				if(hba.OpenHBA(adapterIndex) ==0){
					hbacard[adapterIndex] = new HBAcard();
			  		// Entries 0 to 10 are copied by position into the card fields, so the returned
			  		// array must hold at least 11 strings.
			  		buffer=hba.GetHBAAttr(adapterIndex, hbacard[adapterIndex].NodeWWN);
			  		hbacard[adapterIndex].Manufacturer=buffer[0];
			  		hbacard[adapterIndex].SerialNumber=buffer[1];
			  		hbacard[adapterIndex].Model=buffer[2];
			  		hbacard[adapterIndex].ModelDesc=buffer[3];
			  		hbacard[adapterIndex].NodeSymName=buffer[4];
			  		hbacard[adapterIndex].HardwareVersion=buffer[5];
			  		hbacard[adapterIndex].DriverVersion=buffer[6];
			  		hbacard[adapterIndex].OptionROMVersion=buffer[7];
			  		hbacard[adapterIndex].FirmwareVersion=buffer[8];
			  		hbacard[adapterIndex].VendorSpecificID=buffer[9];
			  		hbacard[adapterIndex].DriverName=buffer[10];
			  		 
			  		// get port
			  		hbacard[adapterIndex].numberofPorts = hba.GetNumberOfPorts(adapterIndex);
			  		hbacard[adapterIndex].hbaport = new HBAport[hbacard[adapterIndex].numberofPorts];
			  		for(int j=0; j< hbacard[adapterIndex].numberofPorts; j++){
			  			hbacard[adapterIndex].hbaport[j] = new HBAport();
			  			// Entries 0 to 8 are copied by position into the port fields, so the
			  			// returned array must hold at least 9 strings.
			  			buffer=hba.GetPortsAttr(adapterIndex, j, hbacard[adapterIndex].hbaport[j].NodeWWN,hbacard[adapterIndex].hbaport[j].PortWWN,hbacard[adapterIndex].hbaport[j].PortSupportedFc4Types,hbacard[adapterIndex].hbaport[j].PortActiveFc4Types,hbacard[adapterIndex].hbaport[j].FabricName);
		
			  			hbacard[adapterIndex].hbaport[j].PortFcId=buffer[0];
				  		hbacard[adapterIndex].hbaport[j].PortType=buffer[1];
				  		hbacard[adapterIndex].hbaport[j].PortState=buffer[2];
				  		hbacard[adapterIndex].hbaport[j].PortSupportedClassofService=buffer[3];
				  		hbacard[adapterIndex].hbaport[j].PortSymbolicName=buffer[4];
				  		hbacard[adapterIndex].hbaport[j].OSDeviceName=buffer[5];
	  					hbacard[adapterIndex].hbaport[j].PortSupportedSpeed=buffer[6];
	  					hbacard[adapterIndex].hbaport[j].PortSpeed=buffer[7];
	  					hbacard[adapterIndex].hbaport[j].PortMaxFrameSize=buffer[8];
			  		}
			  	  hba.CloseHBA(adapterIndex);
				}
			  }
			  hba.Terminate();
	  }

	  
	  return;
  }
  
  public static String version() { 
	  // A fixed string, not built from VER_MAJOR and VER_MINOR.
	  return "3.0A";
  }
  
  private void setPlatform()
  {
      System.out.println("Environment OS: " + System.getProperty("os.name"));
      String os = System.getProperty("os.name").toLowerCase();
      // Takes the first character of the lowercased os.name: "linux" gives 'l', and a Windows
      // Server 2003 name gives 'w', which is then changed to 'x'.
      PLATFORM = (byte)os.charAt(0);
      // Windows: 'x' for Server 2003 (VDS capable), otherwise 'w'
      if(PLATFORM=='w') 
      {
      	if(os.indexOf("2003") != -1)
      	{
      		PLATFORM = 'x';
      	}else
      	{
      		PLATFORM = 'w';
      	}
      }      
  }
  
  private void setHostname()
  {
	    try {
        InetAddress address = InetAddress.getLocalHost();
        hostname = address.getHostName();
      }
      catch(UnknownHostException ex) {
        hostname = "localhost";
      }  
  }
  
  private void setIp()
  {
	    try {
        InetAddress address = InetAddress.getLocalHost();
        ip = address.getAddress();
      }
      catch(UnknownHostException ex) {
        ip = new byte[4];
      }
  }
  
  public void setLog()
  {
	  property = new AgentProperty();
      // Boolean.valueOf turns logging on only for "true" in any letter case; a null or any other
      // value leaves it off.
      ENABLE_LOG = Boolean.valueOf(AgentProperty.getValue(AgentProperty.ENABLE_LOG)).booleanValue();
      if(ENABLE_LOG)
      {
		    try {
		      log = new PrintStream(new FileOutputStream(logFile));
		      log.println("Agent log file create on:" + new Date());
		      log.println();
		      // From here on, all console output, including output from other classes, goes to the
		      // log file.
		      System.setOut(log);
		      System.setErr(log);
		    } catch (IOException e) {
		       e.printStackTrace();
		       // On failure output stays on the console, and exit skips the log.
		       ENABLE_LOG = false;
		    }
      }
  }
}
