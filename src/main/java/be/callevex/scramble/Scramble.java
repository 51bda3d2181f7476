/*
 * Wraps an OpenPGP key-ring manager and an encryption helper behind a string- and file-based API,
 * plus a command-line main that picks an action from its first argument. Most key-ring operations
 * build a fresh OpenPGPKeyRingManager and OpenPGPEncryption, load the rings, then do one job. When
 * the public path is empty, they load through the manager's no-argument loadKeyRings() instead.
 * The two path fields are the only instance state, and the five-argument generateKeyRing
 * overwrites them, so later calls on that instance use the new rings. Encryption always appends
 * the sender key found by getMasterPublicKeyID to the recipients. The string wrappers turn checked
 * exceptions into "FAIL: ..." text.
 */
package be.callevex.scramble;

import be.callevex.scramble.openpgp.OpenPGPEncryption;
import be.callevex.scramble.openpgp.OpenPGPKey;
import be.callevex.scramble.openpgp.OpenPGPKeyRingManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.util.encoders.Hex;

public class Scramble 
{
	/**
	 * Ring file paths shared by every method; only pubKeyRingPath is tested for emptiness, and
	 * secKeyRingPath is always passed alongside it.
	 */
	private String pubKeyRingPath = "";
	private String secKeyRingPath = "";
	
	/**
	 * Reads each value from a fixed position after args[0], so every option expects its arguments
	 * in order.
	 */
	public static void main(String[] args) {

		System.out.println("Starting system... #args= "+args.length);

		// Binds the instance to pub.bpg and sec.bpg in the working directory; only the
		// five-argument gen branch replaces them.
		Scramble scramble = new Scramble("pub.bpg", "sec.bpg");
		
		if(args.length > 0)
		{				
			if(args[0].equals("gen"))
			{
				System.out.println("Generate keyring");
				
				// custom ring paths need both the public and the secret ring path
				if(args.length > 4)
					scramble.generateKeyRing(args[1], args[2], 1024, args[3], args[4]);
				else
					scramble.generateKeyRing(args[1], args[2], 1024);
				
				System.out.println("Keyring generation DONE!");
				
			}
			else if(args[0].equals("crypt"))
			{
				// Every argument after the text in args[1] is a recipient id; for example "crypt
				// hi 11 22" gives {"11", "22"}. With exactly two arguments the array is empty, and
				// only the sender key is used.
				String [] recipients = new String[args.length - 2];
				
				for(int i=0; i < recipients.length; i++)
				{
					recipients[i] = args[i+2];
					System.out.println(recipients[i]);
				}
				
				// Returns armored ciphertext on success, or a FAIL or stack-trace string on
				// failure.
				String result = scramble.encrypt(args[1], recipients);
						
				System.out.println(result);
				System.out.println(scramble.decrypt(result, "placeholder-passphrase"));
				return;
			}
			else if(args[0].equals("decrypt"))
			{

				System.out.println(scramble.decrypt(args[1], args[2]));
				
			}
			else if(args[0].equals("pkeys"))
			{

				// A null result means the rings could not be loaded or the manager returned no
				// list.
				OpenPGPKey [] pk = scramble.listPublicKeys();
				
				if(pk != null)
				{
					for(int i=0; i<pk.length; i++)
					{
						System.out.println(pk[i].keyId);
						System.out.println(pk[i].keyName);
						System.out.println(pk[i].keyMail);
						System.out.println(pk[i].fingerPrint);
					}
					return;
				}
				else
					System.out.println("null");
				
			}
			else if(args[0].equals("skeys"))
			{

				OpenPGPKey [] sk = scramble.listSecretKeys();
				
				if(sk != null)
				{
					for(int i=0; i<sk.length; i++)
					{
						System.out.println(sk[i].keyId);
						System.out.println(sk[i].keyName);
					}
					return;
				}
				else
					System.out.println("null");
				
			}
			else if(args[0].equals("addkey"))
			{								

				OpenPGPKey k = scramble.addPublicKey(args[1]);
				
				System.out.println(k);
				
			}
			else if(args[0].equals("testcrypt"))
			{
				String protectedText = "Hello World!";
				// Encrypts a fixed text to every public key in the ring.
				OpenPGPKey [] pk = scramble.listPublicKeys();
				if(pk == null)
				{
					System.out.println("null");
					return;
				}
				String [] recipientsID = new String[pk.length];
				String recipientsNames = "";
				
				for(int i=0; i<pk.length; i++)
				{
					recipientsID[i] = pk[i].keyId;
					recipientsNames += (pk[i].keyName+", ");
				}
				// Drops the separator left after the last name, so "A, B, " becomes "A, B".
				recipientsNames = recipientsNames.substring(0, recipientsNames.length()-2);
				String result = scramble.encrypt(protectedText, recipientsID);
				System.out.println("Start encrypting for ("+recipientsNames+") the text: "+protectedText);
				System.out.println("\n"+result);
			}
			else
				System.out.println("No valid options");
		}		
		else{
			
			// With no arguments, only the constant self-check and usage line are printed.
			System.out.println(Scramble.testOpenPGP());	
			
			System.out.println("OpenPGP [option] [value] [text]");
		}
		
	}

