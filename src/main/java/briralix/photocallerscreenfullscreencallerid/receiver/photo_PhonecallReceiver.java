/*
 * Turns outgoing-call and phone-state broadcasts into starts and stops of the incoming and
 * outgoing overlay services. On each broadcast, onReceive reloads the "Incoming" and "Outgoing"
 * switches from the "Caller_Screen" preferences, maps the EXTRA_STATE string to a TelephonyManager
 * state, starts or stops the matching service, then passes that state to onCallStateChanged. That
 * method compares it with lastState to classify a call as started, answered, missed or ended, and
 * calls empty protected hooks that a subclass can override. Call progress lives in static fields,
 * so it is shared by every instance in the process.
 */
package briralix.photocallerscreenfullscreencallerid.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import briralix.photocallerscreenfullscreencallerid.service.photo_Incoming_Service;
import briralix.photocallerscreenfullscreencallerid.service.photo_Outgoing_Service;

import java.util.Date;

public class photo_PhonecallReceiver extends BroadcastReceiver {

    /**
     * Holds the state last handled by onCallStateChanged; because it starts at IDLE, a first IDLE
     * broadcast counts as no change.
     */
    public static int lastState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * These two flags are reread from preferences on every broadcast, and a branch may clear one
     * so that only one service starts for that broadcast.
     */
    boolean incomingEnabled = false;
    boolean outgoingEnabled = false;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    public static boolean callActive = false;
    public static int currentState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Static so the end hooks receive the start time stamped by an earlier broadcast.
     */
    private static Date callStartTime;
    /**
     * Set by ringing and cleared only by an off-hook that did not follow ringing; IDLE uses it to
     * tell an answered incoming call from an outgoing one.
     */
    public static boolean incomingInProgress = false;
    /**
     * Filled from the ringing number or the outgoing extra, and reused by the off-hook and idle
     * hooks, which never read the current broadcast's number.
     */
    private static String savedNumber;
    /**
     * Label set to "Outgoing..." or "Incoming..." before a service starts; public static so other
     * classes can read it.
     */
    public static String callStatusText;
    Context context;
    /**
     * Never assigned in this class, so it stays false unless set elsewhere, which leaves the
     * off-hook outgoing start open on API 26+.
     */
    public static boolean callIdle;


