/*
 * Runs a keyring round trip through Scramble, with a file as the hand-off: testGenerateNewKey
 * exports a master public key to publickeys/pk15.key, testAddNewKeyFromFile imports that file into
 * the rings at the two fixed paths, and testEncryptDecrypt encrypts to every listed key and
 * asserts that decrypting gives the text back. The import therefore depends on the export having
 * run earlier. The two listing tests only print the ring.
 */
package be.callevex.scramble.test;

import be.callevex.scramble.Scramble;
import be.callevex.scramble.openpgp.OpenPGPKey;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Scanner;

import junit.framework.TestCase;

public class encdecTest extends TestCase {

	private final String keyname = "Johnna Doe";
	private final String keymail = "johnnadoe@test.net";
	private final String keypasswd = "alice-pwd";
	
	private final String path_pub = "/Users/user/Documents/workspace/OpenPGP/keyrings/pubring.bpg";
	private final String path_sec = "/Users/user/Documents/workspace/OpenPGP/keyrings/secring.bpg";
	
	/** exports the master public key to a file */
	public void testGenerateNewKey() {
		// Unlike the other tests, this one uses the no-argument constructor, so the exported key
		// is not read from the fixed ring paths.
		Scramble scramble = new Scramble();
		String result = scramble.getMasterPublicKey();
		
		boolean ret = false;
		try{
			 // pk15.key is the file testAddNewKeyFromFile reads back; the relative publickeys
			 // directory must exist, or an IOException leaves ret false and fails the assertion.
			 BufferedWriter out = new BufferedWriter(new FileWriter("publickeys/pk15.key"));
			 out.write(result);
			 out.close();
			 ret = true;
		} catch (IOException e) {
			ret = false;
			e.printStackTrace();
		}
		System.out.println("Copy to File: "+(ret?"SUCCEED":"FAIL"));
		assertTrue(ret);
	}

	
	public void testListPublicKeys() {
		Scramble scramble = new Scramble(path_pub, path_sec);
		OpenPGPKey[] pk = scramble.listPublicKeys();
		
		if(pk!=null){
			System.out.println("List Public Keys: [total# -> "+pk.length+" keys]");
			System.out.println("------------------------------------------");
			for(int i=0; i<pk.length; i++){
				System.out.println("Key Id: "+pk[i].keyId);
				System.out.println("Key Name: "+pk[i].keyName);
				System.out.println("Key Email: "+pk[i].keyMail);
				System.out.println("Key FingerPrint: "+pk[i].fingerPrint);
				System.out.println("------------------------------------------");
			}
		}else{
			System.out.println("List Public Keys: FAIL");
		}	
	}
	
	public void testAddNewKeyFromFile() {
		Scramble scramble = new Scramble(path_pub, path_sec);
		String path = "publickeys/";
		String[] new_keys = {"pk15.key"};
		
		OpenPGPKey key = null;
		String newPublicKey = "";
		for(int i=0; i<new_keys.length; i++){
			System.out.println("KEY: -------> "+new_keys[i]);
			try {
				Scanner scanner = new Scanner(new File(path+new_keys[i]));
				// \Z splits only at the end of input, so the whole armored key is read as one
				// token.
				newPublicKey = scanner.useDelimiter("\\Z").next();
				scanner.close();
				key = scramble.addPublicKey(newPublicKey);
				
			} catch (FileNotFoundException e) {
				System.out.println("Key Error: "+new_keys[i]);
				e.printStackTrace();
			}
		}
		
		// A missing pk15.key leaves key null, and the test fails.
		System.out.println("Add New Public Key: "+key);
		assertNotNull(key);
	}
	
	/**
	 * Same listing as testListPublicKeys, printed again so the ring can be compared after other
	 * tests change it.
	 */
	public void testListPublicKeys2() {
		Scramble scramble = new Scramble(path_pub, path_sec);
		OpenPGPKey[] pk = scramble.listPublicKeys();
		
		if(pk!=null){
			System.out.println("List Public Keys: [total# -> "+pk.length+" keys]");
			System.out.println("------------------------------------------");
			for(int i=0; i<pk.length; i++){
				System.out.println("Key Id: "+pk[i].keyId);
				System.out.println("Key Name: "+pk[i].keyName);
				System.out.println("Key Email: "+pk[i].keyMail);
				System.out.println("Key FingerPrint: "+pk[i].fingerPrint);
				System.out.println("------------------------------------------");
			}
		}else{
			System.out.println("List Public Keys: FAIL");
		}	
	}	
	
	public void testEncryptDecrypt() {
		String text = "Hello World!";
		
		Scramble scramble = new Scramble(path_pub, path_sec);
		
		System.out.println("step 1");
		OpenPGPKey[] pk = scramble.listPublicKeys();
		String[] recipientsID = new String[pk.length];
		String recipientsNames = "";
		System.out.println("step 2");
		for(int i=0; i<pk.length; i++){
			recipientsID[i] = pk[i].keyId;
			recipientsNames += pk[i].keyName+", ";
			System.out.println("[NAME | ID ]: "+pk[i].keyId+" | "+pk[i].keyName);
		}
		System.out.println("step 3");
		// Removes the trailing ", ", e.g. "A, B, " becomes "A, B"; an empty ring turns this into
		// substring(0, -2), which throws.
		recipientsNames = recipientsNames.substring(0, recipientsNames.length()-2);
		
		System.out.println("step 4");
		String ciphertext = scramble.encrypt(text, recipientsID);
		System.out.println("Start encrypting for ("+recipientsNames+") the text: "+text);
		System.out.println("\n"+ciphertext);
		
		// Decryption needs a secret key for one of the recipients that "alice-pwd" unlocks, and
		// the assertion demands the exact original text.
		String decryptedtext = scramble.decrypt(ciphertext, keypasswd);
		System.out.println("Decryption text: "+decryptedtext);
		assertEquals(text, decryptedtext);
	}
	
	public void testgetMasterPublicKey() {
		Scramble scramble = new Scramble(path_pub, path_sec);
		
		// Only prints the armored key; nothing is written or asserted.
		String result = scramble.getMasterPublicKey();
		System.out.println("Ascii of the public key block :\n"+result);
	}	
	
}
