/*
 * Wraps OpenPGP key-ring handling and encryption behind methods that take and return plain
 * strings, and adds a command-line main that picks an action from its first argument. Each public
 * key operation builds a fresh OpenPGPKeyRingManager: it loads the default rings when
 * pubKeyRingPath is empty, and the two configured ring paths otherwise. Checked failures become
 * "FAIL:" strings, null or false rather than exceptions. Key listings turn Bouncy Castle keys into
 * OpenPGPkey records holding a hex fingerprint, an id, a name and a mail address. Separately,
 * runCmd launches an external gpg binary chosen through defOS and stores its output in the gpg_*
 * fields.
 */
import be.callevex.scramble.openpgp.OpenPGPEncryption;
import callevex.esat.kuleuven.be.openpgp.OpenPGPKeyRingManager;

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

public class OpenPGP {
	
	/**
	 * Filled by runCmd from the captured stdout and stderr; only meaningful after runCmd has
	 * returned true.
	 */
	private String gpg_result;
	private String gpg_err;
	/**
	 * Stays -1 until a runCmd call reads the process exit value.
	 */
	private int    gpg_exitCode = -1;
	/**
	 * Set only by the one-argument constructor: 2 for Mac, 1 for Windows, 0 otherwise. Every other
	 * constructor leaves it at 0, so runCmd then calls plain "gpg".
	 */
	private int    defOS;

	private File file_tmp;

	private String winPath = "C:\\Program Files\\GNU\\GnuPG\\gpg.exe";
	private String macPath = "/usr/local/bin/gpg";
	/**
	 * An empty string selects the manager's default rings. The methods call equals("") on these
	 * fields, so they must never be null.
	 */
	private String pubKeyRingPath = "";
	private String secKeyRingPath = "";

	/*
	 *  Usage:
	 *  gen username password [bitsize]
	 *  crypt text keyId [keyId ...]
	 *  decrypt text password
	 *  addkey pubkey
	 *  skeys - list secret keys
	 *  pkeys - list public keys
	 */
	public static void main(String[] args){
		System.out.println("Starting system... #args= "+args.length);

		OpenPGP openpgp = new OpenPGP();

		if (args.length>0){
		if (args[0].equals("gen")){ // generate keys
			// "gen alice pw" keeps 1024 bits; "gen alice pw 2048" uses 2048.
			int bitsize=1024;
			if (args.length>3)
				bitsize=Integer.parseInt(args[3]);
			openpgp.generateKeyRing(args[1],args[2],bitsize);
			return;
		}

		if (args[0].equals("crypt")){ // Encrypt message

			// The recipients are every argument after the text, so "crypt hello 123 456" yields
			// {"123","456"}.
			String[] recipients = new String[args.length-2];
			System.out.println("yeah: "+recipients.length);

			for (int i=0;i<recipients.length;i++){
				System.out.println("i: "+i+" | val: "+args[i+1]);
				recipients[i]=args[i+2];
				System.out.println(recipients[i]);
			}

			String result=openpgp.encrypt(args[1],recipients);
			System.out.println(result);

			// Decrypts the fresh ciphertext again with a fixed passphrase and prints it.
			System.out.println(openpgp.decrypt(result,"examplepass"));
			return;


		}

		if (args[0].equals("decrypt")){ // Decrypt message
			System.out.println(openpgp.decrypt(args[1],args[2]));
			return;
		}

		if (args[0].equals("pkeys")){ // list public keys
			OpenPGPkey[] pk = openpgp.listPublicKeys();
			if (pk!=null){
				for (int i=0; i<pk.length;i++){
					System.out.println(pk[i].keyId);
					System.out.println(pk[i].keyName);
				}
			}else{
				System.out.println("null");
			}
			return;
		}

		if (args[0].equals("skeys")){ // list secret keys
			OpenPGPkey[] sk = openpgp.listSecretKeys();
			if (sk!=null){
				for (int i=0; i<sk.length;i++){
					System.out.println(sk[i].keyId);
					System.out.println(sk[i].keyName);
				}
			}else{
				System.out.println("null");
			}
			return;
		}

		if (args[0].equals("addkey")){

			System.out.println(openpgp.addPublicKey(args[1]));
			return;
		}

		System.out.println("No valid options");
		}else{
			System.out.println("OpenPGP [option] [value] [text]");
		}
	}

	public OpenPGP(){
		// This constructor and the two-path one register the Bouncy Castle provider; the
		// one-argument constructor does not.
		Security.addProvider(new BouncyCastleProvider());
	}

