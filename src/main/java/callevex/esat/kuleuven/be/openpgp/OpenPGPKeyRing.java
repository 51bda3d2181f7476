package callevex.esat.kuleuven.be.openpgp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Iterator;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;

/**
 * This is an abstract class for OpenPGP KeyRing management
 * 
 *  Its main functions are:
 *  	- set OpenPGP keyrings;
 *  
 *  	- save OpenPGP keyrings;
 *  
 *      - get OpenPGP public keyring;
 *      - get OpenPGP secret keyring;
 *      
 *      - get OpenPGP public key;
 *      - get OpenPGP secret key;
 *      
 *      - get OpenPGP private key;
 *      
 *      - get list of OpenPGP public keys;
 *      - get list of OpenPGP secret keys;
 */

public abstract class OpenPGPKeyRing {
	
	private PGPPublicKeyRingCollection pubKeyRingCollection;
	private PGPSecretKeyRingCollection secKeyRingCollection;
	
	/**
	   * Load the OpenPGP public key and secret key rings.
	   *
	   * @param pubPath		the OpenPGP public keyring path name;
	   * @param secPath		the OpenPGP secret keyring path name;
	   * 
	   * @throws IOException an error occurred during the  keyring reading.
	   */
	public void loadKeyRings(String pubPath, String secPath) throws IOException, PGPException{
		setOpenPGPPublicKeyRing(pubPath);
		setOpenPGPSecretKeyRing(secPath);
	}
	
	 /**
	   * Read an OpenPGP public keyring (local).
	   *
	   * @param pathName		the OpenPGP public keyring path name;
	   * 
	   * @throws IOException an error occurred during the  keyring reading.
	   */
	public void setOpenPGPPublicKeyRing(String pathName) throws IOException, PGPException{
		
		InputStream pubring = new FileInputStream(new File(pathName)); //read it from disk
		
		pubKeyRingCollection =  new PGPPublicKeyRingCollection(
														    PGPUtil.getDecoderStream(pubring)); //parse it into a collection
		pubring.close();
	}
	
	 /**
	   * Read an OpenPGP secret keyring (local).
	   *
	   * @param pathName		the OpenPGP secret keyring path name;
	   * 
	   * @throws IOException an error occurred during the  keyring reading.
	   */
	public void setOpenPGPSecretKeyRing(String pathName) throws IOException, PGPException{
	
		InputStream secring = new FileInputStream(new File(pathName)); //read it from disk
		
		secKeyRingCollection = new PGPSecretKeyRingCollection(
														    PGPUtil.getDecoderStream(secring)); //parse it into a collection
		secring.close();
	}
	
	
	/**
	   * Write the OpenPGP public keyring to a local file.
	   *
	   * @param pathname the target file path name;
	   * 
	   */
	public void saveOpenPGPPublicKeyRing(String pathname) throws IOException {
		
		// save keyring file public key 
		File publicOut = new File(pathname);
		OutputStream osPublicKeyRing = new FileOutputStream(publicOut);
	    
	    pubKeyRingCollection.encode(osPublicKeyRing);
		
		osPublicKeyRing.close();

	}
	
	/**
	   * Adds a new OpenPGP Public KeyRing.
	   *
	   * @param pubRing
	   *          the public keyring to be added to the keyring collection;
	   * @throws Exception
	   *           an invalid public keyring;
	   *           an error occurred during the public keyring addition;
	   */
	public void addOpenPGPPublicKey(PGPPublicKeyRing pubRing) throws IllegalArgumentException, Exception {	
		pubKeyRingCollection = PGPPublicKeyRingCollection.addPublicKeyRing( //adds to the collection
				pubKeyRingCollection,pubRing);
	}
	
	/**
	   * Adds a new OpenPGP Secret KeyRing.
	   *
	   * @param secRing
	   *          the secret keyring to be added to the keyring collection;
	   * @throws Exception
	   *           an invalid secret keyring;
	   *           an error occurred during the secret keyring addition;
	   */
	public void addOpenPGPSecretKey(PGPSecretKeyRing secRing) throws IllegalArgumentException, Exception {	
		secKeyRingCollection = PGPSecretKeyRingCollection.addSecretKeyRing( //adds to the collection
				secKeyRingCollection,secRing);
	}
	
	 /**
	   * Deletes a OpenPGP KeyRing.
	   *
	   * @param pubRing
	   *          the public keyring to be removed from the keyring collection;
	   * @throws Exception
	   *           an invalid public keyring;
	   *           an error occurred during the public keyring removal;
	   */
	public void removeOpenPGPKeyRing(PGPPublicKeyRing pubRing) throws IllegalArgumentException, Exception {	
		pubKeyRingCollection = PGPPublicKeyRingCollection.removePublicKeyRing( //remove from the collection
				pubKeyRingCollection,pubRing);
	}

	  /**
	   * Gets the OpenPGP public keyring holding the specified keyID.
	   * 
	   * @return a PGPPublicKeyRing object;
	   * @return null the keyId has no match;
	   */
	  public PGPPublicKeyRing getOpenPGPPublicKeyRing(long keyId) throws PGPException {
		
		  return pubKeyRingCollection.getPublicKeyRing(keyId); //get it from the collection
	
	  }
	  
