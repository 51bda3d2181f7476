/*
 * Wraps OpenPGPKeyRingManager and OpenPGPEncryption behind calls that take and return strings.
 * Most operations build a fresh manager for each call, using the default rings or the two paths
 * set by the two-path constructor. They then do their work and turn failures into text starting
 * with FAIL:, into null or into false, so callers must check results instead of catching
 * exceptions. Key listings are flattened into OpenPGPkey records that hold a fingerprint, an ID
 * and a user ID split into name and mail. A main method drives these operations from the command
 * line for manual testing. A separate private path runs an external gpg executable through runCmd,
 * which fills the gpg_ fields with help from ProcessStreamReader threads.
 */
package be.callevex.scramble.openpgp;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.util.encoders.Hex;

public class OpenPGP
{
	/**
	 * Output of the last successful runCmd: stdout, stderr and exit code. The exit code stays -1
	 * until a process has finished and its value has been read.
	 */
	private String gpg_result;
	private String gpg_err;
	private int gpg_exitCode = -1;
	/**
	 * Set only by the single-path constructor: 2 for Mac, 1 for Windows, 0 otherwise. runCmd uses
	 * it to pick macPath, winPath or plain gpg.
	 */
	private int defOS;
	/**
	 * Temporary file made by createTmpFile; it is reset to null at the start of each call.
	 */
	private File file_tmp;
	private String winPath = "C:\\Program Files\\GNU\\GnuPG\\gpg.exe";
	private String macPath = "/usr/local/bin/gpg";
	/**
	 * While empty, the operations that check it use the manager's default rings. It is set
	 * together with secKeyRingPath only by the two-path constructor.
	 */
	private String pubKeyRingPath = "";
	private String secKeyRingPath = "";
	
	/**
	 * Dispatches on args[0]. The options read their operands at fixed positions, so too few
	 * arguments throw, except that gen treats the key size as optional.
	 */
	public static void main(String[] args)
	{
		
		System.out.println("Starting system... #args= "+args.length);
		
		OpenPGP openpgp = new OpenPGP();
		
		if(args.length>0){
			if(args[0].equals("gen")){
				// Example: gen alice pass 2048 builds a 2048-bit ring, while gen alice pass falls
				// back to 1024 bits.
				int bitsize = args.length>3 ? Integer.parseInt(args[3]) : 1024;
				openpgp.generateKeyRing(args[1], args[2], bitsize);
			}
			else if(args[0].equals("crypt")){
				
				
				// Every argument after the text is a recipient ID. For crypt hello 11 22,
				// args.length is 4, giving two IDs, args[2] and args[3].
				String[] recipients = new String[args.length - 2];
				
				System.out.println("yeah: "+recipients.length);
				
				for(int i=0; i<recipients.length; i++){
					System.out.println("i: "+i+" | val: "+args[i+1]);
					recipients[i] = args[i+2];
					System.out.println(recipients[i]);
				}
				
				String result = openpgp.encrypt(args[1], recipients);
				System.out.println(result);
				// Round-trips the ciphertext through decrypt with a fixed passphrase, so the
				// printed result shows whether encryption worked for that key.
				System.out.println(openpgp.decrypt(result, "marta"));
			}
			else if(args[0].equals("decrypt")){
				System.out.println(openpgp.decrypt(args[1], args[2]));
			}
			else if(args[0].equals("pkeys")){
				long start = System.currentTimeMillis();
				OpenPGP.OpenPGPkey[] pk = openpgp.listPublicKeys();
				
				
				
				if(pk!=null){ //OK
					for(int i=0; i<pk.length; i++){
						System.out.print(pk[i].keyId);
						System.out.println("| "+pk[i].keyName);
					}
					
				}
				else{ //ERROR
					System.out.println("null");
				}
				
				if(pk!=null)
					System.out.println(pk.length);
				
				long end = System.currentTimeMillis();
				System.out.println("Time: ["+(end-start)+"msec]");
				
			}
			else if(args[0].equals("skeys")){
				OpenPGP.OpenPGPkey[] sk = openpgp.listSecretKeys();
				if(sk!=null){ //OK
					for(int i=0; i<sk.length; i++){
						System.out.println(sk[i].keyId);
						System.out.println(sk[i].keyName);
					}
				}
				else{ //ERROR
					System.out.println("null");
				}
			}
			else if(args[0].equals("addkey")){
				System.out.println(openpgp.addPublicKey(args[1]));
			}
			else if(args[0].equals("testmode")){
				
				long start = System.currentTimeMillis();
				
				String username = "Marta";
				String password = "pwd_marta";
				
				// Creates extra rings whose user ID and passphrase carry the loop index as a
				// suffix, for indexes 323 through 15000.
				for(int i=323; i<15001; i++){
					System.out.print(i+" > ");
					openpgp.genextraOpenPGPKeyRing(username+"-"+i, password+"-"+i, 1024);
				}
				
				long end = System.currentTimeMillis();
				System.out.println("Time: ["+(end-start)+"msec]");
				
			}
			else if(args[0].equals("testcryp")){
				
				// Encrypts one fixed text to every listed public key, then times encryption and
				// decryption separately.
				OpenPGP.OpenPGPkey[] sk = openpgp.listPublicKeys();
				if(sk!=null){ //OK
					
					System.out.println(sk.length);
					
					int n = sk.length;
					
					String[] recipients = new String[n];
					
					System.out.println(recipients.length);
					
					for(int i=0; i<n; i++){
						System.out.println("for: ["+i+"] "+sk[i].keyId );
						recipients[i] = sk[i].keyId;
					}
					
					long start = System.currentTimeMillis();
					
					String result = openpgp.encrypt("This is a text to encrypt", recipients);
					System.out.println(result);
					
					long end = System.currentTimeMillis();
					System.out.println("Encryption: ["+(end-start)+"]");
					
					result = openpgp.decrypt(result, "marta");
					
					long end2 = System.currentTimeMillis();
					System.out.println("Decryption: ["+(end2-end)+"]");
					
					System.out.println(result);
					
				}
				else{ //ERROR
					System.out.println("null");
				}
				
			}
			else if(args[0].equals("remove")){
				OpenPGP.OpenPGPkey[] sk = openpgp.listPublicKeys();
				if(sk!=null){ //OK
					
					// Only keys whose list index is above total are deleted, one ID at a time,
					// starting from the last listed key.
					int total = 10000;
					
					int n = sk.length;
					
					System.out.println(n);
					
					String[] recipients = new String[total];
					
					for(int i=n-1; i>total; i--){
						System.out.println("for: ["+i+"] "+sk[i].keyId );
						recipients[n-i] = sk[i].keyId;
						openpgp.deletePublicKey(new String[] { recipients[n-i] });
					}
					
				}
				else{ //ERROR
					System.out.println("null");
				}
			}
			else{
				System.out.println("No valid options");
			}
		}
		else{
			System.out.println("OpenPGP [option] [value] [text]");	
		}
				
	}
	
