/*
 * Routes call audio between speakerphone, earpiece, wired headset and Bluetooth, and saves and
 * restores the system audio settings around a call. start saves mode, speakerphone and mute state,
 * takes transient audio focus, switches to communication mode, registers the headset-plug
 * receiver, starts the Bluetooth helper and computes the first routing. stop undoes these steps,
 * but only if start ran. updateAudioDeviceState is the hub: start, selectAudioDevice and the
 * headset receiver call it to rebuild the available set, start or stop Bluetooth SCO and switch
 * the output. Apart from setSpeakerphoneOn and hasEarpiece, every method checks that it runs on
 * the main thread.
 */
package com.milatro.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.webrtc.ThreadUtils;

import unnamed.BluetoothAudioManager;

public class MilatroAudioManager {
	public final Context context;
	public final BluetoothAudioManager bluetoothManager;
	public final AudioManager audioManager;
	public final MilatroAudioManager.WiredHeadsetReceiver wiredHeadsetReceiver;
	/**
	 * These saved values are read from the system in start and written back in stop.
	 */
	public boolean savedSpeakerphoneOn;
	public boolean savedMicrophoneMute;
	/**
	 * Set by start from the current outputs and then by WiredHeadsetReceiver; while true,
	 * speakerphone and earpiece are left out of audioDevices.
	 */
	public boolean wiredHeadsetConnected;
	/**
	 * Reset to NONE by start and adjusted in updateAudioDeviceState when a headset or Bluetooth
	 * goes away. It steers only the SCO start and stop decisions there.
	 */
	public MilatroAudioManager.AudioDevice userSelectedDevice;
	public MilatroAudioManager.AudioDevice selectedAudioDevice;
	public final MilatroAudioManager.AudioDevice defaultAudioDevice;
	public int savedAudioMode = 0;
	/**
	 * Rebuilt on each updateAudioDeviceState, and getAudioDevices hands out a read-only copy.
	 */
	public HashSet<AudioDevice> audioDevices = new HashSet<>();
	/**
	 * 1 while idle and 3 while started; start and stop test it, so a repeated call does nothing.
	 */
	public int state;
	public boolean receiverRegistered = false;
	public AudioManagerEvents events;
	/**
	 * Holds "auto", "true" or "false". Only "true" forces the speakerphone when no Bluetooth or
	 * wired headset is active, while "auto" lets an earpiece win. setSpeakerphoneOn writes it
	 * without a main-thread check.
	 */
	public volatile String speakerphoneSetting = "auto";

	public AudioFocusRequest audioFocusRequest;
	@Nullable
	public AudioManager.OnAudioFocusChangeListener audioFocusListener;

	public static MilatroAudioManager create(Context context) {
		return new MilatroAudioManager(context);
	}

	public MilatroAudioManager(Context context) {
		ThreadUtils.checkIsOnMainThread();
		this.context = context;
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		this.bluetoothManager = new BluetoothAudioManager(context, this);
		this.wiredHeadsetReceiver = new MilatroAudioManager.WiredHeadsetReceiver();
		this.state = 1;
		// Field initializers run before this body, so speakerphoneSetting is still "auto" here and
		// the default device comes out as SPEAKER_PHONE.
		if (speakerphoneSetting.equals("false")) {
			this.defaultAudioDevice = MilatroAudioManager.AudioDevice.EARPIECE;
		} else {
			this.defaultAudioDevice = AudioDevice.SPEAKER_PHONE;
		}
	}

	public void start(MilatroAudioManager.AudioManagerEvents audioManagerEvents) {
		ThreadUtils.checkIsOnMainThread();
		// A second start while already started is ignored, which keeps the first saved audio
		// state.
		if (this.state != 3) {
			this.events = audioManagerEvents;
			this.state = 3;
			if (this.audioManager != null) {
				this.savedAudioMode = this.audioManager.getMode();
				this.savedSpeakerphoneOn = this.audioManager.isSpeakerphoneOn();
				this.savedMicrophoneMute = this.audioManager.isMicrophoneMute();
			}

			boolean wiredHeadsetAvailable;
			// From API 23, the outputs are scanned for wired, USB or (from API 26) USB-headset
			// devices; older releases fall back to isWiredHeadsetOn.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				wiredHeadsetAvailable = false;
				AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
				for (AudioDeviceInfo device : devices) {
					int type = device.getType();
					if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
							type == AudioDeviceInfo.TYPE_USB_DEVICE ||
							(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && type == AudioDeviceInfo.TYPE_USB_HEADSET)) {
						wiredHeadsetAvailable = true;
						break;
					}
				}
			} else {
				wiredHeadsetAvailable = audioManager.isWiredHeadsetOn();
			}