	public OpenPGP(String publicRingPath, String secretRingPath){
		Security.addProvider(new BouncyCastleProvider());
		this.pubKeyRingPath=publicRingPath;
		this.secKeyRingPath=secretRingPath;
	}

	/**
	 * Replaces the gpg path for the detected OS. On any other OS newPath is ignored and the ring
	 * paths stay empty.
	 */
	public OpenPGP(String newPath){
		String os=System.getProperty("os.name");
		if(os.contains("Mac") ){
			this.defOS=2;
			this.macPath=newPath;
		}
		else if (os.contains("Windows")){
			this.defOS=1;
			this.winPath=newPath;
		}
		else{
			this.defOS=0;
		}
	}

	public static String testOpenPGP(){
		return "OpenPGP OK";
	}

	public String encrypt(String text, String[] recipientsID){
		System.out.println("encrypt:");

		OpenPGPKeyRingManager openpgp=new OpenPGPKeyRingManager();
		OpenPGPEncryption enc=new OpenPGPEncryption();

		try{
			if(this.pubKeyRingPath.equals(""))
				openpgp.loadKeyRings();
			else
				openpgp.loadKeyRings(this.pubKeyRingPath,this.secKeyRingPath);


			ArrayList<PGPPublicKey> keys = new ArrayList<PGPPublicKey>();

			System.out.println("length: "+recipientsID.length);
			for (int i=0; i< recipientsID.length;i++){
				System.out.println("val: "+recipientsID[i]);
				// Each recipient id must be a decimal long, the form listPublicKeys produces.
				// NumberFormatException is not caught here and reaches the caller.
				long value =Long.parseLong(recipientsID[i]);
				keys.add(openpgp.getOpenPGPPublicKey(value));
			}

			// The text is encoded with the platform default charset, and the ciphertext is decoded
			// back into a String the same way.
			byte[] enc_text=enc.encrypt(text.getBytes(),keys,true,true);
			System.out.println(new String(enc_text));

			return new String(enc_text);

		}catch(NoSuchProviderException e){
			return "FAIL: OpenPGP Provider Unexistent";
		}catch(IOException e){ // Key ring not found
			return "FAIL: OpenPGP Key Ring Not Found";
		}catch(PGPException e2){	// Key used problem
			return "FAIL: OpenPGP Key used Problem";
		}
	}

	public String decrypt(String text, String password){
		System.out.println("decrypt:");
		OpenPGPKeyRingManager openpgp = new OpenPGPKeyRingManager();
		OpenPGPEncryption enc = new OpenPGPEncryption();

		try{
			// Only the ciphertext and passphrase go to the helper; any PGPException is reported as
			// a wrong passphrase.
			byte[] clear_txt =enc.decrypt(text.getBytes(),password);

			return new String(clear_txt);
		}catch(NoSuchProviderException e){
			return "FAIL: OpenPGP Provider Unexistent";
		}catch(IOException e){ // Key ring not found
			return "FAIL: OpenPGP Key Ring Not Found";
		}catch(PGPException e2){
			return "FAIL: OpenPGP passphrase used is not a valid decryption";
		}

		
	}

	public OpenPGPkey[] listPublicKeys(){
		System.out.println("list-publickey");
		OpenPGPKeyRingManager openpgp = new OpenPGPKeyRingManager();

		try{
			if(this.pubKeyRingPath.equals(""))
				openpgp.loadKeyRings();
			else
				openpgp.loadKeyRings(this.pubKeyRingPath,this.secKeyRingPath);

		}catch(IOException e){ // Key ring not found
			return null;
		}catch(PGPException e2){	// Key used problem
			return null;
		}

		// A null filter is passed here, and a null result is treated as no keys.
		ArrayList<PGPPublicKey> keys = openpgp.listOpenPGPPublicKeys(null);

		if (keys==null){ // List is empty / not found
			return null;
		}

		OpenPGPkey openpgpkeys[]= new OpenPGPkey[keys.size()];

		for(int i=0;i<keys.size();i++){ // get all elements
			PGPPublicKey publickey = keys.get(i);
			OpenPGPkey newkey = new OpenPGPkey();

			newkey.fingerPrint= new String(Hex.encode(publickey.getFingerprint()));
			// Decimal form, which matches what encrypt parses.
			newkey.keyId=Long.toString(publickey.getKeyID());

			// The pattern is non-greedy, so it matches only the first bracketed part of a user id.
			Pattern pattern = Pattern.compile("\\<(.*?)\\>");

			Iterator iterator=publickey.getUserIDs();

			// Each user id overwrites the fields, so the last one wins. An id with no brackets
			// resets only keyName and keeps an earlier keyMail. For "Ann <a@b> <c@d>", the name is
			// "Ann", because replaceAll strips both bracketed parts, and the mail is "a@b".
			while(iterator.hasNext()){

				String userid=(String)iterator.next();

				Matcher matcher = pattern.matcher(userid);
				
				// An ID like "Name <a@b>" is split into its name and its address; an ID with no
				// bracketed address becomes keyName whole.
				if(matcher.find()){
					// read the match before replaceAll resets the matcher
					String email=matcher.group();
					String name=matcher.replaceAll("").trim();
					email=email.replace("<", "");
					email=email.replace(">", "");

					newkey.keyName = name;
					newkey.keyMail = email;
				}
				else{
					newkey.keyName = userid;
				}
			}

			openpgpkeys[i]=newkey;
		}

		return openpgpkeys;
	}

