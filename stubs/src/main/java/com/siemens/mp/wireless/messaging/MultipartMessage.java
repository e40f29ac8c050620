/*
 * Stand-in for the Siemens phone's com.siemens.mp.wireless.messaging.MultipartMessage,
 * written for this project. The phone's MMS message; the same object is the JSR-205
 * javax.wireless.messaging.MultipartMessage (addMessagePart, removeAddresses, setAddress,
 * setSubject) and so can be sent with the javax MessageConnection.
 */
package com.siemens.mp.wireless.messaging;

public interface MultipartMessage extends javax.wireless.messaging.MultipartMessage {
}
