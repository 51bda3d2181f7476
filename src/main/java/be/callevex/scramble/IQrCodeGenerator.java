package be.callevex.scramble;

/**
 * Interface for handling Qr code generation
 */

public interface IQrCodeGenerator {
    /**
     * Generate a Qr code
     * @param content input string
     * @param qrCodeFile outputfile path and name
     * @return boolean indicating if operation was performed successfully
     */
    boolean encode(String content,String qrCodeFile);
    
    /**
     * Decode Qr code
     * @param qrCodeFile input file path and name
     */

    String decode(String qrCodeFile);
}
