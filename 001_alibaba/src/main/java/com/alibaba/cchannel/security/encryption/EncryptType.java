/*
 * Three body encryption modes: none, symmetric key, or asymmetric key.
 */
package com.alibaba.cchannel.security.encryption;

/**
 * How a packet's body is encrypted on the wire.
 */
public enum EncryptType {
    noNeed, symmetrical, asymmetrical
}