	  /**
	   * Gets the OpenPGP public key holding the specified keyID.
	   * If that key is not an encryption key, an encryption key of a keyring
	   * with the same user id is returned when one exists.
	   * 
	   * @param keyId the key id for search;
	   * @return PGPPublicKey object;
	   * @throws PGPException if no public key has this id
	   */
	  public PGPPublicKey getOpenPGPPublicKey(long keyId) throws PGPException {//read from keyring	  
		  PGPPublicKey pk = pubKeyRingCollection.getPublicKey(keyId);
		  if(pk == null)
			    throw new PGPException("no public key with id " + Long.toHexString(keyId));
		  if(!pk.isEncryptionKey()){
			    Iterator it = pubKeyRingCollection.getPublicKeyRing(keyId).getPublicKey().getUserIDs();
			    String uid = (String) it.next();			    
			    
			    PGPPublicKeyRing pgpPub = null;

			    Iterator ringIt = pubKeyRingCollection.getKeyRings( uid );
			    	
			    while( ringIt.hasNext() ){
			    	pgpPub = (PGPPublicKeyRing)ringIt.next(); 
			    
			    	try {
			    		pgpPub.getPublicKey();
					} catch(Exception e) {
						e.printStackTrace();
						continue;
					}
					 //only retrieve encryption public keys
					Iterator pkIt = pgpPub.getPublicKeys();
					while( pkIt.hasNext() ){
						PGPPublicKey k = (PGPPublicKey)pkIt.next();
						if( k.isEncryptionKey() )
							return k;
					}
			    
			    }
		  }
		 return pk;
	  }
	  
	  /**
	   * Gets the first public key and the master keys of every public keyring.
	   * 
	   * @return an arraylist of public keys;
	   */
	  public ArrayList<PGPPublicKey> getOpenPGPPublicKeys() throws NullPointerException, PGPException{ 
		PGPPublicKeyRing pgpPub = null;
			    
		ArrayList<PGPPublicKey> publicKeys = new ArrayList<PGPPublicKey>();
	        
			Iterator rIt = pubKeyRingCollection.getKeyRings();

			while( rIt.hasNext() ) {	        	
				
				pgpPub = (PGPPublicKeyRing)rIt.next();
				
		    	try {
		    		pgpPub.getPublicKey();
				} catch(Exception e) {
					e.printStackTrace();
					continue;
				}
				Iterator pkIt = pgpPub.getPublicKeys();
				
				boolean isMasterKey= true;
				while( pkIt.hasNext() ){
					PGPPublicKey pgpKey = (PGPPublicKey)pkIt.next();
					if(isMasterKey){
						isMasterKey = false;
						publicKeys.add(pgpKey);
					}else{
						if(pgpKey.isMasterKey())
							publicKeys.add(pgpKey);
					}

				}
	
			}
		return publicKeys;
	  }
	  
	  /**
	   * Gets the OpenPGP secret keyring holding the specified keyID.
	   * 
	   * @return a PGPSecretKeyRing object;
	   * @return null the keyId has no match;
	   */
	  public PGPSecretKeyRing getOpenPGPSecretKeyRing(long keyId) throws PGPException {
		
		  PGPSecretKeyRing skRing = secKeyRingCollection.getSecretKeyRing(keyId);
		  return skRing;
	
	  }
	  
	  /**
	   * Gets the OpenPGP secret key holding the specified keyID.
	   * 
	   * @param keyId the key id for search;
	   * @return an OpenPGPSecretKey object;
	   * @return null the keyId has no match;
	   */
	  public PGPSecretKey getOpenPGPSecretKey(long keyId) throws PGPException {//read from keyring	  
		  PGPSecretKey secKey = secKeyRingCollection.getSecretKey(keyId);
		  return secKey;
	  }
	  
	  /**
	   * Gets the OpenPGP private key holding the specified keyID.
	   * 
	   * @param keyId the key id for search;
	   * @param password the password of private key;
	   * @return an OpenPGPPrivateKey object;
	   * @return null the keyId has no match;
	   */
	  public PGPPrivateKey getOpenPGPPrivateKey(long keyId, char[] password)throws PGPException, NoSuchProviderException {
		
	  
		System.out.println("bla");
		PGPSecretKey sec = getOpenPGPSecretKey(keyId);
		
		if (sec == null) {
			return null;
		}
		PGPPrivateKey privKey = sec.extractPrivateKey(password, "BC");
		
		if (privKey == null)
			System.out.println("Private key lookup "
					+ "Required key not found");
		else
			System.out.println("Private key lookup " + privKey.getKeyID());

		return privKey;
	  }
	  
	  /**
	   * Gets the OpenPGP secret keys holding from the secret keyring .
	   * 
	   * @return an arraylist of secrect keys, without the first key of each ring;
	   */
	  public ArrayList<PGPSecretKey> getOpenPGPSecretKeys() throws NullPointerException, PGPException{
		PGPSecretKeyRing pgpSec = null;
			    
		ArrayList<PGPSecretKey> secretKeys = new ArrayList<PGPSecretKey>();
	        
			Iterator rIt = secKeyRingCollection.getKeyRings();

			while( rIt.hasNext() ) {
				
				pgpSec = (PGPSecretKeyRing)rIt.next();
				
				try {
					pgpSec.getSecretKey();
				} catch(Exception e) {
					e.printStackTrace();
					continue;
				}
				Iterator pkIt = pgpSec.getSecretKeys();
				
				boolean isMasterKey= true;
				while( pkIt.hasNext() ){
					PGPSecretKey pgpKey = (PGPSecretKey)pkIt.next();
					if(isMasterKey){
						isMasterKey = false;
					}else{
						secretKeys.add(pgpKey);
					}

				}
	
			}
		return secretKeys;
	  }
	  
	
	
}
