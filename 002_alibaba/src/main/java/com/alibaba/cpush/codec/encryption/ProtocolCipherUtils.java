/*
 * Encrypts outgoing message bodies and frames them behind a fixed header, and decrypts incoming
 * bodies, with all cryptography done by the shared security box. On the way out, messageToBytes
 * encodes the body, encrypts it according to the message's encrypt type, and then writes the
 * header with remainLength set to the encrypted size. On the way in, decryptMessageBody checks
 * that the header announces data and that enough bytes have arrived, then swaps the buffer for one
 * holding the decrypted bytes.
 */
package com.alibaba.cpush.codec.encryption;

import com.alibaba.cchannel.security.encryption.EncryptType;
import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cchannel.security.encryption.SecurityBoxHolder;
import com.alibaba.cpush.codec.AbstractMessage;
import com.alibaba.cpush.codec.FixedHeader;
import com.alibaba.cpush.codec.MessagePacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;

public class ProtocolCipherUtils {

    public static byte[] encryptMessageBodyByAES(byte[] data,String seedKey){
    	return encryptMessageBody(data,seedKey,false);
    }
    
    public static byte[] encryptMessageBodyByRSA(byte[] data){
    	return encryptMessageBody(data,null,true);
    }
    
    private static byte[] encryptMessageBody(byte[] data,String seedKey,boolean isRSA){
    	if(isRSA){
    		data = SecurityBoxHolder.getSecurityBox().encryptWithRSA(data);
    	}else{
    		data = SecurityBoxHolder.getSecurityBox().encryptPayload( data);
    	}
		return data;
    }
    
    public static DynamicByteBuffer decryptMessageBodyByAES(FixedHeader fixedHeader,DynamicByteBuffer data,String seedKey) throws InvalidDataPacket{
    	return decryptMessageBody(fixedHeader, data, seedKey,false);
    }
    
    public static DynamicByteBuffer decryptMessageBodyByRSA(FixedHeader fixedHeader,DynamicByteBuffer data) throws InvalidDataPacket{
    	return decryptMessageBody(fixedHeader, data, null,true);
    }
    
    private static DynamicByteBuffer decryptMessageBody(FixedHeader fixedHeader,DynamicByteBuffer data,String seedKey,boolean isRSA) throws InvalidDataPacket{

        // A header that announces no data yields an empty buffer, and no decryption is attempted.
        if (!fixedHeader.hasData){
        	return DynamicByteBuffer.allocate(0);
        }

        // Fewer remaining bytes than remainLength means the packet has not fully arrived;
        // otherwise every remaining byte is read, even beyond remainLength.
        if (data.remaining() < fixedHeader.remainLength) {
            throw new InvalidDataPacket(InvalidDataPacket.INCOMPLETE_PACKET);
        }
        
        byte[] values = new byte[data.remaining()];
        data.get(values);
        if(isRSA){
        	values = SecurityBoxHolder.getSecurityBox().decryptWithRSA(values);
        }else{
        	// A non-null seed key selects the keyed payload decryption; null falls back to the
        	// security box's default one.
        	if(seedKey != null){
        		values = SecurityBoxHolder.getSecurityBox().decryptPayload( 
        				values, seedKey);
        	}else{
        		values = SecurityBoxHolder.getSecurityBox().decryptPayload( values);
        	}
        }
        // The passed-in buffer is closed and replaced, so callers must continue with the returned
        // buffer.
        data.close();
        data = new DynamicByteBuffer(values);
        return data;
    }
    
    public static byte[] generateFixedHeader(AbstractMessage message, int remainLength){
    	FixedHeader fixedHeader = message.getFixedHeader();
    	// This writes into the message's own header, so the new length stays on the message after
    	// the call.
    	fixedHeader.remainLength = remainLength;
    	return fixedHeader.generateFixedHeader();
    }
    
    public static byte[] messageToBytes(MessagePacket message,String seedKey){
    	
    	byte[] data = message.encodeBody();
    	int remainingLength = 0;
    	
    	byte[] values = null;
    	
    	// A null body produces a header-only packet with remainLength 0.
    	if (data != null) {
    		EncryptType encryptType = message.getEncryptType();
    		
    		// Encrypt types other than these two leave the body as plaintext.
    		if(encryptType == EncryptType.asymmetrical){
    			data = encryptMessageBodyByRSA(data);
    		}else if(encryptType == EncryptType.symmetrical){
    			data = encryptMessageBodyByAES(data, seedKey);
    		}
    		
            // The length is taken after encryption, so a 10-byte body that encrypts to 16 bytes
            // gives remainLength 16 and a 16-byte body section.
            remainingLength = data.length;
            byte[] fixedHeaderData = generateFixedHeader((AbstractMessage) message, remainingLength);

            DynamicByteBuffer packet = DynamicByteBuffer.allocate(remainingLength + fixedHeaderData.length);
            packet.put(fixedHeaderData).put(data);
 
            values = packet.array();
        } else {
        	values = generateFixedHeader((AbstractMessage) message, remainingLength);
        }
    		
    	return values;
    }
}
