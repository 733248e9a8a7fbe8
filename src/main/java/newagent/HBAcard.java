package newagent;

// An FC host adapter's attributes, as Agent.scanhba reads them.
public class HBAcard {
  /**
   * 8 bytes, the size of an FC world wide name.
   */
  public byte[] NodeWWN = new byte[8];
  public String Manufacturer, SerialNumber, Model, ModelDesc, NodeSymName, HardwareVersion,
      DriverVersion, OptionROMVersion, FirmwareVersion, VendorSpecificID, DriverName;
  public int numberofPorts;
  public HBAport[] hbaport;
}
