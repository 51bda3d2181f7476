/*
 * Runs one key-ring or message command, chosen by the first argument, against a single
 * OpenPGPKeyRingManager after registering the BouncyCastle provider. The listing, encrypt and
 * decrypt commands call loadKeyRings first, so the manager's rings are filled before any key is
 * queried; genkeyring, genkeypair, addpubkey and delpubkey do not make that call. Encryption hands
 * the selected public keys to OpenPGPEncryption, and decryption hands it the second argument and
 * the bytes of the third; either result is printed as a string. Any exception from any branch is
 * caught in one place, printed, and the run still ends with the closing banner.
 */
package callevex.esat.kuleuven.be.openpgp;

import be.callevex.scramble.openpgp.OpenPGPEncryption;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Iterator;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.util.encoders.Hex;

public class OpenPGPcmd {

	
    /**
     * Arguments are positional: args[0] names the command, and later indices are read without
     * length checks, so a missing argument raises ArrayIndexOutOfBoundsException, which the catch
     * below prints.
     */
    public static void main(String[] args)  {
        // The provider must be registered before any call that names the "BC" provider, such as
        // the PGPSecretKey constructor and getKey("BC") below.
        Security.addProvider(new BouncyCastleProvider());

        System.out.println("Start....");

        try {
        	
        	// With no arguments nothing runs and only the two banners print, while an unrecognised
        	// first argument reaches the usage text.
        	if(args.length>0){	
        		
				OpenPGPKeyRingManager openpgp = new OpenPGPKeyRingManager();
				
        		if(args[0].equals("genkeyring")){ //Generate Key
            		// The arguments are user id, passphrase and key size, so "genkeyring u pw
            		// 1024" passes 1024 through Integer.parseInt; a non-numeric size throws
            		// NumberFormatException.
            		openpgp.generateOpenPGPKeyRing(args[1], args[2], Integer.parseInt(args[3]));//userId, passphrase, keysize
				}
        		else if(args[0].equals("genkeypair")){ //generate-keypair
        			System.out.println("generate-keypair");
        			
        			ArmoredOutputStream armorOut = new ArmoredOutputStream(System.out);
        			// Builds a DEFAULT_CERTIFICATION secret key from a freshly generated pair
        			// whose size argument is 1024, with args[3] also passed to
        			// generateOpenPGPKeyPair, args[1] as user id and args[2] as the passphrase
        			// that protects it under CAST5; the key is written ASCII-armored to standard
        			// output.
        			new PGPSecretKey(PGPSignature.DEFAULT_CERTIFICATION, openpgp.generateOpenPGPKeyPair(args[3], 1024), args[1], PGPEncryptedData.CAST5,
        					args[2].toCharArray(), true, openpgp.generateSubPacket(), null, new SecureRandom(), "BC").encode(armorOut);
        			// Closing the armored stream writes the armor footer, so without this call the
        			// printed key block has no end line.
        			armorOut.close();
        		}
				else if(args[0].equals("addpubkey")){ //add-publickey
					
       				System.out.print("add-publickey: ");
	           		
       				// The key is read from the file pkey.bpg, resolved against the working
       				// directory.
       				String fp = "pkey.bpg";
       				InputStream in = new FileInputStream(fp);

       				System.out.println(openpgp.addOpenPGPPublicKey(in));
       				in.close();
       				
       				openpgp.listOpenPGPPublicKeys(null);
        		}
				else if(args[0].equals("delpubkey")){ //delete-publickey 

					System.out.println("delete-publickey");

					// The id is parsed as a signed decimal long, the form printed after "id
					// (string):", so the hex form printed after "id:" fails here with
					// NumberFormatException.
					boolean b = openpgp.deleteOpenPGPKey(Long.parseLong(args[1]));

					System.out.println("return: "+ b);
        		}
	           	else if(args[0].equals("listpubkeys") || args[0].equals("getpubkey")){ //list-publickey, get-publickey [hex id]
	           		
	           		System.out.println(args[0].equals("getpubkey") ? "get-publickey" : "list-publickey");
	           		
       				openpgp.loadKeyRings();//load keyrings
					
       				// getpubkey passes args[1] as the filter and listpubkeys passes null; the loop
       				// also guards against a null list.
       				ArrayList<PGPPublicKey> keys = openpgp.listOpenPGPPublicKeys(args[0].equals("getpubkey") ? args[1] : null);
       				for (int i = 0; keys != null && i < keys.size(); i++) {
		           		PGPPublicKey pk = keys.get(i);

              			// Each id is printed twice, as hex and as the signed decimal that
              			// delpubkey and encrypt parse.
              			System.out.println("id: " + Long.toHexString(pk.getKeyID()));
              			System.out.println("id (string): " + Long.toString(pk.getKeyID()));		
              			System.out.println("bits: " + pk.getBitStrength());
              			System.out.println("fingerprint: " + new String(Hex.encode(pk.getFingerprint())));
              			System.out.println("isEncryption: " +  pk.isEncryptionKey());
              			
              			// getKey with the BC provider converts the key to a JCA PublicKey, and its
              			// toString shows the key parameters.
              			System.out.println(pk.getKey("BC").toString());
							              			
              			// The iterator is raw, so each user id is printed through Object.toString.
              			Iterator it =  pk.getUserIDs(); 
              			while(it.hasNext())
              				System.out.println(it.next());
						              			
					}
        		}
	            else if(args[0].equals("listseckeys") || args[0].equals("getseckey")){ //list-secretkey, get-secretkey [hex id]

           			System.out.println(args[0].equals("getseckey") ? "get-secretkey" : "list-secretkey");

       				openpgp.loadKeyRings();//load keyrings
       				openpgp.listOpenPGPSecretKey(args[0].equals("getseckey") ? args[1] : null);
        		}
        		else if(args[0].equals("encrypt")){ 	
        			System.out.println("encrypt:");
        			
        			OpenPGPEncryption enc = new OpenPGPEncryption();
        			
            		openpgp.loadKeyRings();//load keyrings
            		
            		ArrayList<PGPPublicKey> keys;
            		
            		// A third argument selects one recipient by decimal key id; without it, every
            		// key from getOpenPGPPublicKeys is looked up again by its id, so the message
            		// is encrypted to the whole ring.
            		if(args.length>2){
            			long value = Long.parseLong(args[2]);
            			keys = new ArrayList<PGPPublicKey>();
            			
            			keys.add(openpgp.getOpenPGPPublicKey(value));
            		}
            		else{
            			keys = new ArrayList<PGPPublicKey>();
            			for(PGPPublicKey pk : openpgp.getOpenPGPPublicKeys())
            				keys.add(openpgp.getOpenPGPPublicKey(pk.getKeyID()));
            		}
				
            		// The plaintext is encoded with the platform default charset, and the returned
            		// bytes are decoded with the same charset for printing.
            		byte[] enc_text = enc.encrypt(args[1].getBytes(),keys, true, true);
            		
            		System.out.println(new String(enc_text));
        		}
        		else if(args[0].equals("decrypt")){ 
        			System.out.println("decrypt:");
        			
        			OpenPGPEncryption enc = new OpenPGPEncryption();
        			
            		openpgp.loadKeyRings();//load keyrings
            		        	
            		// The message comes from the third argument as one string, so an armored
            		// message must be passed as a single shell argument.
            		byte[] clear_txt = enc.decrypt(args[2].getBytes(),args[1]);

            		System.out.println(new String(clear_txt));
        		}
        		else{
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
        		
        } catch (Exception e) {
        	// Only the message and trace are printed; main returns normally, so the process exit
        	// status does not show the failure.
        	System.out.println(e.getMessage());
            e.printStackTrace();
        }
        
           
        System.out.println("....End");
    }

}