	public OpenPGPkey[] listSecretKeys(){
		OpenPGPKeyRingManager openpgp = new OpenPGPKeyRingManager();

		try{
			if(this.pubKeyRingPath.equals(""))
				openpgp.loadKeyRings();
			else
				openpgp.loadKeyRings(this.pubKeyRingPath,this.secKeyRingPath);

		}catch(IOException e){ // Key ring not found
			return null;
		}catch(PGPException e2){	// Key used problem
			return null;
		}

		ArrayList<PGPSecretKey> keys = openpgp.listOpenPGPSecretKey(null);

		if (keys==null){ // List is empty / not found
			return null;
		}

		// Prints how many secret keys were found.
		System.out.println(keys.size());

		OpenPGPkey openpgpkeys[]= new OpenPGPkey[keys.size()];

		for(int i=0;i<keys.size();i++){ // get all elements
			PGPSecretKey secretkey = keys.get(i);
			OpenPGPkey newkey = new OpenPGPkey();

			newkey.fingerPrint= new String(Hex.encode(secretkey.getPublicKey().getFingerprint()));
			// Hex form, unlike the decimal ids from listPublicKeys, so this value cannot be passed
			// straight to encrypt.
			newkey.keyId=Long.toHexString(secretkey.getKeyID());

			Pattern pattern = Pattern.compile("\\<(.*?)\\>");

			Iterator iterator=secretkey.getUserIDs();

			while(iterator.hasNext()){

				String userid=(String)iterator.next();

				Matcher matcher = pattern.matcher(userid);

				if(matcher.find()){
					// read the match before replaceAll resets the matcher
					String email=matcher.group();
					String name=matcher.replaceAll("").trim();
					email=email.replace("<", "");
					email=email.replace(">", "");

					newkey.keyName = name;
					newkey.keyMail = email;
				}
				else{
					newkey.keyName = userid;
				}
			}

			openpgpkeys[i]=newkey;
		}

		return openpgpkeys;
	}

	/**
	 * Always uses the manager's default rings, ignoring the instance paths. Any exception prints a
	 * stack trace and returns false.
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
	 * Writes the new rings to the given paths instead of the defaults.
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

	public boolean addPublicKey(String publickey){

			// The key text becomes bytes in the platform default charset.
			InputStream in = new ByteArrayInputStream(publickey.getBytes());
			OpenPGPKeyRingManager openpgp = this.pubKeyRingPath.equals("") ? new OpenPGPKeyRingManager() : new OpenPGPKeyRingManager(this.pubKeyRingPath, this.secKeyRingPath);

			boolean result= openpgp.addOpenPGPPublicKey(in);
			return result;
	}

	/**
	 * Returns true without using key.
	 */
	public boolean setDefaultKey(String key){
		return true;

	}

	public boolean deletePublicKey(String keyId){
		System.out.println("delete-publickey");
			OpenPGPKeyRingManager openpgp = this.pubKeyRingPath.equals("") ? new OpenPGPKeyRingManager() : new OpenPGPKeyRingManager(this.pubKeyRingPath, this.secKeyRingPath);

			// The id is parsed as decimal; a malformed id throws NumberFormatException to the
			// caller.
			boolean b = openpgp.deleteOpenPGPKey(Long.parseLong(keyId));

			return b;
	}

	/**
	 * A fixed label; getGnuPGPath returns this same string.
	 */
	public String getVersion(){
		return "BouncyCastle";
	}

	public String getGnuPGPath(){
		return getVersion();
	}

