/*
 * Loads a native library named by dllName, declares three synchronized native methods backed by
 * it, and passes incoming notification lists to a VdsEvtMgr. loadlibrary must succeed before any
 * native method is called, and onNotify does nothing until setEvtMgr supplies a manager.
 */
package QuadeFen;

import java.util.ArrayList;

import newagent.VdsEvtMgr;

public class VdsRaid
{
	    public synchronized native int Initialize();
	    public synchronized native void Uninitialize();
	    public synchronized native byte[] CmdHandler(byte[] inbuffer,int obj) ;
	    private static String dllName = "VdsRaid";
	    private VdsEvtMgr vdsEvtMgr;
	    public static boolean loadlibrary(){
	    	try{
	            System.loadLibrary(dllName);
	        }catch(UnsatisfiedLinkError x)
	    		{
	        		return false;
	    		}
	    	return true;
	    }
	    /**
	     * lNumberOfNotifications is not read; only the list is forwarded.
	     */
	    public void onNotify(long lNumberOfNotifications, ArrayList pNotificationArray) {
	       if (vdsEvtMgr != null) {           
	    	   vdsEvtMgr.notifyProcess(pNotificationArray);
	       }
	    }
	    
	    public void setEvtMgr(VdsEvtMgr mgr )
		{
	    	vdsEvtMgr = mgr;
		}
}
