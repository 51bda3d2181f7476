/*
 * Embeds a text message into an image as a watermark, saves it as JPEG and reads the file back to
 * check that the message survives. The public embed and extract pair is the service path. embed
 * marks the image with the shared static Watermark and the given seeds, then verifies through
 * extract, which builds a fresh Watermark from the static settings and the same seeds. main and
 * the test and ext helpers run the same round trip over files on disk and print results,
 * capacities and timings.
 */
package be.callevex.scramble;

import com.google.zxing.common.reedsolomon.ReedSolomonException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;

import net.watermark.Watermark;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Embed watermark into image or read watermark from image 
 */
public class WatermarkService {
    /**
     * Size of a single watermark block
     */
    static int boxSize = 8;
    
    /**
     * Reed-Solomon error correction parameter
     */
    static int errorCorrection = 10;

    /**
     * Opacity of the watermark
     */
    static float opacity = 0.8f;
    
    /**
     * Object that does the actual watermarking of the images
     */
    static Watermark watermark = new Watermark(boxSize, errorCorrection, opacity);
    
    /**
     * Logging
     */
    private static Logger logger = LoggerFactory.getLogger(WatermarkService.class.getName());

    
    /**
     * Runs the one-string test on every entry of the images folder, relative to the working
     * directory, with a fixed text and fixed seeds.
     */
    public static void main(String[] args) throws IOException
    {
        String text = "50fg750fg7vzsjfq0vi74vvn6";
        long seed1 = 978743243;
        long seed2 = 348999884;
        String path = "images";


        // get all filenames
        File folder = new File(path);
        // File.list gives null when the path is not a directory or cannot be read, so the check
        // ends the run instead of looping over nothing.
        String[] listOfFiles = folder.list();
        if (listOfFiles == null) {
            System.out.println("No folder " + path);
            return;
        }

    	for( String fName: listOfFiles ) {
    		// skips the images that an earlier run wrote
    		if (fName.endsWith("-st.jpg")) continue;
    		fName = path + "/" + fName;
            // Because text is a single String, this call resolves to the private overload that
            // prints one comma-separated row per file.
            test( text, boxSize, errorCorrection, opacity, seed1, seed2, fName) ;
    	}

    }


    /**
     * Embeds each string into the same image object in turn, so later messages are written over an
     * image already marked by earlier ones. For text {"a","b"} and x.png, the stages are saved as
     * x.png0.jpg and x.png1.jpg.
     */
    private static void test( String[] text, int boxSize, int errorCorrection, float opacity,
            long seed1, long seed2, String fileName) throws IOException {
        // Each entry holds the decoded message of the stage with the same index, and stays null
        // when decoding throws.
        String[] output = new String[text.length];
        
        System.out.println("testing: fileName: " + fileName + ", boxsize: " + boxSize + ", errorCorrection: " + errorCorrection);
        //Declaring a Buffered image object
        BufferedImage image = ImageIO.read(new File(fileName));
        
        Watermark watermark = new Watermark(boxSize, errorCorrection, opacity, seed1, seed2);
        
        for( int i=0; i<text.length; i++ ) {
	        System.out.println("-------------------- ");
	        System.out.println("encoding: " + text[i]);
	    	watermark.embed(image, text[i]);
	        String saveToFilename = fileName+i+".jpg";
	        // Decoding the saved file rather than the in-memory image makes each check go through
	        // lossy JPEG compression.
	        ImageIO.write(image, "jpeg", new File(saveToFilename));
	        BufferedImage outputImage = ImageIO.read(new File(saveToFilename));
	        try {
				output[i] = watermark.extractText(outputImage);
				System.out.println("Image width:  " + image.getWidth());
				System.out.println("Image height: " + image.getHeight());
				System.out.println("Message: " + output[i]);
				System.out.println("Max bits total:   " + watermark.maxBitsTotal);
				System.out.println("Max bits message: " + watermark.maxBitsData);
				System.out.println("Max text len:     " + watermark.maxTextLen);

			} catch (ReedSolomonException e) {
				e.printStackTrace();
			}
        }

    }

    /**
     * Uses the box size, error correction and opacity from the static fields.
     */
    public static void test( String text, long seed1, long seed2, String fileName) throws IOException
    {
    	test(text, boxSize, errorCorrection, opacity, seed1, seed2, fileName);
    }

