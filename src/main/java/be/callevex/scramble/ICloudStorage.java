package be.callevex.scramble;

import java.io.File;

/**
 * Interface for Cloud Storage
 */

public interface ICloudStorage {
    /**
     * create account
     * @param accountName username
     * @param password password
     * @return true if successful, false if not
     */

    public boolean createAccount(String accountName, String password);


    /**
     * @return the public link to download the file
     */
    public String store(String dropboxFileName, String content);

    /**
     * Call store(file.getName(),file) to store the file
     */
    public String store(File file);

    /**
     * Takes a link returned by store and returns the file's content, or null on failure.
     */
    public String retrieve(String publicLink);

    /**
     * Takes the name the file was stored under, not its public link.
     */
    public boolean deleteFile(String fileName);

    public boolean deleteAccount();
}
