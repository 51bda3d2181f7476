/*
 * Exercises the Scramble class against OpenPGP keyrings kept in files: generating a key ring and
 * exporting its master public key, importing ASCII-armored public keys from files or a literal,
 * listing keys, encrypting one text to every listed key and decrypting it with a password, and
 * deleting a key by id. Every test builds its own Scramble, so tests share state only through the
 * ring files at the two absolute paths and the relative publickeys/ directory. testGenerateNewKey
 * uses the no-argument constructor, and all other tests pass the two ring paths.
 */
package be.callevex.scramble.test;

import be.callevex.scramble.Scramble;
import be.callevex.scramble.openpgp.OpenPGPKey;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Random;
import java.util.Scanner;

import junit.framework.TestCase;

/**
 * The tests print their outcome; only testGenerateNewKey asserts it, so under JUnit the others
 * fail only if they throw. The keyrings are read from the fixed absolute paths below.
 */
public class ScrambleTest extends TestCase {

	private final String keyname = "Johnna Doe";
	private final String keymail = "johnnadoe@test.net";
	private final String keypasswd = "pwd";
	
	private final String path_pub = "/Users/user/Documents/workspace/OpenPGP/keyrings/pubring.bpg";
	private final String path_sec = "/Users/user/Documents/workspace/OpenPGP/keyrings/secring.bpg";
	
