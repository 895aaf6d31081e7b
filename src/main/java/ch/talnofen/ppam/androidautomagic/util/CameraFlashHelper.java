/*
 * Reads and sets the camera torch through the camera2 CameraManager, which it gets from the
 * service passed in. isTorchOn takes the first camera that reports a flash unit. It registers a
 * torch callback on a short-lived handler thread and blocks until the callback reports that
 * camera's state. setTorchMode looks only at the first camera id and switches it only if that
 * camera has a flash, so the two methods can end up on different cameras.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.HandlerThread;

import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CameraFlashHelper {

  private static final Logger logger = Logger.getLogger(CameraFlashHelper.class.getName());

  private CameraFlashHelper() {
  }

  public static boolean isTorchOn(ActionManagerService actionManagerService) {
    CameraManager cameraManager = (CameraManager) actionManagerService.getSystemService(Context.CAMERA_SERVICE);
    // An empty id means no camera with a flash was found, including when listing the cameras
    // throws CameraAccessException.
    String cameraId = "";
    try {
      for (String id : cameraManager.getCameraIdList()) {
        CameraCharacteristics cc = cameraManager.getCameraCharacteristics(id);
        // A null result, where the key is absent, counts as no flash.
        Boolean flash = cc.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        if (Boolean.TRUE == flash) {
          cameraId = id;
          break;
        }
      }
    } catch (CameraAccessException e) {
      // ignore
    }

    if (cameraId.isEmpty()) {
      // no camera with a flash unit, the torch callback would never report one
      return false;
    }

    final Object lock = new Object();
    final String targetId = cameraId;
    // A one-element array lets the anonymous callback write the result; null means no report for
    // the target camera has arrived yet.
    final Boolean[] ledOn = {null};
    // Callbacks go to the looper of a dedicated thread, because the calling thread is about to
    // block in wait and could not process them on its own looper.
    HandlerThread handlerThread = new HandlerThread("FlashlightCheckerThread");
    handlerThread.start();
    Handler handler = new Handler(handlerThread.getLooper());
    CameraManager.TorchCallback torchCallback = new CameraManager.TorchCallback() {
      @Override
      public void onTorchModeUnavailable(String id) {
        synchronized (lock) {
          // Reports for other camera ids are ignored, and the torch being unavailable counts as
          // off.
          if (targetId.equals(id)) {
            ledOn[0] = Boolean.FALSE;
            lock.notifyAll();
          }
        }
      }

      @Override
      public void onTorchModeChanged(String id, boolean enable) {
        synchronized (lock) {
          if (targetId.equals(id)) {
            ledOn[0] = enable;
            lock.notifyAll();
          }
        }
      }
    };
    // CameraManager calls a newly registered torch callback with the current torch state, which is
    // what ends the wait below.
    cameraManager.registerTorchCallback(torchCallback, handler);
    synchronized (lock) {
      // block for callback
      while (ledOn[0] == null) {
        try {
          lock.wait(100);
        } catch (InterruptedException e) {
          if (logger.isLoggable(Level.SEVERE)) {
            logger.log(Level.SEVERE, "Interrupting while waiting for flashlight information", e);
          }
        }
      }
    }
    // The callback is unregistered before its handler thread is stopped, so no further events are
    // posted to a quitting looper.
    cameraManager.unregisterTorchCallback(torchCallback);
    handlerThread.quitSafely();
    return ledOn[0].booleanValue();
  }

  public static boolean setTorchMode(ActionManagerService actionManagerService, boolean enable) {
    try {
      CameraManager cameraManager = (CameraManager) actionManagerService.getSystemService(Context.CAMERA_SERVICE);
      String[] ids = cameraManager.getCameraIdList();
      if (ids.length > 0) {
        String cameraId = ids [0];

        CameraCharacteristics cc = cameraManager.getCameraCharacteristics(cameraId);
        Boolean flash = cc.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        if (Boolean.TRUE == flash) {
          cameraManager.setTorchMode(cameraId, enable);
          return true;
        }
      }
    } catch (CameraAccessException e) {
      if (logger.isLoggable(Level.SEVERE)) {
        logger.log(Level.SEVERE, "Could not turn flashlight " + (enable ? "on" : "off"), e);
      }
    }

    return false;
  }
}
