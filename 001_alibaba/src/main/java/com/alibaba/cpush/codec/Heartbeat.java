/*
 * Body-less heartbeat packet of type 6, built fresh or from a received header.
 */
package com.alibaba.cpush.codec;

public final class Heartbeat extends AbstractPacket {
    public Heartbeat(){
        super(6); // message type code
        clearHasData();
    }
    public Heartbeat(FixedHeader header){
        super(header);
    }
}
