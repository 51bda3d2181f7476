/*
 * Exposes OpenPGP key-ring work through string-based calls: encrypting for recipient key ids,
 * decrypting with a passphrase, listing public and secret keys, generating rings, and importing or
 * deleting public keys. Each call builds a fresh OpenPGPKeyRingManager, so no ring data is kept
 * between calls. Most calls pick the manager's default ring files when pubKeyRingPath is empty and
 * the configured pair otherwise. Failures come back as null, false or strings starting with
 * "FAIL:" rather than as checked exceptions. runCmd runs an external gpg command chosen by
 * operating system and stores its output and exit code in fields; main drives the public methods
 * from command-line options.
 */
package callevex.esat.kuleuven.be.openpgp;

import be.callevex.scramble.openpgp.OpenPGPEncryption;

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
	 * gpg_result, gpg_err and gpg_exitCode are written only by a runCmd call that reaches its end,
	 * so gpg_exitCode stays -1 until then.
	 */
	private String gpg_result;
	private String gpg_err;
	private int gpg_exitCode = -1;
	/**
	 * 0 means other systems, 1 Windows and 2 Mac; only the single-path constructor sets it, and
	 * runCmd uses it to choose the executable.
	 */
	private int defOS;
	private File file_tmp;
	private String winPath = "C:\\Program Files\\GNU\\GnuPG\\gpg.exe";
	private String macPath = "/usr/local/bin/gpg";
	/**
	 * An empty pubKeyRingPath makes callers use the manager's default files pub.bpg and sec.bpg.
	 * When it is set, secKeyRingPath is passed alongside it and must name a readable secret ring
	 * too.
	 */
	private String pubKeyRingPath = "";
	private String secKeyRingPath = "";
	

	/**
	 * Filled by listPublicKeys and listSecretKeys; every field starts as an empty string, so a key
	 * without a matching user id prints blanks rather than null.
	 */
	public class OpenPGPkey {
		public String keyMail;
		public String keyName = "";
		public String fingerPrint;
		public String keyId;
		public String keyExpi;
		
		OpenPGPkey() {
			keyMail = "";
            keyExpi = "";
            keyId = "";
            fingerPrint = "";
		}
	}

	/**
	 * Drains one process stream on its own thread, so the child cannot stall on a full pipe while
	 * the caller writes input or waits.
	 */
	class ProcessStreamReader extends Thread {
		StringBuffer stream;
		InputStreamReader in;
		static final int BUFFER_SIZE = 1024;

		ProcessStreamReader(InputStream in) {
			this.in = new InputStreamReader(in);
			stream = new StringBuffer();
		}

		public void run() {
			try {
				char c[] = new char[BUFFER_SIZE];
				int read;
				do {
					// Reads at most 1023 chars per call. The loop goes on only while a read fills
					// that whole window, so a shorter read or end of stream ends it; an
					// IOException keeps whatever was already appended.
					read = in.read(c, 0, BUFFER_SIZE - 1);
					if (read > 0) {
						stream.append(c, 0, read);
					} else {
						return;
					}
				} while (read >= BUFFER_SIZE - 1);
			} catch (IOException e) {
			}
		}

		String getString() {
			return stream.toString();
		}
	}

	public static void main(String[] args) {
		System.out.println("Starting system... #args= " + args.length);
		OpenPGP openpgp = new OpenPGP();
		if (args.length > 0) {
			if (args[0].equals("gen")) {
				// For gen, args[1] is the user id and args[2] the passphrase; the bit size
				// defaults to 1024 when args[3] is absent.
				int bitsize = args.length > 3 ? Integer.parseInt(args[3]) : 1024;
					openpgp.generateKeyRing(args[1],args[2],bitsize);
			} else if (args[0].equals("crypt")) {
				// For crypt, args[1] is the text and every later argument is a decimal key id,
				// e.g. "crypt hi 12 34" gives recipients {"12","34"}.
				String[] recipients = new String[args.length-2];
				System.out.println("yeah: " + recipients.length);
				for (int i = 0; i < recipients.length; i++) {
					System.out.println("i: " + i + " | val: " + args[i+1]);
					recipients[i] = args[i+2];
					System.out.println(recipients[i]);
				}
				String result = openpgp.encrypt(args[1],recipients);
				System.out.println(result);
				System.out.println(openpgp.decrypt(result,"PASSPHRASE_PLACEHOLDER"));
			} else if (args[0].equals("decrypt")) {
				System.out.println(openpgp.decrypt(args[1], args[2]));
			} else if (args[0].equals("pkeys")) {
				OpenPGP.OpenPGPkey pk[] = openpgp.listPublicKeys();
				if (pk != null) {
					for (int i = 0; i < pk.length; i++) {
						System.out.println(pk[i].keyId);
						System.out.println(pk[i].keyName);
					}
				} else {
					System.out.println("null");
				}
			} else if (args[0].equals("skeys")) {
				OpenPGP.OpenPGPkey sk[] = openpgp.listSecretKeys();
				if (sk != null) {
					for (int i = 0; i < sk.length; i++) {
						System.out.println(sk[i].keyId);
						System.out.println(sk[i].keyName);
					}
				} else {
					System.out.println("null");
				}
			} else if (args[0].equals("addkey")) {
				System.out.println(openpgp.addPublicKey(args[1]));
			} else {
				System.out.println("No valid options");
			}
			
		} else {
			System.out.println("OpenPGP [option] [value] [text]");
		}
	}
	
	public OpenPGP() {
		// Security.addProvider does nothing if a provider with the same name is already installed,
		// so building several instances is harmless.
		Security.addProvider(new BouncyCastleProvider());

	}
	
	public OpenPGP(String publicRingPath, String secretRingPath) {
		Security.addProvider(new BouncyCastleProvider());
		pubKeyRingPath = publicRingPath;
		secKeyRingPath = secretRingPath;
	}
	
	/**
	 * Registers no provider; on systems that are neither Mac nor Windows, newPath is ignored and
	 * runCmd calls plain "gpg".
	 */
	public OpenPGP(String newPath) {
		String os = System.getProperty("os.name");

        if (os.contains("Mac")) {
            defOS = 2;
        	macPath = newPath;
        } else if (os.contains("Windows")) {
        	defOS = 1;
            winPath = newPath;
        } else {
        	defOS = 0;
        }
	}
	
	public static String testOpenPGP() {
		return "OpenPGP OK";
	} 
	
	public String encrypt(String text, String[] recipientsID) {
		System.out.println("encrypt:");
       
		OpenPGPKeyRingManager openpgp = new OpenPGPKeyRingManager();
		OpenPGPEncryption enc = new OpenPGPEncryption();
		byte [] enc_text;
		try {
			if (pubKeyRingPath.equals("")) {
				openpgp.loadKeyRings();
			} else {
				openpgp.loadKeyRings(pubKeyRingPath,secKeyRingPath);
			}
			ArrayList<PGPPublicKey> keys = new ArrayList<PGPPublicKey>();
			System.out.println("length: " + recipientsID.length);
			for (int i = 0; i < recipientsID.length; i++) {
				System.out.println("val: " + recipientsID[i]);
				// Ids are parsed as signed decimal longs, the format listPublicKeys emits; a
				// NumberFormatException is not caught here. A missing key raises PGPException,
				// which becomes the "Key used Problem" result.
				long val = Long.parseLong(recipientsID[i]);
				keys.add(openpgp.getOpenPGPPublicKey(val));
			}
			enc_text = enc.encrypt(text.getBytes(), keys,true,true);
			System.out.println(new String(enc_text));
		} catch (NoSuchProviderException e) {
			return "FAIL: OpenPGP Provider Unexistent";
		} catch (IOException e) {
			return "FAIL: OpenPGP Key Ring Not Found";
		} catch (PGPException e) {
			return "FAIL: OpenPGP Key used Problem";
		} 
		// Ciphertext bytes are turned into a String with the platform default charset.
		return new String(enc_text);
	}
	
	public String decrypt(String text, String password) {
		System.out.println("decrypt:");
		OpenPGPKeyRingManager openpgp = new OpenPGPKeyRingManager();
		OpenPGPEncryption enc = new OpenPGPEncryption();
		byte[] clear_txt;
		try {
			// Each exception type maps to its own FAIL string; the text is converted to bytes with
			// the default charset.
			clear_txt = enc.decrypt(text.getBytes(), password);
		} catch (NoSuchProviderException e) {
			return "FAIL: OpenPGP Provider Unexistent";
		} catch (IOException e) {
			return "FAIL: OpenPGP Key Ring Not Found";
		} catch (PGPException e) {
			return "FAIL: OpenPGP passphrase used is not a valid decryption";
		} 
		return new String(clear_txt);	
	}
	
	/** Return array of public keys found */
    public OpenPGP.OpenPGPkey[] listPublicKeys() {
		System.out.println("list-publickey");
		OpenPGPKeyRingManager openpgp = new OpenPGPKeyRingManager();
		try {
			if (pubKeyRingPath.equals("")) {
				openpgp.loadKeyRings();
			} else {
				openpgp.loadKeyRings(pubKeyRingPath, secKeyRingPath);
			}
		} catch (IOException e) {
			//XXX: Key Ring not found
			return null;
		} catch (PGPException e) {
			//XXX: Key Ring problem
			return null;
		}
		// A null id asks for the first key of every ring plus any later master keys.
		ArrayList<PGPPublicKey> keys = openpgp.listOpenPGPPublicKeys(null);
		if (keys == null) {
			return null;		
		} else {
			OpenPGPkey[] openpgpkeys = new OpenPGPkey[keys.size()];
			for (int i = 0; i < keys.size(); i++) {
				PGPPublicKey publickey = keys.get(i);
				OpenPGPkey newkey = new OpenPGPkey();
				newkey.fingerPrint = new String(Hex.encode(publickey.getFingerprint()));
				// Decimal, so the value can be passed straight back to encrypt.
				newkey.keyId = Long.toString(publickey.getKeyID());
				String name;
				String email;
				Pattern pattern = Pattern.compile("\\<(.*?)\\>");
				Iterator iterator = publickey.getUserIDs();
				// With several user ids, each one overwrites keyName, so the last wins; an id
				// without angle brackets sets only keyName and leaves any earlier keyMail.
				while (iterator.hasNext()) {
					String userid = (String)iterator.next();
					Matcher matcher = pattern.matcher(userid);
					if (matcher.find()) {
						email = matcher.group();
						name = matcher.replaceAll("").trim();
						email = email.replace("<", "");
			        	email = email.replace(">", "");
			        	newkey.keyName = name;
			        	newkey.keyMail = email;
					} else {
						newkey.keyName = userid;
					}
				}
				openpgpkeys[i] = newkey;
			}
			return openpgpkeys;
		}
	}
	
	public OpenPGP.OpenPGPkey[] listSecretKeys() {
		OpenPGPKeyRingManager openpgp = new OpenPGPKeyRingManager();
		try {
			if (pubKeyRingPath.equals("")) {
				openpgp.loadKeyRings();
			} else {
				openpgp.loadKeyRings(pubKeyRingPath, secKeyRingPath);
			}
		} catch (IOException e) {
			//XXX: Key Ring not found
			return null;
		} catch (PGPException e) {
			//XXX: Key Ring problem
			return null;
		}
		// A null id lists every secret key except the first one in each ring.
		ArrayList<PGPSecretKey> keys = openpgp.listOpenPGPSecretKey(null);
		if (keys == null) {
			return null;		
		} else {
			System.out.println(keys.size());
			OpenPGPkey[] openpgpkeys = new OpenPGPkey[keys.size()];
			for (int i = 0; i < keys.size(); i++) {
				PGPSecretKey secretkey = keys.get(i);
				OpenPGPkey newkey = new OpenPGPkey();
				newkey.fingerPrint = new String(Hex.encode(secretkey.getPublicKey().getFingerprint()));
				// Hexadecimal, unlike the decimal ids from listPublicKeys.
				newkey.keyId = Long.toHexString(secretkey.getKeyID());
				String name;
				String email;
				Pattern pattern = Pattern.compile("\\<(.*?)\\>");
				Iterator iterator = secretkey.getUserIDs();
				while (iterator.hasNext()) {
					String userid = (String)iterator.next();
					Matcher matcher = pattern.matcher(userid);
					if (matcher.find()) {
						email = matcher.group();
						name = matcher.replaceAll("").trim();
						email = email.replace("<", "");
			        	email = email.replace(">", "");
			        	newkey.keyName = name;
			        	newkey.keyMail = email;
					} else {
						newkey.keyName = userid;
					}
				}
				openpgpkeys[i] = newkey;
			}
			return openpgpkeys;
		}
	}
	
	/** Generate KeyRing (secret and public ring)
     * 1 Param: porchar name
     * 2 Param: password to used to protect the secret key gen
     * 3 Param: size of the key (RSA) */
	public boolean generateKeyRing(String name, String password, int bitsize) {
		// Ignores the configured ring paths and writes the manager's default files; the bit size
		// is used for both a DSA signing key and an ElGamal encryption subkey. Any exception gives
		// false.
		OpenPGPKeyRingManager openpgp = new OpenPGPKeyRingManager();
		try {
			openpgp.generateOpenPGPKeyRing(name, password, bitsize);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/* Alternative of the previous method but introducing a path 
     * 1 Param: porchar name
     * 2 Param: password to used to protect the secret key gen
     * 3 Param: size of the key (RSA)
     * 4 Param: public key ring file path 
     * 5 Param: secret key ring file path */
	public boolean generateKeyRing(String name, String password, int bitsize, String pubKeyRingPath, String secKeyRingPath) {
		// Writes to the given paths without changing this object's pubKeyRingPath or
		// secKeyRingPath.
		OpenPGPKeyRingManager openpgp = new OpenPGPKeyRingManager(pubKeyRingPath,secKeyRingPath);
		try {
			openpgp.generateOpenPGPKeyRing(name, password, bitsize);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/** Add public key from another user */
    public boolean addPublicKey(String publickey) {
		// The manager reads the text as an ASCII-armored key ring, loads the existing rings first
		// and rewrites the public ring file; any failure, including unreadable rings, gives false.
		InputStream in = new ByteArrayInputStream(publickey.getBytes()); 
		OpenPGPKeyRingManager openpgp = pubKeyRingPath.equals("") ? new OpenPGPKeyRingManager() : new OpenPGPKeyRingManager(pubKeyRingPath, secKeyRingPath);
		boolean result = openpgp.addOpenPGPPublicKey(in);
		return result;
 
    }

    public boolean setDefaultKey(String key) {
		return true;
    }

    public boolean deletePublicKey(String keyId) {
    	System.out.println("delete-publickey");
		// The id is parsed as a decimal long (a NumberFormatException propagates); the whole ring
		// holding that key is removed and the public ring file rewritten.
		OpenPGPKeyRingManager openpgp = pubKeyRingPath.equals("") ? new OpenPGPKeyRingManager() : new OpenPGPKeyRingManager(pubKeyRingPath, secKeyRingPath);
		boolean b = openpgp.deleteOpenPGPKey(Long.parseLong(keyId));
                return b;
    }

    public String getVersion() {
		return "BouncyCastle";
    }

	
	public String getGnuPGPath() {
		// Returns the library label from getVersion, not a file path.
		return getVersion();
	}
	
	private boolean runCmd(String arguments,String inputStr) {
		String gnuPGpath = "gpg";
		if (defOS > 0) {
			if (defOS == 2) {
				gnuPGpath = macPath;
			} else {
				gnuPGpath = winPath;
			}
		}
		String cmd = gnuPGpath + " " + arguments;
		System.out.println(cmd);
		Process p;
		try {
			// Runtime.exec splits the command string on whitespace into program and arguments.
			p = Runtime.getRuntime().exec(cmd);
		} catch (IOException io) {
			System.out.println("io Error" + io.getMessage());
			return false;
		}
		ProcessStreamReader psr_stdout = new ProcessStreamReader(p.getInputStream());
		ProcessStreamReader psr_stderr = new ProcessStreamReader(p.getErrorStream());
		// Both readers start before any input is written, so output produced while gpg consumes
		// input cannot fill the pipes and block it.
		psr_stdout.start();
		psr_stderr.start();		
		if (inputStr != null) {
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(p.getOutputStream()));
			try {
				out.write(inputStr);
				// Closing the writer sends end of input to gpg.
				out.close();
			} catch (IOException io) {
				System.out.println("Exception at write! " + io.getMessage());
				return false;
			}
		}
			try {
				p.waitFor();
				// Joining after waitFor makes sure both buffers are complete before they are read
				// below.
				psr_stdout.join();
				psr_stderr.join(); 
			} catch (InterruptedException i) {
				System.out.println("Exception at waitfor! "+i.getMessage());
				return false;
			}
		try {
			gpg_exitCode = p.exitValue();
		} catch (IllegalThreadStateException itse) {
			return false;
		}
		gpg_result = psr_stdout.getString();
		gpg_err = psr_stderr.getString();
		return true;
	}
	
	private boolean createTmpFile(String inputStr) {
		// On success the file stays in file_tmp and the caller must delete it; if writing fails it
		// is deleted and false returned.
		file_tmp = null;
		try {
			file_tmp = File.createTempFile("tmp_cryptdata", null);
		} catch (Exception e) {
			System.out.println("Cannot create temp file " + e.getMessage());
			return false;
		}
		try {
			FileWriter fw = new FileWriter(file_tmp);
			fw.write(inputStr);
			fw.flush();
			fw.close();
		} catch (Exception e) {
			file_tmp.delete();
			System.out.println("Cannot write temp file " + e.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * When all is true every match is replaced, otherwise only the first, e.g. ("a-b-c", "-", "+",
	 * false) gives "a+b-c"; $ and \ in replaceStr carry group-reference meaning.
	 */
	public static String applyRegex(String inputStr,  
			String regex,  
			String replaceStr,  
			boolean all) {
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(inputStr);
		if (all) {
			return matcher.replaceAll(replaceStr);
		} else {
			return matcher.replaceFirst(replaceStr);
		}
	}

}