	/**
	 * Security.addProvider returns -1 and changes nothing when the provider is already installed,
	 * so constructing several instances registers BouncyCastle once.
	 */
	public Scramble()
	{		
		Security.addProvider(new BouncyCastleProvider());
		this.pubKeyRingPath = "pub.bpg";
		this.secKeyRingPath = "sec.bpg";
	}
	
	public Scramble(String publicRingPath, String secretRingPath)
	{		
		Security.addProvider(new BouncyCastleProvider());
		this.pubKeyRingPath = publicRingPath;
		this.secKeyRingPath = secretRingPath;
	}
	
	/**
	 * Returns a constant and performs no cryptographic work.
	 */
	public static String testOpenPGP() {
		
		return "OpenPGP OK";
	}
	
	/**
	 * Generates a 1024-bit ring through the manager's default constructor, not this instance's
	 * paths. It then lists public keys from this instance's rings and encrypts a fixed text to all
	 * of them, building up a text report.
	 */
	public String testcrypt() {
				
		 String pt = "Testing\n";
		 String keyname = "John Doe";
		 String keymail = "johndoe@test.example";
		 String keypasswd = "unknown";

		 // Builds a "Name<mail>" user id, the form trimUserId later splits back into name and
		 // mail.
		 String userid = keyname+"<"+keymail+">"; 
		 
		 pt += "Key Generation: [Username | Pwd] ["+userid+" | "+keypasswd+"]\n";		 
		 boolean ret = generateKeyRing(userid, keypasswd, 1024);
		 // The report records the result, but the method goes on to encrypt even if generation
		 // failed.
		 pt += "Key Generation: "+((ret)?"SUCCEED":"FAIL");
			
		 	String protectedText = "Hello World!";
					
			OpenPGPKey [] pk = listPublicKeys();
			if(pk == null)
				return pt + "\nNo public key ring";
			String [] recipientsID = new String[pk.length];
			String recipientsNames = "";
			
			for(int i=0; i<pk.length; i++)
			{
				recipientsID[i] = pk[i].keyId;
				recipientsNames += (pk[i].keyName+", ");
			}
			recipientsNames = recipientsNames.substring(0, recipientsNames.length()-2);
			
			pt += "\nStart encrypting for ("+recipientsNames+") the text: "+protectedText+"\n";
			
			String result= encrypt(protectedText, recipientsID);
					
			pt += "\n"+result+"\n";
			
			return pt;
	}

	/**
	 * Derives the output name by suffixing the input, for example "photo.jpg" becomes
	 * "photo.jpg-enc".
	 */
	public String encryptFile(String fileName, String[] recipientsID) throws IOException
	{
		String encryptedImgFile = fileName+"-enc";
		
		String ret = encryptFile(fileName, recipientsID, encryptedImgFile);

		return ret;
	}
	