			this.wiredHeadsetConnected = wiredHeadsetAvailable;
			// Focus changes are ignored
			this.audioFocusListener = focusChange -> {
			};

			if (this.audioManager != null) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					// Request audio focus before making any device switch.
					audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
				} else {
					// The request object is kept so that stop can abandon the same request.
					audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).build();
					audioManager.requestAudioFocus(audioFocusRequest);
				}
			}

			// cấu hình lại mode cho chuyên với với cuộc gọi
			if (this.audioManager != null) {
				this.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			}

			// The mute state was saved above and is restored by stop.
			if (this.audioManager.isMicrophoneMute()) {
				this.audioManager.setMicrophoneMute(false);
			}

			// selectedAudioDevice is NONE here and the chosen device never is, so the first update
			// always applies and reports a routing.
			this.userSelectedDevice = MilatroAudioManager.AudioDevice.NONE;
			this.selectedAudioDevice = MilatroAudioManager.AudioDevice.NONE;
			this.audioDevices.clear();

			IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
			if (this.wiredHeadsetReceiver != null) {
				// receiverRegistered stops a second registration and lets stop unregister only
				// what was registered. A failed registration is logged and leaves the flag false.
				if (!this.receiverRegistered) {
					try {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
							context.registerReceiver(this.wiredHeadsetReceiver, headsetFilter, Context.RECEIVER_EXPORTED);
						} else {
							context.registerReceiver(this.wiredHeadsetReceiver, headsetFilter);
						}
						this.receiverRegistered = true;
					} catch (Exception ex) {
						Logger.getLogger(MilatroAudioManager.class.getName()).log(Level.SEVERE, null, ex);
					}
				}
			}

			// A Bluetooth failure is logged and does not abort start; routing is still computed
			// from whatever state the helper is in.
			try {
				this.bluetoothManager.start();
			} catch (Exception ex) {
				Logger.getLogger(MilatroAudioManager.class.getName()).log(Level.SEVERE, null, ex);
			}

			this.updateAudioDeviceState();
		}
	}

	public void stop() {
		ThreadUtils.checkIsOnMainThread();
		if (this.state == 3) {
			this.state = 1;
			if (this.wiredHeadsetReceiver != null && this.receiverRegistered) {
				try {
					context.unregisterReceiver(this.wiredHeadsetReceiver);
					this.receiverRegistered = false;
				} catch (Exception ex) {
					Logger.getLogger(MilatroAudioManager.class.getName()).log(Level.SEVERE, null, ex);
				}
			}

			try {
				this.bluetoothManager.stop();
			} catch (Exception ex) {
				Logger.getLogger(MilatroAudioManager.class.getName()).log(Level.SEVERE, null, ex);

			}

			// Restore previously stored audio states.
			if (this.audioManager.isSpeakerphoneOn() != this.savedSpeakerphoneOn) {
				this.audioManager.setSpeakerphoneOn(this.savedSpeakerphoneOn);
			}

			if (this.audioManager.isMicrophoneMute() != this.savedMicrophoneMute) {
				this.audioManager.setMicrophoneMute(this.savedMicrophoneMute);
			}

			this.audioManager.setMode(this.savedAudioMode);

			// Abandon audio focus. Gives the previous focus owner, if any, focus.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				audioManager.abandonAudioFocus(audioFocusListener);
			} else {
				audioManager.abandonAudioFocusRequest(audioFocusRequest);
			}
			audioFocusListener = null;
			this.events = null;
			audioFocusRequest = null;
		}
	}

	public void selectAudioDevice(MilatroAudioManager.AudioDevice device) {
		ThreadUtils.checkIsOnMainThread();
		// Devices not in the current available set are ignored.
		if (this.audioDevices.contains(device)) {
			this.userSelectedDevice = device;
			this.updateAudioDeviceState();
		}
	}

	public Set<MilatroAudioManager.AudioDevice> getAudioDevices() {
		ThreadUtils.checkIsOnMainThread();
		return Collections.unmodifiableSet(new HashSet<>(this.audioDevices));
	}

	public MilatroAudioManager.AudioDevice getSelectedAudioDevice() {
		ThreadUtils.checkIsOnMainThread();
		return this.selectedAudioDevice;
	}

	/**
	 * Records the choice for later routing and flips the speaker at once. It does not call
	 * updateAudioDeviceState, so selectedAudioDevice and listeners are not updated.
	 */
	public void setSpeakerphoneOn(boolean on) {
		if (on) {
			speakerphoneSetting = "true";
		} else {
			speakerphoneSetting = "false";
		}
		if (audioManager != null) {
			audioManager.setSpeakerphoneOn(on);
		}
	}

	public void setBluetoothScoOn(boolean on) {
		ThreadUtils.checkIsOnMainThread();
		// Acts only when the Bluetooth helper is in state 6 or 7; in any other state nothing
		// happens.
		if (this.bluetoothManager.state == 7 || this.bluetoothManager.state == 6) {
			if (on) {
				this.audioManager.startBluetoothSco();
				this.audioManager.setBluetoothScoOn(true);
			} else {
				this.audioManager.stopBluetoothSco();
				this.audioManager.setBluetoothScoOn(false);
			}
		}
	}

	public final void updateAudioDeviceState() {
		ThreadUtils.checkIsOnMainThread();

		// Lets the Bluetooth helper refresh its device in states 3, 4 and 5 before its state is
		// read below.
		if (this.bluetoothManager.state == 4 || this.bluetoothManager.state == 3 || this.bluetoothManager.state == 5) {
			this.bluetoothManager.updateDevice();
		}

		HashSet<MilatroAudioManager.AudioDevice> newAudioDevices = new HashSet<>();
		// BLUETOOTH is listed in helper states 4, 6 and 7.
		if (this.bluetoothManager.state == 7 || this.bluetoothManager.state == 6) {
			newAudioDevices.add(AudioDevice.BLUETOOTH);
		} else if (this.bluetoothManager.state == 4) {
			newAudioDevices.add(AudioDevice.BLUETOOTH);
		}

		if (this.wiredHeadsetConnected) {
			newAudioDevices.add(MilatroAudioManager.AudioDevice.WIRED_HEADSET);
		} else {
			boolean speakerPhoneAvailable = true;
			// Before API 23 the speaker is assumed present; from API 23 it must appear among the
			// outputs as a built-in speaker.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				speakerPhoneAvailable = false;
				for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
					if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
						speakerPhoneAvailable = true;
						break;
					}
				}
			}
			if (speakerPhoneAvailable) {
				newAudioDevices.add(MilatroAudioManager.AudioDevice.SPEAKER_PHONE);
			}
			if (hasEarpiece()) {
				newAudioDevices.add(MilatroAudioManager.AudioDevice.EARPIECE);
			}
		}

		boolean audioDevicesChanged = !this.audioDevices.equals(newAudioDevices);
		this.audioDevices = newAudioDevices;

		// A user choice of Bluetooth is dropped once the helper reports state 3.
		if (this.bluetoothManager.state == 3 && this.userSelectedDevice == AudioDevice.BLUETOOTH) {
			this.userSelectedDevice = AudioDevice.NONE;
		}

		// Plugging in a headset moves a speaker choice to the headset. Unplugging moves a headset
		// choice to the earpiece, or to the speaker if there is no earpiece, and leaves it
		// unchanged if neither exists.
		if (this.wiredHeadsetConnected && this.userSelectedDevice == AudioDevice.SPEAKER_PHONE) {
			this.userSelectedDevice = AudioDevice.WIRED_HEADSET;
		}

		if (!this.wiredHeadsetConnected && this.userSelectedDevice == AudioDevice.WIRED_HEADSET) {
			boolean speakerPhoneAvailable = true;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				speakerPhoneAvailable = false;
				for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
					if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
						speakerPhoneAvailable = true;
						break;
					}
				}
			}
			if (hasEarpiece()) {
				this.userSelectedDevice = AudioDevice.EARPIECE;
			} else if (speakerPhoneAvailable) {
				this.userSelectedDevice = AudioDevice.SPEAKER_PHONE;
			}
		}

		// cấu hình lại kết nối bluetooth sco
		boolean needBluetoothAudioStart =
				this.bluetoothManager.state == 4 &&
						(this.userSelectedDevice == AudioDevice.NONE || this.userSelectedDevice == AudioDevice.BLUETOOTH);

		// Start is wanted in state 4 when the user chose Bluetooth or nothing; stop is wanted in
		// state 6 or 7 when the user chose another device. Example: state 7 with the user on
		// EARPIECE stops SCO and refreshes the helper.
		boolean needBluetoothAudioStop =
				(this.bluetoothManager.state == 7 || this.bluetoothManager.state == 6) &&
						(this.userSelectedDevice != AudioDevice.NONE && this.userSelectedDevice != AudioDevice.BLUETOOTH);

		if (needBluetoothAudioStop) {
			this.bluetoothManager.stopScoAudio();
			this.bluetoothManager.updateDevice();
		}

		if (needBluetoothAudioStart && !needBluetoothAudioStop) {
			// Start SCO audio, limited to two attempts
			if (this.bluetoothManager.scoConnectionAttempts < 2 && this.bluetoothManager.state == 4) {

				// Moves the helper to state 6 before starting SCO, counts the attempt and posts
				// the timeout runnable after 4000 ms.
				this.bluetoothManager.state = 6;
				if (this.bluetoothManager.audioManager != null) {
					this.bluetoothManager.audioManager.startBluetoothSco();
					this.bluetoothManager.audioManager.setBluetoothScoOn(true);
				}
				this.bluetoothManager.scoConnectionAttempts++;
				this.bluetoothManager.handler.postDelayed(this.bluetoothManager.bluetoothTimeoutRunnable, 4000L);

			} else {
				// After two attempts, Bluetooth is withdrawn from the set and a change is forced
				// so that listeners hear of it.
				audioDevices.remove(AudioDevice.BLUETOOTH);
				audioDevicesChanged = true;
			}

		}

		//Update selected audio device
		MilatroAudioManager.AudioDevice newAudioDevice;
		// The output follows helper state 7 first, then a wired headset, then speakerphoneSetting.
		// Example: with "auto", no headset, no state 7 and an earpiece present, the result is
		// EARPIECE; with no earpiece, the setting is rewritten to "true" and SPEAKER_PHONE is
		// chosen.
		if (this.bluetoothManager.state == 7) {
			newAudioDevice = MilatroAudioManager.AudioDevice.BLUETOOTH;
		} else if (this.wiredHeadsetConnected) {
			// ưu tiên kết nối dây
			newAudioDevice = MilatroAudioManager.AudioDevice.WIRED_HEADSET;
		} else {
			// sau đó đến loa ngoài điện thoại
			if (speakerphoneSetting.equals("true")) {
				newAudioDevice = MilatroAudioManager.AudioDevice.SPEAKER_PHONE;
			} else if (hasEarpiece()) {
				newAudioDevice = AudioDevice.EARPIECE;
			} else {
				speakerphoneSetting = "true";
				newAudioDevice = MilatroAudioManager.AudioDevice.SPEAKER_PHONE;
			}
		}

		// Switch to new device but only if there has been any changes
		if (newAudioDevice != this.selectedAudioDevice || audioDevicesChanged) {
			// The switch is applied and remembered only if the device is in the available set, but
			// listeners are told of the current selection either way.
			if (this.audioDevices.contains(newAudioDevice)) {
				switch (newAudioDevice) {
					case SPEAKER_PHONE:
						if (!this.audioManager.isSpeakerphoneOn()) {
							this.audioManager.setSpeakerphoneOn(true);
						}
						this.setBluetoothScoOn(false);
						break;
					case WIRED_HEADSET:
					case EARPIECE:
						if (this.audioManager.isSpeakerphoneOn()) {
							this.audioManager.setSpeakerphoneOn(false);
						}
						this.setBluetoothScoOn(false);
						break;
					case BLUETOOTH:
						if (this.audioManager.isSpeakerphoneOn()) {
							this.audioManager.setSpeakerphoneOn(false);
						}
						this.setBluetoothScoOn(true);
						break;
				}

				this.selectedAudioDevice = newAudioDevice;
			}

			if (this.events != null) {
				this.events.onAudioDeviceChanged(this.selectedAudioDevice, this.audioDevices);
			}
		}
	}

	/**
	 * From API 23, this looks for a built-in earpiece output; earlier releases take the telephony
	 * feature as meaning an earpiece exists.
	 */
	public final boolean hasEarpiece() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
				if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
					return true;
				}
			}
			return false;
		} else {
			return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		}
	}

	public interface AudioManagerEvents {
		void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
	}

	public enum AudioDevice {
		SPEAKER_PHONE,
		WIRED_HEADSET,
		EARPIECE,
		BLUETOOTH,
		NONE
	}

	public final class WiredHeadsetReceiver extends BroadcastReceiver {
		public final MilatroAudioManager owner;

		public WiredHeadsetReceiver() {
			this.owner = MilatroAudioManager.this;
		}

		public final void onReceive(Context context, Intent intent) {
			// A missing state extra reads as 0, so only 1 counts as connected; each broadcast
			// triggers a full routing update.
			int state = intent.getIntExtra("state", 0);

			this.owner.wiredHeadsetConnected = (state == 1);
			this.owner.updateAudioDeviceState();
		}
	}
}
