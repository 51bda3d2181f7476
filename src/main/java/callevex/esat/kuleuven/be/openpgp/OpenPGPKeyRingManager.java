package callevex.esat.kuleuven.be.openpgp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;

import org.bouncycastle.bcpg.ArmoredInputStream;
import org.bouncycastle.bcpg.CompressionAlgorithmTags;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketVector;

/**
 * This class implements the public APIs for the management of the OpenPGP KeyRings.
 * It includes the following functions:
 *   - generate keyring;
 *   - generate keypair;
 *   
 *   - add public key;
 *   - delete public key;
 *   - list public key.
 */
public class OpenPGPKeyRingManager extends OpenPGPKeyRing {

	private String pubPath;
	private String secPath;
	
	public OpenPGPKeyRingManager(){
		pubPath = "pub.bpg";
		secPath = "sec.bpg";
	}
	
	public OpenPGPKeyRingManager(
			String publicKeyRingPath,
			String secretKeyRingPath){
		pubPath = publicKeyRingPath;
		secPath = secretKeyRingPath;
	}
	
	/**
	   * Load the OpenPGP public key and secret key rings.
	   * 
	   * @throws IOException an error occurred during the  keyring reading.
	   */
	public void loadKeyRings() throws IOException, PGPException{
		super.loadKeyRings(pubPath, secPath);
	}
	
	/**
	   * Write the OpenPGP public keyring to a local file.
	   * 
	   */
	public void saveOpenPGPPublicKeyRing() throws IOException {
		// save keyring file public key 
		super.saveOpenPGPPublicKeyRing(pubPath);
	}
	  
	  /*
	   * Generates a keyring with a DSA signing key and an ElGamal
	   * encryption subkey for the specified user id and writes the
	   * secret and public rings to the manager's paths.
	   *  
	   * @param userId The user id (user name and/or e-mail)
	   * @param passphrase Passphrase that will be used to encrypt the 
	   * matching private key.
	   * @param keySize Bit size of the generated keypair.
	   */
	  public void generateOpenPGPKeyRing(String userId, String passphrase,int keySize)
	    throws NoSuchProviderException, PGPException, IOException,
	    NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		  
		  //signing key pair
		  PGPKeyPair dsaKeyPair = generateOpenPGPKeyPair("DSA",keySize);
		  
		  //encryption key pair
		  PGPKeyPair elgKeyPair = generateOpenPGPKeyPair("ELGAMAL",keySize);
		  
		  PGPSignatureSubpacketVector subpacketVector = generateSubPacket();
		  
		  PGPKeyRingGenerator keyRingGen = new PGPKeyRingGenerator(PGPSignature.DEFAULT_CERTIFICATION, //the certification level for keys on this key ring
					       dsaKeyPair,
					       userId,
					       PGPEncryptedData.CAST5,
					       passphrase.toCharArray(),
					       true,
					       subpacketVector,
					       null, //no unhashed packet vector
					       new SecureRandom(),
					       "BC");

		  keyRingGen.addSubKey(elgKeyPair); //adds to keyring
		  
	      // save keyrings secret key 
	      File secretOut = new File(secPath);
	      OutputStream osSecretKeyRing =
	          new FileOutputStream(secretOut);
	      
		  keyRingGen.generateSecretKeyRing().encode(osSecretKeyRing);
			
		  osSecretKeyRing.close();
		  
		  // save keyring file public key 
		  File publicOut = new File(pubPath);
		  OutputStream osPublicKeyRing = new FileOutputStream(publicOut);
		        
		  keyRingGen.generatePublicKeyRing().encode(osPublicKeyRing);
		
