/*
 * Serves one client connection on its own thread by reading socket bytes, framing complete
 * messages and answering each with one reply. run reads into buf, handleInput cuts out a message
 * starting at the marker, and the opcode chosen through inMsg.getValue(2) selects a handler that
 * fills outMsgBytes through MessageMgr. Handlers depend on session flags set by earlier messages,
 * so login must come first for every handler except login itself and the VDS support query;
 * authenticate, lock and the agent-password or proxy-key commands unlock the rest. Locks, event
 * registrations and event managers are shared with other connections through server, and settings
 * through AgentProperty. Pass-through commands that change device state queue an update notice
 * that is sent after the current read is handled, and a reset/shutdown command ends the loop
 * before the agent is stopped or reset.
 */
package newagent;

import QuadeFen.OutputCdataStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import tool.Tool;

public class ClientHandler extends Thread {
  /**
   * Opened in run; each reply is written and flushed as soon as its message is handled.
   */
  BufferedOutputStream out;
  /**
   * Reply for the current message; run sets it to null before each dispatch, so a handler that
   * builds nothing produces an error reply instead.
   */
  byte[] outMsgBytes;
  Socket so;  
  int clientID;
  boolean isLogin = false, isPWOK = false;
  /**
   * One acknowledged event index per controller slot, indexed like Agent.evtMgr; it is allocated
   * at login, which is why handlers that read it check isLogin first.
   */
  long[] ackIndex;
  /**
   * Protocol version the client sent at login; it is passed to event formatting for non-VDS
   * clients.
   */
  byte proMaj, proMin;
  ControllerMgr server;
  BufferedInputStream in;
  Message inMsg;
  /**
   * Receive buffer; handleInput may swap it for a larger array when saved leftover bytes plus a
   * new read exceed its length, and later reads then fill the larger array.
   */
  byte[] buf = new byte[4124];
  /**
   * Scan position within buf; reset to 0 after every read and moved past each message once it is
   * answered.
   */
  int bufPos = 0;
  /**
   * Bytes of a message that had not fully arrived, held until the next read and then placed in
   * front of the new bytes.
   */
  byte[] leftbytes = null;
  int readbytes;
  /**
   * Set by a pass-through that changed device state; run sends notifyUpdateData for notifyUpdateID
   * once the current read is handled, then clears all three.
   */
  boolean notifyUpdate = false;
  byte[] notifyUpdateData;
  int notifyUpdateID = 0;
  
  /**
   * shutdown ends the read loop; shutdownop is 1 or 2 when a reset/shutdown command was accepted
   * and 0 otherwise.
   */
  boolean shutdown = false;
  int shutdownop = 0;
  
  /**
   * Set by the agent password or the proxy key; required by the commands that change agent
   * settings.
   */
  boolean isAgentAuthenticate = false;
  
  /**
   * Set when the lock password is "guest"; pass-through requests are then filtered by
   * isGuestPermit.
   */
  boolean asGuest = false;
  ArrayList scsiDevices = new ArrayList();
  
  /**
   * Together these form the "ip:port" text stored as the lock holder, compared on unlock, force
   * lock and releaseLocker; they are set at login.
   */
  String clientIP;
  int clientPort;
  
  /**
   * When set, pass-through commands skip the lock/password check.
   */
  boolean isProxyAuthenticate = false;
  /**
   * When true, run skips the header CRC check and treats every framed message as valid.
   */
  boolean useSSL = false;
  
  boolean VDSINIT = false;
  
  /**
   * With serial number 0, pass-through ops above this value are sent to VDS rather than to a
   * controller.
   */
  final int VDS_CODE = 0x90;
  int vcc = 3; 
  
  /**
   * The thread is named after the remote address and placed in the given group; the streams are
   * opened later in run.
   */
  public ClientHandler(Socket so,ControllerMgr server,ThreadGroup parent,boolean usessl){    
    super(parent,so.getInetAddress().toString());
    this.so = so; 
    this.server = server;   
    this.useSSL = usessl;
  }
  
  /**
   * Linear search returning the first cached device with the same path, id and lun, or null when
   * none matches.
   */
  public SCSIDevice getHostSCSIDevice(int path,int id,int lun){
  	SCSIDevice rc = null;
  	
  	Iterator i = scsiDevices.iterator();
  	while(i.hasNext()){
  		SCSIDevice dev = (SCSIDevice)i.next();
  		if(dev.path == path && dev.id == id && dev.lun == lun){
  			rc = dev;
  			break;
  		}  		  		
  	}
  	
  	return rc;
  }
  
  /**
   * Appends to the cache without clearing it, so callers clear first when they want a fresh list.
   */
  public void getHostSCSIDeviceList(){
  	scsiDevices.addAll(server.getHostSCSIDevice());		  	
  }
  
  /**
   * The password length is one byte at offset 40 and the text follows from offset 41; it is
   * compared as a String built with the platform charset against the stored agent password.
   * Success sets isAgentAuthenticate, which the config-changing handlers check.
   */
  private int handleAgentAuthenticate() {
    int rc = Code.ok;
    
    if(!isLogin) {
    	rc = Code.not_logged_in;
    	return rc;
    } 
    
    int len = inMsg.msg[40];    
    byte[] pwd = new byte[len];
    System.arraycopy(inMsg.msg,41, pwd, 0,len);
    if(!AgentProperty.getValue(AgentProperty.AGENT_PASSWD).equals(new String(pwd))){
      rc = Code.password_mismatch;
      return rc;
    } else {
    	isAgentAuthenticate = true;
    	outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);
    }
    
