package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.milatro.common.MilatroAudioManager;

import java.util.List;

/**
 * Bluetooth headset side of MilatroAudioManager. States: 1 uninitialised, 3 headset unavailable,
 * 4 headset available, 5 SCO disconnecting, 6 SCO connecting, 7 SCO connected. The owner starts
 * SCO itself (4 to 6) and posts bluetoothTimeoutRunnable; every event here ends in the owner's
 * updateAudioDeviceState().
 */
public final class BluetoothAudioManager {
   public final Context context;
   public final MilatroAudioManager owner;
   public final AudioManager audioManager;
   public final Handler handler = new Handler(Looper.getMainLooper());
   public int state = 1;
   public int scoConnectionAttempts;
   public BluetoothAdapter adapter;
   public BluetoothHeadset headset;

   // After 4 s in state 6: keeps SCO if the headset's audio is up, else stops it.
   public final Runnable bluetoothTimeoutRunnable = new Runnable() {
      @Override
      public void run() {
         if (state != 6) {
            return;
         }
         BluetoothDevice device = connectedDevice();
         if (device != null && headset.isAudioConnected(device)) {
            state = 7;
            scoConnectionAttempts = 0;
         } else {
            stopScoAudio();
         }
         owner.updateAudioDeviceState();
      }
   };

   public final BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {
      @Override
      public void onServiceConnected(int profile, BluetoothProfile proxy) {
         // The owner's update reads the connected headsets through updateDevice().
         headset = (BluetoothHeadset) proxy;
         owner.updateAudioDeviceState();
      }

      @Override
      public void onServiceDisconnected(int profile) {
         stopScoAudio();
         headset = null;
         owner.updateAudioDeviceState();
      }
   };

   // Headset connection and SCO audio state broadcasts.
   public final BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
         int extra = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
         if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
            if (extra == BluetoothProfile.STATE_DISCONNECTED) {
               stopScoAudio();
            }
         } else if (extra == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
            if (state == 6) {
               handler.removeCallbacks(bluetoothTimeoutRunnable);
               state = 7;
               scoConnectionAttempts = 0;
            }
         } else if (extra == BluetoothHeadset.STATE_AUDIO_DISCONNECTED && state == 7) {
            stopScoAudio();
         }
         owner.updateAudioDeviceState();
      }
   };

   public BluetoothAudioManager(Context context, MilatroAudioManager owner) {
      this.context = context;
      this.owner = owner;
      this.audioManager = owner.audioManager;
   }

   public void start() {
      state = 3;
      scoConnectionAttempts = 0;
      IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
      filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
      // Sent by the system, so the receiver is exported (flag required from API 33).
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
         context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
      } else {
         context.registerReceiver(receiver, filter);
      }
      // Without an adapter the state stays 3.
      adapter = BluetoothAdapter.getDefaultAdapter();
      if (adapter != null) {
         adapter.getProfileProxy(context, serviceListener, BluetoothProfile.HEADSET);
      }
   }

   public void stop() {
      stopScoAudio();
      state = 1;
      if (adapter != null && headset != null) {
         adapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
      }
      headset = null;
      context.unregisterReceiver(receiver);
   }

   // Called by the owner in states 3, 4 and 5.
   public void updateDevice() {
      state = connectedDevice() != null ? 4 : 3;
   }

   // Leaves states 6 and 7 for 5; the owner's next updateDevice() moves on to 4 or 3.
   public void stopScoAudio() {
      if (state == 6 || state == 7) {
         handler.removeCallbacks(bluetoothTimeoutRunnable);
         audioManager.stopBluetoothSco();
         audioManager.setBluetoothScoOn(false);
         state = 5;
      }
   }

   private BluetoothDevice connectedDevice() {
      if (headset == null) {
         return null;
      }
      List<BluetoothDevice> devices = headset.getConnectedDevices();
      return devices.isEmpty() ? null : devices.get(0);
   }
}