	/**
	 * Returns the output path on success or a "FAIL: ..." string, so callers tell the cases apart
	 * by the prefix.
	 */
	public String encryptFile(String fileName, String[] recipientsID, String encryptedImgFile) throws IOException
	{		
		long start = System.currentTimeMillis();
		try {
			   
		   OpenPGPKeyRingManager openpgp = new OpenPGPKeyRingManager();
		   OpenPGPEncryption enc = new OpenPGPEncryption();
		   
		   if(pubKeyRingPath.equals(""))
			   openpgp.loadKeyRings();
		   else
			   openpgp.loadKeyRings(pubKeyRingPath, secKeyRingPath);
		  
		   ArrayList<PGPPublicKey> keys = new ArrayList<PGPPublicKey>();
				   
		   for(int i=0; i< recipientsID.length; i++)
		   {
			   // Ids must be decimal signed longs as produced by listPublicKeys; a malformed id
			   // raises NumberFormatException, which none of the catch clauses handle.
			   long value = Long.parseLong(recipientsID[i]);
			   keys.add(openpgp.getOpenPGPPublicKey(value));
		   }
		   
		   /* The sender is also added as a recipient */
		   String sender = getMasterPublicKeyID();
		   // The sender lookup loads the rings again through its own manager.
		   if(sender == null)
			   throw new PGPException("No secret key for the sender");
		   keys.add(openpgp.getOpenPGPPublicKey(Long.parseLong(sender)));
		   
		   // FileOutputStream creates the output file or truncates an existing one before
		   // encryption starts.
		   FileOutputStream encOut = new FileOutputStream(encryptedImgFile);
		   
		   enc.encryptLargeFile(encOut, fileName, keys, false, false);
		   
		   long end = System.currentTimeMillis();

		   // Prints the elapsed milliseconds with a leading comma and no newline, for example ",
		   // 153".
		   System.out.print(", "+(end - start));
	    
		   return encryptedImgFile;
	   }
	   catch (NoSuchProviderException e) {
		   e.printStackTrace();
		   return "FAIL: OpenPGP Provider Unexistent";
	   } catch (IOException e) {
		   e.printStackTrace();
		   return "FAIL: OpenPGP Key Ring Not Found";
	   } catch (PGPException e) {
		   e.printStackTrace();
		   return "FAIL: OpenPGP Key used Problem";
	   }
		
	}		
	
	/**
	 * Creates the file if absent, then writes enc_data from the start, replacing any earlier
	 * contents.
	 */
	private void writeToFile(String encryptedImgFile, byte[] enc_data) 
			throws FileNotFoundException, IOException {
	    File encFile = new File(encryptedImgFile);
		
	    if(!encFile.exists()){
	    	encFile.createNewFile();
    	}
	    	
		FileOutputStream out = new FileOutputStream(encFile);
		
		out.write(enc_data);

		out.flush();
        out.close();
	}

	/**
	 * Sizes the buffer from available() and fills it with a single read call.
	 */
	private byte[] readFile(String fileName) throws FileNotFoundException, IOException {
	
		File file = new File(fileName);
		FileInputStream f = new FileInputStream(file);
		
		int available = f.available();
		
		byte [] data = new byte[available];
		
		f.read(data);
		f.close();

		return data;
	}
	
	
	/**
	 * Converts text with the platform default charset. A PGPException returns its stack trace as
	 * the result string, so callers receive it where the ciphertext would be.
	 */
	public String encrypt(String text, String [] recipientsID)
	{
		try {
			
			byte[] enc_text = encrypt(text.getBytes(), recipientsID, true);
			return new String(enc_text);			
		
		 } catch (NoSuchProviderException e) {
			 return "FAIL: OpenPGP Provider Unexistent";
		 } catch (IOException e) {
			 return "FAIL: OpenPGP Key Ring Not Found";
		 } catch (PGPException e) {
			  StringWriter sw = new StringWriter();
			  PrintWriter pw = new PrintWriter(sw);
			  e.printStackTrace(pw);
			  return sw.toString(); 
		 }
	}
	
