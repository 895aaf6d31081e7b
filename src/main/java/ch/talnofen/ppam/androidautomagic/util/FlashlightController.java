/*
 * Single shared controller that switches the flashlight by one of three paths chosen by SDK level.
 * On M and later it uses the camera2 torch through CameraFlashHelper. From Honeycomb up to M it
 * keeps a legacy Camera open with its flash set to torch or on. Below Honeycomb it uses
 * FlashlightActivity. On the two older paths, turning on posts an ongoing notification whose tap
 * sends the TURN_FLASHLIGHT_OFF action to ActionManagerService, and turnOff cancels it by the
 * stored id. The camera field is guarded by lock and also serves as the on/off state for the
 * middle path.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import ch.talnofen.ppam.androidautomagic.FlashlightActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FlashlightController {

  private static final Logger logger = Logger.getLogger(FlashlightController.class.getName());

  public static final FlashlightController INSTANCE = new FlashlightController();

  /**
   * Guards every read and write of camera.
   */
  private final Object lock = new Object();
  /**
   * Non-null exactly while the legacy-API path holds the camera open with the light on.
   */
  private Camera camera;
  /**
   * Null until a notification has been posted. It is not reset after cancel, so every later
   * turnOff cancels the same id again.
   */
  private Integer notificationId;

  private FlashlightController() {
  }

  /**
   * The source of the state depends on the SDK level: the torch callback, whether this controller
   * holds the camera, or FlashlightActivity's own flag.
   */
  public boolean isOn(ActionManagerService actionManagerService) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return CameraFlashHelper.isTorchOn(actionManagerService);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      return isCameraOpen();
    } else {
      return FlashlightActivity.isFlashlightOn();
    }
  }

  /**
   * Returns true only when this call switched the light on. It returns false when the light was
   * already on or when switching failed; on M and later the result of setTorchMode is passed
   * through.
   */
  public boolean turnOn(ActionManagerService actionManagerService) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (!CameraFlashHelper.isTorchOn(actionManagerService)) {
        return CameraFlashHelper.setTorchMode(actionManagerService, true);
      }
      return false;
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      if (!isCameraOpen()) {
        return turnOnWithCamera(actionManagerService);
      }
      return false;
    } else {
      if (!FlashlightActivity.isFlashlightOn()) {
        Intent intent = new Intent(actionManagerService, FlashlightActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        actionManagerService.startActivity(intent);

        // Set notification
        intent = new Intent(actionManagerService, ActionManagerService.class);
        intent.setAction("ch.talnofen.ppam.androidautomagic.intent.action.TURN_FLASHLIGHT_OFF");

        NotificationManager notificationManager = (NotificationManager) actionManagerService.getSystemService(Context.NOTIFICATION_SERVICE);
        // The request code equals the notification id, and FLAG_CANCEL_CURRENT replaces any
        // earlier pending intent for the same intent.
        PendingIntent pendingIntent = PendingIntent.getService(actionManagerService, ("Flashlight").hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(actionManagerService)
                .setSmallIcon(R.drawable.ic_stat_lightbulb)
                .setTicker(actionManagerService.getString(R.string.flashlight_off_notification_ticker))
                .setContentTitle(actionManagerService.getString(R.string.flashlight_off_notification_title))
                .setContentText(actionManagerService.getString(R.string.flashlight_off_notification_ticker))
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setOngoing(true);
        Notification notification = builder.build();

        // FLAG_NO_CLEAR together with setOngoing keeps the notification from being dismissed by a
        // clear-all.
        notification.flags |= Notification.FLAG_NO_CLEAR;

        // A fixed id from a constant string means repeated posts replace one notification and
        // turnOff can cancel it without other state.
        int notificationId = ("Flashlight").hashCode();
        notificationManager.notify(notificationId, notification);

        this.notificationId = notificationId;

        return true;
      }
      return false;
    }
  }

  /**
   * The SDK-specific switch-off runs first. The notification is then cancelled whenever an id was
   * ever stored, whether or not the light was on.
   */
  public void turnOff(ActionManagerService actionManagerService) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      CameraFlashHelper.setTorchMode(actionManagerService, false);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      releaseCamera();
    } else {
      FlashlightActivity.turnFlashlightOff();
    }

    if (notificationId != null) {
      NotificationManager notificationManager = (NotificationManager) actionManagerService.getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.cancel(notificationId);
    }
  }

  private boolean isCameraOpen() {
    synchronized (lock) {
      return camera != null;
    }
  }

  /**
   * The whole sequence runs under lock. It opens the default camera, attaches an off-screen
   * preview texture, starts the preview, selects a flash mode and posts the notification. The
   * camera stays open while the light is on, and releaseCamera closes it.
   */
  private boolean turnOnWithCamera(ActionManagerService actionManagerService) {
    synchronized (lock) {
      // A preview target that is never displayed, needed only so the preview can run.
      SurfaceTexture tempSurfaceTexture = new SurfaceTexture(0);
      try {
        // Camera.open opens the first back-facing camera and returns null when there is none; both
        // failure forms are handled below.
        camera = Camera.open();
      } catch (RuntimeException e) {
        if (logger.isLoggable(Level.SEVERE)) {
          logger.log(Level.SEVERE, "Flashlight can not be turned on", e);
        }
        return false;
      }
      if (camera == null) {
        return false;
      }
      try {
        camera.setPreviewTexture(tempSurfaceTexture);
      } catch (IOException e) {
        if (logger.isLoggable(Level.SEVERE)) {
          logger.log(Level.SEVERE, "Flashlight can not be turned on", e);
        }
        // Releasing here clears camera, so isCameraOpen does not report the light as on after a
        // failed attempt.
        releaseCamera();
        return false;
      }
      camera.startPreview();
      Camera.Parameters params = camera.getParameters();

      List<String> supportedFlashModes = params.getSupportedFlashModes();
      if (logger.isLoggable(Level.FINE)) {
        logger.log(Level.FINE, "supported flashlight modes " + supportedFlashModes);
      }
      // Torch mode is preferred and on mode is the fallback. For example, supported modes [off,
      // on, auto] lead to on; a null list or one with neither mode releases the camera and returns
      // false.
      if (supportedFlashModes == null || !supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
        if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
          // Parameters are written only when the current mode differs from the chosen one.
          if (!Camera.Parameters.FLASH_MODE_ON.equals(params.getFlashMode())) {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            camera.setParameters(params);
          }
        } else {
          if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "Device does not allow to control the flashlight");
          }
          releaseCamera();
          return false;
        }
      } else if (!Camera.Parameters.FLASH_MODE_TORCH.equals(params.getFlashMode())) {
        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(params);
      }

      // Set notification
      Intent intent = new Intent(actionManagerService, ActionManagerService.class);
      intent.setAction("ch.talnofen.ppam.androidautomagic.intent.action.TURN_FLASHLIGHT_OFF");

      NotificationManager notificationManager = (NotificationManager) actionManagerService.getSystemService(Context.NOTIFICATION_SERVICE);
      PendingIntent pendingIntent = PendingIntent.getService(actionManagerService, ("Flashlight").hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

      NotificationCompat.Builder builder = new NotificationCompat.Builder(actionManagerService)
              .setSmallIcon(R.drawable.ic_stat_lightbulb)
              .setTicker(actionManagerService.getString(R.string.flashlight_off_notification_ticker))
              .setContentTitle(actionManagerService.getString(R.string.flashlight_off_notification_title))
              .setContentText(actionManagerService.getString(R.string.flashlight_off_notification_ticker))
              .setWhen(System.currentTimeMillis())
              .setContentIntent(pendingIntent)
              .setOngoing(true);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationHelper.createNotificationChannel(actionManagerService, builder, "FLASHLIGHT",
                actionManagerService.getString(R.string.notification_channel_flashlight), null,
                NotificationManager.IMPORTANCE_LOW, false, false, false
        );
      }

      Notification notification = builder.build();

      notification.flags |= Notification.FLAG_NO_CLEAR;

      int notificationId = ("Flashlight").hashCode();
      notificationManager.notify(notificationId, notification);
      // Storing the id lets turnOff cancel this notification later.
      this.notificationId = notificationId;

      return true;
    }
  }

  /**
   * Exceptions while switching the flash off are logged; the camera is still released and cleared,
   * so a later turnOn can open it again.
   */
  private void releaseCamera() {
    synchronized (lock) {
      if (camera != null) {
        try {
          Camera.Parameters params = camera.getParameters();
          // The flash is set to off before the preview stops and the camera is released in the
          // finally block.
          params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
          camera.setParameters(params);
          camera.stopPreview();
        } catch (Exception e) {
          if (logger.isLoggable(Level.SEVERE)) {
            logger.log(Level.SEVERE, "Could not turn flashlight off", e);
          }
        } finally {
          camera.release();
          camera = null;
        }
      }
    }
  }
}
