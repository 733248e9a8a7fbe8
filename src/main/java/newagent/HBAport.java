/*
 * Holds one FC adapter port's attributes as public fields: the world wide names and FC-4 type
 * masks as fixed-size byte arrays, the rest as strings.
 */
package newagent;

// One port of an FC host adapter.
public class HBAport {
  public byte[] NodeWWN = new byte[8];
  public byte[] PortWWN = new byte[8];
  public byte[] FabricName = new byte[8];
  public byte[] PortSupportedFc4Types = new byte[32];
  public byte[] PortActiveFc4Types = new byte[32];
  public String PortFcId, PortType, PortState, PortSupportedClassofService, PortSymbolicName,
      OSDeviceName, PortSupportedSpeed, PortSpeed, PortMaxFrameSize;
}
