package newagent;

// A SCSI device of the host, at path/id/lun, with its 256 bytes of INQUIRY data.
public class SCSIDevice {
  public int path, id, lun;
  private byte[] queryData;

  public SCSIDevice(int path, int id, int lun, byte[] queryData) {
    this.path = path;
    this.id = id;
    this.lun = lun;
    this.queryData = queryData;
  }

  /**
   * Returns the array itself; getHostSCSIDevice gives each device its own clone.
   */
  public byte[] getQueryData() {
    return queryData;
  }
}
