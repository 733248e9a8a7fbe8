package newagent;

// An event index that passEvents fills in.
public class Index {
  /**
   * An out value: passEvents sets it to the first returned record's index, or leaves from when
   * nothing matches.
   */
  public long index;

  public Index(long index) {
    this.index = index;
  }
}
