/*
 * Runs a full-screen camera that either reads a barcode from the live preview or takes one still
 * photo, chosen by the boolean "receipt" extra. It hands the outcome back through
 * setResult(RESULT_OK) as a "barcode" or "photo" extra. The camera opens only when the surface
 * exists (ready) and the activity is resumed (not stopped), and it is released on pause or when
 * the surface is lost. Preview decoding and JPEG saving run on one worker thread, and results come
 * back through the main-thread handler.
 */
package it.dispensa.casa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CameraActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    SurfaceView surface; FrameLayout preview; Button shutter; TextView hint; Camera camera;
    /**
     * stopped starts true so that a surface created before onResume cannot open the camera; found
     * stops a second barcode result; busy lets only one frame decode, or one shutter press, run at
     * a time.
     */
    boolean receipt, stopped=true, ready=false, found=false, busy, torch=false; int cameraId=0, rotation=90;
    /**
     * The executor has a single thread, so the shared reader is never used by two decodes at once.
     */
    final Handler main=new Handler(); final ExecutorService worker=Executors.newSingleThreadExecutor();
    MultiFormatReader reader=new MultiFormatReader();
    @Override public void onCreate(Bundle b){super.onCreate(b); receipt=getIntent().getBooleanExtra("receipt",false);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(0xFF153B2C); getWindow().setNavigationBarColor(0xFF153B2C);
        getWindow().getDecorView().setSystemUiVisibility(0);
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFF153B2C);
        TextView title=new TextView(this); title.setText(receipt?"Fotografa":"Scansiona un alimento"); title.setTextSize(23); title.setTextColor(0xFFFFFFFF); title.setPadding(24,24,24,16); root.addView(title);
        preview=new FrameLayout(this); surface=new SurfaceView(this); preview.addView(surface);
        root.addView(preview,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1f));
        surface.getHolder().addCallback(this);
        hint=new TextView(this); hint.setText(receipt?"Inquadra il soggetto e tocca Scatta.":"Inquadra il codice a barre.\nAvvicina lentamente il telefono e tienilo fermo."); hint.setTextColor(0xFFFFFFFF); hint.setGravity(Gravity.CENTER); hint.setPadding(20,20,20,20); root.addView(hint);
        LinearLayout bar=new LinearLayout(this); bar.setPadding(12,0,12,16); Button cancel=new Button(this); cancel.setText("Annulla"); cancel.setOnClickListener(v->finish()); bar.addView(cancel,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); Button torchButton=new Button(this); torchButton.setText("Luce"); torchButton.setOnClickListener(v->toggleTorch()); bar.addView(torchButton,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); if(receipt){shutter=new Button(this); shutter.setText("Scatta"); shutter.setOnClickListener(v->take()); bar.addView(shutter,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));} root.addView(bar); setContentView(root);
        // Decoding is limited to common product and 1D formats, with TRY_HARDER trading speed for
        // more accurate reads.
        EnumMap<DecodeHintType,Object>h=new EnumMap<>(DecodeHintType.class); h.put(DecodeHintType.POSSIBLE_FORMATS, java.util.Arrays.asList(BarcodeFormat.EAN_13,BarcodeFormat.EAN_8,BarcodeFormat.UPC_A,BarcodeFormat.UPC_E,BarcodeFormat.CODE_128,BarcodeFormat.ITF)); h.put(DecodeHintType.TRY_HARDER,true); reader.setHints(h);
        // A tap on the preview asks for a one-shot autofocus, and any failure is ignored.
        surface.setOnClickListener(v->{if(camera!=null){try{camera.autoFocus((ok,cam)->{});}catch(Exception ignored){}}});
    }
    /**
     * Clears busy and re-enables the shutter in case an earlier capture left them locked, then
     * opens the camera at once if the surface already exists.
     */
    @Override protected void onResume(){super.onResume(); stopped=false; busy=false; if(shutter!=null){shutter.setEnabled(true); hint.setText("Inquadra il soggetto e tocca Scatta.");} if(ready)open();}
    /**
     * Dropping pending main-thread callbacks discards queued busy resets and results before the
     * camera is released.
     */
    @Override protected void onPause(){stopped=true; main.removeCallbacksAndMessages(null); release(); super.onPause();}
    @Override protected void onDestroy(){worker.shutdownNow(); super.onDestroy();}
    @Override public void surfaceCreated(SurfaceHolder holder){ready=true; if(!stopped)open();}
    @Override public void surfaceChanged(SurfaceHolder holder,int format,int w,int h){fitPreview();}
    @Override public void surfaceDestroyed(SurfaceHolder holder){ready=false; release();}
    /**
     * Does nothing if a camera is already open or a barcode was found. It picks the first
     * back-facing camera, or keeps the current cameraId (initially 0) if none is found. The sensor
     * orientation is then used to rotate both the display and the JPEG.
     */
    void open(){if(camera!=null||found)return; try{Camera.CameraInfo info=new Camera.CameraInfo(); for(int i=0;i<Camera.getNumberOfCameras();i++){Camera.getCameraInfo(i,info); if(info.facing==Camera.CameraInfo.CAMERA_FACING_BACK){cameraId=i;break;}} Camera.getCameraInfo(cameraId,info); rotation=(info.orientation+360)%360; camera=Camera.open(cameraId); Camera.Parameters p=camera.getParameters();
    // Chooses the preview size whose pixel area is closest to 1280×720.
    Camera.Size ps=null; long pd=Long.MAX_VALUE; for(Camera.Size s:p.getSupportedPreviewSizes()){long d=Math.abs(s.width*s.height-1280*720); if(d<pd){pd=d;ps=s;}} if(ps!=null)p.setPreviewSize(ps.width,ps.height);
    // Chooses the picture size closest in area to 2560×1250 = 3,200,000 pixels. For example,
    // 1920×1080 (difference 1,126,400) beats 2592×1944 (difference 1,838,848).
    Camera.Size pp=null; long pd2=Long.MAX_VALUE; for(Camera.Size s:p.getSupportedPictureSizes()){long d=Math.abs((long)s.width*s.height-2560L*1250L); if(d<pd2){pd2=d;pp=s;}} if(pp!=null)p.setPictureSize(pp.width,pp.height);
    List<String>f=p.getSupportedFocusModes(); if(f!=null&&f.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        // The frame callback is attached only in barcode mode. On any failure the camera is
        // released, and the dialog ends the activity whether it is confirmed or cancelled.
        p.setPreviewFormat(ImageFormat.NV21); p.setJpegQuality(92); p.setRotation(rotation); camera.setParameters(p); camera.setDisplayOrientation(rotation); camera.setPreviewDisplay(surface.getHolder()); if(!receipt)camera.setPreviewCallback(this); camera.startPreview(); fitPreview();}catch(Exception e){release(); new AlertDialog.Builder(this).setTitle("Fotocamera non disponibile").setMessage("Chiudi le altre app che usano la fotocamera e riprova. Puoi anche inserire il codice a mano.").setPositiveButton("Chiudi",(dialog,id)->finish()).setOnCancelListener(dialog->finish()).show();}}
    /**
     * At 90° or 270° the preview's width and height swap. For example, a 1280×720 preview gives a
     * ratio of 0.5625, so a 1080-wide container needs a height of 1920. If only 1600 is available,
     * the view becomes 900×1600, centred.
     */
    void fitPreview(){if(camera==null||preview.getWidth()==0)return; Camera.Size s=camera.getParameters().getPreviewSize(); double ratio=(rotation==90||rotation==270)?(double)s.height/s.width:(double)s.width/s.height; int w=preview.getWidth(),hh=(int)(w/ratio); if(hh>preview.getHeight()){hh=preview.getHeight(); w=(int)(hh*ratio);} surface.setLayoutParams(new FrameLayout.LayoutParams(w,hh,Gravity.CENTER));}
    /**
     * The frame callback is removed before stopping, so no frame arrives after release.
     */
    void release(){if(camera!=null){try{camera.setPreviewCallback(null); camera.stopPreview(); camera.release();}catch(Exception ignored){} camera=null;}}
    /**
     * Does nothing unless the camera reports torch support.
     */
    void toggleTorch(){if(camera==null)return; try{Camera.Parameters p=camera.getParameters(); List<String>m=p.getSupportedFlashModes(); if(m==null||!m.contains(Camera.Parameters.FLASH_MODE_TORCH))return; torch=!torch; p.setFlashMode(torch?Camera.Parameters.FLASH_MODE_TORCH:Camera.Parameters.FLASH_MODE_OFF); camera.setParameters(p);}catch(Exception e){Toast.makeText(this,"Luce non disponibile",Toast.LENGTH_SHORT).show();}}
    /**
     * Copies only the first width*height bytes, the NV21 luminance plane, so the worker holds its
     * own array. The first attempt decodes the frame unrotated.
     */
    @Override public void onPreviewFrame(byte[] data, Camera cam){ if(busy||stopped||found||receipt)return; busy=true; Camera.Size s=cam.getParameters().getPreviewSize(); int width=s.width; int height=s.height; byte[] frame=java.util.Arrays.copyOf(data,width*height); worker.execute(()->{ Result result=null; try{ try{ PlanarYUVLuminanceSource source=new PlanarYUVLuminanceSource(frame,width,height,0,0,width,height,false); result=reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));}catch(Exception first){ try{
        // If that fails, the frame is rotated 90° clockwise: pixel (x,y) moves to row x, column
        // rw-1-y. For example, in a 1280×720 frame, pixel (0,0) lands at index 719 of the 720-wide
        // result. The reader is reset after each attempt. On the main thread only the first result
        // is accepted while running. Otherwise busy clears after 180 ms, which paces decode
        // attempts.
        byte[] rot=new byte[frame.length]; int rw=height,rh=width; for(int y=0;y<height;y++)for(int x=0;x<width;x++)rot[x*rw+rw-1-y]=frame[y*width+x]; PlanarYUVLuminanceSource source=new PlanarYUVLuminanceSource(rot,rw,rh,0,0,rw,rh,false); result=reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));}catch(Exception ignored){}}}finally{reader.reset();} Result r=result; main.post(()->{ if(r!=null&&!stopped&&!found){found=true; setResult(RESULT_OK,new Intent().putExtra("barcode",r.getText())); finish();} else {main.postDelayed(()->busy=false,180);}});});}
    /**
     * Locks the shutter while the picture is taken. The worker writes the JPEG to a fixed cache
     * file, overwriting any earlier capture, and returns its path. A save failure shows a toast
     * and ends with no result set. If takePicture itself throws, busy, the shutter and the hint
     * are restored so the user can retry.
     */
    void take(){if(camera==null||busy)return; busy=true; shutter.setEnabled(false); hint.setText("Salvataggio della foto…"); try{camera.takePicture(null,null,(byte[] bytes, Camera cam)->worker.execute(()->{try{File f=new File(getCacheDir(),"receipt-capture.jpg"); try(FileOutputStream out=new FileOutputStream(f)){out.write(bytes);} main.post(()->{setResult(RESULT_OK,new Intent().putExtra("photo",f.getAbsolutePath())); finish();});}catch(Exception e){main.post(()->{Toast.makeText(this,"Impossibile salvare la foto",Toast.LENGTH_SHORT).show(); finish();});}}));}catch(Exception e){busy=false; shutter.setEnabled(true); hint.setText("Scatto non riuscito. Riprova.");}}
}
