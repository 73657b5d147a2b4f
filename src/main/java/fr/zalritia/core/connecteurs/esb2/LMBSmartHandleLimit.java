/*
 * Derives a batch-size limit from the device's hardware. On first use, the single instance reads
 * total memory from /proc/meminfo and the maximum frequency of cpu0 from sysfs. It turns each
 * value into a banded factor between 0.75 and 1.75 and multiplies the two. getLimit scales the
 * base of 1000 by that product, giving values from 562 up to 3062. A file that can't be opened or
 * read leaves its default of 500000, which falls in the lowest band.
 */
package fr.zalritia.core.connecteurs.esb2;

import fr.zalritia.core.logger.Log_Dev;

import java.io.IOException;
import java.io.RandomAccessFile;

public class LMBSmartHandleLimit {

	private static LMBSmartHandleLimit SINGLETON;

	private static final int STANDARD_LIMIT = 1000;

	/**
	 * Fallback values, in the units of the files read (kB for memory, kHz for frequency); both sit
	 * below LOW_STEP.
	 */
	private static final int DEFAULT_CPU = 500000;
	private static final int DEFAULT_RAM = 500000;

	/**
	 * Band upper bounds are exclusive and shared by memory and frequency: below 1.5M gives
	 * LOW_MULTI, below 2.5M MEDIUM_MULTI, below 3.5M HIGH_MULTI, below 4.5M HUGE_MULTI, and
	 * anything higher AWESOME_MULTI.
	 */
	private static final float MEDIUM_MULTI = 1f;
	private static final int MEDIUM_STEP = 2_500_000;
	private static final float LOW_MULTI = .75f;
	private static final int LOW_STEP = 1_500_000;
	private static final float HIGH_MULTI = 1.25f;
	private static final int HIGH_STEP = 3_500_000;
	private static final float HUGE_MULTI = 1.5f;
	private static final int HUGE_STEP = 4_500_000;
	private static final float AWESOME_MULTI = 1.75f;


	private float multi;
	private int total_ram = DEFAULT_RAM;
	private int total_cpu = DEFAULT_CPU;

	private LMBSmartHandleLimit(){
		multi = MEDIUM_MULTI;
		total_ram = readTotalRam();

		total_cpu = readTotalCpu();

		// The two factors multiply: for 2,000,000 kB and 1,200,000 kHz, multi becomes 1 × 0.75 =
		// 0.75 and getLimit returns 750.
		if(total_ram < LOW_STEP){
			multi *= LOW_MULTI;
		} else if (total_ram < MEDIUM_STEP){
			multi *= MEDIUM_MULTI;
		} else if (total_ram < HIGH_STEP){
			multi *= HIGH_MULTI;
		} else if (total_ram < HUGE_STEP){
			multi *= HUGE_MULTI;
		} else {
			multi *= AWESOME_MULTI;
		}

		if(total_cpu < LOW_STEP){
			multi *= LOW_MULTI;
		} else if (total_cpu < MEDIUM_STEP){
			multi *= MEDIUM_MULTI;
		} else if (total_cpu < HIGH_STEP){
			multi *= HIGH_MULTI;
		} else if (total_cpu < HUGE_STEP){
			multi *= HUGE_MULTI;
		} else {
			multi *= AWESOME_MULTI;
		}
	}

	public float getMulti(){
		return multi;
	}

	public int getLimit(){
		// The cast truncates: with both defaults multi is 0.5625, so the limit is 562, not 563.
		return ((int)(multi * STANDARD_LIMIT));
	}


	/**
	 * The hardware is read only on the first call; later calls reuse the same factor for the life
	 * of the process.
	 */
	public static LMBSmartHandleLimit getInstance(){
		if(SINGLETON == null){
			SINGLETON = new LMBSmartHandleLimit();
		}

		return SINGLETON;
	}


	private static synchronized int readTotalRam(){
		RandomAccessFile reader = null;
		String load = null;
		int output = DEFAULT_RAM;
		try {
			reader = new RandomAccessFile("/proc/meminfo", "r");
			load = reader.readLine();
			// The first line of /proc/meminfo is the MemTotal entry; cutting at " kB" and keeping
			// the last space-separated token isolates the number, e.g. "MemTotal:   3882740 kB"
			// gives 3882740.
			String[] arr = load.split(" kB")[0].split(" ");
			String ramKb = arr[arr.length - 1];
			output = Integer.parseInt(ramKb);
		} catch (IOException ex) {
			Log_Dev.general.w(LMBSmartHandleLimit.class, "readTotalRam",  "error reading /proc/meminfo", ex);
		} finally {
			try {
				// Close the reader
				if (reader != null) {
					reader.close();
				}
			} catch (IOException ex) {
				Log_Dev.general.i(LMBSmartHandleLimit.class, "readTotalRam",  "error trying to close file reader");
			}
		}

		Log_Dev.general.i(LMBSmartHandleLimit.class, "readTotalRam",  "ram value returned is "+output);
		return output;
	}

	private static synchronized int readTotalCpu(){
		RandomAccessFile reader = null;
		String load = null;
		int output = DEFAULT_CPU;
		try {
			reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r");
			load = reader.readLine();
			// The file holds a single integer in kHz; any failure, including a non-numeric line,
			// keeps DEFAULT_CPU.
			int cpuFreq = Integer.parseInt(load);
			output = cpuFreq;
		} catch (Exception ex) {
			// Fall back on the default frequency
		} finally {
			try {
				// Close the reader
				if (reader != null) {
					reader.close();
				}
			} catch (IOException ex) {
				Log_Dev.general.w(LMBSmartHandleLimit.class, "readTotalCpu", "error trying to close file reader");
			}
		}
		Log_Dev.general.i(LMBSmartHandleLimit.class, "readTotalCpu", "cpu value returned is "+output);
		return output;
	}
}
