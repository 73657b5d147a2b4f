/* Stand-in for the WpPrinter (Advantech USB printer) SDK, not served by Maven Central: raw ESC/POS commands. */
package wpprinter.printer.utility;

public class Command {
    public static final byte[] KICKOUT_DRAWER1 = {0x1B, 'p', 0, 25, 125};
}
