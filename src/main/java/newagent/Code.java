/*
 * Holds only integer constants, grouped by its comments into platform types, command codes, update
 * kinds, socket commands and reply codes.
 */
package newagent;

/**
 * A package-private interface: its fields are implicitly public static final and visible only
 * inside newagent.
 */
interface Code {
  // code
  final static int Magic_Code = 0xAEFA;

  // platform type

  
  final static int UNKNOWN = 0;
  final static int PRIMARY = 1;
  final static int SECONDARY = 2;
  final static int NPC = 3;
  final static int GUI = 4;
  final static int OTHER = 6;
  /**
   * The type values 0 to 4, 6 and 7 are all distinct, so each one names exactly one type.
   */
  final static int VDS = 7;
  
  
  
  // ----------------------------- 
  // event notification 
  // ----------------------------- 
  final static int EventNotification = 0x0034 ;
  
  //  LOG IN/OUT (REMOTE GUI USE ONLY)
  final static int LogIn = 0x0032 ;
  /**
   * LogIn 0x32 and LogOut 0x33 sit just below EventNotification 0x34, and Alive 0x35 and Lock 0x36
   * continue the same run.
   */
  final static int LogOut = 0x0033 ;
  final static int GetAllHosts = 0x0045 ;
  final static int GetAllCommCount = 0x000A ;
  final static int GetAllComm = 0x0005 ;
  /**
   * EVENTMONITOR equals GetAllComm at 0x0005, so the number alone cannot tell them apart, and a
   * single switch cannot use both as case labels.
   */
  final static int EVENTMONITOR = 0x0005 ; 
  final static int GetEventIdx = 0x0047 ;
  final static int GetEvent = 0x0009 ;
  final static int GetHostInfo = 0x0046 ;
  final static int HostUp = 0x0043 ;
  final static int HostDown = 0x0044 ;
  final static int Authenticate = 0x0048 ;
  /**
   * HostUp through ClearLog fill 0x43 to 0x49 with each value used once.
   */
  final static int ClearLog = 0x0049 ;
  
  
  //  ITEM LOCK
  final static int Lock = 0x0036 ;
  final static int UnLock = 0x0037 ;
  
  // DEVELOPMENT
  final static int ForceLock = 0x003A ;
  
  // ----------------------------- 
  //  PASS BY COMMAND
  // ----------------------------- 
  final static int  PassThrough = 3 ;
  final static int  NdPassThrough = 4 ;
  
  
  //-----------------------------
  //  ENCLOSURE VERIFICATION  CODE
  //----------------------------  
  final static int ReadFile = 0x0038 ;
  final static int WriteFile = 0x0039;
  
  
  
  // ----------------------------- 
  // Mode/ChannelMode 
  // ---------------------------- 
  final static int QueryMode = 0x003C ; 
  final static int ModeChange = 0x003D ;
  
  
  // ---------------------------- 
  // Notification / event change 
  // ------------------------------ 
  final static int LockHolderChange = 0x003B ;
  
  // direct from event 
  final static int NotificationAck = 0x003E ;
  final static int NewRegister = 0x003F ;
  /**
   * Together with ReadFile 0x38, WriteFile 0x39, ForceLock 0x3A, LockHolderChange 0x3B and the
   * mode codes 0x3C and 0x3D, these codes fill 0x38 to 0x40 without repeats.
   */
  final static int NewUnRegister = 0x0040 ;
  
  // direct from learner
  final static int Register = 8 ;
  /**
   * Register 8 and UnRegister 11 sit among GetAllComm 5, GetEvent 9 and GetAllCommCount 0x0A (10)
   * without colliding.
   */
  final static int UnRegister = 11 ;
  
