package dk.alrorio.ais.transform;

import dk.dma.ais.packet.AisPacket;
import dk.dma.ais.packet.AisPacketTags;
import dk.dma.ais.transform.AisPacketTaggingTransformer;
import dk.dma.ais.transform.IAisPacketTransformer;

import java.util.Date;

/**
 * A transformer class that tags all {@link AisPacket}s that dont have a timestamp attached with the current system-time
 * at which point this transformer is called on the packet.
 * 
 */
public class TimestampTaggingTransformer implements IAisPacketTransformer {

  @Override
  public AisPacket transform(AisPacket packet) {
    // A best timestamp of -1 or below counts as none attached; only then is the current time
    // tagged, otherwise the same packet is returned.
    if (packet.getBestTimestamp() <= -1L) {
      AisPacketTags p = new AisPacketTags();
      p.setTimestamp(new Date());
      return new AisPacketTaggingTransformer(AisPacketTaggingTransformer.Policy.fromString("MERGE_PRESERVE"), p)
          .transform(packet);
    } else {
      return packet;
    }
  }

}