    /**
     * Prints file name, width, height, OK or FAIL, and elapsed milliseconds as one row.
     */
    private static void test(String text, int boxSize, int errorCorrection, float opacity,
                             long seed1, long seed2, String fileName) throws IOException {

    	// The elapsed time starts before the read, so it covers reading, embedding, writing,
    	// reading back and decoding.
    	long begin = System.currentTimeMillis();
    	
        System.out.print(fileName + ",\t");
        //Declaring a Buffered image object
        BufferedImage image = ImageIO.read(new File(fileName));
        
        Watermark watermark = new Watermark(boxSize, errorCorrection, opacity, seed1, seed2);
        
        System.out.print(", " + image.getWidth() + ", " + image.getHeight() + ", ");
        
        watermark.embed(image, text);
        String saveToFilename = fileName+"-st.jpg";
        ImageIO.write(image, "jpeg", new File(saveToFilename));
        BufferedImage outputImage = ImageIO.read(new File(saveToFilename));
        try {
			String output = watermark.extractText(outputImage);
			// OK requires the exact string back; a different decoded string and an uncorrectable
			// one both print FAIL.
			if (text.equals(output)) System.out.print("OK, \t");
			else                     System.out.print("FAIL, \t");
		} catch (ReedSolomonException e) {
			System.out.print("FAIL, \t");
		}
		long end = System.currentTimeMillis();

		System.out.println(", " + (end-begin));
   }

	/**
	 * Decodes files 1.jpg to 8.jpg in the working directory without embedding anything first.
	 */
	private static void extract(int boxSize, int errorCorrection,
			float opacity, long seed1, long seed2) throws IOException {
		for( int i=1; i<=8; i++ ) {
			String fileName = i + ".jpg";
			ext( boxSize, errorCorrection, opacity, seed1, seed2, fileName);
		}
		
	}
	private static void ext( int boxSize, int errorCorrection, float opacity,
			long seed1, long seed2, String fileName) throws IOException {
        System.out.println("-------------------- ");
        System.out.println("testing: fileName: " + fileName);
        
        //read image
        BufferedImage image = ImageIO.read(new File(fileName));
        //make watermark from image
        Watermark watermark = new Watermark(boxSize, errorCorrection, opacity, seed1, seed2);
        
        // This second read of the same file is the one decoded; the first only supplies the
        // printed width and height.
        BufferedImage outputImage = ImageIO.read(new File(fileName));
        try {
			String message = watermark.extractText(outputImage);
			System.out.println("Image width:  " + image.getWidth());
			System.out.println("Image height: " + image.getHeight());
			System.out.println("Message: " + message);
			System.out.println("Max bits total:   " + watermark.maxBitsTotal);
			System.out.println("Max bits message: " + watermark.maxBitsData);
			System.out.println("Max text len:     " + watermark.maxTextLen);

		} catch (ReedSolomonException e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Returns true only when the message read back from the saved JPEG equals message. An
	 * unreadable source, an I/O failure, or a failed or different decode gives false.
	 */
	public static boolean embed( String message, long seed1, long seed2, String sourceImage, String outputImage ) { 
  		boolean result;
  		
    	long begin = System.currentTimeMillis();

    	try {
    		BufferedImage image;
    	    try {
				image = ImageIO.read(new File(sourceImage));
    	    } catch (IllegalArgumentException e) {
    	    	return false;
    	    }
    	    // ImageIO.read returns null when no installed reader recognises the file format.
    	    if (image == null) {
    	    	return false;
    	    }
            
            watermark.embed(image, message, seed1, seed2);
	        
            // The JPEG is written through an ImageWriter with its default write parameters.
            Iterator<ImageWriter> iter=ImageIO.getImageWritersByFormatName("jpeg");
            ImageWriter writer = iter.next(); 
            ImageWriteParam iwp = writer.getDefaultWriteParam();
            FileImageOutputStream output = new FileImageOutputStream(new File(outputImage));
            try {
                writer.setOutput(output);
                IIOImage imageIO = new IIOImage(image, null, null);
                writer.write(null, imageIO, iwp);
            } finally {
                // Releasing the writer and closing the stream here means the file is complete
                // before extract reopens it.
                writer.dispose();
                output.close();
            }
            
            
            // The check uses the written file, so it tests survival of compression, not just the
            // in-memory embed.
            String ext = extract(seed1, seed2, outputImage);
            
            // ext is null when extraction failed, and equals then gives false.
            if( message.equals( ext ) ) {
            	result = true;
            } else {
            	result = false;
            }
    	}
    	catch (IOException e) {
			e.printStackTrace();
			result = false;
		}
    	
		long end = System.currentTimeMillis();
		logger.info("embed: TIME: " + (end-begin) + " ms");

		return result;

	}

	/**
	 * Returns the decoded message, or null when the file is not a readable image, reading fails or
	 * error correction cannot recover the message. Only the seeds vary per call; the other
	 * settings are the static fields that embed's Watermark also uses.
	 */
	public static String extract( long seed1, long seed2, String sourceImage ) {
    	BufferedImage image; 
    	String message = null;

        try {
	    	//read image
	        image = ImageIO.read(new File(sourceImage));
	        if (image == null) {
	        	return null;
	        }
	        //make watermark from image
	        Watermark watermark = new Watermark(boxSize, errorCorrection, opacity, seed1, seed2);
	        
	        //extract message from image
			message = watermark.extractText(image);

		} catch (ReedSolomonException e) {
			// cannot correct image
		} catch (IOException e) {
			// cannot read image
		}
        
        return message;
	}


}
