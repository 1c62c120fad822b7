package net.fenvero.patronlegacy.booking;

/**
 * The card types a circuit takes and the number prefixes that tell them apart.
 */
public class CardPrefixes {

    /**
     * Everything defaults to empty or false, so a circuit that sets nothing has no prefixes and no
     * optional card types.
     */
    public String[] mastercardPrefixes = new String[0];
    public String[] visaPrefixes = new String[0];
    public String[] amexPrefixes = new String[0];
    public String[] laserPrefixes = new String[0];
    public String[] maestroPrefixes = new String[0];

    public boolean amex = false;
    public boolean laser = false;
    public boolean maestro = false;

    public String acceptedCards = "";
}
