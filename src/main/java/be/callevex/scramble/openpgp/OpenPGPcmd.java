/*
 * Command-line driver for OpenPGPKeyRingManager and OpenPGPEncryption. It registers the Bouncy
 * Castle provider, creates one manager for the default rings, and dispatches on the first
 * argument. The options generate a ring or a single key pair, add, delete, list or fetch keys, or
 * encrypt and decrypt text. The listing, fetch, encrypt and decrypt options load the rings first.
 * An exception from any option is printed with its stack trace, and the end marker is still
 * printed.
 */
package be.callevex.scramble.openpgp;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Iterator;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.util.encoders.Hex;

public class OpenPGPcmd {

	public static void main(String[] args) {
		
		Security.addProvider(new BouncyCastleProvider());
			
        System.out.println("Start....");
        
		try{

	        if(args.length>0){
	        	
	        	// One manager with the default ring locations serves whichever option runs.
	        	OpenPGPKeyRingManager openpgp = new OpenPGPKeyRingManager();
	        	
	        	if(args[0].equals("genkeyring")){
	        		// The key size is required here; a missing or non-numeric fourth argument
	        		// throws and is caught by the outer handler.
	        		int bitsize = Integer.parseInt(args[3]);
	        		openpgp.generateOpenPGPKeyRing(args[1], args[2], bitsize);
	        	}
	        	
	        	else if(args[0].equals("genkeypair")){
	        		System.out.println("generate-keypair");
	        		
	        		ArmoredOutputStream armorOut = new ArmoredOutputStream(System.out);
	        		// Builds a secret key from a 1024-bit pair made with args[3], certified with
	        		// the manager's subpacket and protected by the args[2] passphrase under CAST5.
	        		// It is printed ASCII-armored and not stored in any ring.
	        		new PGPSecretKey(PGPSignature.DEFAULT_CERTIFICATION, openpgp.generateOpenPGPKeyPair(args[3], 1024), args[1], SymmetricKeyAlgorithmTags.CAST5,
	        				args[2].toCharArray(), true, openpgp.generateSubPacket(), null, new SecureRandom(), "BC").encode(armorOut);
	        		// Closing the armored stream writes the armor trailer after the key.
	        		armorOut.close();
	        	}
	        	
	        	// Add External PublicKeys (Friends Key Ring)
	        	else if(args[0].equals("addpubkey")){
	        		System.out.print("add-publickey: ");
	        		
	        		// The key is read from a file named pkey.bpg in the working directory, not
	        		// from the command line.
	        		InputStream in = new FileInputStream("pkey.bpg");
	        		System.out.println(openpgp.addOpenPGPPublicKey(in));
	        		
	        		// Passing null asks for every public key, so the listing shows the ring after
	        		// the add.
	        		openpgp.listOpenPGPPublicKeys(null);
	        	}
	        	
	        	// remove External PublicKeys (Friends Key Ring)
	        	else if(args[0].equals("delpubkey")){
	        		System.out.println("delete-publickey");
	        		
	        		// The key ID is parsed as a signed decimal number.
	        		boolean b = openpgp.deleteOpenPGPKey(Long.valueOf(args[1]));
	        		
	        		System.out.println("return: "+b);
	        	}
	        	
	        	// List the PublicKeys, or get the selected one by its hex id
	        	else if(args[0].equals("listpubkeys") || args[0].equals("getpubkey")){
					System.out.println(args[0].equals("getpubkey") ? "get-publickey" : "list-publickey");
					
					openpgp.loadKeyRings();
					
					// getpubkey passes args[1] as the ID to select, while listpubkeys passes null
					// for all keys.
					ArrayList<PGPPublicKey> keys = openpgp.listOpenPGPPublicKeys(args[0].equals("getpubkey") ? args[1] : null);
					
					for(int i=0; keys!=null && i<keys.size(); i++){
						PGPPublicKey pk = keys.get(i);
						System.out.println("id: "+Long.toHexString(pk.getKeyID()));
						System.out.println("id (string): "+Long.toString(pk.getKeyID()));
						System.out.println("bits: "+pk.getBitStrength());
						System.out.println("fingerprint: "+new String(Hex.encode(pk.getFingerprint())));
						System.out.println("isEncryption: "+pk.isEncryptionKey());
						// Prints the key as converted by the BC provider into a Java public key.
						System.out.println(pk.getKey("BC").toString());
						
						Iterator it = pk.getUserIDs();
						while(it.hasNext())
								System.out.println(it.next());
					}
					
	        	}
	        	// List the Secret keys from the users Key Ring, or get the selected one (in fact your Key Ring) by its hex id
	        	else if(args[0].equals("listseckeys") || args[0].equals("getseckey")){
					System.out.println(args[0].equals("getseckey") ? "get-secretkey" : "list-secretkey");
					openpgp.loadKeyRings();
					openpgp.listOpenPGPSecretKey(args[0].equals("getseckey") ? args[1] : null);
	        	}
	        	
	 			else if(args[0].equals("encrypt")){
	        		
	        		System.out.println("encrypt:");
	        		OpenPGPEncryption enc = new OpenPGPEncryption();
	        		
	        		openpgp.loadKeyRings();
	        		
	        		ArrayList<PGPPublicKey> keys;
	        		
	        		// A third argument restricts encryption to that one decimal key ID. Otherwise
	        		// the text is encrypted to the encryption key of every ring getOpenPGPPublicKeys lists.
	        		if(args.length>2){
	        			long value = Long.parseLong(args[2]);
	        			keys = new ArrayList<PGPPublicKey>();
	        			keys.add(openpgp.getOpenPGPPublicKey(value));
	        		}
	        		else{
	        			keys = new ArrayList<PGPPublicKey>();
	        			// Each listed key is looked up again by its key ID, so keys holds what
	        			// getOpenPGPPublicKey returns for each ID.
	        			for(PGPPublicKey pk : openpgp.getOpenPGPPublicKeys())
	        				keys.add(openpgp.getOpenPGPPublicKey(pk.getKeyID()));
	        		}
	        		
	        		
					// The text is turned into bytes, and the result back into a String, with the
					// platform default charset.
					byte[] enc_text = enc.encrypt(args[1].getBytes(), keys, true, true);
					
					System.out.println(new String(enc_text));
	        	}
	 			else if(args[0].equals("decrypt")){
					System.out.println("decrypt:");
					OpenPGPEncryption enc = new OpenPGPEncryption();
					
					openpgp.loadKeyRings();
		        		
		        	// The passphrase comes first in the arguments and the armored ciphertext
		        	// second.
		        	byte[] clear_txt = enc.decrypt(args[2].getBytes(), args[1], openpgp);
		        		
		        	System.out.println(new String(clear_txt));
	        	}
				
	        	else{
	        		// Printed for any unknown first argument; the encrypt and decrypt options are
	        		// not listed.
	        		System.out.println("---------------OpenPGP command line-----------------");
	        		System.out.println("Options:");
	        		
		        	System.out.println("./OpenPGPcmd genkeyring [MasterUserId] [MasterPassphrase] [Algorithm]");
		        	
		        	System.out.println("./OpenPGPcmd genkeypair [UserId] [Passphrase] [Algorithm] ");
		        	
		        	System.out.println("./OpenPGPcmd addpubkey [Pubkey value]");
		        	
		        	System.out.println("./OpenPGPcmd delpubkey [PubkeyId]");
		        	
		        	System.out.println("./OpenPGPcmd getpubkey [PubkeyId]");
		        	
		        	System.out.println("./OpenPGPcmd getseckey [PubkeyId]");
		        	
		        	System.out.println("./OpenPGPcmd listpubkeys");
		        	
		        	System.out.println("./OpenPGPcmd listseckeys");
		        	
		        	System.out.println("----------------------------------------------------");
	        	}
	        }
	        
		}
		catch(Exception e)
		{
			System.out.println( e.getMessage() );
			e.printStackTrace();
		}
		
		System.out.println("....End");
	}

}