    public void onCallStateChanged(Context context, int state, String number) {
        // A repeated state returns before lastState changes. Example: RINGING, OFFHOOK, IDLE sets
        // incomingInProgress, skips the outgoing start, then ends through onIncomingCallEnded;
        // IDLE, OFFHOOK, IDLE instead gives onOutgoingCallStarted and onOutgoingCallEnded.
        if (lastState == state) {
            //No change
            return;
        }else{
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    incomingInProgress = true;
                    callStartTime = new Date();
                    savedNumber = number;
                    onIncomingCallStarted(context, number, callStartTime);
                    Log.e("incoming call started", "incoming call started");
                    if (savedNumber == null){
                        Log.e("savedNumber null", "savedNumber null");
                    }else {
                        Log.e("savedNumber ", "savedNumber "+ savedNumber);
                        Log.e("in method", "ringing" );
                        // Below API 26, a ringing call with a known number stops any running
                        // outgoing service.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            Intent serviceIntent = new Intent(context, photo_Outgoing_Service.class);
                            context.stopService(serviceIntent);
                        }
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // Off-hook straight after ringing is an answered incoming call, so only
                    // off-hook from another state counts as an outgoing start.
                    if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                        incomingInProgress = false;
                        callStartTime = new Date();
                        onOutgoingCallStarted(context, savedNumber, callStartTime);
                        Log.e("in method", "ofbbok");
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.e("in method", "idle");
                    // Both services are stopped again after the hooks, whichever end case ran, so
                    // the idle state always ends with neither requested.
                    context.stopService(new Intent(context, photo_Incoming_Service.class));
                    //Went to idle-  this is the end of a call.  What type depends on previous state(s)
                    if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                        //Ring but no pickup-  a miss
                        onMissedCall(context, savedNumber, callStartTime);
                        Log.e("in method", "onMissedCall");
                    } else if (incomingInProgress) {
                        onIncomingCallEnded(context, savedNumber, callStartTime, new Date());
                        Log.e("in method", "onIncomingCallEnded");
                    } else {
                        onOutgoingCallEnded(context, savedNumber, callStartTime, new Date());
                        Log.e("in method", "onOutgoingCallEnded");
                        context.stopService(new Intent(context, photo_Outgoing_Service.class));
                    }
                    context.stopService(new Intent(context, photo_Incoming_Service.class));
                    context.stopService(new Intent(context, photo_Outgoing_Service.class));
                    break;
            }
            // Updated only after a real change, so the next call compares against the state just
            // handled.
            lastState = state;
        }

    }



    /**
     * These hooks are empty, so the classification above has no effect beyond logging and stopping
     * services unless a subclass overrides them.
     */
    protected void onIncomingCallStarted(Context ctx, String number, Date start) {
    }

    protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
    }

    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
    }

    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
    }

    protected void onMissedCall(Context ctx, String number, Date start) {
    }



    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        // Both switches default to false, so no service starts until they are saved as true.
        prefs = this.context.getSharedPreferences("Caller_Screen", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        incomingEnabled = prefs.getBoolean("Incoming", false);
        outgoingEnabled = prefs.getBoolean("Outgoing", false);

        Log.e("Intent", intent.getAction() + "");
        // The outgoing action carries the dialed number in its PHONE_NUMBER extra; every other
        // action is handled as a phone-state broadcast.
        if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
            //outgoing

            Log.e("Outgoing", "st");
            callStatusText = "Outgoing...";
            savedNumber = intent.getExtras().getString("android.intent.extra.PHONE_NUMBER");


            if (outgoingEnabled) {
                // Clearing the local copy affects only this broadcast; the stored preference is
                // unchanged.
                incomingEnabled = false;
                Intent serviceIntent = new Intent(this.context, photo_Outgoing_Service.class);
                serviceIntent.putExtra("outgoing_number", savedNumber);
                // From API 26 the service must be started as a foreground service; older versions
                // use a plain start.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    this.context.startForegroundService(serviceIntent);
                } else {
                    this.context.startService(serviceIntent);
                }
            }

        } else {
            String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
            // May be null when the broadcast has no incoming_number extra.
            String number = intent.getExtras().getString("incoming_number");



            Log.e("statestr",stateStr + "");
            // With no state extra, nothing happens, and onCallStateChanged is not called.
            if (stateStr != null) {
                Log.e("statestr","not null");
                if (stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    callActive = true;
                    currentState = TelephonyManager.CALL_STATE_IDLE;
                    Log.e("onreciver","idele");
                    if (incomingEnabled) {
                        // The overlay is hidden and its service stopped only while the service's
                        // static layout exists.
                        if (photo_Incoming_Service.rootLayout != null) {
                            photo_Incoming_Service.rootLayout.setVisibility(View.GONE);
                            Intent stopIntent = new Intent(this.context, photo_Incoming_Service.class);
                            stopIntent.putExtra("stop", true);
                            this.context.stopService(stopIntent);
                        }
                    }
                    if (outgoingEnabled) {
                        if (photo_Outgoing_Service.backgroundLayout != null) {
                            photo_Outgoing_Service.backgroundLayout.setVisibility(View.GONE);

                            Intent stopIntent = new Intent(this.context, photo_Outgoing_Service.class);
                            stopIntent.putExtra("stop", true);
                            this.context.stopService(stopIntent);
                        }

                    }

                } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    // Off-hook means the ringing call was answered or a call was placed, so the
                    // incoming overlay is hidden.
                    callActive = true;
                    currentState = TelephonyManager.CALL_STATE_OFFHOOK;
                    Log.e("onreciver","ofbook");
                    if (incomingEnabled) {
                        if (photo_Incoming_Service.rootLayout != null) {
                            photo_Incoming_Service.rootLayout.setVisibility(View.GONE);
                            Intent stopIntent = new Intent(this.context, photo_Incoming_Service.class);
                            stopIntent.putExtra("stop", true);
                            this.context.stopService(stopIntent);
                        }
                    }


                    Log.e("otgoing", outgoingEnabled + "" + callIdle);
                    // On API 26+ the outgoing service starts here, using this broadcast's number;
                    // below that the outgoing-call action branch starts it.
                    if ((!callIdle)&&(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)){
                        if (outgoingEnabled) {
                            incomingEnabled = false;
                            callStatusText = "Outgoing...";
                            Intent serviceIntent = new Intent(this.context, photo_Outgoing_Service.class);
                            serviceIntent.putExtra("outgoing_number", number);
                            this.context.startForegroundService(serviceIntent);
                        }
                    }
                } else {

                    // Any state string other than idle or off-hook is treated as ringing.
                    callActive = false;
                    Log.e("receiver","call");
                    currentState = TelephonyManager.CALL_STATE_RINGING;
                    Log.e("CALL_STATE_RINGING", "CALL_STATE_RINGING");
                    callStatusText = "Incoming...";
                    // Without a number no incoming service starts, though onCallStateChanged still
                    // runs.
                    if (number == null) {
                        Log.e("number null", "number null");
                    } else {
                        Log.e("number ","number " + number);
                        if (incomingEnabled) {
                            outgoingEnabled = false;
                            Intent serviceIntent = new Intent(this.context, photo_Incoming_Service.class);
                            serviceIntent.putExtra("incomingNumber", number);
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                this.context.startService(serviceIntent);
                            } else {
                                this.context.startForegroundService(serviceIntent);
                            }
                        }
                    }
                }

                // Receives the mapped state and this broadcast's number, which is stored only when
                // the state is ringing.
                onCallStateChanged(this.context, currentState, number);
            }
        }
    }
}
