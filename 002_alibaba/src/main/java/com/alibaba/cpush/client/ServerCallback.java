/*
 * Receives every event the socket client raises: channel lifecycle (opening, opened, broken,
 * timeout, open failure), one method per decoded server message type, and packets that could not
 * be decoded. In CloudChannelSocketClient, all of these except onChannelOpening come from the NIO
 * service's select loop or its exception observer, not from the thread that opened the channel.
 */
package com.alibaba.cpush.client;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.AttachACK;
import com.alibaba.cpush.codec.ConnectACK;
import com.alibaba.cpush.codec.DetachACK;
import com.alibaba.cpush.codec.InnerResponse;
import com.alibaba.cpush.codec.PingRequest;
import com.alibaba.cpush.codec.PingRequestACK;
import com.alibaba.cpush.codec.Push;
import com.alibaba.cpush.codec.ReconnectACK;
import com.alibaba.cpush.codec.Response;
import com.alibaba.cpush.codec.UnknownSession;

public interface ServerCallback {
    void onChannelOpening();

    void onChannelOpened();

    void onChannelBroken();

    /**
     * Also receives ConnectException and SocketException raised while the socket is being opened,
     * not only read timeouts.
     */
    void onSocketTimeout();

    void onChannelOpenFailed(Exception e);

    void onConnect(ConnectACK connectAck);

    void onReconnect(ReconnectACK reconnectAck);

    void onAttach(AttachACK attachAck);

    void onDetach(DetachACK detachAck);

    void onPing(PingRequest pingRequest);

    void onPingResponse(PingRequestACK pingResponse);

    void onPush(Push push);

    void onInnerResponse(InnerResponse innerResponse);

    void onResponse(Response response);

    void onUnknownSession(UnknownSession unknownSession);
    
    /**
     * Receives unknown message types and bodies that failed decryption or decoding.
     */
    void onInvalidDataPacket(InvalidDataPacket invalidDataPacket);
}
