package it.dispensa.casa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static it.dispensa.casa.MainActivityTest.await;
import static it.dispensa.casa.MainActivityTest.extra;
import static it.dispensa.casa.MainActivityTest.page;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraTest.JpegCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {
  /** The sensor's part: the picture callback gets a real JPEG instead of Robolectric's empty array, or none while picture is null. */
  @Implements(Camera.class)
  public static class JpegCamera extends ShadowCamera {
    static byte[] picture;
    @RealObject Camera camera;

    @Implementation protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
      if (picture != null) jpeg.onPictureTaken(picture, camera);
    }
  }

  static final String CODE = "5901234123457";
  final Application app = RuntimeEnvironment.getApplication();
  MainActivity main;

  @Before public void start() {
    Camera.CameraInfo back = new Camera.CameraInfo();
    back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    back.orientation = 90;
    ShadowCamera.addCameraInfo(0, back);
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA);
    main = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  // The next activity started for a result, past the permission requests.
  ShadowActivity.IntentForResult started() {
    ShadowActivity.IntentForResult next;
    do next = shadowOf(main).getNextStartedActivityForResult();
    while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.intent.getAction()));
    return next;
  }

  ActivityController<CameraActivity> screen(ShadowActivity.IntentForResult started) {
    assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());
    ActivityController<CameraActivity> screen = Robolectric.buildActivity(CameraActivity.class, started.intent).setup();
    screen.get().surfaceCreated(screen.get().surface.getHolder());
    return screen;
  }

  CameraActivity camera(ShadowActivity.IntentForResult started) { return screen(started).get(); }

  static File jpeg(int width, int height, int orientation) throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.RED);
    File file = File.createTempFile("photo", ".jpg");
    try (FileOutputStream output = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output); }
    ExifInterface exif = new ExifInterface(file.getPath());
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
    exif.saveAttributes();
    return file;
  }

  String lastScript() { return shadowOf(main.webView).getLastEvaluatedJavascript(); }

  Bitmap foodImage() throws Exception {
    await(() -> lastScript() != null && lastScript().startsWith("dispensaEvent(\"foodImage\", "));
    String script = lastScript();
    // Cleared, so that the next wait sees only a new event.
    main.webView.evaluateJavascript("", null);
    String src = new JSONObject(script.substring(script.indexOf(", ") + 2, script.length() - 1)).getString("src");
    assertTrue(src.startsWith("data:image/jpeg;base64,"));
    byte[] bytes = Base64.decode(src.substring("data:image/jpeg;base64,".length()), Base64.DEFAULT);
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
  }

  void gallery(int resultCode, File image) {
    main.onActivityResult(72, resultCode, image == null ? null : new Intent().setData(Uri.fromFile(image)));
  }

  @Test public void photoFromCameraReachesThePage() throws Exception {
    extra(main).photo(true);
    ShadowActivity.IntentForResult started = started();
    assertTrue(started.intent.getBooleanExtra("receipt", false));
    CameraActivity camera = camera(started);
    JpegCamera.picture = java.nio.file.Files.readAllBytes(jpeg(640, 480, ExifInterface.ORIENTATION_NORMAL).toPath());
    camera.shutter.performClick();
    await(camera::isFinishing);
    Intent result = shadowOf(camera).getResultIntent();
    assertEquals(new File(app.getCacheDir(), "receipt-capture.jpg").getPath(), result.getStringExtra("photo"));
    shadowOf(main).receiveResult(started.intent, shadowOf(camera).getResultCode(), result);
    Bitmap image = foodImage();
    assertEquals(Arrays.asList(640, 480), Arrays.asList(image.getWidth(), image.getHeight()));
  }

  @Test public void shutterWorksAgainAfterLeavingBeforeThePhotoArrived() throws Exception {
    extra(main).photo(true);
    ActivityController<CameraActivity> screen = screen(started());
    CameraActivity camera = screen.get();
    JpegCamera.picture = null;
    camera.shutter.performClick();
    assertFalse(camera.shutter.isEnabled());
    screen.pause().resume();
    assertTrue(camera.shutter.isEnabled());
    assertEquals("Inquadra il soggetto e tocca Scatta.", camera.hint.getText().toString());
    JpegCamera.picture = java.nio.file.Files.readAllBytes(jpeg(64, 48, ExifInterface.ORIENTATION_NORMAL).toPath());
    camera.shutter.performClick();
    await(camera::isFinishing);
  }

  @Test public void cameraPermissionIsAskedThenOpensOrExplains() {
    shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
    extra(main).photo(true);
    assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
    int request = shadowOf(main).getLastRequestedPermission().requestCode;
    main.onRequestPermissionsResult(request, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_GRANTED });
    assertEquals(CameraActivity.class.getName(), started().intent.getComponent().getClassName());
    main.onRequestPermissionsResult(request, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_DENIED });
    main.onRequestPermissionsResult(request, new String[0], new int[0]);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2, ShadowToast.shownToastCount());
    assertEquals("Accesso alla fotocamera non consentito. Puoi scegliere una foto dalla galleria.", ShadowToast.getTextOfLatestToast());
    assertNull(started());
  }

  @Test public void photoFromGalleryReachesThePageOrExplains() throws Exception {
    extra(main).photo(false);
    ShadowActivity.IntentForResult started = started();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
    assertEquals("image/*", started.intent.getType());
    shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg(300, 200, ExifInterface.ORIENTATION_NORMAL))));
    assertEquals(300, foodImage().getWidth());

    File text = File.createTempFile("note", ".txt");
    java.nio.file.Files.writeString(text.toPath(), "non è una foto");
    gallery(Activity.RESULT_OK, text);
    await(() -> "Impossibile aprire questa immagine.".equals(ShadowToast.getTextOfLatestToast()));

    gallery(Activity.RESULT_CANCELED, null);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, ShadowToast.shownToastCount());
    assertEquals("", lastScript());
  }

  // An NV21 frame of the camera's preview size holding the code; across turns the bars 90°.
  static byte[] frame(CameraActivity camera, boolean code, boolean across) throws Exception {
    Camera.Size size = camera.camera.getParameters().getPreviewSize();
    int width = size.width, height = size.height;
    byte[] frame = new byte[width * height * 3 / 2];
    Arrays.fill(frame, (byte) 128);
    BitMatrix bars = new MultiFormatWriter().encode(CODE, BarcodeFormat.EAN_13, across ? height : width, across ? width : height);
    for (int y = 0; y < height; y++) for (int x = 0; x < width; x++)
      frame[y * width + x] = code && (across ? bars.get(y, x) : bars.get(x, y)) ? 0 : (byte) 255;
    return frame;
  }

  @Test public void scanReturnsTheBarcodeToThePage() throws Exception {
    page(main).scan();
    ShadowActivity.IntentForResult started = started();
    assertFalse(started.intent.hasExtra("receipt"));
    CameraActivity camera = camera(started);
    shadowOf(camera.camera).invokePreviewCallback(frame(camera, false, false));
    await(() -> !camera.busy);
    assertFalse(camera.isFinishing());
    shadowOf(camera.camera).invokePreviewCallback(frame(camera, true, false));
    await(camera::isFinishing);
    shadowOf(main).receiveResult(started.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
    assertEquals("dispensaEvent(\"barcode\", {\"code\":\"" + CODE + "\"})", lastScript());
  }

  @Test public void imageAndBarcodeRules() throws Exception {
    // A large image is sampled down to at most 1600 px on its longer side.
    gallery(Activity.RESULT_OK, jpeg(4000, 1000, ExifInterface.ORIENTATION_NORMAL));
    Bitmap large = foodImage();
    assertEquals(Arrays.asList(1000, 250), Arrays.asList(large.getWidth(), large.getHeight()));
    // EXIF's 90° turns the image: width and height swap.
    gallery(Activity.RESULT_OK, jpeg(400, 200, ExifInterface.ORIENTATION_ROTATE_90));
    Bitmap turned = foodImage();
    assertEquals(Arrays.asList(200, 400), Arrays.asList(turned.getWidth(), turned.getHeight()));
    // Bars across the sensor's short side are read by the rotated retry.
    page(main).scan();
    CameraActivity camera = camera(started());
    shadowOf(camera.camera).invokePreviewCallback(frame(camera, true, true));
    await(camera::isFinishing);
    assertEquals(CODE, shadowOf(camera).getResultIntent().getStringExtra("barcode"));
  }
}
