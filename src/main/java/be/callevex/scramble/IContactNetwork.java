package be.callevex.scramble;

/**
 * Interface for handling Scramble contact network
 */

public interface IContactNetwork {

    /**
     * Get all contacts who have registered their public key to the network
     * @param myName name of caller
     * @param myFilter callers preference list of contacts
     * @return prioritized list of contacts
     */
    public String[] getContactList(String myName, String myFilter);

    /**
     * Upload scrambler public key to Scramble Contact Service
     * @param publicKey Scrambler public key
     * @return true if completed successfully
     */
    public boolean publishPublicKey(String publicKey);

    /**
     * Looks up one contact by a single name string and returns the result as an array, not as a
     * single key.
     */
    public String[] getContactPublicKey(String contact);
}
