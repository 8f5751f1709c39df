/*
 * Collects the static and voyage data of one AIS target from messages decoded by the dk.dma.ais
 * library. Each value has a matching *Set flag, so callers can tell data never received from its
 * default. Instances come only from AisTargetStaticInfoFromAisMessage, which returns null when the
 * first message carries none of these values. updateFromAisMessage then merges later messages,
 * overwriting whichever values each message type carries.
 */
package milator.aissupport;

import dk.dma.ais.message.AisMessage;
import dk.dma.ais.message.AisMessage5;
import dk.dma.ais.message.AisStaticCommon;
import dk.dma.ais.message.IDimensionMessage;
import dk.dma.ais.message.INameMessage;
import dk.dma.ais.message.ShipTypeCargo;

import java.util.Date;

// Static information about an AIS target, collected from AIS messages.
class AisTargetStaticInfo {
    
    /**
     * Until the matching flag is true, the getters return these defaults, such as -1 for
     * dimensions and ship type.
     */
    String _name = "";
    boolean _nameSet = false;
    int _shipType = -1;
    boolean _shipTypeSet = false;
    int _dimBow = -1;
    boolean _dimBowSet = false;
    int _dimStern = -1;
    boolean _dimSternSet = false;
    int _dimPort = -1;
    boolean _dimPortSet = false;
    int _dimStarboard = -1;
    boolean _dimStarboardSet = false;
    
    String _dest = "";          // Destination of the ship
    boolean _destSet = false;  
    Date _eta = null;           // Estimated time of arrival
    boolean _etaSet = false;
    long _imo = 0;              // IMO Number of the ship
    boolean _imoSet = false;
    String _callsign = "";      // Callsign of the ship
    boolean _callsignSet = false;
    int _draught = 0;           // Ship draught
    boolean _draughtSet = false;
    /**
     * Defaults to true until setDte has been called.
     */
    boolean _dte = true;
    boolean _dteSet = false;
    
    /**
     * Private, so every instance goes through the factory method below.
     */
    private AisTargetStaticInfo() {
        
    }
    
    private void setName(String name)
    {
        _name = name;
        _nameSet = true;
    }
    
    private void setShipType(int shipType)
    {
        _shipType = shipType;
        _shipTypeSet = true;
    }
    
    private void setDimBow(int distance)
    {
        _dimBow = distance;
        _dimBowSet = true;
    }
    
    private void setDimStern(int distance)
    {
        _dimStern = distance;
        _dimSternSet = true;
    }
    
    private void setDimPort(int distance)
    {
        _dimPort = distance;
        _dimPortSet = true;
    }
    
    private void setDimStarboard(int distance)
    {
        _dimStarboard = distance;
        _dimStarboardSet = true;
    }
    
    boolean hasName()
    {
        return _nameSet;
    }
    
    String getName()
    {
        return _name;
    }
    
    boolean hasDimBow() {
        return _dimBowSet;
    }
    
    int getDimBow() {
        return _dimBow;
    }
    
    boolean hasDimStern() {
        return _dimSternSet;
    }
    
    int getDimStern() {
        return _dimStern;
    }
    
    boolean hasDimPort() {
        return _dimPortSet;
    }
    
    int getDimPort() {
        return _dimPort;
    }
    
    boolean hasDimStarboard() {
        return _dimStarboardSet;
    }
    
    int getDimStarboard() {
        return _dimStarboard;
    }
    
    boolean hasShipType() {
        return _shipTypeSet;
    }
    
    /**
     * Turns the raw ship type code into text with ShipTypeCargo.toString. Returns an empty string
     * while no ship type has been received.
     */
    String getShipType() {
        
        String shipTypeString = "";
        if (hasShipType()) {
            ShipTypeCargo shipType = new ShipTypeCargo(_shipType);
            shipTypeString = shipType.toString();
        }
        return shipTypeString;
    }
    
    void setDest(String dest) {
        _dest = dest;
        _destSet = true;
    }
    
    boolean hasDest() {
        return _destSet;
    }
    
    /**
     * Returns "" for a null destination, even though _destSet is still true in that case.
     */
    String getDest() {
        
        if (_dest != null) {
            return _dest;
        }
        return "";
    }
    
    /**
     * A null ETA is ignored, so the previous date and its flag are kept.
     */
    void setEta(Date eta) {
        
        if (eta != null) {
            _eta = eta;
            _etaSet = true;
        }
    }
    
    boolean hasEta() {
        return _etaSet;
    }
    
    Date getEtaDate() {
        return _eta;
    }
    
    void setImo(long imo) {
        _imo = imo;
        _imoSet = true;
    }
    
    boolean hasImo() {
        return _imoSet;
    }
    
    long getImo() {
        return _imo;
    }
    
    void setCallsign(String callsign) {
        _callsign = callsign;
        _callsignSet = true;
    }
    
    boolean hasCallsign() {
        return _callsignSet;
    }
    
    String getCallsign() {
        
        if (_callsign != null) {
            return _callsign;
        }
        return "";
    }
    
    void setDraught(int draught) {
        _draught = draught;
        _draughtSet = true;
    }
    
    boolean hasDraught() {
        return _draughtSet;
    }

    int getDraught() {
        return _draught;
    }
    
    /**
     * A positive value gives true and anything else false. For example, 1 gives true and 0 gives
     * false.
     */
    void setDte(int dte) {
        
        if (dte > 0) {
            _dte = true;
        } else {
            _dte = false;
        }
        _dteSet = true;
    }
    
    boolean hasDte() {
        return _dteSet;
    }
    
    boolean getDte() {
        return _dte;
    }
    
    /**
     * The type checks are independent, so one message can set several groups of values. An empty
     * or null name is skipped so that it does not erase a name already known. Dimensions, ship
     * type, callsign and the message-5 fields are overwritten whenever the message carries them.
     */
    boolean updateFromAisMessage(AisMessage msg) {
        
        boolean anythingUpdated = false;
        if (msg instanceof INameMessage) {
            String name = ((INameMessage)msg).getName();
            if ((name != null) && (!name.equals(""))) {
                setName (name);
                anythingUpdated = true;
            }
        }
        if (msg instanceof IDimensionMessage) {
            IDimensionMessage dimMsg = (IDimensionMessage) msg;
            setDimBow(dimMsg.getDimBow());
            setDimStern(dimMsg.getDimStern());
            setDimPort(dimMsg.getDimPort());
            setDimStarboard(dimMsg.getDimStarboard());
            anythingUpdated = true;
        }
        if (msg instanceof AisStaticCommon) {
            AisStaticCommon staticCommon = (AisStaticCommon)msg;
            setShipType(staticCommon.getShipType());
            setCallsign(staticCommon.getCallsign());
            anythingUpdated = true;
        }
        if (msg instanceof AisMessage5) {
            AisMessage5 msg5 = (AisMessage5)msg;
            setDest(msg5.getDest());
            setEta(msg5.getEtaDate());
            setImo(msg5.getImo());
            setDraught(msg5.getDraught());
            setDte(msg5.getDte());
            anythingUpdated = true;
        }
        return anythingUpdated;
    }

    /**
     * Returns null for a message that is none of these types, so no empty object is kept for such
     * a target.
     */
    static AisTargetStaticInfo AisTargetStaticInfoFromAisMessage (AisMessage msg) {
        
        
        AisTargetStaticInfo staticInfo = new AisTargetStaticInfo();
        
        if (staticInfo.updateFromAisMessage(msg)) {
            return staticInfo;
        }
        return null;
    }
}
