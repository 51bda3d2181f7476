package be.callevex.scramble.openpgp;

/**
 * This class defines an OpenPGP key entry.
 * 
 *
 */
public class OpenPGPKey {

	/**
	 * key id
	 */
	public String keyId="";
	/**
	 * key name
	 */
	public String keyName="";
	/**
	 * key email 
	 */
	public String keyMail="";
	/**
	 * key expire time
	 */
	public String keyExpi="";
	/**
	 * The fingerprint of key
	 */
	public String fingerPrint="";

}