    return rc;
    
  }
  
  /**
   * Needs both login and prior agent authentication; the new password uses the same layout as
   * handleAgentAuthenticate (length byte at 40, text from 41) and takes effect at once for later
   * authentications.
   */
  private int handleAgentSetPWD() {
    int rc = Code.ok;
    
    if(!isLogin) {
    	rc = Code.not_logged_in;
    	return rc;
    } 
    if(!isAgentAuthenticate){
      rc = Code.agent_not_authenticated;
      return rc;
    }
    
    int len = inMsg.msg[40];
    byte[] pwd = new byte[len];
    System.arraycopy(inMsg.msg,41, pwd, 0,len);
    AgentProperty.setValue(AgentProperty.AGENT_PASSWD,new String(pwd));    
    outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);
    
    return rc;
  }
  
  /**
   * Checks, in order, login, a known serial number, then the password: its length comes from
   * getValue(2048), a 4-byte password index from offset 44 and the bytes from offset 52. Any
   * non-ok result from checkPW becomes password_mismatch; success sets isPWOK, which file access,
   * log clearing and locked pass-through rely on.
   */
  private int handleAuthenticate() {
    int rc = Code.ok; 
    if(!isLogin) {
    	rc = Code.not_logged_in;
    	return rc;
    } 

    int serialNum = inMsg.getValue(512);
    if (!server.isGoodDeviceId(serialNum)) {
      rc = Code.invalid_device_id;
      return rc;
    }    
    int len = inMsg.getValue(2048);
    byte[] pwd = new byte[len];
    
    int pwIndex = Tool.getInt(inMsg.msg,44,4);
    
    System.arraycopy(inMsg.msg,52, pwd, 0,len);
    if(server.checkPW(pwd,serialNum,pwIndex)!=Code.ok){
      rc = Code.password_mismatch;
      return rc;
    } else{
      isPWOK = true;
      outMsgBytes = MessageMgr.createAuthenticateMsg(inMsg,serialNum);
    }
    
    return rc;
  }
  
  private int handleAutoDiscovery() {
    int rc = Code.ok; 
    if(!isLogin) {
    	rc = Code.not_logged_in;
    	return rc;
    } 
    if(!isAgentAuthenticate){
      rc = Code.agent_not_authenticated;
      return rc;
    }
    byte[] ip = new byte[4];
    String ips = "";
    System.arraycopy(inMsg.msg,40,ip,0,4);
    for(int i =0;i < 4;i++){
      ips += Integer.toString(ip[i] & 0xFF);
      if(i<3){
        ips += ".";
      }
    }
    AgentProperty.setValue(AgentProperty.AGENT_AUTOLISTENIP,ips);
    AgentProperty.setValue(AgentProperty.AGENT_AUTOLISTENPORT,Tool.getInt(inMsg.msg,44,2));
    
    outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);
    
    return rc;
  }
  
  /**
   * Checks run in order: login, known serial, isPWOK, then an active event manager for that
   * serial.
   */
  private int handleClearLog() {
    int rc = Code.ok; 
    
    if(!isLogin) {
    	rc = Code.not_logged_in;
    	return rc;
    } 

    int serialNum = inMsg.getValue(512);
    if (!server.isGoodDeviceId(serialNum)) {
      rc = Code.invalid_device_id;
      return rc;
    }

    if(!isPWOK){
      rc = Code.not_authenticated;
      return rc;
    }
    
    EvtMgr evtMgr = server.getEvtMgrBySn(serialNum);      
    if(evtMgr == null){
      rc = Code.agent_not_in_active_mode;
      return rc;
    }
    // An sIndex of 0 is passed straight to clearLog; otherwise it must lie in (agentLogIndex,
    // agentIndex], e.g. with 10 and 50, the values 10 and 51 are rejected while 11 and 50 pass.
    long sIndex = inMsg.getValueL(1024);
    
    if(sIndex!=0 && (sIndex <= evtMgr.agentLogIndex || sIndex > evtMgr.agentIndex)){
      rc = Code.invalid_data;
      return rc;
    }
    
    
    evtMgr.clearLog(sIndex);            
    outMsgBytes = MessageMgr.createClearLogMsg(inMsg, evtMgr.agentIndex,sIndex,serialNum);
    
    return rc;
  }
  
  /**
   * Unlike handleLock, this takes the lock even when another client holds it, after the same
   * password check; checkPW's own code is returned on failure, with no mapping to
   * password_mismatch.
   */
  private int handleForceLock(){
    int rc = Code.ok;
    if(!isLogin) {
    	rc = Code.not_logged_in;
    	return rc;
    } 
    int serialNum = inMsg.getValue(512);
    if (!server.isGoodDeviceId(serialNum)) {
      rc = Code.invalid_device_id;
      return rc;
    }
    int len = inMsg.getValue(2048);
    int pwIndex = Tool.getInt(inMsg.msg,44,4);
    byte[] pwd = new byte[len];
    if(len!=0){
      System.arraycopy(inMsg.msg,52,pwd,0,len);
    }
    
    if((rc = server.checkPW(pwd,serialNum,pwIndex))!=Code.ok){
      return rc;
    } else {
      isPWOK = true; 
      // A different previous holder is notified of the change, and the reply carries that holder,
      // or null when the device was free.
      Object locker = server.Locker.get(new Integer(serialNum));
      if(locker!=null && !locker.equals(clientIP+":"+clientPort)){
        server.notifyLockHolderChange(locker.toString(),clientIP+":"+clientPort,serialNum);
      }
      server.Locker.put(new Integer(serialNum),clientIP+":"+clientPort);           
      outMsgBytes = MessageMgr.createForceLockMsg(inMsg, serialNum,locker==null?null:locker.toString());
    }
    return rc;
  }
  
  private int handleGetAllComm() {
    int rc = Code.ok;
    if(!isLogin) {
    	rc = Code.not_logged_in;
    	return rc;
    } 
    outMsgBytes = MessageMgr.createGetAllCommMsg(inMsg,Agent.controller);    
    return rc;
  }
    
  private int handleGetAllCommCount() {
    int rc = Code.ok;
    if(!isLogin) {
    	rc = Code.not_logged_in;
    	return rc;
    } 
    outMsgBytes = MessageMgr.createGetAllCommCountMsg(inMsg);    
    return rc;
  }
  
  private int handleGetConfigInfor() {
    int rc = Code.ok;
    if(!isLogin) {
    	rc = Code.not_logged_in;
    	return rc;
    } 
    // Reports the agent's settings along with the count of controllers that are alive.
    outMsgBytes = MessageMgr.createAgentGetConfigMsg(inMsg,Agent.evtMgr,Agent.getAliveCountOfController());    
    return rc;
  }
  
  /**
   * VDS clients read from the agent's VDS event manager with serial 0 and no device check; other
   * clients need a known serial and an active event manager.
   */
  private int handleGetEvent() {
    int rc = Code.ok;
    if(!isLogin) {
    	rc = Code.not_logged_in;
    	return rc;
    } 
    
    if(clientID == Code.VDS){
      Index index = new Index(0L);
      // The reply size from getValue(16), less 8 and divided by 152, gives the event count asked
      // for; e.g. 1528 gives (1528 - 8) / 152 = 10.
      int outSize = inMsg.getValue(16); 
      int count = (outSize - 8)/152;
      long sIndex = inMsg.getValueL(1024);
      byte[] events = server.agent.vdsEvtMgr.passEvents(sIndex,count,index);      
      outMsgBytes = MessageMgr.createGetEventMsg(inMsg,events,index,0);
    } else {
        
        int serialNum = inMsg.getValue(512);
        if (!server.isGoodDeviceId(serialNum)) {
          rc = Code.invalid_device_id;
          return rc;
        }
        
        Index index = new Index(0L);
        int outSize = inMsg.getValue(16); 
        int count = (outSize - 8)/152;
        long sIndex = inMsg.getValueL(1024);
        
        EvtMgr evtMgr = server.getEvtMgrBySn(serialNum);
        if(evtMgr == null){
          System.out.println("agent_not_in_active_mode 2");
          rc = Code.agent_not_in_active_mode;
          return rc;
        }
        
        // index starts at 0 and is handed to passEvents and then to the reply builder; the login
        // protocol version is passed so events match the client's version.
        byte[] events = evtMgr.passEvents(sIndex,count,index,proMaj,proMin);
        outMsgBytes = MessageMgr.createGetEventMsg(inMsg,events,index,serialNum);     
    }
   return rc;    
  } 

  private int handleGetEventIdx(){
    int rc = Code.ok;
    
    if(!isLogin) {
    	rc = Code.not_logged_in;
    	return rc;
    } 
    
    int serialNum = inMsg.getValue(512);
    if (!server.isGoodDeviceId(serialNum)) {
      rc = Code.invalid_device_id;
      return rc;
    }
    EvtMgr evtMgr = server.getEvtMgrBySn(serialNum);
    if(evtMgr == null){
      rc = Code.agent_not_in_active_mode;
      return rc;
    }
    int controllIndex = server.getControllerIndexBySn(serialNum);
    // Reports the manager's current indexes together with this session's acknowledged index for
    // the controller slot that owns the serial.
    outMsgBytes = MessageMgr.createRegisterMsg(inMsg,evtMgr.agentIndex,ackIndex[controllIndex],evtMgr.agentSIndex,evtMgr.agentLogIndex,serialNum);
    return rc;
  }
  
  private int handleGetHostDeviceInfor(){
    int rc = Code.ok;
    if(!isLogin) {
    	rc = Code.not_logged_in;
    	return rc;
    } 
    // The cache is filled only when empty here, whereas the device-list command always refreshes
    // it.
    if(scsiDevices.size() == 0){
      getHostSCSIDeviceList();
    }
    // Path, id and lun are single bytes at offsets 40, 41 and 42; no cached match gives
    // invalid_data.
    int path = Tool.getInt(inMsg.msg,40,1);
    int id = Tool.getInt(inMsg.msg,41,1);
    int lun = Tool.getInt(inMsg.msg,42,1);
    SCSIDevice dev = null;
    if((dev = getHostSCSIDevice(path,id,lun)) == null){
      rc = Code.invalid_data;
      return rc;
    }
    outMsgBytes = MessageMgr.createAgentGetHostDeviceInfor(inMsg,dev);
    return rc;
  }
  
  private int handleGetHostDeviceList(){
    int rc = Code.ok;
    if(!isLogin) {
    	rc = Code.not_logged_in;
    	return rc;
    } 
    scsiDevices.clear();
    getHostSCSIDeviceList();
    outMsgBytes = MessageMgr.createAgentGetHostDeviceList(inMsg,scsiDevices);
    return rc;
  }
  
  private int handleGetHostDirView(){
    int rc = Code.ok;
    if(!isLogin) {
    	rc = Code.not_logged_in;
    	return rc;
    } 
    if(!isPWOK){
      rc = Code.not_authenticated;
      return rc;
    }
    // The path length is 2 bytes at offset 40, the view type 1 byte at 42, and the path text
    // starts at 44; a null reply from MessageMgr becomes invalid_data.
    int dirlen = Tool.getInt(inMsg.msg,40,2);
    int type = Tool.getInt(inMsg.msg,42,1);
    String dir = new String(Tool.getByte(inMsg.msg,44,dirlen));
    outMsgBytes = MessageMgr.createAgentGetHostDirView(inMsg,dir,type);
    if(outMsgBytes == null){
      rc = Code.invalid_data;
    }
    return rc;
  }
  
  private int handleGetHostName(){
    int rc = Code.ok;
    if(!isLogin) {
    	rc = Code.not_logged_in;
    	return rc;
    } 
    outMsgBytes = MessageMgr.createAgentGetHostName(inMsg);
    if(outMsgBytes == null){
      rc = Code.invalid_data;
    }
    return rc;
  }
  
	/**
	 * Returns true with inMsg set when a whole message lies at or after bufPos; run answers it,
	 * moves bufPos past it and calls again until this returns false.
	 */
	private boolean handleInput(){
		boolean rc = false;		
	
		// Bytes saved from the previous read must come first, so the new bytes are copied aside,
		// the saved ones moved to the front, and the new ones appended after them.
		if(leftbytes != null){
			System.out.println("has left");
			byte[] temp = new byte[readbytes];			
			System.arraycopy(buf,0,temp,0,temp.length);
			if(readbytes + leftbytes.length > buf.length)
				buf = new byte[readbytes + leftbytes.length];			
			
			System.arraycopy(leftbytes,0,buf,0,leftbytes.length);		
			System.arraycopy(temp,0,buf,leftbytes.length,temp.length);
			readbytes += leftbytes.length;
			leftbytes = null;			
		} 
		// scan for the message marker followed by a complete header and payload
		while(bufPos < readbytes){					
			// Bytes before a 2-byte marker are skipped one at a time.
			if(Tool.getInt(buf,bufPos,2) == Code.Magic_Code){
				// More than 40 bytes must follow the marker before the 4-byte payload size at
				// offset 20 is read.
				if(readbytes - bufPos > 40){
					int inSize =  Tool.getInt(buf,bufPos + 20,4);
					// The whole message is the payload size plus 44; a size of 100 needs 144 bytes
					// from the marker.
					if(readbytes - bufPos >= inSize + 44){						
					  byte[] cmdbuf = new byte[inSize + 44];
 	          System.arraycopy(buf,bufPos,cmdbuf,0,cmdbuf.length);
            inMsg = new Message(cmdbuf);
						rc = true;
						return rc;
					}
				} 
				break; // not all here yet: keep the rest from this marker
			}
			bufPos++;
		}

		// The unscanned tail from the marker onward is kept for the next read; if the scan reached
		// the end, nothing is kept.
		if(bufPos < readbytes){
			leftbytes = new byte[readbytes - bufPos];
			System.arraycopy(buf,bufPos,leftbytes,0,leftbytes.length);			
		} else if(bufPos == readbytes)
			leftbytes = null;   	
		
		return rc;
	}

  
   /**
    * If anyone already holds the lock, including this client, the reply only names the holder and
    * rc stays ok; no password is checked and nothing changes.
    */
   private int handleLock(){
    int rc = Code.ok;
    
    if(!isLogin) {
    	rc = Code.not_logged_in;
    	return rc;
    } 
    
    int serialNum = inMsg.getValue(512);
    if (!server.isGoodDeviceId(serialNum)) {
      rc = Code.invalid_device_id;
      return rc;
    }
    
    
    Object locker = server.Locker.get(new Integer(serialNum));
    if(locker != null){
        outMsgBytes = MessageMgr.createLockMsg(inMsg, serialNum,locker.toString());      
        return rc;
    } else {
      int len = inMsg.getValue(2048);
      int pwdIndex = Tool.getInt(inMsg.msg,44,4);
      byte[] pwd = new byte[len];
      if(len!=0){
        System.arraycopy(inMsg.msg,52,pwd,0,len);
      }
      // The password "guest", in any letter case, grants guest mode without checkPW and leaves
      // isPWOK unset; any other password must pass checkPW.
      if(new String(pwd).equalsIgnoreCase("guest")){
        asGuest = true;              
      } else if((rc = server.checkPW(pwd,serialNum,pwdIndex))!=Code.ok){
        return rc;
      } else {
        isPWOK = true;
      }
      // The lock for this serial is stored under this client's "ip:port", which unlock, force lock
      // and releaseLocker match against.
      server.Locker.put(new Integer(serialNum),clientIP+":"+clientPort);
      outMsgBytes = MessageMgr.createLockMsg(inMsg, serialNum,null);      
    }
    return rc;
  }
  private int handleLogin(){
    int rc = Code.ok;
    // Version bytes at offsets 42 and 43 are compared against the agent's own major and minor
    // version, major first.
    proMaj = inMsg.msg[42];
    proMin = inMsg.msg[43];

    // reject clients whose protocol version is newer than 3.4
    if(proMaj > Agent.PRO_MAJOR || (proMaj == Agent.PRO_MAJOR && proMin > Agent.PRO_MINOR)){
      rc = Code.unsupported_protocol_version;
      return rc;
    }
    // The client type byte at offset 40 decides VDS versus NPC behaviour in later handlers.
    clientID = inMsg.msg[40];
    setClientIP();
      isLogin = true;
      // Each alive controller's slot starts at its current agentIndex, so only later events count
      // as unacknowledged; dead slots stay 0, and a repeated login resets every slot.
      ackIndex = new long[Agent.numOfController];
      for(int i =0; i < ackIndex.length;i++){
        if(Agent.evtMgr[i]!=null && Agent.evtMgr[i].isAlive()){
          ackIndex[i] = Agent.evtMgr[i].agentIndex;
        } 
      }         
      outMsgBytes = MessageMgr.createLoginMsg(inMsg, proMaj, proMin);
    return rc;
  }
  
  private int handleLogout(){
    int rc = Code.ok;
    if(!isLogin) {
    	rc = Code.not_logged_in;
    	return rc;
    } 
    
    // Only builds the reply; the session flags and held locks stay as they are.
    outMsgBytes = MessageMgr.createLogoutMsg(inMsg);
    return rc;
  }
  /**
   * chkPW is true for PassThrough and false for NdPassThrough.
   */
  private int handleNdPassThrough(boolean chkPW){    
    int rc = Code.ok;
    if(!isLogin) {
    	rc = Code.not_logged_in;
    	return rc;
    } 
    int serialNum = inMsg.getValue(512);
    // Serial 0 with an op (2 bytes at offset 50) above VDS_CODE goes to VDS, skipping lock, guest
    // and update checks.
    if(serialNum == 0 && Tool.getInt(inMsg.msg,50,2)>VDS_CODE){
      if(!server.agent.isSupportVDS){
        rc = Code.not_supported_platform;
        return rc;
      }
      // The payload starts at offset 48 and its length is getValue(32) minus 8.
      int inSize = inMsg.getValue(32) - 8;
      byte[] passIn = new byte[inSize];
      System.arraycopy(inMsg.msg,48,passIn,0,inSize);
      byte[] passOut =  server.sendVDSCmd(passIn,inSize);
      outMsgBytes = MessageMgr.createNdPassThroughMsg(inMsg,passOut);          
    } else {
    
      if (!server.isGoodDeviceId(serialNum)) {
        rc = Code.invalid_device_id;
        return rc;
      }      
      // A proxy-authenticated session skips the password check; otherwise a checked command needs
      // isPWOK or guest mode, and failing that returns not_locked.
      if(isProxyAuthenticate){
        chkPW = false;
      }
      if(chkPW){
        if(!isPWOK && !asGuest){
          rc = Code.not_locked;
          return rc;
        }
      }
      if(asGuest && !isGuestPermit(inMsg.msg)){
        rc = Code.guest_not_permit;
        return rc;
      }
      
      int inSize = inMsg.getValue(32) - 8;
      int outSize = inMsg.getValue(16);
      byte[] passIn = new byte[inSize];
      System.arraycopy(inMsg.msg,48,passIn,0,inSize);
      int[] rsp = new int[1];
      byte[] passOut = null;
      // Op 8 with byte 52 equal to 1 and byte 56 equal to 0 or 2 is sent in mode 2 instead of 0.
      // If no reply comes back and rsp holds -30, the socket is closed and rc stays ok with no
      // reply built.
      if(Tool.getInt(inMsg.msg,50,2) == 8 
        && Tool.getInt(inMsg.msg,52,1) == 1 
        && (Tool.getInt(inMsg.msg,56,1)==0 || Tool.getInt(inMsg.msg,56,1)==2)){
          passOut = server.NdPassThrough(passIn,outSize,serialNum,rsp,2);
          if(passOut==null){
            if(rsp[0]==-30){
              try{
                so.close();
              } catch(Exception e){}
            } else {
              System.out.println("agent no response from shutdown/reset");
              rc = Code.agent_not_in_active_mode;
            }            
            return rc;
          }
          
      } else {
        // In the normal mode, a null reply with rsp -30 gives agent_busy; any other null reply
        // gives agent_not_in_active_mode.
        passOut = server.NdPassThrough(passIn,outSize,serialNum,rsp,0);
        if(passOut==null){
          if(rsp[0]==-30){
            rc = Code.agent_busy;
          } else {
            System.out.println("agent no response");
            rc = Code.agent_not_in_active_mode;
          }
          return rc;
        }
      }
      // needNotifyUpdate also fills notifyUpdateData, which run sends after the current read is
      // handled.
      if(needNotifyUpdate(inMsg.msg)){
        notifyUpdate = true;
        notifyUpdateID = serialNum;
      }
    outMsgBytes = MessageMgr.createNdPassThroughMsg(inMsg,passOut);
    }
    return rc;
  }

	/**
	 * Registers this handler with every alive controller and replies with one 12-byte record each:
	 * serial, acknowledged index and agentIndex, 4 bytes apiece. That order differs from the
	 * 24-byte records of handleRegister.
	 */
	private int handleNewRegister(){
	  int rc = Code.ok;
	  
	  if(!isLogin) {
    	rc = Code.not_logged_in;
    	return rc;
    } 
    Vector indexs = new Vector();
	  
	  int[] aliveIndex = Agent.getAliveControllerIndex();
  	for(int i =0; i < aliveIndex.length;i++){
        byte[] index = new byte[12];
        EvtMgr evtMgr = Agent.evtMgr[aliveIndex[i]];
        server.registerEvents(this,evtMgr.serialNum);   
        Tool.setValue(index,evtMgr.serialNum,0,4);
        Tool.setValue(index,ackIndex[aliveIndex[i]],4,4);
        Tool.setValue(index,evtMgr.agentIndex,8,4);        
        indexs.addElement(index);        
      }
    outMsgBytes = MessageMgr.createNewRegisterMsg(inMsg,indexs);
	  
	  return rc;	  
	}
	/**
	 * Unregisters from every alive controller; each record is just the 4-byte serial.
	 */
	private int handleNewUnRegister(){
	  int rc = Code.ok;
	  
	  if(!isLogin) {
    	rc = Code.not_logged_in;
    	return rc;
    } 
    Vector indexs = new Vector();
	  
	  int[] aliveIndex = Agent.getAliveControllerIndex();
  	for(int i =0; i < aliveIndex.length;i++){
        byte[] index = new byte[4];
        EvtMgr evtMgr = Agent.evtMgr[aliveIndex[i]];
        server.unRegisterEvents(this,evtMgr.serialNum);           
        Tool.setValue(index,evtMgr.serialNum,0,4);      
        indexs.addElement(index);             
      }
	 outMsgBytes = MessageMgr.createNewUnRegisterMsg(inMsg,indexs);
	  return rc;	
	}
	
	private int handleNotificationAck(){
	  int rc = Code.ok;
	  
	  if(!isLogin) {
    	rc = Code.not_logged_in;
    	return rc;
    } 
    int serialNum = inMsg.getValue(512);
    if (!server.isGoodDeviceId(serialNum)) {
      rc = Code.invalid_device_id;
      return rc;
    }
    
    // Only NPC clients may acknowledge.
    if(clientID!=Code.NPC){
      rc = Code.invalid_client;
      return rc;
    }
    
    EvtMgr evtMgr = server.getEvtMgrBySn(serialNum);
    
    if(evtMgr == null){
      System.out.println("agent_not_in_active_mode 3");
      rc = Code.agent_not_in_active_mode;
      return rc;
    }
    int controllerIndex = server.getControllerIndexBySn(serialNum);
    
    // The acknowledged index may not go back or pass the newest event: with ackIndex 20 and
    // agentIndex 30, 19 and 31 are rejected while 20 through 30 are stored.
    long npcIndex = inMsg.getValueL(16384);
    
    if(npcIndex > evtMgr.agentIndex || npcIndex < ackIndex[controllerIndex]){
      rc = Code.invalid_data;    
      return rc;
    }
    	    	      
	  ackIndex[controllerIndex] = npcIndex;
		
		outMsgBytes = MessageMgr.createNotificationAckMsg(inMsg,ackIndex[controllerIndex],serialNum);
	  
	  return rc;	    
	}
	
	
	
	private int handlePort(){
	
    int rc = Code.ok;
    if(!isLogin) {
    	rc = Code.not_logged_in;
    	return rc;
    } 
    
    
    if(!isAgentAuthenticate){
      rc = Code.agent_not_authenticated;
      return rc;
    }
    
    // The new default port is the 2-byte value at offset 40.
    AgentProperty.setValue(AgentProperty.AGENT_DEFAULTPORT,Tool.getInt(inMsg.msg,40,2));
    
    outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);
   
    return rc;	    
	
	}
	
	private int handleProxyKeyAuthenticate(){
    int rc = Code.ok;
    if(!isLogin) {
    	rc = Code.not_logged_in;
    	return rc;
    } 
    
    // Key length is one byte at offset 40 and the key bytes start at 44; they are reversed before
    // the BigInteger is built, which reads big-endian two's complement.
    int byteLen = Tool.getInt(inMsg.msg,40,1);
    byte[] key = new byte[byteLen];
    System.arraycopy(inMsg.msg,44,key,0,key.length);
    // the decrypted key must equal the client's IPv4 address as a number
    BigInteger deckey = server.rsa.decrypt(new BigInteger(Tool.reverse(key)));
    byte[] ip = so.getInetAddress().getAddress();
    // The remote IPv4 address's four bytes, read through Tool.getLong, give the number the
    // decrypted key is compared against.
    BigInteger value = new BigInteger(String.valueOf(Tool.getLong(ip,0,4)));
    if(!deckey.equals(value)){
      rc = Code.password_mismatch;
      // A failed key clears both flags, so an earlier successful authentication is lost too.
      isAgentAuthenticate = false;
      isProxyAuthenticate = false;
      return rc;
    } 
    isAgentAuthenticate = true;
    isProxyAuthenticate = true;
    outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);
    return rc;
	
	}
	
	private int handlePullPeriod(){
	  int rc = Code.ok;
	  if(!isLogin) {
    	rc = Code.not_logged_in;
    	return rc;
    } 
    
    if(!isAgentAuthenticate){
      rc = Code.agent_not_authenticated;
      return rc;
    }
    
    // Serial 0 sets the agent-wide default; any other serial must be known and active and sets
    // that manager's period.
    int serialNum = inMsg.getValue(512);
    int pull = Tool.getInt(inMsg.msg,44,2);
    
    if(serialNum == 0){
      AgentProperty.setValue(AgentProperty.AGENT_DEFAULTEVTPULLTIME,pull);
    } else {
      if (!server.isGoodDeviceId(serialNum)) {
        rc = Code.invalid_device_id;
        return rc;
      }
      EvtMgr evtMgr = server.getEvtMgrBySn(serialNum);
      if(evtMgr == null){
        rc = Code.agent_not_in_active_mode;
        return rc;
      }
      // A period of 0 means fall back to the stored default, parsed from the property text.
      if(pull == 0)
        evtMgr.pullPeriod = Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTEVTPULLTIME));
      else
        evtMgr.pullPeriod = pull;
    }
        
    outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);
    return rc;
	}
	
	private int handleQueryMode() {
    int rc = Code.ok;
    if(!isLogin) {
    	rc = Code.not_logged_in;
    	return rc;
    } 
    outMsgBytes = MessageMgr.createQueryMsg(inMsg);    
    return rc;
  }
	
	private int handleReadFile(){
    int rc = Code.ok; 
    if(!isLogin) {
    	rc = Code.not_logged_in;
    	return rc;
    } 
    if(!isPWOK){
      rc = Code.not_authenticated;
      return rc;
    }
    // The file name is 12 bytes at offset 40; the start position comes from getValue(4096) and the
    // requested length from getValue(8192).
    byte[] fileName = new byte[12];
    System.arraycopy(inMsg.msg,40,fileName,0,12);
    int startPos = inMsg.getValue(4096);
    int[] dataLen = new int[1]; 
    long[] fileSize = new long[1];
    dataLen[0] = inMsg.getValue(8192);
    // dataLen and fileSize are passed as one-element arrays and read back after the call for the
    // reply; a null result becomes file_not_exist.
    byte[] data = server.readFile(fileName,startPos,dataLen,fileSize);
    if (data == null) {
      rc = Code.file_not_exist;
      return rc;
    }
    
    outMsgBytes = MessageMgr.createReadFileMsg(inMsg,data,dataLen[0],fileSize[0]);
    return rc;
  }
	
	
 private int handleRegister() {      
    int rc = Code.ok;
    Vector indexs = new Vector();
    
    if(!isLogin) {
    	rc = Code.not_logged_in;
    	return rc;
    } 
    
    // A VDS client gets the VDS manager's indexes with an acknowledged index of 0 and registers
    // under serial 0.
    if(clientID == Code.VDS){
      outMsgBytes = MessageMgr.createRegisterMsg(inMsg,server.agent.vdsEvtMgr.agentIndex,0L,server.agent.vdsEvtMgr.agentSIndex,server.agent.vdsEvtMgr.agentLogIndex,0);
      server.registerEvents(this,0);
      
    } else {
    	int serialNum = inMsg.getValue(512);
    	
    	// Serial -1 means every alive controller: each gets a 24-byte record of serial,
    	// agentIndex, acknowledged index, agentSIndex and agentLogIndex, 4 bytes apiece with the
    	// last 4 left zero.
    	if(serialNum == -1){
    	  int[] aliveIndex = Agent.getAliveControllerIndex();
       	for(int i =0; i < aliveIndex.length;i++){
           byte[] index = new byte[24];
           EvtMgr evtMgr = Agent.evtMgr[aliveIndex[i]];
           server.registerEvents(this,evtMgr.serialNum);           
           Tool.setValue(index,evtMgr.serialNum,0,4);
           Tool.setValue(index,evtMgr.agentIndex,4,4);
           Tool.setValue(index,ackIndex[aliveIndex[i]],8,4);
           Tool.setValue(index,evtMgr.agentSIndex,12,4);
           Tool.setValue(index,evtMgr.agentLogIndex,16,4);
           
           indexs.addElement(index);              
        }       
        outMsgBytes = MessageMgr.createRegisterMsg(inMsg,indexs);
    	} else {
            if (!server.isGoodDeviceId(serialNum)) {
              rc = Code.invalid_device_id;
              return rc;
            }
            
            EvtMgr evtMgr = server.getEvtMgrBySn(serialNum);
            if(evtMgr == null){
              rc = Code.agent_not_in_active_mode;
              return rc;
            }
            int controllIndex = server.getControllerIndexBySn(serialNum);
            
            outMsgBytes = MessageMgr.createRegisterMsg(inMsg,evtMgr.agentIndex,ackIndex[controllIndex],evtMgr.agentSIndex,evtMgr.agentLogIndex,serialNum);
            server.registerEvents(this,serialNum);        
    	}
    }
    
    return rc;
  }
	
	private int handleResetShutdown(){
	  int rc = Code.ok;
	  if(!isLogin) {
    	rc = Code.not_logged_in;
    	return rc;
    } 
    
    
    if(!isAgentAuthenticate){
      rc = Code.agent_not_authenticated;
      return rc;
    }
    
    
    // Only op 1 or 2 is accepted. The reply is still written, and any further messages from the
    // same read are still handled, before run sees shutdown and leaves its loop.
    shutdownop = Tool.getInt(inMsg.msg,40,2);
    
    if(shutdownop !=1 && shutdownop != 2){
      shutdownop = 0;
      rc = Code.invalid_command;
      return rc;
    }
    
    shutdown = true;
    outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);
    
    return rc;
	}
	
	private int handleSSL(){
	  int rc = Code.ok;
	  if(!isLogin) {
    	rc = Code.not_logged_in;
    	return rc;
    } 
    if(!isAgentAuthenticate){
      rc = Code.agent_not_authenticated;
      return rc;
    }
      
    // Only bit 0 of byte 40 is used as the SSL switch.
    AgentProperty.setValue(AgentProperty.AGENT_SSLENABLE,(Tool.getInt(inMsg.msg,40,1) & 1)==1);
    outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);
    return rc;
	}
	
	private int handleSaveConfigInfor(){
	  int rc = Code.ok;
	  if(!isLogin) {
    	rc = Code.not_logged_in;
    	return rc;
    } 

    if(!isAgentAuthenticate){
      rc = Code.agent_not_authenticated;
      return rc;
    }
      
    // Layout: SSL bit in byte 40, port at 42, listen IP at 44 to 47, listen port at 48 and pull
    // time at 50; unlike handlePullPeriod, a pull time of 0 is stored as given.
    AgentProperty.setValue(AgentProperty.AGENT_SSLENABLE,(Tool.getInt(inMsg.msg,40,1) & 1)==1);
    AgentProperty.setValue(AgentProperty.AGENT_DEFAULTPORT,Tool.getInt(inMsg.msg,42,2));
    byte[] ip = new byte[4];
    String ips = "";
    System.arraycopy(inMsg.msg,44,ip,0,4);
    for(int i =0;i < 4;i++){
      ips += Integer.toString(ip[i] & 0xFF);
      if(i<3){
        ips += ".";
      }
    }
    AgentProperty.setValue(AgentProperty.AGENT_AUTOLISTENIP,ips);
    AgentProperty.setValue(AgentProperty.AGENT_AUTOLISTENPORT,Tool.getInt(inMsg.msg,48,2));
    AgentProperty.setValue(AgentProperty.AGENT_DEFAULTEVTPULLTIME,Tool.getInt(inMsg.msg,50,2));
    outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);
    
    return rc;
	}	
	
	private int handleUnLock(){
    int rc = Code.ok;
    if(!isLogin) {
    	rc = Code.not_logged_in;
    	return rc;
    } 
    
    int serialNum = inMsg.getValue(512);
    if (!server.isGoodDeviceId(serialNum)) {
      rc = Code.invalid_device_id;
      return rc;
    }
        
    Object locker = server.Locker.get(new Integer(serialNum));
    if(locker!=null){      
      // Only the holder may unlock. Unlocking clears isPWOK and guest mode, so locked pass-through
      // needs a new lock or authentication afterward.
      if(!locker.equals(clientIP +":" + clientPort)){
        rc = Code.not_lock_holder;
        return rc;
      } 
      isPWOK = false; 
      asGuest = false; 
      server.Locker.remove(new Integer(serialNum));          
      outMsgBytes = MessageMgr.createUnLockMsg(inMsg, serialNum);
    } else {
      rc = Code.not_locked;
      return rc;
    }
    return rc;
  }
	private int handleUnRegister() {
    int rc = Code.ok;
    if(!isLogin) {
    	rc = Code.not_logged_in;
    	return rc;
    } 
    Vector indexs = new Vector();
    int serialNum = inMsg.getValue(512);
  	// Serial -1 unregisters from every alive controller with 4-byte serial records; otherwise the
  	// serial must be known.
  	if(serialNum == -1){
  	  int[] aliveIndex = Agent.getAliveControllerIndex();
    	for(int i =0; i < aliveIndex.length;i++){
    	  byte[] index = new byte[4];
        EvtMgr evtMgr = Agent.evtMgr[aliveIndex[i]];
        server.unRegisterEvents(this,evtMgr.serialNum);           
        Tool.setValue(index,evtMgr.serialNum,0,4);      
        indexs.addElement(index);      
      }
      outMsgBytes = MessageMgr.createUnRegisterMsg(inMsg,indexs);      
    } else {
      if (!server.isGoodDeviceId(serialNum)) {
        rc = Code.invalid_device_id;
        return rc;
      }          
      outMsgBytes = MessageMgr.createUnRegisterMsg(inMsg, serialNum);
      server.unRegisterEvents(this,serialNum);             
    }

    return rc;
  }
	
	/**
	 * Needs no login and builds no reply, so run always answers through createErrorMsg carrying ok
	 * or not_supported_platform.
	 */
	private int handleVDSSupport(){
	  int rc = Code.ok;
	  
	  if(!server.agent.isSupportVDS){
      rc = Code.not_supported_platform;
    }
	
	  return rc;
	}	
	
	
	
	private int handleWriteFile() {
    int rc = Code.ok;
    if(!isLogin) {
    	rc = Code.not_logged_in;
    	return rc;
    } 
    
    if(!isPWOK){
      rc = Code.not_authenticated;
      return rc;
    }
    byte[] fileName = new byte[12];
    System.arraycopy(inMsg.msg,40,fileName,0,12);
    int startPos = inMsg.getValue(4096);
    // Data starts at offset 64 with length getValue(8192); any non-ok result from writeFile is
    // reported as file_not_exist.
    int dataLen = inMsg.getValue(8192);
    byte[] data = new byte[dataLen];
    System.arraycopy(inMsg.msg,64,data,0,data.length);
    rc = server.writeFile(fileName,startPos,dataLen,data);
    if (rc != Code.ok) {
      rc = Code.file_not_exist;
      return rc;
    } else {
      outMsgBytes = MessageMgr.createWriteFileMsg(inMsg);
    }
    return rc;
  }
  
	
	private boolean isGoodStatus(byte[] buf){
    boolean rc = (buf[4] & 255) != 0xFF;
    return rc;
  }
  
  /**
   * Ops are read as 2 bytes at offset 50 and are allowed unless listed here. Ops 2 and 35 pass
   * only when the 2-byte field at 56 is zero, and 53 is always refused because the zero test
   * applies to 35 alone.
   */
  private boolean isGuestPermit(byte[] msg){
    boolean rc = true;
    int op = Tool.getInt(msg,50,2);
    switch(op){
      case 2:
        if(Tool.getInt(msg,56,2)==0)
          break;
        rc = false;
        break;
      case 6:
        rc = false;
        break;
      case 8:
        rc = false;
        break;
      case 18:
        rc = false;
        break;
      case 35:
      case 53:
        if(op == 35 && Tool.getInt(msg,56,2)==0)
          break;
        rc = false;
        break;
      case 51:
      case 52:
      case 55:
      case 99:
      case 100:
      case 101:
      case 102:
        rc = false;
        break;
      case 66:
        rc = false;
        break;
      case 82:
      case 83:
        rc = false;
        break;
      default:
        break;
    }  
    return rc;
  }
  /**
   * Returns true for ops that change device state and, when it does, keeps the first 8 bytes of a
   * notice written through OutputCdataStream in notifyUpdateData.
   */
  private boolean needNotifyUpdate(byte[] msg){
    boolean rc = false;
    ByteArrayOutputStream bs = new ByteArrayOutputStream(16);
    OutputCdataStream out = new OutputCdataStream(bs);
    int op = Tool.getInt(msg,50,2);
    try{
      switch(op){
        case 1:
          // Op 1 qualifies in two forms: bytes 54 and 55 both 1 with byte 59 equal to 43 or 0x2D,
          // or byte 54 equal to 1, byte 55 equal to 2, a 2-byte value 1 at 62 and byte 64 equal to
          // 2.
          if(msg[54]==1 && msg[55]==1 && (msg[59]==43 || msg[59]==0x2D)){
            rc = true;
            out.writeCChar(0);
            out.writeCChar(0);
            out.writeCChar(msg[54]);
            out.writeCChar(msg[55]);
            out.writeCLong(0); 
            out.writeCLong(0);
            break;
          }
          if(msg[54]==1 && msg[55]==2 && Tool.getInt(msg,62,2) == 1 && msg[64] == 2){
            rc = true;
            out.writeCChar(8);
            out.writeCChar(0);
            out.writeCChar(msg[65]);
            out.writeCChar(0);
            out.writeCLong(0); 
            out.writeCLong(0);
            break;
          }
          
          break;
        case 2:
          if(Tool.getInt(msg,56,2) == 0)
            break;
          rc = true;
          out.writeCChar(0);
          out.writeCChar(0);
          out.writeCChar(msg[54]);
          out.writeCChar(msg[55]);
          out.writeCLong(0); 
          out.writeCLong(0);       
          break;
        case 8:
          rc = true;
          out.writeCChar(7);
          out.writeCChar(0);
          out.writeCChar(msg[52]);
          out.writeCChar(msg[56]);
          // The two 4-byte values at 60 and 64 go into the notice only when byte 52 is 0x14 and
          // byte 56 is 1 or 3; otherwise zeros are written.
          if(msg[52]==0x14 && (msg[56]==0x01 || msg[56]==0x03)){
            out.writeCLong(Tool.getInt(msg,60,4)); 
            out.writeCLong(Tool.getInt(msg,64,4));
            }
          else{
            out.writeCLong(0); 
            out.writeCLong(0);
            }
          break;
        case 18:
          rc = true;
          out.writeCChar(1);
          out.writeCChar(0);
          out.writeCChar(msg[52]);
          out.writeCChar(0);
          out.writeCLong(0); 
          out.writeCLong(0);       
          break;
        case 35:
        case 36:
        case 53:
          if(op == 35 && Tool.getInt(msg,56,2) == 0)
            break;
          rc = true;
          out.writeCChar(5);
          out.writeCChar(0);
          out.writeCChar(msg[52]);
          out.writeCChar(msg[53]);
          // Op 36 writes bytes 56 and 58 plus an int in place of the long the other two ops write.
          if(op == 36){
            out.writeCChar(msg[56]);
            out.writeCChar(msg[58]);
            out.writeCInt(0);
          } else 
            out.writeCLong(0);
          out.writeCLong(0);   
          break;
        case 51:
        case 52:
        case 55:
        case 99:
        case 100:
        case 101:
        case 102:
          rc = true;
          out.writeCChar(2);
          out.writeCChar(0);
          out.writeCLong(Tool.getLong(msg,52,4));
          out.writeCInt(0);
          out.writeCLong(0);          
          break;    
        case 66:
          rc = true;
          out.writeCChar(3);
          out.writeCChar(0);
          out.writeCLong(Tool.getLong(msg,52,4));
          out.writeCInt(0);
          out.writeCLong(0);          
          break;     
        case 82:
        case 83:     
          rc = true;
          out.writeCChar(4);
          out.writeCChar(0);
          out.writeCLong(0);
          out.writeCInt(0);
          out.writeCLong(0);      
          break;                        
        // Unlisted ops write nothing and leave rc false.
        default:
          out = null;
          bs = null;
       }
     // Every listed op ends with the op code and a zero, whether or not rc is true.
     if(out!=null){
       out.writeCInt(Tool.getInt(msg,50,2));
       out.writeCInt(0);
     }
     if(rc){
       notifyUpdateData = new byte[8];
       System.arraycopy(bs.toByteArray(),0,notifyUpdateData,0,8);
     }      
    
    } catch(IOException e){
      e.printStackTrace();
    }
      
    return rc;
  }
  
	/**
	 * Removes the first lock whose holder text is this client's "ip:port"; removing through the
	 * values view drops the map entry, done while holding the map's monitor.
	 */
	private void releaseLocker(){
		Collection ips = server.Locker.values();
		synchronized(server.Locker){
			Iterator i = ips.iterator();
			while(i.hasNext()){
			  if((clientIP +":" + clientPort).equals(i.next())){
					i.remove();
					break;
				}
			}			
		}		
	}
  public void run(){    
    try{
      in = new BufferedInputStream(so.getInputStream());
      out = new BufferedOutputStream(so.getOutputStream());
      // Each read may hold several messages or part of one; the inner loop answers every complete
      // message before the next read.
      while(!shutdown){
        // End of stream releases this client's lock and closes the socket.
        if((readbytes = in.read(buf)) == -1){
          System.out.println("Client finish");
          releaseLocker();
          so.close();
          break;
        }
        
        // New bytes start at 0 in buf, and handleInput places any saved partial message in front
        // of them.
        bufPos = 0;
    		while(handleInput()){
    		  outMsgBytes = null;
          int rc;
          if(useSSL){
            rc = Code.ok;
          } else
            rc = inMsg.checkHeaderCRC();

            System.out.println("==========================packet start:=================================");
            Tool.printHexBytes(inMsg.msg);

          if(rc == Code.ok){
            // The opcode comes from inMsg.getValue(2); each handler returns a code and may set
            // outMsgBytes.
            switch(inMsg.getValue(2)){
            
              case Code.GetEvent:                 
                rc = handleGetEvent();
                break;
                
              case Code.PassThrough:
              	rc = handleNdPassThrough(true);
  	            break;  	            
  	          case Code.NdPassThrough:
              	rc = handleNdPassThrough(false);
  	            break;
                
              case Code.LogIn:
                rc = handleLogin();
                break;
              case Code.LogOut:
                rc = handleLogout();
                break;
              case Code.GetEventIdx:
                rc = handleGetEventIdx();
                break;
              case Code.Register:
                rc = handleRegister();
                break;
              case Code.UnRegister:
                rc = handleUnRegister();
                break;
              case Code.GetAllComm:
                rc = handleGetAllComm();
                break;
              case Code.GetAllCommCount:
                rc = handleGetAllCommCount();
                break;
              case Code.NewRegister:
                rc = handleNewRegister();
                break; 
              case Code.NewUnRegister:
                rc = handleNewUnRegister();
                break;  
              case Code.NotificationAck:
                rc = handleNotificationAck();
                break;
              case Code.Authenticate:
                rc = handleAuthenticate();
                break;
              case Code.Lock:
                rc = handleLock();
                break;
              case Code.UnLock:
                rc = handleUnLock();
                break;
              case Code.ClearLog:
                rc = handleClearLog();
                break;
              case Code.ForceLock:
                rc = handleForceLock();
                break;
              case Code.WriteFile:
                rc = handleWriteFile();
                break;
              case Code.ReadFile:
                rc = handleReadFile();
                break;
              case Code.Agent_Reset_Shutdown:
                rc = handleResetShutdown();
                break;
              case Code.Agent_SSL:
                rc = handleSSL();
                break;   
              case Code.Agent_PORT:
                rc = handlePort();
                break;
              case Code.Agent_AutoDiscovery_IP_Port:
                rc = handleAutoDiscovery();
                break;          
              case Code.Agent_Pull_Event_Period:
                rc = handlePullPeriod();
                break;                                
              case Code.QueryMode:
                rc = handleQueryMode();
                break;
              case Code.Agent_Get_Config_Infor:
                rc = handleGetConfigInfor();
                break;
              case Code.Agent_Save_Config_Infor:
                rc = handleSaveConfigInfor();
                break;
              case Code.Agent_Authenticate:
                rc = handleAgentAuthenticate();
                break;
              case Code.Agent_Set_Password:
                rc = handleAgentSetPWD();
                break;
              case Code.Agent_Proxy_Key_Authenticate:
                rc = handleProxyKeyAuthenticate();
                break;
              case Code.Agent_Get_Host_Directory_View:
            	rc = handleGetHostDirView();
            	break;
              case Code.Agent_Get_Host_Device_List:
              	rc = handleGetHostDeviceList();
              	break;
              case Code.Agent_Get_Host_Device_Infor:
                rc = handleGetHostDeviceInfor();
                break;
              case Code.Agent_Get_Host_Name:
                rc = handleGetHostName();
                break;
              case Code.Agent_VDS_Support:
              	rc = handleVDSSupport();
              	break;	
            	case Code.Alive:
            	  // skipped without a reply
            	  bufPos += inMsg.msg.length;
            	  continue;
              default:
                rc = Code.invalid_command;
                break;
            }
          }
          
          // Any failure, or a success with no reply built, is answered through createErrorMsg, so
          // every message except Alive gets exactly one reply.
          if(rc!=Code.ok || outMsgBytes == null){
            outMsgBytes = MessageMgr.createErrorMsg(inMsg,rc);
          }
                  
          Tool.printHexBytes(outMsgBytes);
          System.out.println("...............rc = " + rc);
          System.out.println("==========================packet end:=================================");
    			out.write(outMsgBytes);
          out.flush();
          
          // Moves past the answered message so handleInput scans from the next byte.
          bufPos += inMsg.msg.length; 
		    }
		    
		    // Sent once per read and only for the last flagged pass-through, since each one
		    // overwrites the data and id.
		    if(notifyUpdate){	        
       server.notifyDataUpdate(notifyUpdateData,notifyUpdateID);
       notifyUpdate = false;
       notifyUpdateData = null;
       notifyUpdateID = 0;
       }
      }      
      // Runs after the loop ends: event managers stop, clients are told of the reset, all
      // connections close, then the agent exits for op 1 or resets for op 2.
      if(shutdownop!=0){
        server.stopAllEvtMgr();
        server.notifyReset(shutdownop);              
        server.closeAllConnection();              
        if(shutdownop == 1){
          server.agent.exit();
        } else if(shutdownop == 2){
          server.agent.reset();
        }
      }
    } catch(Exception e){
      // Any exception, including a failed read or write, ends the session, releases this client's
      // lock and closes the socket.
      System.out.println("client stop");
      releaseLocker();      
      try{
        so.close();
      } catch(IOException e2){}
    }
  }
  
  /**
   * Called at login; the address and remote port form the lock holder key.
   */
  private void setClientIP(){
    clientIP = so.getInetAddress().getHostAddress();
    clientPort = so.getPort();    
  }
}
