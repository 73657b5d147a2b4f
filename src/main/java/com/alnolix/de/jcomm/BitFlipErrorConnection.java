/*
 * Wraps a connection and, while active, corrupts the data passing through it by flipping randomly
 * chosen bits, to test error detection. Reads flip bits in place in the caller's buffer after the
 * inner read. Writes flip bits in a copy and send the copy. numberOfBits decides how many bits to
 * flip from the per-bit chance and the byte count, and flipBits picks a random byte and bit for
 * each flip. handleMessage with module BITFLIP switches the active flag, which starts out true.
 */
package com.alnolix.de.jcomm;

import com.alnolix.de.jlog.LogUtil;
import com.alnolix.de.jutils.ByteBuffer;

import java.text.DecimalFormat;
import java.util.Random;
import java.util.logging.Logger;

/**
 * <p>
 * <b>Allows testing of error detection/handling behavior by flipping
 * random bits for both written and read data.
 * </b></p>
 *
 * <p>Use the handleMessage function for controlling:
 * <ul>
 * <li>handleMessage("BITFLIP", "ACTIVATE", null, null)
 * </li>
 * <li>handleMessage("BITFLIP", "DEACTIVATE", null, null)
 * </li>
 * </ul>
 * </p>
 */
public class BitFlipErrorConnection extends ConnectionDecorator {

	public BitFlipErrorConnection(Connection connection, double chancePerBit)
			throws CommException {
		super(connection);
		chancePerBit_ = chancePerBit;
		active_ = true;

		// only the value used for the name is limited, the stored chance stays as given
		if (chancePerBit > 1)
			chancePerBit = 1;

		// The name shows the chance as "1 in N": 0.001 gives N = 1000, and 0 gives "never".
		String chanceStr = "never";
		if (chancePerBit != 0)
			chanceStr = ""
					+ ((new Double(1 / chancePerBit)).longValue());

		decoratorName_ = "BitFlipErrorConnection (" + getConnectionName()
				+ ", " + chanceStr + ")";
		bitFlipLogger_.finest("BitFlipErrorConnection: Chance per Bit 1:"
				+ chanceStr);
	}

	/**
	 * @see com.alnolix.de.jcomm.Connection#destroy()
	 */
	public void destroy() throws CommException {
		super.destroy();
	}

	/**
	 * Read data
	 */
	protected int doRead(byte buffer[], int bytesToRead) throws CommException {
		if (!active_) return super.doRead(buffer, bytesToRead);
		
		int bytesRead = super.doRead(buffer, bytesToRead);
		// Only the bytesRead bytes actually received can be flipped.
		flipBits(buffer, bytesRead);
		return bytesRead;
	}
	/**
	 * Does nothing
	 */
	protected void doClear() throws CommException {		
	}
	/**
	 * Write data
	 */
	protected int doWrite(byte buffer[]) throws CommException {
		if (!active_) return super.doWrite(buffer);
		
		// Flipping a copy leaves the caller's array holding the bytes it passed in.
		byte[] b=new byte[buffer.length];
		System.arraycopy(buffer, 0, b, 0, buffer.length);
		flipBits(b, buffer.length);
		return super.doWrite(b);
	}
	protected synchronized void doHandleMessage(String destModule, String destFunc, ByteBuffer queryParams, ByteBuffer result) throws CommException {
		// Messages for any other module have no effect here; within BITFLIP, any function other
		// than ACTIVATE or DEACTIVATE throws.
		if (destModule.compareToIgnoreCase("BITFLIP") == 0) {
			if (destFunc.compareToIgnoreCase("ACTIVATE") == 0) {
				active_ = true;
			}
			else if (destFunc.compareToIgnoreCase("DEACTIVATE") == 0) {
				active_ = false;
			}
			else {
				CommException ce = new CommException(getName());
				ce.appendInfo("handleMessage(\""+destModule+"\", \""+destFunc+"\", ...): command is invalid (not supported)");
				throw ce;			
			}
		}
		
		}

	/**
	 * Flip bits by chances
	 */
	protected synchronized void flipBits(byte buffer[], int bytesRead) {

		int bitsToFlip = numberOfBits(bytesRead);
		int nextPos;
		byte bitPos;
		for(int i=0; i < bitsToFlip; i++){
			// Byte positions range from 0 to bytesRead-1; picking byte 0 ends the loop, so the
			// remaining planned flips are dropped for this buffer.
			nextPos = rand_.nextInt(bytesRead);
			bitFlipLogger_.finer("byte "+nextPos+" of "+bytesRead);
			if(nextPos==0){
				bitFlipLogger_.finer("wont flip first byte!");
				break;
			}
			bitPos = (byte)rand_.nextInt(8);
			bitFlipLogger_.finer("bit "+bitPos);
			byte oldByte=buffer[nextPos];
			// XOR with a one-bit mask toggles exactly that bit, e.g. bit 3 turns 0x41 into 0x49.
			buffer[nextPos] ^= (byte)((1) << bitPos);		

			bitFlipLogger_.info("** BitFlip: "+ 
					"[Byte "+nextPos+", Bit "+bitPos+"] "+
					"0x" + LogUtil.getByteToHexStr(oldByte) +
					" --> 0x" + LogUtil.getByteToHexStr(buffer[nextPos])+" "+
					"[Flip "+(i+1)+"/"+bitsToFlip+"]"
			);
		}
	}
	protected synchronized int numberOfBits(int bytesRead) {
		double r = rand_.nextDouble();
		double av = chancePerBit_ * bytesRead * 8;
		int toFlip;

		// A flip happens only when the expected count av exceeds the uniform r; e.g. chance 0.001
		// over 100 bytes gives av = 0.8, so r = 0.5 yields (int)(0.4 + 1) = 1 bit and r = 0.9
		// yields none.
		if (av > r)
			toFlip = (int) (r * av + 1);
		else
			toFlip = 0;
		DecimalFormat dfc = new DecimalFormat("#.00 %");
		DecimalFormat dfav = new DecimalFormat("0.000");
		String debstr = "Chance " + dfc.format(chancePerBit_) + ", r="
				+ dfc.format(r) + ", av:" + dfav.format(av) + ", now:"
				+ dfav.format(toFlip);

		// Buffers of 0 or 1 bytes get no flips, which also keeps flipBits from calling nextInt
		// with 0.
		if (bytesRead <= 1)
			toFlip = 0;

		if ((toFlip < 0) || ((double) toFlip > ((double) bytesRead * 8))) {
			bitFlipLogger_.warning("Bug in BitFlipErrorConnection, violated: 0 <= "
					+ toFlip + " <= " + (bytesRead * 8));
		}
		bitFlipLogger_.finest("BitFlip: " + toFlip + " Bits [" + debstr + "]");
		return toFlip;
	}

	/**
	 * Static, so every instance draws from one shared generator.
	 */
	protected static Random rand_  = new Random();	// The random generator
	public final boolean DONT_FLIP_FIRST_BYTE = true;
	protected Logger bitFlipLogger_ = Logger.getLogger("com.alnolix.de.jcomm.bitflip");		// Used logger
	private double chancePerBit_;	// The chance to flip a bit
	private boolean active_;	// true = active
}
