/* Stand-in for the Sunmi dual-screen SDK: a packet for the second screen and its builder. */
package sunmi.ds.data;

import sunmi.ds.callback.ISendCallback;

public class DataPacket {

    public final DSData.DataType type;
    public final String recPackName;
    public final String data;
    public final ISendCallback callback;
    public final boolean report;

    private DataPacket(Builder b) {
        this.type = b.type;
        this.recPackName = b.recPackName;
        this.data = b.data;
        this.callback = b.callback;
        this.report = b.report;
    }

    public static class Builder {
        private final DSData.DataType type;
        private String recPackName;
        private String data;
        private ISendCallback callback;
        private boolean report;

        public Builder(DSData.DataType type) {
            this.type = type;
        }

        public Builder recPackName(String name) {
            this.recPackName = name;
            return this;
        }

        public Builder data(String data) {
            this.data = data;
            return this;
        }

        public Builder addCallback(ISendCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder isReport(boolean report) {
            this.report = report;
            return this;
        }

        public DataPacket build() {
            return new DataPacket(this);
        }
    }
}
