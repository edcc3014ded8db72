/*
 * Carries one channel reply across a Parcel as a status byte followed, only for a non-empty
 * payload, by its length and bytes; CREATOR rebuilds it through the Parcel constructor, which
 * reads in that same order.
 */
package com.alibaba.cchannel.lrpc;

import android.os.Parcel;
import android.os.Parcelable;

public class TcpResponse implements Parcelable {

    public byte channelStatusCode = 0;
    public byte[] payload;

    public TcpResponse() {
    }

    public TcpResponse(Parcel in) {
        channelStatusCode = in.readByte();
        // Whether any data remains shows whether the optional length was written, so an empty
        // payload comes back as null, not as a zero-length array.
        if (in.dataAvail() > 0) {
            int size = in.readInt();
            if (size > 0) {
                payload = new byte[size];
                in.readByteArray(payload);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(channelStatusCode);
        if (payload != null && payload.length > 0) {
            dest.writeInt(payload.length);
            dest.writeByteArray(payload);
        }
    }

    public static final Creator<TcpResponse> CREATOR = new Creator<TcpResponse>() {
        @Override
        public TcpResponse createFromParcel(Parcel in) {
            return new TcpResponse(in);
        }

        @Override
        public TcpResponse[] newArray(int size) {
            return new TcpResponse[size];
        }
    };
}
