/*
 * Stand-in for the Siemens phone's com.siemens.mp.wireless.messaging.MessageConnection,
 * written for this project. The phone's MMS connection (Connector.open("mms://...")); it is
 * also the JSR-120/205 javax.wireless.messaging.MessageConnection, which does the work
 * (newMessage("multipart"), send, close). See org.microemu.cldc.mms.Connection.
 */
package com.siemens.mp.wireless.messaging;

public interface MessageConnection extends javax.wireless.messaging.MessageConnection {
}