	public void testGenerateNewKey() {
		Scramble scramble = new Scramble();
		
		// generate random key name to be sure that the username is unique
	    Random generator = new Random( );
		String userid = keyname + generator.nextInt(100) + "<"+keymail+">";
		System.out.println("Key Generation: [Username | Pwd] ["+userid+" | "+keypasswd+"]");
		// The result of generation is only printed, because ret is reassigned in the try block;
		// the final assertion therefore reflects the file write alone.
		boolean ret = scramble.generateKeyRing(userid, keypasswd, 1024);
		System.out.println("Key Generation: "+(ret?"SUCCEED":"FAIL"));
		
		String result = scramble.getMasterPublicKey();
		
		try{
			 // The path is relative to the working directory; a missing publickeys directory
			 // raises IOException, sets ret to false and fails the assertion, while an existing
			 // out.key is overwritten.
			 BufferedWriter out = new BufferedWriter(new FileWriter("publickeys/out.key"));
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
	
	public void testAddNewKeyFromFile() {
		Scramble scramble = new Scramble(path_pub, path_sec);
		String path = "publickeys/";
		String[] new_keys = {"alice2.key", "bob2.key", "charlie2.key"};
		
		OpenPGPKey key = null;
		String newPublicKey = "";
		for(int i=0; i<new_keys.length; i++){
			System.out.println("KEY: -------> "+new_keys[i]);
			try {
				Scanner scanner = new Scanner(new File(path+new_keys[i]));
				// The \Z delimiter matches only at the end of input, so next() returns the whole
				// file as one token, armor lines included; an empty file makes next() throw
				// NoSuchElementException, which is not caught here.
				newPublicKey = scanner.useDelimiter("\\Z").next();
				scanner.close();
				// key is reassigned on each pass, so only the last successful import is printed
				// after the loop; a missing file keeps the previous value.
				key = scramble.addPublicKey(newPublicKey);
				
			} catch (FileNotFoundException e) {
				System.out.println("Key Error: "+new_keys[i]);
				e.printStackTrace();
			}
		}
		
		System.out.println("Add New Public Key: "+key);
	}
	
	/**
	 * Test to add a new key to the KeyRing
	 */
	public void testAddNewKey() {
		
		// The explicit newlines keep the armor header, the blank line after it and the checksum
		// line on separate lines, as the armor format requires.
		String newPublicKey = "-----BEGIN PGP PUBLIC KEY BLOCK-----\n" + 
				"Version: BCPG v1.45\n" + 
				"\n" + 
				"mQGiBE7FQiARBADqknLL+6TS/1mwdLOloNDNbN4JILR4Wh4fz4E3gFtrHmlCSIXm\n" + 
				"OqRlkFGhtY/EUr5eaPBiO3qg32qxr8GGjeRG+ii6In59vbwp/L03mJQUb452LTbU\n" + 
				"Sl4/rDx5Z64qG3MXKvBn44cg51bFRUtYg8POb1r+MafPTprEYHtFji8acwCggdQv\n" + 
				"sOjpEqa/SyhMVY8USPxjNGkEALum4VQnb5rWtnfjyn1ujiXSvRZQMo9Lo/LH4bKV\n" + 
				"E+mHi5CtBEexdTTRjKyLoWXh1Ybh27VtkA2GruJyaIbMviMa3Hcg6nf6Anp+KrSq\n" + 
				"9BV6AxsdQ3EqjephDHKB3NIKiQbTG/2pLI5vEL7bdvTyHyJ6Q2ZTGA+CKWnds2It\n" + 
				"e0MbA/wOoUHcorlls8YtVSnWdkhxHXSzcxlP5AgcYWgO5g+CxpBiTkWzbN2kdqEG\n" + 
				"bOB8lpSdWOqE3rj7wxKbyJOOYFzuquerbe8OswwjzZ65Ua44dAE6EjVIEay7AFFZ\n" + 
				"Ymr08P1ym+n9Vr3A/6qBz2S7TmkFbyrJD6mdctTFVD+Nr20e8bQbQWxpY2U8YWxp\n" + 
				"Y2VAd29uZGVybGFuZC5uZXQ+iGEEEBECACEFAk7FQiAFCQAAAAAICwkIBwIDAgoD\n" + 
				"FgIBBBUICQoCBAEACgkQVYH0MWlA0xTXOgCggbnDqlDXX9ZnGd7wxET7jOaIB6sA\n" + 
				"n3YAZ1rattqZXiQG2GrqH2F8wnRHuMwETsVCIBACAJSU/sCV87he4oZUKzg2/IGl\n" + 
				"3QoDSbTCOd04dE1IjPjjHbi8t9M7Qau55aM8ypFEsc7zMslL8Fc78EejrKmM3zsB\n" + 
				"/RU9XWFyrbQwRbaK6OHeEHC2E3AFaG0p09c6d0kZloHuWyEsm5a/3PpbIM1eP9IE\n" + 
				"SJXWCc+bQQt6DxLKHLmkKMwB/0CWemjCWnzVbumo04jb+tz9Ygqkc1aPP66Rs8MZ\n" + 
				"EJGPq+X6+fbHkXeasN8wtCcQ0fdDKqV0VYfnN+EEjI3/+UaIYQQYEQIAIQUCTsVC\n" + 
				"IAUJAAAAAAgLCQgHAgMCCgMWAgEEFQgJCgIEAQAKCRBVgfQxaUDTFFIoAJ9L82Zn\n" + 
				"lRe9lMeMiHQMzkyF5OEGgQCfQgWE2S1WYvYFtqeL8cj+mfay8IY=\n" + 
				"=Rqsm\n" + 
				"-----END PGP PUBLIC KEY BLOCK-----";
		
		Scramble scramble = new Scramble(path_pub, path_sec);
		OpenPGPKey key = scramble.addPublicKey(newPublicKey);
		
		System.out.println("Add New Public Key: "+key);
	}	
	
	public void testListPublicKeys() {
		Scramble scramble = new Scramble(path_pub, path_sec);
		OpenPGPKey[] pk = scramble.listPublicKeys();
		
		// A null result is reported as FAIL instead of being dereferenced.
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
	
	public void testgetMasterPublicKey() {
		Scramble scramble = new Scramble(path_pub, path_sec);
		
		String result = scramble.getMasterPublicKey();
		System.out.println("Ascii of the public key block :\n"+result);
		
		try{
			 BufferedWriter out = new BufferedWriter(new FileWriter("publickeys/aliceEclipse.key"));
			 out.write(result);
			 out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void testEncryptDecrypt() {
		String text = "Hello World!";
		Scramble scramble = new Scramble(path_pub, path_sec);
		
		OpenPGPKey[] pk = scramble.listPublicKeys();
		// One id per listed key, so the text is encrypted to every key in the public ring.
		String[] recipientsID = new String[pk.length];
		String recipientsNames = "";
		for(int i=0; i<pk.length; i++){
			recipientsID[i] = pk[i].keyId;
			recipientsNames += pk[i].keyName+", ";
		}
		// Drops the trailing ", ", e.g. "A, B, " becomes "A, B"; with no keys the string is empty,
		// and substring(0, -2) throws StringIndexOutOfBoundsException.
		recipientsNames = recipientsNames.substring(0, recipientsNames.length()-2);
		
		String ciphertext = scramble.encrypt(text, recipientsID);
		System.out.println("Start encrypting for ("+recipientsNames+") the text: "+text);
		System.out.println("\n"+ciphertext);
		
		// Decryption uses the same Scramble, so its secret ring must hold a key for one of the
		// recipients that keypasswd unlocks; the output is printed, not compared.
		String decryptedtext = scramble.decrypt(ciphertext, keypasswd);
		System.out.println("Decryption text: "+decryptedtext);
	}
	
	public void testDeletePublicKey() {
		String keyid = "6161474258275980052";
		Scramble scramble = new Scramble(path_pub, path_sec);
		
		OpenPGPKey[] pk = scramble.listPublicKeys();
		int number_of_keys = pk.length;
		
		boolean ret = scramble.deletePublicKey(keyid);
		
		pk = scramble.listPublicKeys();
		
		// Success needs both a true return and fewer keys on the second listing; e.g. 5 keys
		// before, 4 after and ret true prints SUCCEED, while a count still at 5 prints FAIL.
		System.out.println("Delete Public Key [ID: "+keyid+"]: "+((ret&(number_of_keys>pk.length))?"SUCCEED":"FAIL"));
	}
	
}
