/*
 * SCTE-35 splice command that holds a PTS adjustment and an identifier, with a readable toString.
 */
package unnamed;

import androidx.media3.extractor.metadata.scte35.SpliceCommand;

public final class Scte35PrivateCommand extends SpliceCommand {
  
  public final long ptsAdjustment;
  public final long identifier;

  /**
   * The constructor takes the identifier first and ptsAdjustment second, the reverse of the field
   * order and of toString's output.
   */
  public Scte35PrivateCommand(long identifier2, long ptsAdjustment2) {
    this.ptsAdjustment = ptsAdjustment2;
    this.identifier = identifier2;
  }

  @Override
  public final String toString() {
    StringBuilder stringBuilder = new StringBuilder("SCTE-35 PrivateCommand { ptsAdjustment=");
    stringBuilder.append(this.ptsAdjustment);
    stringBuilder.append(", identifier= ");
    return stringBuilder.append(this.identifier).append(" }").toString();
  }
}
