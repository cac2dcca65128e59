/*
 * Peer record passed between activities inside intents. The two channel flags are packed into one
 * int, with bit 1 for UDP and bit 2 for TCP. writeToParcel and Peer(Parcel) must keep the same
 * field order: name, number, bits, ping time. startPing records the start time and waits on the
 * object for up to the timeout, and endPing computes the elapsed time and wakes that wait.
 */
package com.galsanix.droid2droid;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Peer implements Parcelable
{
    public String phoneNumber;
    public String displayName;
    public boolean onUdp;
    public boolean onTcp;
    /**
     * Round trip in milliseconds; -1 means unknown or failed.
     */
    public int pingTime;

    public String toString() {
    	return
    		"{displayName:"+displayName
    		+",phoneNumber:"+phoneNumber
    		+",onUdp:"+onUdp
    		+",onTCP:"+onTcp
    		+",pingTime:"+pingTime
    		+"}";
    }
    
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
    	out.writeString(displayName);
        out.writeString(phoneNumber);
    	int bits = 0;
    	// For example, onUdp and onTcp both true give bits = 3.
    	if (onUdp)
    		bits |= 1;
    	if (onTcp)
    		bits |= 2;
        out.writeInt(bits);
        out.writeInt(pingTime);
    }

    public static final Parcelable.Creator<Peer> CREATOR
            = new Parcelable.Creator<Peer>() {
        public Peer createFromParcel(Parcel in) {
            return new Peer(in);
        }

        public Peer[] newArray(int size) {
            return new Peer[size];
        }
    };
	
	public Peer(String phoneNumber, String displayName) {
        this.phoneNumber = phoneNumber;
        this.displayName = displayName;
        pingTime = -1;
	}
	
	public Peer(Parcel in) {
		displayName = in.readString();
		phoneNumber = in.readString();
		int bits = in.readInt();
		onUdp = (bits & 1) != 0;
		onTcp = (bits & 2) != 0;
		pingTime = in.readInt();
	}
	
	long pingStart;
	
	/**
	 * Resets pingTime to -1, so it stays -1 if endPing is not called before the timeout.
	 * Object.wait treats a timeout of 0 as no limit.
	 */
	public synchronized void startPing(int timeout) {
		pingStart = new Date().getTime();
		pingTime = -1;
		try {
			wait(timeout);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public synchronized void endPing() {
		endPing(0);
	}

	// An adjustment of -1 marks the ping as failed.
	public synchronized void endPing(int adjustment) {
		// For example, a start of 1000 ms, an end at 1150 ms and an adjustment of 20 give 170.
		pingTime = (int)(new Date().getTime()-pingStart);
		if (adjustment != -1)
			pingTime += adjustment;
		else
			pingTime = -1;
		notifyAll();
	}
	
	/**
	 * Matches on phone number alone, and phoneNumber must not be null.
	 */
	public boolean equals(Peer peer) {
		return phoneNumber.equals(peer.phoneNumber);
	}

}
