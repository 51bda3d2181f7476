package be.callevex.scramble;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** What several test classes share: key rings, a drawn picture and the console of a command. */
public class Fixtures {

	/** Generates a 1024-bit key ring at dir/pub.bpg and dir/sec.bpg and returns its Scramble. */
	public static Scramble keyRing(File dir, String userId, String passphrase) {
		String pub = new File(dir, "pub.bpg").getPath(), sec = new File(dir, "sec.bpg").getPath();
		Scramble scramble = new Scramble(pub, sec);
		if (!scramble.generateKeyRing(userId, passphrase, 1024, pub, sec))
			throw new IllegalStateException("key generation failed");
		return scramble;
	}

	/** Draws a picture with a gradient and shapes and writes it as JPEG. */
	public static File picture(File dir, String name, int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setPaint(new GradientPaint(0, 0, Color.ORANGE, width, height, Color.DARK_GRAY));
		g.fillRect(0, 0, width, height);
		g.setColor(Color.BLUE);
		g.fillOval(width / 8, height / 8, width / 2, height / 2);
		g.setColor(Color.WHITE);
		g.drawString("a cat", width / 2, height * 3 / 4);
		File file = new File(dir, name);
		ImageIO.write(image, "jpeg", file);
		return file;
	}

	/** Runs a command and returns what it printed. */
	public static String console(Runnable command) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			command.run();
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	/** The rest of the first printed line that starts with prefix. */
	public static String value(String printed, String prefix) {
		for (String line : printed.split("\r?\n")) {
			if (line.startsWith(prefix))
				return line.substring(prefix.length()).trim();
		}
		throw new AssertionError("no line " + prefix + " in:\n" + printed);
	}

	/** The armored OpenPGP message in what a command printed. */
	public static String message(String printed) {
		String end = "-----END PGP MESSAGE-----";
		return printed.substring(printed.indexOf("-----BEGIN PGP MESSAGE-----"), printed.indexOf(end) + end.length());
	}

	public static byte[] bytes(String path) throws IOException {
		return Files.readAllBytes(new File(path).toPath());
	}
}