	private boolean runCmd(String arguments, String inputStr){

		String gnuPGpath= "gpg";

		if(defOS>0)
			gnuPGpath= ((defOS==2)?macPath:winPath);

		Process p;
		BufferedWriter out;
		ProcessStreamReader psr_stdout, psr_stderr;// readers for stdout and stderr


		// The path and arguments are joined with one space, and Runtime.exec splits the result on
		// whitespace. A path or argument containing spaces therefore becomes several tokens.
		String cmd=gnuPGpath+" "+arguments;
		System.out.println(cmd);

		try{
			p=Runtime.getRuntime().exec(cmd);
		}
		catch (IOException io){
			System.out.println("io Error"+io.getMessage());
			return false;
		}

		// Both streams are drained on their own threads before any input is written. If gpg filled
		// an unread output pipe while stdin was still being written, both processes would block.
		psr_stdout=new ProcessStreamReader(p.getInputStream());
		psr_stderr=new ProcessStreamReader(p.getErrorStream());
		psr_stdout.start();
		psr_stderr.start();

		if(inputStr!=null){
			out = new BufferedWriter(new OutputStreamWriter(p.getOutputStream()));
			try {
				out.write(inputStr);
				// Closing stdin signals end of input to gpg.
				out.close();
			}
			catch (IOException io){
				System.out.println("Exception at write! "+io.getMessage());
				return false;
			}
		}

		try{
			// The readers are joined after the process ends, so both buffers are complete before
			// getString is called.
			p.waitFor();
			psr_stdout.join();
			psr_stderr.join();
		}catch (InterruptedException i){
			System.out.println("Exception at waitfor! "+i.getMessage());
			return false;
		}

		try{
			// waitFor has already returned, so the exit value is normally available here.
			gpg_exitCode= p.exitValue();
		}catch(IllegalThreadStateException itse){
			return false;
		}


		gpg_result  = psr_stdout.getString(); // data stream
		gpg_err = psr_stderr.getString(); // error stream

		return true;
	}

	/**
	 * Stores the temp file in file_tmp. It is left null if creation fails, and the file is deleted
	 * if writing fails.
	 */
	private boolean createTmpFile(String inputStr){
		// File temporario
		file_tmp=null;
		try{
			file_tmp= File.createTempFile("tmp_cryptdata", null);
		}catch(Exception e){
			System.out.println("Cannot create temp file "+e.getMessage());
			return false;
		}
		try{
			FileWriter fw = new FileWriter(file_tmp);
			fw.write(inputStr);
			fw.flush();
			fw.close();
		}catch(Exception e){
			file_tmp.delete();
			System.out.println("Cannot write temp file "+e.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * With all set, every match is replaced; otherwise only the first. For example, ("a-b-c", "-",
	 * "+", false) gives "a+b-c".
	 */
	public static String applyRegex(String inputStr,String regex,String replaceStr,boolean all){

		Pattern  pattern = Pattern.compile(regex);
		Matcher  matcher = pattern.matcher(inputStr);

		if (all) return matcher.replaceAll(replaceStr);
		else return matcher.replaceFirst(replaceStr);
	}



	/**
	 * Reads all available bytes on an inputstream and stores them
	 * in a stringbuffer. Usage : createThread, createThread.start(), thread.join
	 * thread.getString
	 *
	 */
	class ProcessStreamReader extends Thread {
		/**
		 * Collects everything read from the stream. StringBuffer is synchronized, so getString
		 * from another thread sees the appended text.
		 */
		StringBuffer stream;
		InputStreamReader in;
		final static int BUFFER_SIZE=1024;

		ProcessStreamReader(InputStream in){
			// Decodes bytes with the platform default charset.
			this.in=new InputStreamReader(in);
			stream=new StringBuffer();
		}

		public void run(){
			char[] c=new char[BUFFER_SIZE];
			int read;

			try{
				// Reads at most BUFFER_SIZE-1, that is 1023 chars, per call, and stops when read
				// returns -1 at end of stream.
				while((read=in.read(c,0,BUFFER_SIZE-1))>0){
					stream.append(c, 0, read);
				}
			}
			catch(IOException e){}
		}

		String getString(){
			return stream.toString();
		}

	}


	/**
	 * A plain record. Every field starts as "", so unset fields read as empty text; keyExpi is
	 * never filled in here.
	 */
	public class OpenPGPkey{
		public String keyName= "";
		public String keyMail;
		public String keyExpi;
		public String fingerPrint;
		public String keyId;

		OpenPGPkey(){
			keyMail="";
			keyExpi="";
			keyId="";
			fingerPrint="";
		}
	}
}