	/**
	 * Registers the Bouncy Castle provider that the key and encryption code asks for by name.
	 * Adding it again has no effect. Both ring paths stay empty, so the defaults are used.
	 */
	public OpenPGP(){
		Security.addProvider(new BouncyCastleProvider());
	}
	
	public OpenPGP(String publicRingPath, String secretRingPath){
		Security.addProvider(new BouncyCastleProvider());
		
		pubKeyRingPath = publicRingPath;
		secKeyRingPath = secretRingPath;
	
	}
	
	/**
	 * Sets only the gpg executable path for the detected OS. On other systems newPath is ignored
	 * and runCmd calls gpg by name. No provider is registered here.
	 */
	public OpenPGP(String newPath)
	{
		String os = System.getProperty("os.name");
		if(os.contains("Mac")){
			defOS = 2;
			macPath = newPath;
		}
		else if(os.contains("Windows")){
			defOS = 1;
			winPath = newPath;
		}
		else{
			defOS = 0;
		}
	}
	
	public static String testOpenPGP(){
		return "OpenPGP OK";
	}
	
	/**
	 * Each recipient ID must be a signed decimal key ID, as listPublicKeys produces. A non-numeric
	 * ID throws NumberFormatException, which is not caught here. Provider, ring-loading and
	 * key-use failures come back as FAIL: text instead of ciphertext.
	 */
	public String encrypt(String text, String[] recipientsID){
		
		System.out.println("encrypt:");
		
		OpenPGPKeyRingManager openpgp = new OpenPGPKeyRingManager();
		OpenPGPEncryption enc = new OpenPGPEncryption();
		
		try {
			
			if(pubKeyRingPath.equals(""))
				openpgp.loadKeyRings();
			else
				openpgp.loadKeyRings(pubKeyRingPath, secKeyRingPath);
			
			long start = System.currentTimeMillis();
			
			ArrayList<PGPPublicKey> keys = new ArrayList<PGPPublicKey>();
			
			System.out.println("length: "+recipientsID.length);
			
			for(int i=0; i<recipientsID.length; i++){
				System.out.println("val: "+recipientsID[i]);
				long value = Long.parseLong(recipientsID[i]);
				keys.add(openpgp.getOpenPGPPublicKey(value));
			}
			
			// The text is turned into bytes, and the result back into a String, with the platform
			// default charset.
			byte[] enc_text = enc.encrypt(text.getBytes(), keys, true, true);
			
			long end = System.currentTimeMillis();
			System.out.println("Time: ["+(end-start)+"]");
			
			return new String(enc_text);
			
		} catch (NoSuchProviderException e) {
			return "FAIL: OpenPGP Provider Unexistent";
		} catch (IOException e) {
			return "FAIL: OpenPGP Key Ring Not Found";
		} catch (PGPException e) {
			return "FAIL: OpenPGP Key used Problem";
		}
	}
	
