/*
 * Builds the agent's binary protocol frames as byte arrays. Each frame is a 40-byte header, a
 * payload starting at offset 40, and a 4-byte CRC trailer, so every array is BASESIZE plus the
 * payload size passed to setHeader. Reply builders copy the request's header through the
 * four-argument setHeader and then overwrite the response flag, sequence bytes, status and length.
 * Unsolicited notifications instead build a fresh header from an opcode. Payload fields are
 * written with Tool.setValue at fixed offsets, and payload bytes that are never written stay zero
 * from allocation; setCRC must run last because it checksums everything before the trailer.
 */
package newagent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Vector;
import java.util.zip.CRC32;

import tool.Tool;

public class MessageMgr{
    // 首部的大小
    static int BASESIZE=44;    
    // LIST_FILE_DIR的type值, 代表目录
    static final int FILE_TYPE_DIR = 1;    
    // LIST_FILE_DIR的type值, 代表文件
    static final int FILE_TYPE_FILE = 2;
    // SSL是否开启
    static boolean SSLENABLE;
    
    /**
     * The payload is 12 fixed bytes plus one 8-byte slot per live controller, so
     * Agent.getAliveControllerIndex() must return no more indexes than aliveNumOfController or the
     * slot writes overrun the payload.
     */
    public static byte[] createAgentGetConfigMsg(Message inMsg, 
        EvtMgr[] evtMgr,
        int aliveNumOfController)
    {
        byte[] rc=new byte[BASESIZE+12+(8*aliveNumOfController)];
        setHeader(inMsg.msg, rc, 0x015e, 12+(8*aliveNumOfController));      
        
        // 设置SSL是否开启
        Tool.setValue(rc, Boolean.valueOf(
            AgentProperty.getValue(AgentProperty.AGENT_SSLENABLE)).booleanValue()?1:0, 40, 1);
        
        // The default port goes at 42-43, and byte 41 stays zero.
        Tool.setValue(rc, Integer.parseInt(
            AgentProperty.getValue(AgentProperty.AGENT_DEFAULTPORT)), 42, 2);

        // 设置自动监听的ip
        byte[] ip=new byte[4];
        int itemp;
        String ips=AgentProperty.getValue(AgentProperty.AGENT_AUTOLISTENIP);
        for(int i=0;i<4;i++){
            itemp=ips.indexOf('.');
            if(i<3){
                // The 0xff mask keeps only the low byte, so an out-of-range octet such as 300
                // wraps to 44 instead of failing.
                ip[i]=(byte)(Integer.parseInt(ips.substring(0,itemp))&0xff);
                ips=ips.substring(itemp+1);
            }else{
                ip[i]=(byte)(Integer.parseInt(ips)&0xff);
            }
        }        
        System.arraycopy(ip, 0, rc, 44, 4);
        
        // The auto-listen port sits at 48-49 and the default pull time at 50-51, just before the
        // per-controller slots that start at 52.
        Tool.setValue(rc, Integer.parseInt(
            AgentProperty.getValue(AgentProperty.AGENT_AUTOLISTENPORT)), 48, 2);               
        
        Tool.setValue(rc, Integer.parseInt(
            AgentProperty.getValue(AgentProperty.AGENT_DEFAULTEVTPULLTIME)), 50, 2);

        // 设置DSPx的SN和轮询间隔
        int[] aliveIndex = Agent.getAliveControllerIndex();
        int j;
        // Slot j spans 52+8j to 59+8j, with the serial number in its first 4 bytes, the pull
        // period in the next 2, and the last 2 left zero; for example, the second live controller
        // writes at 60 and 64.
        for(j=0;j<aliveIndex.length;j++){
            Tool.setValue(rc, evtMgr[aliveIndex[j]].serialNum, (52+(j*8)), 4);
            Tool.setValue(rc, evtMgr[aliveIndex[j]].pullPeriod, (56+(j*8)), 2);
        }
        setCRC(rc);
        return rc;
    }//createAgentGetConfigMsg()
        
    
    /**
     * Copies exactly 256 bytes of the device's query data as the whole payload, so getQueryData()
     * must return at least that many.
     */
    public static byte[] createAgentGetHostDeviceInfor(Message inMsg, 
        SCSIDevice device)
    {
        byte[] rc = new byte[BASESIZE + 256];
        setHeader(inMsg.msg, rc, 0x015e, 256);
        System.arraycopy(device.getQueryData(), 0, rc, 40, 256);
        setCRC(rc);
        return rc;
    }
    
    
    /**
     * The payload is a 2-byte device count at 40 (with 42-43 zero), followed by one 4-byte record
     * per device from 44. Every list element must be a SCSIDevice or the cast throws.
     */
    public static byte[] createAgentGetHostDeviceList(Message inMsg, 
        ArrayList list)
    {
        byte[] rc = new byte[BASESIZE + 4 + 4 * list.size()];
        setHeader(inMsg.msg, rc, 0x015e, 4 + 4 * list.size());
        Tool.setValue(rc, list.size(),40,2);
        int pos = 44;
        for(int i=0; i< list.size();i++){
            // Path, id and lun are each cut to their low byte, and the fourth byte of each record
            // is padding.
            rc[pos++] = (byte)((SCSIDevice)list.get(i)).path;
            rc[pos++] = (byte)((SCSIDevice)list.get(i)).id;
            rc[pos++] = (byte)((SCSIDevice)list.get(i)).lun;
            rc[pos++] = 0;
        }
        setCRC(rc);
        return rc;
    }
    
    
    /**
     * type is a bit mask of FILE_TYPE_DIR and FILE_TYPE_FILE, so 3 lists both. Returns null when
     * dir does not exist or is not a directory, or when anything in the listing or encoding
     * throws.
     */
    public static byte[] createAgentGetHostDirView(Message inMsg,
        String dir,
        int type)
    {    
        byte[] rc=null;
        try{
            String[] name;
            // 如果dir是一个空字串意味着取系统磁盘信息
            if(dir==null || dir.length()==0){
                File[] root=File.listRoots();
                Vector tmp=new Vector();
                for(int i=0;i<root.length;i++){
                    String path=root[i].getAbsolutePath();                    
                    // The test matches these two-character strings anywhere in the absolute path,
                    // in either case, so any entry whose path contains "a:" or "b:" is dropped as
                    // well.
                    if(path.indexOf("A:")>=0 || path.indexOf("a:")>=0 ||
                        path.indexOf("B:")>=0 || path.indexOf("b:")>=0){
                        // 将A,B等软盘跳过不予显示
                        continue;
                    }
                    if(root[i].isDirectory() && (type & FILE_TYPE_DIR)>0){
                        tmp.add(path);
                    }else if(!root[i].isDirectory() && (type & FILE_TYPE_FILE)>0){
                        tmp.add(path);
                    }                    
                }
                name=new String[tmp.size()];
                tmp.toArray(name);
            }else{
                File f=new File(dir);
                if(!f.exists() || !f.isDirectory()) return null;
                
                // listFiles can return null on an I/O error; the resulting exception on
                // childs.length lands in the catch below and the method returns null.
                File[] childs=f.listFiles();
                Vector tmp=new Vector();
                for(int i=0;i<childs.length;i++){
                    String path=childs[i].getAbsolutePath();        
                    if(path.indexOf("A:")>=0 || path.indexOf("a:")>=0 ||
                        path.indexOf("B:")>=0 || path.indexOf("b:")>=0){
                        // 将A,B等软盘跳过不予显示
                        continue;
                    }
                    if(childs[i].isHidden()){
                        // 忽略掉隐藏属性的文件和目录
                        continue;                        
                    }
                    if(childs[i].isDirectory() && 
                        (type & FILE_TYPE_DIR)>0){
                        tmp.add(childs[i].getName());
                    }else if(!childs[i].isDirectory() && 
                        (type & FILE_TYPE_FILE)>0){
                        tmp.add(childs[i].getName());
                    }
                }
                name=new String[tmp.size()];
                tmp.toArray(name);
            }
            
            // Each name is written as a 2-byte length followed by its bytes in the platform
            // default charset, all after a 4-byte count. For example, a single root "C:\" gives
            // 4+2+3 = 9 payload bytes and a 53-byte frame.
            ByteArrayOutputStream bs=new ByteArrayOutputStream();
            byte[] count=new byte[4];
            Tool.setValue(count, name.length,0,4);
            bs.write(count);
            
            for(int i=0;i<name.length;i++){
                byte[] nameBytes=name[i].getBytes();
                count=new byte[2];
                Tool.setValue(count,nameBytes.length,0,2);
                bs.write(count);
                bs.write(nameBytes);
            }
            bs.flush();bs.close();
                
            // Copying the payload before setHeader does not lose it, because the reply setHeader
            // writes only inside the first 40 bytes.
            rc=new byte[BASESIZE+bs.size()];
            System.arraycopy(bs.toByteArray(),0,rc,40,bs.size());
            setHeader(inMsg.msg, rc, 0x015e, bs.size());    
            setCRC(rc);
            return rc;
        }catch(Exception e){
            return null;
        }        
    }        
    
                
    /**
     * The payload is a 2-byte name length at 40 followed by the name bytes; "Unknown" is sent when
     * the local host name cannot be obtained.
     */
    public static byte[] createAgentGetHostName(Message inMsg){
        String name;
        try{
            name=InetAddress.getLocalHost().getHostName();
        }catch(Exception e){
            name="Unknown";
        }    
        
        byte[] bytes=name.getBytes();
        byte[] rc=new byte[BASESIZE+2+bytes.length];
        setHeader(inMsg.msg, rc, 0x015e, 2+bytes.length);    
        Tool.setValue(rc,bytes.length,40,2);
        System.arraycopy(bytes,0,rc,42,bytes.length);            
        setCRC(rc);            
        return rc;    
    }        
    
    
    /**
     * Replies with an empty payload, so the frame is just header and trailer; createLogoutMsg and
     * createWriteFileMsg build the same shape.
     */
    public static byte[] createAgentSetConfigMsg(Message inMsg)
    {
        byte[] rc=new byte[BASESIZE];
        setHeader(inMsg.msg, rc, 0x015e, 0);
        setCRC(rc);
        return rc;
    }   
    
    
    public static byte[] createAuthenticateMsg(Message inMsg, int serialNum){
        byte[] rc=new byte[BASESIZE+4];
        setHeader(inMsg.msg, rc, 0x015e, 4);
        Tool.setValue(rc, serialNum, 40,4);
        setCRC(rc);
        return rc;
    }
    
    
    /**
     * Places the serial number at 40, then curIndex at 44 and sIndex at 48.
     */
    public static byte[] createClearLogMsg(Message inMsg, long curIndex, long sIndex, int serialNum){
        byte[] rc=new byte[BASESIZE+12];
        setHeader(inMsg.msg, rc, 0x015e, 12);
        Tool.setValue(rc, serialNum,40,4);
        Tool.setValue(rc, curIndex,44,4);
        Tool.setValue(rc, sIndex,48,4);
        setCRC(rc);
        return rc;
    }
    
    
    /**
     * Puts errorCode into the status field, where the other replies put 0x015e, and adds no
     * payload.
     */
    public static byte[] createErrorMsg(Message inMsg, int errorCode){
        byte[] rc=new byte[BASESIZE];
        setHeader(inMsg.msg, rc, errorCode, 0);
        setCRC(rc);
        return rc;
    }
    
    
    /**
     * Because no request exists to echo, this builds a fresh header from Code.EventNotification,
     * with the serial number at 40 and the index at 44.
     */
    public static byte[] createEventNotificationMsg(long index, int serialNum){
        byte[] rc=new byte[BASESIZE+8];
        setHeader(rc, Code.EventNotification,0x15e,8);
        Tool.setValue(rc, serialNum,40,4);                
        Tool.setValue(rc, index,44,4);        
        setCRC(rc);
        return rc;
    }
    
    
    /**
     * Both branches write the same header. A null ip leaves address bytes 44-47 zero; otherwise
     * the host part of ip is resolved and copied there.
     */
    public static byte[] createForceLockMsg(Message inMsg,
        int serialNum,
        String ip)
    {
        byte[] rc=new byte[BASESIZE+8];
        Tool.setValue(rc, serialNum,40,4);        
        if(ip==null){
            setHeader(inMsg.msg, rc, 0x015e, 8);
        }else{
            setHeader(inMsg.msg, rc, 0x015e, 8);                    
            byte[] ips=toIPByte(ip);
            rc[44]=ips[0];
            rc[45]=ips[1];
            rc[46]=ips[2];
            rc[47]=ips[3];
        }                
        setCRC(rc);
        return rc;
    }
    
    
    public static byte[] createGetAllCommCountMsg(Message inMsg){
        // The payload is 12 bytes with the live controller count at 48; bytes 40-47 and 52-55 stay
        // zero.
        int count=Agent.getAliveCountOfController();
        byte[] rc=new byte[BASESIZE+12];
        setHeader(inMsg.msg, rc, 0x15e, 12);
        Tool.setValue(rc, count,48,4);            
        setCRC(rc);
        return rc;
    }
    
    
    /**
     * Writes one 48-byte record for every configured controller, not only live ones, so serialNum
     * needs at least Agent.numOfController entries. Each record holds 1 and 3 in its first two
     * bytes, the serial number at +4 and again at +36, and the first four bytes of Agent.ip at +8;
     * record 1 starts at 88.
     */
    public static byte[] createGetAllCommMsg(
        Message inMsg,
        int[] serialNum)
    {
        byte[] rc=new byte[BASESIZE+48*Agent.numOfController];
        setHeader(inMsg.msg, rc, 0x015e, 48*Agent.numOfController);            
        for(int i=0;i<Agent.numOfController;i++){
            rc[40+i*48]=0x1;
            rc[41+i*48]=0x3;
            Tool.setValue(rc,serialNum[i],44+i*48,4);
            System.arraycopy(Agent.ip,0,rc,48+i*48,4);
            Tool.setValue(rc, serialNum[i],76+i*48,4);
        }                
        setCRC(rc);        
        return rc;    
    }
    
    
    public static byte[] createGetEventMsg(
        Message inMsg,
        byte[] events,
        Index index,
        int serialNum)
    {
        // A null events array gives an 8-byte payload holding only the serial number and index;
        // otherwise the event bytes follow at 48.
        int evtCount=0;
        if(events!=null){
            evtCount=events.length;
        }
        byte[] rc=new byte[BASESIZE+evtCount+8];        
        setHeader(inMsg.msg, rc, 0x15e, evtCount+8);        
        Tool.setValue(rc, serialNum, 40,4);        
        Tool.setValue(rc, index.index, 44,4);
        if(events!=null){
            System.arraycopy(events, 0, rc, 48, events.length);
        }
        setCRC(rc);        
        return rc;                
    }
    
    
    /**
     * Unsolicited, with the serial number at 40 and the address bytes of NewIp at 44-47; NewIp
     * must be in host:port form for toIPByte.
     */
    public static byte[] createLockHolderChangeMsg(String NewIp,int serialNum){
        byte[] rc=new byte[BASESIZE+8];
        setHeader(rc, Code.LockHolderChange,0x015e, 8);        
        byte[] ips=toIPByte(NewIp);
        Tool.setValue(rc, serialNum,40,4);        
        rc[44]=ips[0];
        rc[45]=ips[1];
        rc[46]=ips[2];
        rc[47]=ips[3];
        setCRC(rc);        
        return rc;
    }
    

