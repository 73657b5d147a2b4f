/* Stand-in for the Sunmi dual-screen SDK: kinds of data sent to the second screen. */
package sunmi.ds.data;

public class DSData {
    public enum DataType {
        DATA(1), CMD(2), FILE(3);

        public final int typeCode;

        DataType(int typeCode) {
            this.typeCode = typeCode;
        }
    }
}
