/* Stand-in for the Sunmi dual-screen SDK: kinds of data sent to the second screen. */
package sunmi.ds.data;

public class DSData {
    public enum DataType {DATA, CMD, FILE}
}
