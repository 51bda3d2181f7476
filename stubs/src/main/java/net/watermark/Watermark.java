/*
 * Stand-in for the net.watermark library, which no package registry serves. Own code, written
 * from its callers in WatermarkService: a blind watermark that hides a short text in the mean
 * brightness of the image's boxes.
 *
 * Each boxSize x boxSize box carries one bit: its mean brightness is moved to the nearest level of
 * the bit's lattice (even or odd multiples of half a step; the step grows with opacity). The text
 * and its length are protected by Reed-Solomon check bytes, whitened and spread over the boxes in
 * an order drawn from the two seeds, and every bit is written as often as the image has room;
 * reading votes on the copies.
 */
package net.watermark;

import java.awt.image.BufferedImage;
import java.nio.charset.Charset;
import java.util.Random;

import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonDecoder;
import com.google.zxing.common.reedsolomon.ReedSolomonEncoder;
import com.google.zxing.common.reedsolomon.ReedSolomonException;

public class Watermark {

	/** Every codeword bit is written at least this many times. */
	private static final int MIN_COPIES = 3;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final int boxSize;
	private final int errorCorrection;
	private final double step;
	private final long seed1;
	private final long seed2;

	/** Capacity of the last image seen: boxes, data bits (length byte and text), text bytes. */
	public int maxBitsTotal, maxBitsData, maxTextLen;

	public Watermark(int boxSize, int errorCorrection, float opacity) {
		this(boxSize, errorCorrection, opacity, 0, 0);
	}

	public Watermark(int boxSize, int errorCorrection, float opacity, long seed1, long seed2) {
		this.boxSize = boxSize;
		this.errorCorrection = errorCorrection;
		this.step = Math.max(2.0, 12.0 * opacity);
		this.seed1 = seed1;
		this.seed2 = seed2;
	}

	public void embed(BufferedImage image, String text) {
		embed(image, text, seed1, seed2);
	}

	public void embed(BufferedImage image, String text, long seed1, long seed2) {
		int codewordLength = capacity(image);
		byte[] data = text.getBytes(UTF8);
		if (data.length > maxTextLen)
			throw new IllegalArgumentException("text longer than the " + maxTextLen + " bytes this image holds");

		int[] codeword = new int[codewordLength];
		codeword[0] = data.length;
		for (int i = 0; i < data.length; i++)
			codeword[i + 1] = data[i] & 0xff;
		new ReedSolomonEncoder(GenericGF.QR_CODE_FIELD_256).encode(codeword, errorCorrection);

		int bits = codewordLength * 8;
		Random random = new Random(seed1 * 0x9E3779B97F4A7C15L ^ seed2);
		int[] boxes = order(random);
		boolean[] mask = mask(bits, random);
		for (int i = 0; i < boxes.length; i++) {
			int bit = i % bits;
			boolean value = ((codeword[bit / 8] >> (7 - bit % 8)) & 1) == 1;
			writeBox(image, boxes[i], value ^ mask[bit]);
		}
	}

	public String extractText(BufferedImage image) throws ReedSolomonException {
		int codewordLength = capacity(image);
		if (maxTextLen < 1)
			throw new ReedSolomonException("image too small for a watermark");

		int bits = codewordLength * 8;
		Random random = new Random(seed1 * 0x9E3779B97F4A7C15L ^ seed2);
		int[] boxes = order(random);
		boolean[] mask = mask(bits, random);
		int[] votes = new int[bits];
		for (int i = 0; i < boxes.length; i++)
			votes[i % bits] += readBox(image, boxes[i]) ? 1 : -1;

		int[] codeword = new int[codewordLength];
		for (int bit = 0; bit < bits; bit++) {
			if ((votes[bit] > 0) ^ mask[bit])
				codeword[bit / 8] |= 0x80 >> (bit % 8);
		}
		new ReedSolomonDecoder(GenericGF.QR_CODE_FIELD_256).decode(codeword, errorCorrection);

		int length = codeword[0];
		if (length > maxTextLen)
			throw new ReedSolomonException("no watermark text");
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++)
			data[i] = (byte) codeword[i + 1];
		return new String(data, UTF8);
	}

	/** Sets the capacity fields for this image and returns the codeword length in bytes. */
	private int capacity(BufferedImage image) {
		maxBitsTotal = (image.getWidth() / boxSize) * (image.getHeight() / boxSize);
		int codewordLength = Math.min(255, maxBitsTotal / (8 * MIN_COPIES));
		maxBitsData = Math.max(0, codewordLength - errorCorrection) * 8;
		maxTextLen = Math.max(0, codewordLength - errorCorrection - 1);
		return codewordLength;
	}

	private int[] order(Random random) {
		int[] order = new int[maxBitsTotal];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		for (int i = order.length - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int swap = order[i];
			order[i] = order[j];
			order[j] = swap;
		}
		return order;
	}

	private boolean[] mask(int bits, Random random) {
		boolean[] mask = new boolean[bits];
		for (int i = 0; i < bits; i++)
			mask[i] = random.nextBoolean();
		return mask;
	}

	private void writeBox(BufferedImage image, int box, boolean bit) {
		int x0 = (box % (image.getWidth() / boxSize)) * boxSize;
		int y0 = (box / (image.getWidth() / boxSize)) * boxSize;
		double offset = bit ? step / 2 : 0;
		double target = Math.round((mean(image, x0, y0) - offset) / step) * step + offset;
		if (target > 255 - step / 4)
			target -= step;
		if (target < step / 4)
			target += step;

		// clipped pixels move less than the others, so the rest is made up in a few passes
		for (int pass = 0; pass < 4; pass++) {
			int shift = (int) Math.round(target - mean(image, x0, y0));
			if (shift == 0)
				break;
			for (int y = y0; y < y0 + boxSize; y++) {
				for (int x = x0; x < x0 + boxSize; x++) {
					int rgb = image.getRGB(x, y);
					int r = clip(((rgb >> 16) & 0xff) + shift);
					int g = clip(((rgb >> 8) & 0xff) + shift);
					int b = clip((rgb & 0xff) + shift);
					image.setRGB(x, y, (rgb & 0xff000000) | (r << 16) | (g << 8) | b);
				}
			}
		}
	}

	private boolean readBox(BufferedImage image, int box) {
		int x0 = (box % (image.getWidth() / boxSize)) * boxSize;
		int y0 = (box / (image.getWidth() / boxSize)) * boxSize;
		return (Math.round(mean(image, x0, y0) / (step / 2)) & 1) == 1;
	}

	private double mean(BufferedImage image, int x0, int y0) {
		double sum = 0;
		for (int y = y0; y < y0 + boxSize; y++) {
			for (int x = x0; x < x0 + boxSize; x++) {
				int rgb = image.getRGB(x, y);
				sum += 0.299 * ((rgb >> 16) & 0xff) + 0.587 * ((rgb >> 8) & 0xff) + 0.114 * (rgb & 0xff);
			}
		}
		return sum / (boxSize * boxSize);
	}

	private static int clip(int value) {
		return Math.max(0, Math.min(255, value));
	}
}
