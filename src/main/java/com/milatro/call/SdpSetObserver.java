/*
 * Reacts to a session description being applied to a call's connection. It records which side is
 * now set and, once both sides are set, replays signaling messages that were queued for the call.
 * onSetSuccess passes the work to the client's executeTask, which runs afterSdpSet. The
 * constructor flags choose between two paths: mSendOffer sends the local description over the
 * signaling channel, and otherwise the remote side is marked set; mIsRemote without mSendOffer
 * also requests a new description. The shared state lives on the call in localSdpSet and
 * remoteSdpSet, and whichever instance sets its flag second triggers the drain.
 */
package com.milatro.call;

import com.milatro.MilatroClient;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaConstraints;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import unnamed.ConstraintBuilder;
import unnamed.CreateSdpObserver;
import unnamed.QueuedMessage;
import unnamed.SdpPayload;

public final class SdpSetObserver implements SdpObserver {
	/**
	 * When true, afterSdpSet takes the local branch: it sends the connection's local description
	 * and marks localSdpSet. When false, it marks remoteSdpSet instead.
	 */
	public final boolean mSendOffer;
	/**
	 * Read only when mSendOffer is false; then afterSdpSet asks the connection for a new
	 * description after the remote one is applied.
	 */
	public final boolean mIsRemote;
	public final MilatroCall call;

	public SdpSetObserver(boolean sendOffer, boolean isRemote, MilatroCall call) {
		this.mSendOffer = sendOffer;
		this.mIsRemote = isRemote;
		this.call = call;
	}

	@Override
	public final void onCreateSuccess(SessionDescription sessionDescription) {
	}

	@Override
	public final void onSetSuccess() {
		final MilatroClient client = call.client;
		client.executeTask(() -> afterSdpSet(client));
	}

	@Override
	public final void onCreateFailure(String s) {
	}

	@Override
	public final void onSetFailure(String s) {
	}

	public final void afterSdpSet(final MilatroClient client) {
		// Returns at once when the call has no connection, so a late callback changes nothing.
		if (call.callConnection == null) {
			return;
		}
		if (mSendOffer) {
			SessionDescription sdp = call.callConnection.localDescription;
			if (call.callConnection.signalingChannel != null) {
				int sdpType;
				// Maps the description type to the payload's integer code: PRANSWER gives 2,
				// ANSWER gives 3, and anything else, such as OFFER, gives 1.
				if (sdp.type == SessionDescription.Type.PRANSWER) {
					sdpType = 2;
				} else if (sdp.type == SessionDescription.Type.ANSWER) {
					sdpType = 3;
				} else {
					sdpType = 1;
				}
				call.callConnection.signalingChannel.sendSdp(new SdpPayload(sdpType, sdp.description));
			}
			// Marked even when there is no signaling channel, so the drain below depends only on
			// both flags and the call status.
			call.localSdpSet = true;

			// Process signaling messages queued until both descriptions were set
			if (call.remoteSdpSet && (call.getCallStatus() == 200 || call.getCallStatus() == 1000)) {
				// Pending messages are keyed by call id plus messageKeySuffix; a missing queue
				// means nothing was buffered.
				String key = call.getCallId() + call.messageKeySuffix;
				LinkedBlockingQueue<QueuedMessage> blockingQueue = client.pendingMessages.get(key);
				if (blockingQueue != null) {
					while (!blockingQueue.isEmpty()) {
						QueuedMessage message = blockingQueue.poll();
						// poll can still return null if another consumer empties the queue between
						// isEmpty and poll.
						if (message != null) {
							try {
								// A message that is not valid JSON is logged and skipped, and the
								// loop goes on with the rest.
								JSONObject jsonObject = new JSONObject(message.data);
								call.callConnection.handleSignalingMessage(jsonObject);
							} catch (JSONException ex) {
								Logger.getLogger(SdpSetObserver.class.getName()).log(Level.SEVERE, null, ex);
							}
						}
					}
				}
			}
		} else {
			call.remoteSdpSet = true;
			if (call.localSdpSet && (call.getCallStatus() == 200 || call.getCallStatus() == 1000)) {
				String key = call.getCallId() + call.messageKeySuffix;
				LinkedBlockingQueue<QueuedMessage> blockingQueue = client.pendingMessages.get(key);
				if (blockingQueue != null) {
					while (!blockingQueue.isEmpty()) {
						QueuedMessage message = blockingQueue.poll();
						if (message != null) {
							try {
								JSONObject jsonObject = new JSONObject(message.data);
								call.callConnection.handleSignalingMessage(jsonObject);
							} catch (JSONException ex) {
								Logger.getLogger(SdpSetObserver.class.getName()).log(Level.SEVERE, null, ex);
							}
						}
					}
				}
			}
		}

		// After the remote description is applied, asks for a local description. Audio is always
		// requested and video only for video calls, and the result goes to a CreateSdpObserver
		// built with false.
		if (!mSendOffer && mIsRemote) {
			MediaConstraints sdpMediaConstraints = new MediaConstraints();
			ConstraintBuilder.add(
					"OfferToReceiveAudio", "true", sdpMediaConstraints.mandatory);
			if (call.isVideoCall()) {
				ConstraintBuilder.add(
						"OfferToReceiveVideo", "true", sdpMediaConstraints.mandatory);
			} else {
				ConstraintBuilder.add(
						"OfferToReceiveVideo", "false", sdpMediaConstraints.mandatory);
			}
			call.callConnection.createSdp(new CreateSdpObserver(false, call), sdpMediaConstraints);
		}
	}
}