	/**
	 * Reads the ciphertext with the platform default charset. Any PGPException from loading or
	 * decryption returns the passphrase failure text, whatever its cause.
	 */
	public String decrypt(String text, String password){
		
		System.out.println("decrypt:");
		
		OpenPGPKeyRingManager openpgp = new OpenPGPKeyRingManager();
		OpenPGPEncryption enc = new OpenPGPEncryption();

		try {
			
			if(pubKeyRingPath.equals(""))
				openpgp.loadKeyRings();
			else
				openpgp.loadKeyRings(pubKeyRingPath, secKeyRingPath);
			
			byte[] clear_txt = enc.decrypt(text.getBytes(), password, openpgp);
			
			return new String(clear_txt);
			
		} catch (NoSuchProviderException e) {
			return "FAIL: OpenPGP Provider Unexistent";
		} catch (IOException e) {
			return "FAIL: OpenPGP Key Ring Not Found";
		} catch (PGPException e) {
			return "FAIL: OpenPGP passphrase used is not a valid decryption";
		}
		
	}
	
	/**
	 * Returns null when the rings cannot be loaded or the manager returns no list. Otherwise it
	 * returns one record per key in the manager's order, with keyId as a signed decimal string
	 * that encrypt can parse back.
	 */
	public OpenPGPkey[] listPublicKeys(){
		
		System.out.println("list-publickey");
		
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
		
		if(keys==null){
			return null;
		}
		
		OpenPGPkey[] openpgpkeys = new OpenPGPkey[keys.size()];
		
		for(int i=0; i<keys.size(); i++){
			PGPPublicKey publickey = keys.get(i);
			OpenPGPkey newkey = new OpenPGPkey();
			
			// The fingerprint bytes are stored as lowercase hex text.
			newkey.fingerPrint = new String(Hex.encode(publickey.getFingerprint()));
			newkey.keyId = Long.toString(publickey.getKeyID());
			
			// The match is lazy, so with two bracketed parts only the first becomes the mail,
			// while replaceAll removes both from the name.
			Pattern pattern = Pattern.compile("\\<(.*?)\\>");
			// Each user ID overwrites keyName, so the last user ID of a key wins. An ID like "Name
			// <mail>" is split into its name and its mail; an ID with no <mail> is stored unchanged
			// as keyName.
			Iterator iterator = publickey.getUserIDs();
			while(iterator.hasNext())
			{
				String userid = (String)iterator.next();
				
				Matcher matcher = pattern.matcher(userid);
				if(matcher.find()){
					String email = matcher.group();
					String name = matcher.replaceAll("").trim();
					
					email = email.replace("<", "");
					email = email.replace(">", "");
					
					newkey.keyName = name;
					newkey.keyMail = email;
				}
				else{
					// keyMail keeps whatever an earlier user ID set, or its empty default.
					newkey.keyName = userid;
				}
			}
			
			openpgpkeys[i] = newkey;
		}
		
		return openpgpkeys;
		
	}
	