	/**
	 * Builds the key list from the recipients in order, then the sender. A sender who is also
	 * listed as a recipient appears twice, because no duplicates are removed.
	 */
	public byte [] encrypt(byte [] data, String [] recipientsID, boolean armored) 
			throws IOException, PGPException, NoSuchProviderException
	{		
		   OpenPGPKeyRingManager openpgp = new OpenPGPKeyRingManager();
		   OpenPGPEncryption enc = new OpenPGPEncryption();

		   if(pubKeyRingPath.equals(""))
			   openpgp.loadKeyRings();
		   else
			   openpgp.loadKeyRings(pubKeyRingPath, secKeyRingPath);
		   
		   ArrayList<PGPPublicKey> keys = new ArrayList<PGPPublicKey>();
		   
		   System.out.println("length: "+recipientsID.length);
		   for(int i=0; i< recipientsID.length; i++)
		   {
			   System.out.println("ids: "+recipientsID[i]);
			   long value = Long.parseLong(recipientsID[i]);
			   PGPPublicKey p = openpgp.getOpenPGPPublicKey(value);
				   
			   // Debug output showing whether each resolved key is flagged for encryption and
			   // whether it is a master key.
			   System.out.println(p.getKeyID()+" -> Encryption key = "+p.isEncryptionKey()+", Master key = "+p.isMasterKey() );
			   keys.add(p);
		   }
		   
		   /* The sender is also added as a recipient */
		   String sender = getMasterPublicKeyID();
		   if(sender == null)
			   throw new PGPException("No secret key for the sender");
		   keys.add(openpgp.getOpenPGPPublicKey(Long.parseLong(sender)));
		   
		   // The armored flag is passed straight through, so false yields binary OpenPGP bytes.
		   byte [] enc_data = enc.encrypt(data, keys, armored, false);
		   
		   return enc_data;
	}	
	
	/**
	 * Any PGPException, not only a wrong passphrase, yields the passphrase message.
	 */
	public String decrypt(String text, String password)
	{
		try {
			
			byte [] clear_txt = decrypt(text.getBytes(), password);
			
			String plaintext = new String(clear_txt);
			
			return plaintext;	 
		 } catch (NoSuchProviderException e) {
			 return "FAIL: OpenPGP Provider Unexistent";
		 } catch (IOException e) {
			 return "FAIL: OpenPGP Key Ring Not Found";
		 } catch (PGPException e) {
			 return "FAIL: OpenPGP passphrase used is not a valid decryption";
		 }
		 
	}
	/**
	 * The loaded manager is handed to decrypt so it can find the secret key that matches the
	 * message.
	 */
	public byte[] decrypt(byte [] data, String password) 
			throws PGPException, IOException, NoSuchProviderException
	{		
		   OpenPGPKeyRingManager openpgp = new OpenPGPKeyRingManager();
		   OpenPGPEncryption enc = new OpenPGPEncryption();
		   
		   if(pubKeyRingPath.equals(""))
			   openpgp.loadKeyRings();
		   else
			   openpgp.loadKeyRings(pubKeyRingPath, secKeyRingPath);
		   
		   byte [] clear_txt = enc.decrypt(data, password, openpgp);
		   
		   return clear_txt;
	}
	
	/**
	 * Always appends "-dec.jpg" whatever the content is, for example "a-enc" becomes
	 * "a-enc-dec.jpg".
	 */
	public String decryptFile(String fileName, String password)
	{
		String decryptedFileName = fileName+"-dec.jpg";
		
		try {

			OpenPGPKeyRingManager openpgp = new OpenPGPKeyRingManager();
			OpenPGPEncryption enc = new OpenPGPEncryption();

			if(pubKeyRingPath.equals(""))
				openpgp.loadKeyRings();
			else
				openpgp.loadKeyRings(pubKeyRingPath, secKeyRingPath);

			// Despite its name, this is the encrypted input stream read by decryptLargeFile.
			FileInputStream decOut = new FileInputStream(fileName);

			enc.decryptLargeFile(decOut, openpgp, password, decryptedFileName);


			return decryptedFileName;
		} catch (NoSuchProviderException e) {
			return "FAIL: OpenPGP Provider Unexistent";
		} catch (IOException e) {
			return "FAIL: OpenPGP Key Ring Not Found";
		} catch (PGPException e) {
			return "FAIL: OpenPGP passphrase used is not a valid decryption";
		}

	}
	