    /**
     * Unlike createForceLockMsg, a non-null ip here switches the status to 0x0158 and fills the
     * address bytes. A null ip keeps the usual status and leaves bytes 44-47 zero.
     */
    public static byte[] createLockMsg(Message inMsg,int serialNum, String ip){
        byte[] rc=new byte[BASESIZE+8];
        Tool.setValue(rc, serialNum,40,4);        
        if(ip==null){
            setHeader(inMsg.msg, rc, 0x015e, 8);        
        }else{
            setHeader(inMsg.msg, rc, 0x0158, 8);        
            byte[] ips=toIPByte(ip);
            rc[44]=ips[0];
            rc[45]=ips[1];
            rc[46]=ips[2];
            rc[47]=ips[3];
        }                
        setCRC(rc);        
        return rc;        
    }
    
    
    /**
     * Writes Agent.PRO_MAJOR and PRO_MINOR at 40-41, the character 'a' at 42, the VER fields at
     * 44-46 and PLATFORM at 47; bytes 43 and 48-55 stay zero.
     */
    public static byte[] createLoginMsg(Message inMsg, byte proMaj, byte proMin){
        byte[] rc=new byte[BASESIZE+16];
        setHeader(inMsg.msg, rc, 0x015e, 16);        
        // 设置agent支持的版本
        rc[40]=Agent.PRO_MAJOR;
        rc[41]=Agent.PRO_MINOR;
        rc[42]='a';
        rc[44]=Agent.VER_MAJOR;
        rc[45]=Agent.VER_MINOR;
        rc[46]=Agent.VER_ENG;
        rc[47]=Agent.PLATFORM;
        setCRC(rc);        
        return rc;                
    }
    
    
    public static byte[] createLogoutMsg(Message inMsg){
        byte[] rc=new byte[BASESIZE];
        setHeader(inMsg.msg, rc, 0x015e, 0);        
        setCRC(rc);        
        return rc;
    }
    
    
    /**
     * The pass-through output is copied unchanged as the whole payload.
     */
    public static byte[] createNdPassThroughMsg(Message inMsg, byte[] passOut){
        byte[] rc=new byte[BASESIZE+passOut.length];
        setHeader(inMsg.msg, rc, 0x015e, passOut.length);        
        System.arraycopy(passOut, 0, rc, 40, passOut.length);        
        setCRC(rc);        
        return rc;
    }
    
    
    /**
     * Each Vector element must be a byte[] of at least 12 bytes, and element i lands at 40+12i.
     * createRegisterMsg(Message, Vector) follows the same pattern with 24-byte records, and the
     * Vector unregister builders with 4-byte ones.
     */
    public static byte[] createNewRegisterMsg(Message inMsg, Vector indexs){
        byte[] rc=new byte[BASESIZE+12*indexs.size()];
        setHeader(inMsg.msg, rc, 0x15e, 12*indexs.size());                
        for(int i=0;i<indexs.size();i++){        
            System.arraycopy((byte[])indexs.elementAt(i),0,rc,40+i*12,12);
        }

        setCRC(rc);        
        return rc;
    }
    
    
    public static byte[] createNewUnRegisterMsg(Message inMsg, Vector serials){
        byte[] rc=new byte[BASESIZE+4*serials.size()];                
        setHeader(inMsg.msg, rc, 0x015e, 4*serials.size());                
        for(int i=0;i<serials.size();i++){        
            System.arraycopy((byte[])serials.elementAt(i),0,rc,40+i*4,4);
        }
        setCRC(rc);        
        return rc;    
    }
    
    
    public static byte[] createNotificationAckMsg(
        Message inMsg,
        long ackIndex,
        int serialNum)
    {
        byte[] rc=new byte[BASESIZE+8];        
        setHeader(inMsg.msg, rc, 0x15e, 8);
        Tool.setValue(rc,serialNum,40,4);
        Tool.setValue(rc,ackIndex,44,4);
        setCRC(rc);
        return rc;
    }
                
    
    /**
     * Unsolicited, with op in 2 bytes at 40 and bytes 42-43 left zero.
     */
    public static byte[] createNotifyResetMsg(int op){
        byte[] rc=new byte[BASESIZE+4];        
        setHeader(rc, Code.Agent_Reset_Shutdown_Notify, 0x015e, 4);
        Tool.setValue(rc, op, 40,2);
        setCRC(rc);
        return rc;
    }
    
    
    /**
     * Declares a 20-byte payload but fills only 12 of it: the serial number at 40 and the first 8
     * bytes of msg at 44. Bytes 52-59 stay zero, and msg must hold at least 8 bytes.
     */
    public static byte[] createNotifyUpdateMsg(byte[] msg, int serialNum){
        byte[] rc=new byte[BASESIZE+20];        
        setHeader(rc, Code.Agent_Data_Update_Notify, 0x015e, 20);
        Tool.setValue(rc,serialNum,40,4);
        System.arraycopy(msg, 0, rc,44, 8);
        setCRC(rc);
        return rc;        
    }
    
    
    /**
     * The payload is 12 bytes whose first two are 1 and 1; the rest stays zero.
     */
    public static byte[] createQueryMsg(Message inMsg){
        byte[] rc=new byte[BASESIZE+12];
        setHeader(inMsg.msg, rc, 0x15e, 12);                
        rc[40]=0x1;
        rc[41]=0x1;
        setCRC(rc);        
        return rc;
    }
    
            
    /**
     * Writes the file size at 40, dataLen at 44, and the constant 12 at 48, which equals the
     * data's offset inside the payload; the data follows at 52. The whole data array is copied, so
     * dataLen is only reported and does not limit the copy.
     */
    public static byte[] createReadFileMsg(Message inMsg, byte[] data,int dataLen,long fileSize){
        byte[] rc=new byte[BASESIZE+12+data.length];
        setHeader(inMsg.msg, rc, 0x15e, 12+data.length);                
        Tool.setValue(rc,fileSize, 40,4);
        Tool.setValue(rc,dataLen, 44,4);
        Tool.setValue(rc,12, 48,4);
        System.arraycopy(data,0,rc,52,data.length);
        setCRC(rc);
        return rc;
    }
    
    
    public static byte[] createRegisterMsg(Message inMsg, Vector indexs){
        byte[] rc=new byte[BASESIZE+24*indexs.size()];
        setHeader(inMsg.msg, rc, 0x015e, 24*indexs.size());
        for(int i=0;i<indexs.size();i++){
            System.arraycopy((byte[])indexs.elementAt(i),0,rc,40+i*24,24);
        }                
        setCRC(rc);
        return rc;
    }
    
    
    /**
     * After the serial number, the current, unacknowledged, start and log indexes fill consecutive
     * 4-byte fields from 44 to 59.
     */
    public static byte[] createRegisterMsg(
        Message inMsg,
        long currentIndex, 
        long unackIndex, 
        long startIndex,
        long logIndex,
        int serialNum) 
    {
        byte[] rc=new byte[BASESIZE+24];
        setHeader(inMsg.msg, rc, 0x015e, 24);
        
        // serial信息
        Tool.setValue(rc,serialNum,  40,  4);        
        // 记录DSPX当前的index信息
        Tool.setValue(rc,currentIndex,  44,  4);
        Tool.setValue(rc,unackIndex,  48,  4);
        Tool.setValue(rc,startIndex,  52,  4);
        Tool.setValue(rc,logIndex,  56,  4);
        
        setCRC(rc);    

        return rc;        
    }
    
    
    /**
     * The payload is 4 bytes holding only the serial number; createUnRegisterMsg(Message, int)
     * builds the identical layout.
     */
    public static byte[] createUnLockMsg(Message inMsg, int serialNum){
        byte[] rc=new byte[BASESIZE+4];
        setHeader(inMsg.msg, rc, 0x015e, 4);               
        Tool.setValue(rc, serialNum,40,4);            
        setCRC(rc);
        return rc;
    }
    
    
    public static byte[] createUnRegisterMsg(Message inMsg, int serialNum){
        byte[] rc=new byte[BASESIZE+4];        
        setHeader(inMsg.msg, rc, 0x015e, 4);               
        Tool.setValue(rc, serialNum,40,4);            
        setCRC(rc);
        return rc;        
    }
    
    
    public static byte[] createUnRegisterMsg(Message inMsg, Vector serials){
        byte[] rc=new byte[BASESIZE+4*serials.size()];        
        setHeader(inMsg.msg, rc, 0x015e, 4*serials.size());                
        for(int i=0;i<serials.size();i++){        
            System.arraycopy((byte[])serials.elementAt(i),0,rc,40+i*4,4);
        }
        setCRC(rc);        
        return rc;
    }
    
    
    public static byte[] createWriteFileMsg(Message inMsg){
        byte[] rc=new byte[BASESIZE];
        setHeader(inMsg.msg, rc, 0x015e, 0);                
        setCRC(rc);
        return rc;
    }        
    
                
    /**
     * With SSL enabled, the trailer is left as allocated, which is zero. Otherwise CRC32 covers
     * every byte before the last four and is stored least significant byte first, so a CRC of
     * 0x11223344 is written as 44 33 22 11.
     */
    private static void setCRC( byte[] msg ){
        // 在表明启用SSL的情况下，agent不发送crc域
        if(Boolean.valueOf(AgentProperty.getValue(AgentProperty.AGENT_SSLENABLE)).booleanValue()){
            return;
        }
        
        int len = msg.length - 4;
        long rc;
        CRC32 crc = new CRC32();
        crc.update(msg,0,len);
        rc = crc.getValue();
        for(int i=0;i < 4;i++){
            msg[len+i] = (byte)(rc&0xffL);
            rc >>=8;
        }
    }
    
    
    /**
     * Used for agent-initiated messages. It writes the magic code, the 0x28 field, the opcode,
     * byte 8, the status and the payload length onto a zeroed array, so sequence bytes 18-19 stay
     * zero.
     */
    private static void setHeader(byte[] out, int opCode, int status,int inputSize){
        // 填写控制字、版本、opcode、状态   
        Tool.setValue(out, Code.Magic_Code,0,2);
        Tool.setValue(out, 0x28,2,2);
        Tool.setValue(out, opCode,4,2);
        out[8]=1;
        Tool.setValue(out, status,16,2);        
        // 填写数据区大小
        Tool.setValue(out, inputSize,20,4);
    }
    /**
     * Requires in to hold at least 40 bytes. Everything the request carried in that range is
     * echoed, except byte 8, status at 16-17, bytes 18-19, and the length at 20-23.
     */
    private static void setHeader(
        byte[] in, 
        byte[] out,
        int status, 
        int inputSize)
    {
        // 将请求包前40个字节保持不变
        System.arraycopy(in,0,out,0,40);
        // 改为回应包位
        out[8]=1;
        // 清空序列号
        out[18]=0;out[19]=0;
        // 修改状态
        Tool.setValue(out, status,16,2);
        // 修改长度
        Tool.setValue(out, inputSize,20,4);        
    }
    
    
    private static byte[] toIPByte(String ip){
        byte[] rc=new byte[4];
        ip=ip.substring(0,ip.indexOf(':'));
        try{
            rc=InetAddress.getByName(ip).getAddress();
        }catch(Exception e){
            e.printStackTrace();
        }
        return rc;
    }
}//MessageMgr
