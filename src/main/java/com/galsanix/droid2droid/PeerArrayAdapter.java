/*
 * Adapter behind the peer ListView. getView fills each row with the name, formatted number, UDP
 * indicator and ping time, and getPeer reads the same list so a clicked position maps to its Peer.
 */
package com.galsanix.droid2droid;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

class PeerArrayAdapter extends ArrayAdapter<Peer>
{
	Context context;
	LayoutInflater inflater;
	List<Peer> peerList;
	public PeerArrayAdapter(Context context, int textViewResourceId, List<Peer> peerList)
	{
		super(context, textViewResourceId, peerList);
		this.context = context;
		this.peerList = peerList;
		inflater = LayoutInflater.from(context);
	}
	
	public Peer getPeer(int pos) {
		return peerList.get(pos);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Recycled rows are reused as is, so every field below is set again.
		if (v == null)
			v = inflater.inflate(R.layout.list, null);
		Peer peer = peerList.get(position);
		((TextView) v.findViewById(R.id.TextView01)).setText(peer.displayName);
		((TextView) v.findViewById(R.id.TextView02)).setText(formatPhoneNumber(peer.phoneNumber));
		// Visibility is set in both branches because a recycled row keeps its previous state.
		if (!peer.onUdp)
			v.findViewById(R.id.LinearLayout03).setVisibility(View.INVISIBLE);
		else
			v.findViewById(R.id.LinearLayout03).setVisibility(View.VISIBLE);
		((TextView) v.findViewById(R.id.TextView05)).setText(peer.pingTime+"ms");
		Log.d("D2D","Listing "+peer.displayName+":"+peer.phoneNumber+" "+peer.pingTime+"ms");
		return v;
	}
	
	// Formats 11-digit numbers with a leading 1 as XXX-XXX-XXXX.
	String formatPhoneNumber(String num) {
		// For example, "12223334444" becomes "222-333-4444"; any other length or leading digit is
		// returned unchanged.
		if (num.length() == 11 && num.charAt(0) == '1')
			return num.substring(1,4)+"-"+num.substring(4,7)+"-"+num.substring(7,11);
		else
			return num;
	}
}
