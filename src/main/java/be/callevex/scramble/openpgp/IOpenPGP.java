/*
 * Declares text encryption and key-ring operations: encrypt to recipient key IDs, decrypt with a
 * passphrase, list public and secret keys, generate rings, and add or delete public keys.
 */
package be.callevex.scramble.openpgp;

public interface IOpenPGP {

	public String encrypt(String text, String[] recipients);
	public String decrypt(String text, String passphrase);
	

	public OpenPGP.OpenPGPkey[] listPublicKeys();
	public OpenPGP.OpenPGPkey[] listSecretKeys();
	
	public boolean generateKeyRing(String userId, String passphrase, int keySize);
	public boolean generateKeyRing(String userId, String passphrase, int keySize, String pubKeyRingPath, String secKeyRingPath);
	
	public boolean addPublicKey(String pubkey);
	public boolean deletePublicKey(String keyID);
}
