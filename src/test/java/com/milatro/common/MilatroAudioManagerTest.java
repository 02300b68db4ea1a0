/*
 * Runs MilatroAudioManager against Robolectric's audio and Bluetooth shadows. setUp grants
 * BLUETOOTH_CONNECT, offers a built-in speaker and an earpiece as outputs, and installs a headset
 * profile proxy with no connected device, all before calling create. The start helper stores each
 * device and device set that the manager reports. The tests then change things through the
 * shadows, broadcasts or the looper clock, and check the reported device, the Bluetooth manager's
 * state and SCO attempt count, and the AudioManager's own settings.
 */
package com.milatro.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import com.milatro.common.MilatroAudioManager.AudioDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MilatroAudioManagerTest {
    private Application app;
    private AudioManager am;
    private MilatroAudioManager manager;
    private AudioDevice reported;
    private Set<AudioDevice> available;
    private BluetoothHeadset headset;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        am = app.getSystemService(AudioManager.class);
        List<AudioDeviceInfo> outputs = new ArrayList<>();
        outputs.add(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build());
        outputs.add(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build());
        shadowOf(am).setOutputDevices(outputs);
        // A headset proxy with no connected headset until connectHeadset().
        headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        // The proxy is kept in a field so that connectHeadset can later add a connected device to
        // it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
        manager = MilatroAudioManager.create(app);
    }

    private void start() {
        // The last reported device and set are kept in reported and available, and the tests read
        // them after each change.
        manager.start((device, devices) -> {
            reported = device;
            available = devices;
        });
    }

    private BluetoothDevice connectHeadset() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(headset).addConnectedDevice(device);
        return device;
    }

    private void broadcast(String action, String key, int value) {
        app.sendBroadcast(new Intent(action).putExtra(key, value));
        // Idling the main looper lets the registered receivers handle the broadcast before the
        // test checks the result.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void speakerphoneSettingSteersSpeakerAndEarpiece() {
        // "auto" keeps the earpiece when there is one.
        start();
        assertEquals(AudioDevice.EARPIECE, reported);
        manager.setSpeakerphoneOn(true);
        // updateAudioDeviceState is called after each setting change so that the new choice is
        // reported through the callback.
        manager.updateAudioDeviceState();
        assertEquals(AudioDevice.SPEAKER_PHONE, reported);
        assertTrue(am.isSpeakerphoneOn());
        manager.setSpeakerphoneOn(false);
        manager.updateAudioDeviceState();
        assertEquals(AudioDevice.EARPIECE, reported);
    }

    @Test
    public void headsetPlugSwitchesToWiredHeadset() {
        start();
        // In the HEADSET_PLUG intent, state 1 means plugged in; afterwards the wired headset is
        // the only device offered, so the speaker and earpiece drop out of the set.
        broadcast("android.intent.action.HEADSET_PLUG", "state", 1);
        assertEquals(AudioDevice.WIRED_HEADSET, reported);
        assertEquals(Set.of(AudioDevice.WIRED_HEADSET), available);
    }

    @Test
    public void connectedHeadsetIsBroughtUpOverSco() {
        // The headset is connected before start, so the manager begins with one SCO attempt in
        // state 6 and lists Bluetooth as available.
        connectHeadset();
        start();
        assertEquals(6, manager.bluetoothManager.state);
        assertEquals(1, manager.bluetoothManager.scoConnectionAttempts);
        assertTrue(available.contains(AudioDevice.BLUETOOTH));
        // The audio-connected broadcast moves the state from 6 to 7, reports Bluetooth and turns
        // SCO on.
        broadcast(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED, BluetoothProfile.EXTRA_STATE,
                BluetoothHeadset.STATE_AUDIO_CONNECTED);
        assertEquals(7, manager.bluetoothManager.state);
        assertEquals(AudioDevice.BLUETOOTH, reported);
        assertTrue(am.isBluetoothScoOn());
        // Choosing another device stops SCO and keeps it down.
        manager.selectAudioDevice(AudioDevice.EARPIECE);
        // Once the earpiece is selected, state 4 with SCO off shows that SCO has been stopped.
        assertEquals(4, manager.bluetoothManager.state);
        assertEquals(AudioDevice.EARPIECE, reported);
        assertFalse(am.isBluetoothScoOn());
    }

    @Test
    public void scoTimeoutRetriesOnceThenFallsBack() {
        connectHeadset();
        start();
        // No audio-connected broadcast arrives, so 4 s on the clock brings one retry: attempts
        // become 2 while the state stays 6.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(6, manager.bluetoothManager.state);
        assertEquals(2, manager.bluetoothManager.scoConnectionAttempts);
        // A second 4 s without SCO gives up: the state becomes 4, Bluetooth leaves the set, and
        // the earpiece is reported again.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(4, manager.bluetoothManager.state);
        assertFalse(available.contains(AudioDevice.BLUETOOTH));
        assertEquals(AudioDevice.EARPIECE, reported);
    }

    @Test
    public void scoTimeoutKeepsHeadsetWhoseAudioIsUp() {
        BluetoothDevice device = connectHeadset();
        start();
        // With the device made active on the headset proxy, the same 4 s wait ends in state 7 with
        // Bluetooth reported, not in a retry.
        headset.setActiveDevice(device);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(7, manager.bluetoothManager.state);
        assertEquals(AudioDevice.BLUETOOTH, reported);
    }

    @Test
    public void stopRestoresSavedModeSpeakerAndMute() {
        // Mode, speaker and mute are set to non-default values before start, so that stop has
        // something visible to restore.
        am.setMode(AudioManager.MODE_NORMAL);
        am.setSpeakerphoneOn(true);
        am.setMicrophoneMute(true);
        start();
        // During the session the mode is MODE_IN_COMMUNICATION and the microphone is unmuted.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertFalse(am.isMicrophoneMute());
        AudioFocusRequest focus = manager.audioFocusRequest;
        // stop has to abandon the same focus request object made at start, restore the earlier
        // mode, speaker and mute, and leave the Bluetooth manager in state 1.
        manager.stop();
        assertSame(focus, shadowOf(am).getLastAbandonedAudioFocusRequest());
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertTrue(am.isSpeakerphoneOn());
        assertTrue(am.isMicrophoneMute());
        assertEquals(1, manager.bluetoothManager.state);
    }
}
