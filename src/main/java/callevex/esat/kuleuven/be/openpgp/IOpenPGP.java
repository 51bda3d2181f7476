package callevex.esat.kuleuven.be.openpgp;

public interface IOpenPGP {
	/** Simple OpenPGP encryption 
	 * 1 Param: text 
	 * 2 Param: list of Recipient ID's with recipient[0] value corresponding to the default recipient */
	public String encrypt(String clear, String[] recipient);
	/** Simple OpenPGP decryption 
	 * 1 param: text 
	 * 2 param: string with the password for the secret key used to encrypt the message */
	public String decrypt(String text, String passphrase);
	/** List public keys available in the system */
	/** Return array of public keys found */
    public OpenPGP.OpenPGPkey[] listPublicKeys();
    public OpenPGP.OpenPGPkey[] listSecretKeys();
    /** Generate KeyRing (secret and public ring)
     * 1 Param: porchar name
     * 2 Param: password to used to protect the secret key gen
     * 3 Param: size of the key (RSA) */
    public boolean generateKeyRing(String name, String password, int size);
    /* Alternative of the previous method but introducing a path 
     * 1 Param: porchar name
     * 2 Param: password to used to protect the secret key gen
     * 3 Param: size of the key (RSA)
     * 4 Param: public key ring file path 
     * 5 Param: secret key ring file path */
	public boolean generateKeyRing(String name, String password, int size, String pubKeyRingPath, String secKeyRingPath);
	/** Add public key from another user */
    public boolean addPublicKey(String pubkey);
    /** Delete public key imported */
    public boolean deletePublicKey(String keyid);

}
