/*
 * A bodiless keep-alive packet of message type 5 whose outgoing header has hasData cleared.
 */
package com.alibaba.cpush.codec;

public final class HeartbeatPacket extends AbstractPacket {
    public HeartbeatPacket() {
        super(5);
        this.clearHasData();
    }

    public HeartbeatPacket(FixedHeader fixedHeader) {
        super(fixedHeader);
    }
}