	/**
	 * Returns one OpenPGPKey per listed public key, in list order, or null on load failure. keyId
	 * is decimal via Long.toString, the form encrypt parses.
	 */
	@SuppressWarnings("rawtypes")
	public OpenPGPKey [] listPublicKeys()
	{		   
		   OpenPGPKeyRingManager openpgp = new OpenPGPKeyRingManager();
		   
		   try {
			   
			   if(pubKeyRingPath.equals(""))
				   openpgp.loadKeyRings();
			   else
				   openpgp.loadKeyRings(pubKeyRingPath, secKeyRingPath);
			  
		   } catch (IOException e) {
			   return null;
		   } catch (PGPException e) {
				return null;
			}
		   
		   ArrayList<PGPPublicKey> keys = openpgp.listOpenPGPPublicKeys(null);
		   
		   if(keys == null)
			   return null;
		   
		   OpenPGPKey [] openpgpkeys = new OpenPGPKey[keys.size()];
		   
		   for(int i =0; i< keys.size(); i++)
		   {
			   PGPPublicKey publickey= keys.get(i);
			   OpenPGPKey newkey = new OpenPGPKey();
			   newkey.fingerPrint = new String(Hex.encode(publickey.getFingerprint()));
			   // keyExpi gets a fixed label, not a value read from the key.
			   newkey.keyExpi = "BouncyCastle";
			   newkey.keyId = Long.toString(publickey.getKeyID());
			   
			   Iterator iterator = publickey.getUserIDs();
			   
			   // When a key has several user ids the last one wins; with none, keyName and keyMail
			   // keep their initial values.
			   while(iterator.hasNext()){
				   String userid=(String)iterator.next();
				   String [] result = trimUserId(userid);
				   newkey.keyName = result[0];
				   newkey.keyMail = result[1];
			   }
			   openpgpkeys[i] = newkey;
		   }
		   return openpgpkeys;

	}
	
	/**
	 * Unlike listPublicKeys, keyId here is hexadecimal, so these ids cannot be given directly to
	 * encrypt's Long.parseLong. For example, key id 255 becomes "ff", and negative ids print as
	 * their unsigned two's-complement hex.
	 */
	@SuppressWarnings("rawtypes")
	public OpenPGPKey [] listSecretKeys()
	{					   
		   OpenPGPKeyRingManager openpgp = new OpenPGPKeyRingManager();
		   
		   try {
			   
			   if(pubKeyRingPath.equals(""))
				   openpgp.loadKeyRings();
			   else
				   openpgp.loadKeyRings(pubKeyRingPath, secKeyRingPath);
			  
		   } catch (IOException e) {
			   return null;
		   } catch (PGPException e) {
				return null;
			}
		   
		   ArrayList<PGPSecretKey> keys = openpgp.listOpenPGPSecretKey(null);
		   // Debug print of the number of secret keys.
		   System.out.println(keys.size());
		   OpenPGPKey [] openpgpkeys = new OpenPGPKey[keys.size()];
		   
		   for(int i =0; i< keys.size(); i++)
		   {
			   PGPSecretKey secretkey = keys.get(i);
			   OpenPGPKey newkey = new OpenPGPKey();
			   newkey.fingerPrint = new String(Hex.encode(secretkey.getPublicKey().getFingerprint()));
			   newkey.keyId = Long.toHexString(secretkey.getKeyID());
			   newkey.keyExpi = "BouncyCastle";
			   
			   Iterator iterator = secretkey.getUserIDs();
			   
			   while(iterator.hasNext()){
				   String userid=(String)iterator.next();
				   
				   String [] result = trimUserId(userid);
				   newkey.keyName = result[0];
				   newkey.keyMail = result[1];
			   }
			   openpgpkeys[i] = newkey;
		   }
		   return openpgpkeys;
		   
	}
	
