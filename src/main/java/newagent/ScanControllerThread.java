/*
 * Reconnects controllers in the background. The constructor starts a daemon thread that, every
 * pollTime milliseconds, tries to open a channel for each controller whose Agent.handler entry is
 * negative. A successful open replaces that controller's EvtMgr with a new, initialised one. If
 * initialisation fails, the channel is closed and the handler reset to -1 so the next pass
 * retries.
 */
package newagent;

import java.io.IOException;

/**
 *
 *	Manages Scanning for a Controller
 *
 */

public class ScanControllerThread implements Runnable {
	
	Agent agent = null;
	int pollTime = 30000;
	Thread scan = null;
	
	public ScanControllerThread(Agent agent){
		this.agent = agent;
		scan = new Thread(this);
		scan.setDaemon(true);
		scan.start();
	}
	
	public void interrupt(){
		if(scan != null){
			scan.interrupt();
		}
	}
	
	public void run(){
		try{
			while(true){
				for(int i=0;i<Agent.controller.length;i++){
					if(Agent.handler[i]<0){						
						Agent.handler[i] = Agent.nrc.NrcOpenComm(
											1,
											Agent.controller[i],
											0);
						if(Agent.handler[i] >= 0){														
							// Close up any old Event Manager
							if(Agent.evtMgr[i] != null){
								Agent.evtMgr[i].interrupt();
							}										
				 			// Now create & init an event manager for this controller
							Agent.evtMgr[i] = new EvtMgr(
													agent.conMgr,
				 									Integer.parseInt(AgentProperty.getValue(
				 										AgentProperty.AGENT_DEFAULTEVTPULLTIME)),
													0,
				 									2,
				 									Agent.controller[i]);
				 							
				 			try{			
								agent.conMgr.initEvtMgr(Agent.evtMgr[i],
															Agent.controller[i],
				 											Agent.handler[i]);
							} catch(IOException ioe){
								// Something failed
								Agent.nrc.NrcCloseComm(Agent.handler[i]);
								Agent.evtMgr[i] = null;
								Agent.handler[i] = -1; 							
								ioe.printStackTrace();
							}											
						}
					}
				}
				// An interrupt arriving during this sleep, or still pending when it starts, ends
				// the loop and the thread.
				Thread.sleep(pollTime);
			}
		}catch(InterruptedException ie){
			// If Interrupted, just return and die.
		}				
	}

}