	/**
	 * Same flow as listPublicKeys, but keyId is unsigned hex here, not the signed decimal form
	 * that encrypt parses.
	 */
	public OpenPGPkey[] listSecretKeys(){
		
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
		
		if(keys==null){
			return null;
		}
		
		System.out.println(keys.size());
		
		OpenPGPkey[] openpgpkeys = new OpenPGPkey[keys.size()];
		
		for(int i=0; i<keys.size(); i++){
			PGPSecretKey secretkey = keys.get(i);
			OpenPGPkey newkey = new  OpenPGPkey();
			
			// The fingerprint is taken from the secret key's public part.
			newkey.fingerPrint = new String(Hex.encode(secretkey.getPublicKey().getFingerprint()));
			newkey.keyId = Long.toHexString(secretkey.getKeyID());
			
			Pattern pattern = Pattern.compile("\\<(.*?)\\>");
			Iterator iterator = secretkey.getUserIDs();
			while(iterator.hasNext())
			{
				String userid = (String)iterator.next();
				
				Matcher matcher = pattern.matcher(userid);
				if(matcher.find()){
					String email = matcher.group();
					String name = matcher.replaceAll("").trim();
					
					email = email.replace("<", "");
					email = email.replace(">", "");
					
					newkey.keyName = name;
					newkey.keyMail = email;
				}
				else{
					newkey.keyName = userid;
				}
			}
			
			openpgpkeys[i] = newkey;
		}
		
		return openpgpkeys;
		
	}
	