  // event monitor 
  final static int PAGE_UPDATE = 0 ;
  final static int CHANNEL_UPDATE = 1 ;
  final static int LDLV_UPDATE = 2 ;
  final static int MAPPING_UPDATE = 4 ;
  final static int PARTITION_UPDATE = 3 ;
  final static int CONTROLLER_DOWN = 6 ;
  /**
   * Together with DISK_UPDATE 5 and MISCCMD_UPDATE 7, the update kinds cover 0 to 8 once each,
   * although MAPPING_UPDATE 4 is declared before PARTITION_UPDATE 3.
   */
  final static int DATASERVICE_UPDATE = 8 ;
  
  
  // learner 
  final static int DISK_UPDATE = 5;
  final static int MISCCMD_UPDATE = 7;
  
// -------------------------------------------------------------------------- 

  
  // AC61 Socket Command (BSocket)
  
  // Socket Server Port
  final static int Agent_PORT = 0x63 ;
  /**
   * In decimal, 0x63 is 99 and 0x62 is 98.
   */
  final static int Agent_SSL = 0x62 ;
  // AC61 Socket Command (BSocket)
  
  final static int Agent_Reset_Shutdown = 0x61 ;
  final static int Agent_Reset_Shutdown_Notify = 0x71 ;
  final static int Agent_AutoDiscovery_IP_Port = 0x64 ;
  final static int Alive = 0x35 ;
  final static int Agent_VDS_Support = 0x85 ;
  /**
   * Hex and decimal values form one sequence here: 0x61=97, 0x62=98, 0x63=99, 0x64=100, then 101,
   * 0x66=102, 0x67=103, 104 and 105, so a new code must be checked in both notations.
   */
  final static int Agent_Pull_Event_Period = 101;
  final static int Agent_Authenticate = 104;
  final static int Agent_Set_Password = 105;
  final static int Agent_Get_Host_Device_List = 129;
  final static int Agent_Get_Host_Device_Infor = 130;
  /**
   * 129 to 131 are 0x81 to 0x83, just below Agent_VDS_Support at 0x85 (133).
   */
  final static int Agent_Get_Host_Name = 131;
  final static int Agent_Get_Config_Infor = 0x66 ;
  final static int Agent_Save_Config_Infor  = 0x67 ;
  final static int Agent_Proxy_Key_Authenticate = 0x75 ;
  final static int Agent_Get_Host_Directory_View = 0x76 ;
  /**
   * 0x71, 0x72, 0x75 and 0x76 are 113, 114, 117 and 118, outside the 97 to 105 run.
   */
  final static int Agent_Data_Update_Notify = 0x72 ;

 
  // /////////////////////////////////////////////////////////////////////
  // define the reply or command error code
  // /////////////////////////////////////////////////////////////////////
  final static int locked = 0x158;
  final static int password_mismatch = 0x159;
  final static int not_authenticated = 0x15a;
  final static int ok = 0x15e;
  final static int invalid_command = 0x15c;
  final static int invalid_device_id = 0x15d;
  /**
   * The first seven reply codes fill 0x158 to 0x15e in mixed order, with ok at 0x15e and
   * unsupported_protocol_version at 0x15b.
   */
  final static int unsupported_protocol_version = 0x15b;

/**
 * Continues directly after ok, so the reply codes keep rising from 0x158 without repeats.
 */
final static int  bad_header                   =     0x015f   ;
final static int  invalid_client               =     0x0160   ;
final static int  not_logged_in                =     0x0161   ;
final static int  agent_init                   =     0x0162   ;
final static int  agent_busy                   =     0x0163   ;
/**
 * Jumps from 0x163 to 0x165, so 0x164 has no name here.
 */
final static int  invalid_data                 =     0x0165   ;
final static int  file_not_exist               =     0x0166   ;
final static int  cannot_create_file           =     0x0167   ;
final static int  not_locked                   =     0x0168   ;
final static int  not_lock_holder              =     0x0169   ;
final static int  agent_not_in_active_mode     =     0x016A   ;
final static int  redundant_npc                =     0x016B   ;
final static int  event_operation_disabled     =     0x016C   ;
final static int  guest_not_permit             =     0x016D   ;
/**
 * Codes resume at 0x172 after 0x16D, so 0x16E to 0x171 are not assigned in this interface.
 */
final static int  agent_not_authenticated      =     0x0172   ;
final static int  not_supported_platform       =     0x0173   ;



}