		  osPublicKeyRing.close();
	  }
	
	   /*
	   * Generates an OpenPGP keypair. ELGAMAL keys get a new group
	   * of the key size.
	   *  
	   * @param algorithm DSA or ELGAMAL key algorithm selector. 
	   * @param keySize Bit size of the generated keypair.
	   * @return {@code PGPKeyPair} generated keypair. 
	   */
	  public PGPKeyPair generateOpenPGPKeyPair(String algorithm,int keySize)
	    throws NoSuchAlgorithmException, PGPException, NoSuchProviderException,
	    InvalidAlgorithmParameterException {
	 
	    KeyPairGenerator keypairgen = KeyPairGenerator.getInstance(algorithm, "BC");
	    keypairgen.initialize(keySize);

	    KeyPair keypair = keypairgen.generateKeyPair();

	    return new PGPKeyPair(getAlgorithmId(algorithm), keypair, new Date());
	  }
	  
	   /**
	   * Adds a new public OpenPGPKeyRing to an existing OpenPGPKeyRing collection.
	   * 
	   * @param in Imput stream with OpenPGPKeyRing data;
	   * @return {@code boolean} True if operation is successful. 
	   */
	  public boolean addOpenPGPPublicKey(InputStream in){
		try {
			loadKeyRings();
			ArmoredInputStream ain = new ArmoredInputStream(in);
			PGPPublicKeyRing newPublicKey = new PGPPublicKeyRing(ain); //OpenPGPKeyRing format		
		
			addOpenPGPPublicKey(newPublicKey);
			
			saveOpenPGPPublicKeyRing();
			
			return true;
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	    return false;
	 }
	 	  
	  /**
	   * Deletes a public OpenPGPKeyRing from an existing OpenPGPKeyRing collection.
	   * 
	   * @param keyId id of a key in the OpenPGPKeyRing to be deleted;
	   * @return {@code boolean} True if operation is successful. 
	   */
	  public boolean deleteOpenPGPKey(long keyId){

		  try {
			  loadKeyRings();
			  PGPPublicKeyRing pk = getOpenPGPPublicKeyRing(keyId);
			
			  removeOpenPGPKeyRing(pk);

			  saveOpenPGPPublicKeyRing();
		
			  return true;
			  
		  } catch (Exception e) {
				e.printStackTrace();
		  }

		  return false;
	  }
	  
	  /**
	   * Gets a list of public keys data given an OpenPGPKeyRing keyid.
	   * 
	   * @param keyId hexadecimal id of the key of interest, or null for all keys
	   * @return {@code PGPPublicKey ArrayList} The public key data. 
	   */
	  public ArrayList<PGPPublicKey> listOpenPGPPublicKeys(String keyId){
		  
		  try {
			  ArrayList<PGPPublicKey> keys;
		      if(keyId != null){		
		    	  keys = new ArrayList<PGPPublicKey>();
		
		    	  // parse the hexadecimal key id
		    	  long id = Long.parseUnsignedLong(keyId, 16);

		    	  PGPPublicKey pk = getOpenPGPPublicKey(id);

		    	  keys.add(pk);
		      } else {
		    	  keys = getOpenPGPPublicKeys();
		      }
		
		        
		      return keys;
		      
		  } catch (Exception e) {
				e.printStackTrace();
				return null;
		  }
	  }
	  
	  /**
	   * Gets a list of secret keys data given an OpenPGPKeyRing keyid.
	   * 
	   * @param keyId hexadecimal id of the key of interest, or null for all keys
	   * @return {@code PGPSecretKey ArrayList} The secret key data. 
	   */
	  public ArrayList<PGPSecretKey> listOpenPGPSecretKey(String keyId){
		  
		  try {
		  		ArrayList<PGPSecretKey> keys;
				if(keyId != null){
					keys = new ArrayList<PGPSecretKey>();
					
					// parse the hexadecimal key id
					long id = Long.parseUnsignedLong(keyId,16);
					
		        	PGPSecretKey pk = getOpenPGPSecretKey(id);
		        	
		        	keys.add(pk);
				} else {
					keys = getOpenPGPSecretKeys();
	       		}

				// output to console, as the newer manager does
				be.callevex.scramble.openpgp.OpenPGPKeyRingManager.printSecretKeys(keys);
       
	       		return keys;
	       		
	        } catch (Exception e) {
			e.printStackTrace();
			return null;
       		}
	  }
	  
	  /**
	   * Generates an OpenPGPSignatureSubpacketVector.
	   * 
	   * @return {@code PGPSignatureSubpacketVector}. 
	   */
	  public PGPSignatureSubpacketVector generateSubPacket(){
		  PGPSignatureSubpacketGenerator subpacketGenerator = new PGPSignatureSubpacketGenerator(); //sub packet generator
		  subpacketGenerator.setKeyExpirationTime(false, 0L); //no expiration time

		  subpacketGenerator.setPreferredSymmetricAlgorithms(false, new int [] { //sets prefered algorithms
		      PGPEncryptedData.AES_256, 
		      PGPEncryptedData.AES_192, 
		      PGPEncryptedData.AES_128, 
		      PGPEncryptedData.TRIPLE_DES, 
		      PGPEncryptedData.CAST5, 
		      PGPEncryptedData.TRIPLE_DES ,
		      PGPEncryptedData.TWOFISH});

		  subpacketGenerator.setPreferredCompressionAlgorithms(false, new int[] { //sets prefered compression
		      CompressionAlgorithmTags.ZLIB, 
		      CompressionAlgorithmTags.ZIP });

		  subpacketGenerator.setPreferredHashAlgorithms(false, new int[] { //sets prefered hashing algorithms
			  HashAlgorithmTags.SHA256,
			  HashAlgorithmTags.SHA384,
			  HashAlgorithmTags.SHA512 });

		  subpacketGenerator.setExportable(false, true);
		  	  
		  return subpacketGenerator.generate();
	  }
	
	  public static int getAlgorithmId(String algorithm)
	  {
	    if (algorithm.equalsIgnoreCase("RSA"))
	    {
	      return PGPPublicKey.RSA_GENERAL;
	    }
	    else if (algorithm.equalsIgnoreCase("DSA"))
	    {
	      return PGPPublicKey.DSA;
	    }
	    else if (algorithm.equalsIgnoreCase("ELGAMAL"))
	    {
	      return PGPPublicKey.ELGAMAL_ENCRYPT;
	    }
	    else
	    {
	      return 0;
	    }
	  }
	  
	  public static String getAlgorithm(int algId)
	  {
	    switch (algId)
	    {
	    case PGPPublicKey.RSA_GENERAL:
	      return "RSA_GENERAL";
	    case PGPPublicKey.RSA_ENCRYPT:
	      return "RSA_ENCRYPT";
	    case PGPPublicKey.RSA_SIGN:
	      return "RSA_SIGN";
	    case PGPPublicKey.ELGAMAL_ENCRYPT:
	      return "ELGAMAL_ENCRYPT";
	    case PGPPublicKey.DSA:
	      return "DSA";
	    case PGPPublicKey.EC:
	      return "EC";
	    case PGPPublicKey.ECDSA:
	      return "ECDSA";
	    case PGPPublicKey.ELGAMAL_GENERAL:
	      return "ELGAMAL_GENERAL";
	    case PGPPublicKey.DIFFIE_HELLMAN:
	      return "DIFFIE_HELLMAN";
	    }

	    return "unknown";
	  }
}