	/**
	 * Always uses the manager's default rings, even when this instance was built with ring paths.
	 * Any exception is printed and reported as false.
	 */
	public boolean generateKeyRing(String username, String password, int bitsize){
		OpenPGPKeyRingManager openpgp = new OpenPGPKeyRingManager();
		
		try {
			openpgp.generateOpenPGPKeyRing(username, password, bitsize);
			return true;
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Uses this instance's ring paths when they are set, otherwise the defaults. Any exception is
	 * printed and reported as false.
	 */
	public boolean genextraOpenPGPKeyRing(String userId, String passphrase, int keySize){
		OpenPGPKeyRingManager openpgp = pubKeyRingPath.equals("") ? new OpenPGPKeyRingManager() : new OpenPGPKeyRingManager(pubKeyRingPath, secKeyRingPath);
		
		try {
			openpgp.genextraOpenPGPKeyRing(userId, passphrase, keySize);
			return true;
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Writes the new rings to the given paths. Every exception is printed and reported as false.
	 */
	public boolean generateKeyRing(String username, String password, int bitsize, String publicRingPath, String secretRingPath){
		OpenPGPKeyRingManager openpgp = new OpenPGPKeyRingManager(publicRingPath, secretRingPath);
		
		try {
			openpgp.generateOpenPGPKeyRing(username, password, bitsize);
			return true;
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * The key string is read as bytes in the platform default charset and added to this instance's
	 * rings.
	 */
	public boolean addPublicKey(String publickey){
		
		InputStream in = new ByteArrayInputStream(publickey.getBytes());
		
		OpenPGPKeyRingManager openpgp = pubKeyRingPath.equals("") ? new OpenPGPKeyRingManager() : new OpenPGPKeyRingManager(pubKeyRingPath, secKeyRingPath);
		
		// True only when the manager returns a non-null result for the added key.
		boolean result = openpgp.addOpenPGPPublicKey(in) != null;
		
		return result;
	}
	/**
	 * Does nothing with key and always returns true.
	 */
	public boolean setDefaultKey(String key){
		return true;
	}
	
	/**
	 * Works on this instance's rings. Any exception is printed to stderr and reported as false.
	 */
	public boolean deletePublicKey(String keyId[]){
		
		System.out.println("delete-publickey");
		
		OpenPGPKeyRingManager openpgp = pubKeyRingPath.equals("") ? new OpenPGPKeyRingManager() : new OpenPGPKeyRingManager(pubKeyRingPath, secKeyRingPath);
		
		try {
			boolean b = openpgp.deleteOpenPGPKey(keyId);
			return b;
		} catch (Exception e) {
			System.err.println(e);
			return false;
		}
	}
	
	
	/**
	 * Reports the backend name. getGnuPGPath returns this same text, not a file path.
	 */
	public String getVersion(){
		return "BouncyCastle";
	}
	
	public String getGnuPGPath(){
		return getVersion();
	}
	
	/**
	 * Runs gpg with the arguments, optionally feeds inputStr to its stdin, waits for it to exit
	 * and stores stdout, stderr and exit code. It returns false if the process cannot start, the
	 * input cannot be written, the wait is interrupted or the exit code is not available, and the
	 * gpg_ fields then keep their earlier values. exec(String) splits the command on whitespace,
	 * so no single argument can hold a space.
	 */
	private boolean runCmd(String arguments, String inputStr){

		String gnuPGpath = "gpg";

		if(defOS>0)
			gnuPGpath = defOS==2 ? macPath : winPath; 

		String cmd = gnuPGpath+" "+arguments;
		System.out.println(cmd);
		Process p;			// process to run gpg

		// create Process object
		try{
			p = Runtime.getRuntime().exec( cmd );

		}catch(IOException io){
			System.out.println("io Error" + io.getMessage());
			return false; 
		}

		// Create one ProcessStreamReader object for each stream.

		ProcessStreamReader psr_stdout = new ProcessStreamReader( p.getInputStream() );
		ProcessStreamReader psr_stderr = new ProcessStreamReader( p.getErrorStream() );

		// Both readers start before any input is written, so gpg cannot stall on a full output
		// pipe while stdin is still being fed.
		psr_stdout.start();
		psr_stderr.start();

		// Write to gpg's stdin if we need to.
		if(inputStr!=null){
			
			BufferedWriter out = new BufferedWriter( new OutputStreamWriter( p.getOutputStream() ) );
			
			try{
				
				out.write( inputStr );
				// Closing stdin marks the end of input for gpg.
				out.close();
			}
			catch(IOException io){
				System.out.println("Exception at write! "+io.getMessage());
				return false;
			}
		}
		// Pick up any errors and wait for the process to complete
		// before returning the result.
		try{
			// The readers are joined after the process exits so that their collected text is
			// complete before it is read.
			p.waitFor();
			psr_stdout.join();
			psr_stderr.join();
		}
		catch(InterruptedException i){
			System.out.println("Exception at waitfor! "+i.getMessage());
			return false;
		}

		try{
			gpg_exitCode = p.exitValue();
		}
		catch( IllegalThreadStateException itse ){
			return false;
		}

		gpg_result = psr_stdout.getString();
		gpg_err = psr_stderr.getString();
		return true;
	}
	
	/**
	 * Creates a temporary file, writes inputStr to it with the default charset and leaves it in
	 * file_tmp. If the write fails the file is deleted and false is returned.
	 */
	private boolean createTmpFile(String inputStr)
	{
		
		file_tmp = null;
		
		try {
			file_tmp = File.createTempFile("tmp_cryptdata", null);
		} catch (Exception e) {
			System.out.println("Cannot create temp file "+e.getMessage());
			return false;
		}
		
		try {
			FileWriter fw = new FileWriter(file_tmp);
			fw.write(inputStr);
			fw.flush();
			fw.close();
			return true;
		} catch (Exception e) {
			file_tmp.delete();
			System.out.println("Cannot write temp file "+e.getMessage());
			return false;
		}
		
	}
	
	/*
	 * Replaces the first or all matches of the regex in the input string
	 */
	public static String applyRegex(String inputStr, String regex, String replaceStr, boolean all)
	{
		// replaceStr uses Matcher replacement syntax, so $ and backslash in it are treated as
		// special.
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(inputStr);
		if(all)
			return matcher.replaceAll(replaceStr);
		else
			return matcher.replaceFirst(replaceStr);
		
	}
	
	/**
	 * Record for one listed key, with every field starting as an empty string. Neither listing
	 * method sets keyExpi, so it stays empty. As an inner class, each instance needs an enclosing
	 * OpenPGP.
	 */
	public class OpenPGPkey{
		
		public String keyMail;
		public String keyName;
		public String fingerPrint;
		public String keyId;
		public String keyExpi;
		
		OpenPGPkey(){
			keyMail = "";
			keyName="";
			keyExpi="";
			keyId="";
			fingerPrint="";
		}
	}
	
	/**
	 * Thread that collects one process stream into a StringBuffer, which runCmd reads after
	 * joining the thread.
	 */
	class ProcessStreamReader extends Thread
	{
		InputStreamReader 	 in;
		StringBuffer 	 stream;
		static final int BUFFER_SIZE = 1024;

		ProcessStreamReader(InputStream in)
		{			
			this.in = new InputStreamReader( in );
			stream		= new StringBuffer();
		}

		@Override
		public void run()
		{			
			// An IOException ends reading without notice and keeps what was collected so far.
			try
			{
				int read;
				char c[] = new char[BUFFER_SIZE];

				// Each call reads at most 1023 chars. The loop ends at end of stream or after the
				// first read that returns fewer than that.
				while( (read=in.read( c, 0, BUFFER_SIZE-1 )) > 0 )
				{
					stream.append( c, 0, read );
					if( read < BUFFER_SIZE-1 )
						break;
				}
			}
			catch( IOException i )
			{}
		}

		String getString(){
			return stream.toString();
		}

	}
}