	/**
	 * Reads pubKeyRingPath directly instead of going through the manager, so an empty path makes
	 * FileInputStream fail and the method returns null. On success it returns the sender's whole
	 * public ring as ASCII armor.
	 */
	public String getMasterPublicKey()
	{
		String keyIdstr = getMasterPublicKeyID();

		if(keyIdstr == null)
			return null;

		long keyId = Long.parseLong(keyIdstr);
		
		try
		{
			InputStream pubring = new FileInputStream( new File(pubKeyRingPath) );

			PGPPublicKeyRingCollection pubKeyRingCollection = new PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(pubring));
			pubring.close();

			// Selects the ring that contains the sender's key id from getMasterPublicKeyID.
			PGPPublicKeyRing pkring = pubKeyRingCollection.getPublicKeyRing(keyId);

			Iterator iterator = pkring.getPublicKeys();

			// Diagnostic output of each key's algorithm name and its encryption and master flags.
			while(iterator.hasNext()){
				PGPPublicKey key = (PGPPublicKey)iterator.next();
				System.out.println("---> enckey? "+getAlgorithm(key.getAlgorithm())+" | "+ key.isEncryptionKey() +"| "+ key.isMasterKey());
			}
			System.out.println("---> enckey? "+getAlgorithm(pkring.getPublicKey().getAlgorithm())+" | "+ pkring.getPublicKey().isEncryptionKey() +"| "+ pkring.getPublicKey().isMasterKey());
			
			ByteArrayOutputStream encOut = new ByteArrayOutputStream();
			ArmoredOutputStream armorOut = new ArmoredOutputStream(encOut);

			armorOut.write(pkring.getEncoded());

			armorOut.flush();
			// Closing the armored stream writes the armor trailer, so encOut must be read only
			// after this call.
			armorOut.close();
			
			String publicKey= new String(encOut.toByteArray());
			
			System.out.println(publicKey);

			return publicKey;
		}
          	catch (IOException e)
        	{
        		System.err.println(e);

            	return null;
        	} catch (PGPException ex)
        	{
            	System.err.println(ex);

            	return null;
        	}
	}
	
	/**
	 * Maps an OpenPGP public-key algorithm tag to its constant name, for example 1 gives
	 * "RSA_GENERAL" and 17 gives "DSA". Any tag not listed returns "unknown".
	 */
	public String getAlgorithm(int algId)
	{
		String alg = "unknown";

		switch (algId) {
			case PublicKeyAlgorithmTags.RSA_GENERAL:
				alg = "RSA_GENERAL";
				break;
			case PublicKeyAlgorithmTags.RSA_ENCRYPT:
				alg = "RSA_ENCRYPT";
				break;
			case PublicKeyAlgorithmTags.RSA_SIGN:
				alg = "RSA_SIGN";
				break;
			case PublicKeyAlgorithmTags.ELGAMAL_ENCRYPT:
				alg = "ELGAMAL_ENCRYPT";
				break;
			case PublicKeyAlgorithmTags.DSA:
				alg = "DSA";
				break;
			case PublicKeyAlgorithmTags.EC:
				alg = "EC";
				break;
			case PublicKeyAlgorithmTags.ECDSA:
				alg = "ECDSA";
				break;
			case PublicKeyAlgorithmTags.ELGAMAL_GENERAL:
				alg = "ELGAMAL_GENERAL";
				break;
			case PublicKeyAlgorithmTags.DIFFIE_HELLMAN:
				alg = "DIFFIE_HELLMAN";
				break;
		}

		return alg;
	}
	
	/**
	 * Returns the decimal public key id of the last secret key in the list, so with two secret
	 * keys the second one's id is used. Load failure, an empty list or an id of 0 all yield null.
	 */
	public String getMasterPublicKeyID()
	{
		   
		   OpenPGPKeyRingManager openpgp = new OpenPGPKeyRingManager();
		   
		   try {
			   
			   if(pubKeyRingPath.equals(""))
				   openpgp.loadKeyRings();
			   else
				   openpgp.loadKeyRings(pubKeyRingPath, secKeyRingPath);
			  
		   } catch (IOException e) {
			   return null;
		   } catch (PGPException e) {
				return null;
			}
		   
		   ArrayList<PGPSecretKey> k = openpgp.listOpenPGPSecretKey(null);
		   
		   if(k == null)
			   return null;
		   
		   long kId = 0;
		   for(int j=0; j < k.size(); j++)
		   {	
			   PGPSecretKey sk = k.get(j);
			   PGPPublicKey p = sk.getPublicKey();

			   kId = p.getKeyID();
			  
		   }
		   if(kId == 0)
		   {
			   return null;
		   }	   
		   return Long.toString(kId);
	}
			
	/**
	 * Uses the manager's default paths, not this instance's fields. Any exception, including
	 * runtime ones, is printed and turned into false.
	 */
	public boolean generateKeyRing(String username, String password, int bitsize)
	{
		   OpenPGPKeyRingManager openpgp = new OpenPGPKeyRingManager();
		   try {
			openpgp.generateOpenPGPKeyRing(username, password, bitsize);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		   
		   return true;
	}	
	
	/**
	 * The instance paths are replaced before generation, so even a failed generation leaves later
	 * calls pointing at the new rings.
	 */
	public boolean generateKeyRing(String username, String password, int bitsize, String publicRingPath, String secretRingPath)
	{	
		this.pubKeyRingPath = publicRingPath;
		this.secKeyRingPath = secretRingPath;
		
		OpenPGPKeyRingManager openpgp = new OpenPGPKeyRingManager(publicRingPath, secretRingPath);
		   
		   try {
			openpgp.generateOpenPGPKeyRing(username, password, bitsize);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		   
		   return true;
	}
	
	/**
	 * Passes the stored paths to the constructor and then loads with the no-argument loadKeyRings.
	 * IO or PGP failures return null.
	 */
	public OpenPGPKey addPublicKey(String publickey)
	{
		InputStream in = new ByteArrayInputStream(publickey.getBytes());
		OpenPGPKeyRingManager openpgp;

		if(pubKeyRingPath.equals(""))
			openpgp = new OpenPGPKeyRingManager();
		else
			openpgp = new OpenPGPKeyRingManager(pubKeyRingPath, secKeyRingPath);
		
		try {
			
			openpgp.loadKeyRings();
			OpenPGPKey result = openpgp.addOpenPGPPublicKey(in);
			
			return result;
		
		}catch (IOException e) {
				return null;
		} catch (PGPException e) {
			return null;
		}
	}	
	
	/**
	 * keyId must be a decimal long; a malformed value raises NumberFormatException, which is not
	 * caught.
	 */
	public boolean deletePublicKey(String keyId)
	{	
		OpenPGPKeyRingManager openpgp;

		if(pubKeyRingPath.equals(""))
			openpgp = new OpenPGPKeyRingManager();
		else
			openpgp = new OpenPGPKeyRingManager(pubKeyRingPath, secKeyRingPath);
			
		try {
			   
			openpgp.loadKeyRings();
			
			boolean b = openpgp.deleteOpenPGPKey(Long.parseLong(keyId));
			
			// The reload after a successful delete refreshes only this local manager, which is
			// discarded when the method returns.
			if(b)
				openpgp.loadKeyRings();

			return b;
		 
	   }catch (IOException e) {
		   return  false;
	   } catch (PGPException e) {	   
		   return  false;
	   }	
	}

	public static String [] trimUserId(String userid)
	{
		String regex = "\\<(.*?)\\>";
		String [] result = new String[2];
		
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(userid);
		
		if(matcher.find())
		{
			// group() includes the brackets, and the replace calls remove every "<" and ">" from
			// the match.
			String email = matcher.group();
			email = email.replace("<", "");
			email = email.replace(">", "");
			
			result[1] = email.trim();
		
			// Only the text before the first bracketed part is kept as the name; later pieces of
			// the split are ignored.
			String [] name = pattern.split(userid, -1);
				
			userid = name[0].trim();
		}
		result[0] = userid;
		
		return result;
	}	
	
}
