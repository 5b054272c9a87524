// Stand-in for the platform's hidden telephony interface (the object that TelephonyManager's
// hidden getITelephony() returns), which no SDK or registry serves.
package com.phone.telephony.internal;

public interface TelephonyInterface {
    boolean endCall();
}
