package unnamed;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;

import androidx.core.content.FileProvider;

import com.mivanex.word_adventure.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public final class NativeCallDispatcher implements MethodCallHandler {
   public final int handlerType;
   public final MainActivity activity;

   public NativeCallDispatcher(MainActivity activity, int handlerType) {
      this.handlerType = handlerType;
      this.activity = activity;
   }

   @Override
   public final void onMethodCall(MethodCall call, ResultCallback result) {
      switch (this.handlerType) {
         case 0: {
            if (call.method.equals("requestFocus")) {
               AudioFocusListener listener = activity.audioFocusListener;
               boolean granted;
               if (activity.isForeground && activity.getAudioManager().getMode() != AudioManager.MODE_IN_CALL
                     && activity.getAudioManager().getMode() != AudioManager.MODE_IN_COMMUNICATION) {
                  if (activity.focusHeld) {
                     granted = true;
                  } else {
                     int focusResult;
                     if (Build.VERSION.SDK_INT >= 26) {
                        AudioFocusRequest request = activity.audioFocusRequest;
                        if (request == null) {
                           AudioFocusRequest.Builder builder = AudioApiCompat.asFocusRequestBuilder(
                                 AudioApiCompat.createFocusRequestBuilder()
                                       .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
                                             .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()));
                           request = builder.setOnAudioFocusChangeListener(listener, new Handler(Looper.getMainLooper())).build();
                           activity.audioFocusRequest = request;
                        }
                        focusResult = activity.getAudioManager().requestAudioFocus(request);
                     } else {
                        focusResult = activity.getAudioManager().requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                     }
                     granted = focusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
                     activity.focusHeld = granted;
                  }
               } else {
                  granted = false;
               }
               result.success(granted);
            } else {
               result.notImplemented();
            }
            return;
         }
         case 1: {
            String method = call.method;
            if (method.equals("jpeg")) {
               byte[] png = (byte[]) call.argument("png");
               Integer quality = (Integer) call.argument("quality");
               int clampedQuality = RangeUtils.coerceIn(quality != null ? quality.intValue() : 88, 60, 95);
               // Images larger than 8 MiB are rejected.
               if (png != null && png.length != 0 && png.length <= 8388608) {
                  new Thread(new JpegEncodeTask(png, clampedQuality, activity, result)).start();
               } else {
                  result.error("IMAGE_FAILED", "\u56fe\u7247\u65e0\u6cd5\u8bfb\u53d6", null);
               }
            } else if (!method.equals("pick")) {
               result.notImplemented();
            } else if (activity.pendingActivityResult != null) {
               result.error("PICK_BUSY", "\u6b63\u5728\u9009\u62e9\u56fe\u7247", null);
            } else {
               try {
                  activity.pendingActivityResult = result;
                  Intent intent = new Intent("android.intent.action.GET_CONTENT");
                  intent.setType("image/*");
                  intent.addCategory("android.intent.category.OPENABLE");
                  activity.startActivityForResult(intent, 7712);
               } catch (Exception e) {
                  activity.pendingActivityResult = null;
                  result.error("PICK_FAILED", "\u65e0\u6cd5\u6253\u5f00\u56fe\u7247\u9009\u62e9\u5668", null);
               }
            }
            return;
         }
         case 2: {
            String method = call.method;
            if (method.equals("apply")) {
               if (activity.deltaUpdateRunning) {
                  result.error("DELTA_BUSY", "\u66f4\u65b0\u6b63\u5728\u51c6\u5907", null);
               } else {
                  try {
                     Object patchArg = call.argument("patch");
                     if (patchArg == null) {
                        throw new IllegalArgumentException("Required value was null.");
                     }

                     File patchFile = new File((String) patchArg).getCanonicalFile();
                     Object outputArg = call.argument("output");
                     if (outputArg == null) {
                        throw new IllegalArgumentException("Required value was null.");
                     }

                     File outputFile = new File((String) outputArg).getCanonicalFile();
                     File updateDir = new File(activity.getCacheDir(), "app_update").getCanonicalFile();
                     // Both files must live directly inside the update cache directory.
                     if (EqualityUtils.areEqual(patchFile.getParentFile(), updateDir)
                           && EqualityUtils.areEqual(outputFile.getParentFile(), updateDir)) {
                        String outputName = outputFile.getName();
                        if (outputName.endsWith(".apk.delta.part") && !patchFile.equals(outputFile)) {
                           Object baseArg = call.argument("baseSha256");
                           if (baseArg == null) {
                              throw new IllegalArgumentException("Required value was null.");
                           }

                           String baseSha256 = (String) baseArg;
                           Object patchShaArg = call.argument("patchSha256");
                           if (patchShaArg == null) {
                              throw new IllegalArgumentException("Required value was null.");
                           }

                           String patchSha256 = (String) patchShaArg;
                           Object targetShaArg = call.argument("targetSha256");
                           if (targetShaArg == null) {
                              throw new IllegalArgumentException("Required value was null.");
                           }

                           String targetSha256 = (String) targetShaArg;
                           Object targetBytesArg = call.argument("targetBytes");
                           if (targetBytesArg == null) {
                              throw new IllegalArgumentException("Required value was null.");
                           }

                           long targetBytes = ((Number) targetBytesArg).longValue();
                           activity.deltaUpdateRunning = true;
                           new Thread(new DeltaPatchTask(activity, patchFile, outputFile, baseSha256,
                                 patchSha256, targetSha256, targetBytes, result)).start();
                           return;
                        }
                     }
                     throw new IllegalArgumentException("Failed requirement.");
                  } catch (Exception e) {
                     activity.deltaUpdateRunning = false;
                     result.error("DELTA_ARGUMENT", "\u66f4\u65b0\u4fe1\u606f\u4e0d\u5b8c\u6574", null);
                  }
               }
            } else if (method.equals("path")) {
               try {
                  String sourceDir = activity.getApplicationInfo().sourceDir;
                  File apkFile = new File(sourceDir);
                  if (!apkFile.isFile() || !apkFile.canRead()) {
                     throw new IllegalStateException("\u5df2\u5b89\u88c5 APK \u4e0d\u53ef\u8bfb\u53d6");
                  }

                  result.success(sourceDir);
               } catch (Exception e) {
                  String message = e.getMessage();
                  result.error("BASE_APK_UNREADABLE", message == null ? "\u8bfb\u53d6\u5931\u8d25" : message, null);
               }
            } else {
               result.notImplemented();
            }
            return;
         }
         case 3: {
            if (!call.method.equals("signers")) {
               result.notImplemented();
            } else {
               try {
                  Signature[] signers;
                  if (Build.VERSION.SDK_INT >= 28) {
                     SigningInfo signingInfo = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
                     if (signingInfo != null) {
                        signers = signingInfo.getApkContentsSigners();
                     } else {
                        signers = null;
                     }
                  } else {
                     signers = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
                  }

                  Object fingerprints;
                  if (signers != null) {
                     ArrayList<Object> list = new ArrayList<>(signers.length);
                     fingerprints = list;
                     for (int index = 0; index < signers.length; index++) {
                        Signature signature = signers[index];
                        byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
                        list.add(ByteArrayFormatter.joinToString(digest, "", new HexFormatter(1), 30));
                     }
                  } else {
                     fingerprints = EmptyListHolder.INSTANCE;
                  }

                  result.success(fingerprints);
               } catch (Exception e) {
                  result.error("SIGNATURE_UNAVAILABLE", "\u65e0\u6cd5\u9a8c\u8bc1\u8f6f\u4ef6\u7b7e\u540d", null);
               }
            }
            return;
         }
         case 4: {
            String method = call.method;
            switch (method) {
               case "shareImage": {
                     byte[] bytes = (byte[]) call.argument("bytes");
                     String name = (String) call.argument("name");
                     if (name == null) {
                        name = "share.png";
                     }

                     if (bytes == null || bytes.length == 0) {
                        result.error("EMPTY_IMAGE", "\u5206\u4eab\u56fe\u751f\u6210\u5931\u8d25", null);
                        return;
                     }

                     File file;
                     FileOutputStream stream;
                     try {
                        File sharedDir = new File(activity.getCacheDir(), "shared");
                        if (!sharedDir.exists() && !sharedDir.mkdirs()) {
                           throw new IllegalStateException("\u7f13\u5b58\u76ee\u5f55\u4e0d\u53ef\u5199");
                        }

                        // Keep only the last path segment of the requested name.
                        int slashIndex = StringUtils.lastIndexOf(name, '/');
                        if (slashIndex != -1) {
                           name = name.substring(slashIndex + 1, name.length());
                        }

                        int backslashIndex = StringUtils.lastIndexOf(name, '\\');
                        if (backslashIndex != -1) {
                           name = name.substring(backslashIndex + 1, name.length());
                        }

                        String normalized = StringUtils.normalize(name);
                        Pattern pattern = Pattern.compile("[\\\\/:*?\"<>|\\u0000-\\u001f]+");
                        String replaced = pattern.matcher(normalized).replaceAll("_");
                        String baseName = StringUtils.take(
                              StringUtils.trimChar(StringUtils.trim(replaced).toString().replaceFirst("(?i)\\.png$", ""), '.'), 80);
                        String fileName = (baseName.length() == 0 ? "share" : baseName).concat(".png");
                        file = new File(sharedDir, fileName);
                        stream = new FileOutputStream(file);
                     } catch (Exception e) {
                        String message = e.getMessage();
                        result.error("SHARE_FAILED", message == null ? "\u5206\u4eab\u5931\u8d25" : message, null);
                        return;
                     }

                     try {
                        stream.write(bytes);
                     } catch (Throwable writeError) {
                        try {
                           CloseableUtils.closeFinally(stream, writeError);
                           throw writeError;
                        } catch (Exception e) {
                           String message = e.getMessage();
                           result.error("SHARE_FAILED", message == null ? "\u5206\u4eab\u5931\u8d25" : message, null);
                           return;
                        }
                     }

                     try {
                        stream.close();
                        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
                        Intent intent = new Intent("android.intent.action.SEND");
                        intent.setType("image/png");
                        intent.putExtra("android.intent.extra.STREAM", uri);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        if (EqualityUtils.areEqual(call.argument("wechat"), Boolean.TRUE)) {
                           intent.setPackage("com.tencent.mm");
                           try {
                              activity.startActivity(intent);
                           } catch (ActivityNotFoundException e) {
                              result.error("NO_WECHAT", "\u8bf7\u5148\u5b89\u88c5\u5fae\u4fe1\uff0c\u6216\u5c06\u62a5\u544a\u4fdd\u5b58\u5230\u76f8\u518c", null);
                              return;
                           }
                        } else {
                           activity.startActivity(Intent.createChooser(intent, "\u5206\u4eab\u5230"));
                        }

                        result.success(null);
                        return;
                     } catch (Exception e) {
                        String message = e.getMessage();
                        result.error("SHARE_FAILED", message == null ? "\u5206\u4eab\u5931\u8d25" : message, null);
                        return;
                     }
                  }
               case "saveImage": {
                     byte[] bytes = (byte[]) call.argument("bytes");
                     String name = (String) call.argument("name");
                     if (name == null) {
                        name = "share.png";
                     }

                     // Keep only the last path segment of the requested name.
                     int slashIndex = StringUtils.lastIndexOf(name, '/');
                     if (slashIndex != -1) {
                        name = name.substring(slashIndex + 1, name.length());
                     }

                     int backslashIndex = StringUtils.lastIndexOf(name, '\\');
                     if (backslashIndex != -1) {
                        name = name.substring(backslashIndex + 1, name.length());
                     }

                     String normalized = StringUtils.normalize(name);
                     Pattern pattern = Pattern.compile("[\\\\/:*?\"<>|\\u0000-\\u001f]+");
                     String replaced = pattern.matcher(normalized).replaceAll("_");
                     String baseName = StringUtils.take(
                           StringUtils.trimChar(StringUtils.trim(replaced).toString().replaceFirst("(?i)\\.png$", ""), '.'), 80);
                     String fileName = baseName.length() != 0 ? baseName.concat(".png") : "share.png";

                     if (bytes == null || bytes.length == 0) {
                        result.error("EMPTY_IMAGE", "\u5206\u4eab\u56fe\u751f\u6210\u5931\u8d25", null);
                        return;
                     }

                     // Up to API 28 writing to shared storage needs the legacy permission.
                     if (Build.VERSION.SDK_INT <= 28 && activity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                        activity.pendingPermissionResult = result;
                        activity.pendingImageBytes = bytes;
                        activity.pendingFileName = fileName;
                        activity.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 7711);
                        return;
                     }

                     activity.saveImageToGallery(bytes, fileName, result);
                     return;
                  }
               case "openWeChat": {
                     try {
                        Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
                        if (launchIntent == null) {
                           result.error("NO_WECHAT", "\u8bf7\u5148\u5b89\u88c5\u5fae\u4fe1\uff0c\u62a5\u544a\u53ef\u4ee5\u5148\u4fdd\u5b58\u5230\u76f8\u518c", null);
                           return;
                        }

                        activity.startActivity(launchIntent);
                        result.success(null);
                     } catch (Exception e) {
                        result.error("OPEN_FAILED", "\u5fae\u4fe1\u6682\u65f6\u65e0\u6cd5\u6253\u5f00\uff0c\u8bf7\u624b\u52a8\u6253\u5f00\u5fae\u4fe1", null);
                     }
                     return;
                  }
            }
            result.notImplemented();
            return;
         }
         case 5: {
            if (!call.method.equals("open")) {
               result.notImplemented();
            } else {
               String url = (String) call.argument("url");
               Uri uri;
               if (url != null) {
                  uri = Uri.parse(url);
               } else {
                  uri = null;
               }

               // Only the payment gateway page may be opened.
               if (uri != null && EqualityUtils.areEqual(uri.getScheme(), "https")
                     && EqualityUtils.areEqual(uri.getHost(), "openapi.alipay.com")
                     && EqualityUtils.areEqual(uri.getPath(), "/gateway.do")) {
                  try {
                     Intent intent = new Intent("android.intent.action.VIEW", uri);
                     intent.addCategory("android.intent.category.BROWSABLE");
                     activity.startActivity(intent);
                     result.success(null);
                  } catch (Exception e) {
                     result.error("NO_BROWSER", "\u65e0\u6cd5\u6253\u5f00\u4ed8\u6b3e\u7f51\u9875\uff0c\u8bf7\u5b89\u88c5\u6d4f\u89c8\u5668\u540e\u91cd\u8bd5", null);
                  }
               } else {
                  result.error("INVALID_URL", "\u4ed8\u6b3e\u5730\u5740\u4e0d\u6b63\u786e", null);
               }
            }
            return;
         }
         case 6: {
            if (!call.method.equals("openFiling")) {
               result.notImplemented();
            } else {
               try {
                  Uri uri = Uri.parse("https://beian.miit.gov.cn/");
                  Intent intent = new Intent("android.intent.action.VIEW", uri);
                  intent.addCategory("android.intent.category.BROWSABLE");
                  activity.startActivity(intent);
                  result.success(null);
               } catch (Exception e) {
                  result.error("NO_BROWSER", "\u65e0\u6cd5\u6253\u5f00\u5907\u6848\u67e5\u8be2\u7f51\u9875", null);
               }
            }
            return;
         }
         default: {
            if (!call.method.equals("info")) {
               result.notImplemented();
            } else {
               readFailed: {
                  DisplayMetrics displayMetrics;
                  ActivityManager.MemoryInfo memoryInfo;
                  StatFs statFs;
                  String ssaid;
                  try {
                     displayMetrics = activity.getResources().getDisplayMetrics();
                     memoryInfo = new ActivityManager.MemoryInfo();
                     ((ActivityManager) activity.getSystemService("activity")).getMemoryInfo(memoryInfo);
                     statFs = new StatFs(activity.getFilesDir().getAbsolutePath());
                     ssaid = null;
                  } catch (Exception e) {
                     break readFailed;
                  }

                  // The Android ID is optional; a failure leaves it null.
                  try {
                     ssaid = Settings.Secure.getString(activity.getContentResolver(), "android_id");
                  } catch (Exception e) {
                  }

                  try {
                     DeviceInfoEntry[] entries = new DeviceInfoEntry[20];
                     entries[0] = new DeviceInfoEntry("manufacturer", Build.MANUFACTURER);
                     entries[1] = new DeviceInfoEntry("model", Build.MODEL);
                     entries[2] = new DeviceInfoEntry("brand", Build.BRAND);
                     entries[3] = new DeviceInfoEntry("product", Build.PRODUCT);
                     entries[4] = new DeviceInfoEntry("osName", "android");
                     entries[5] = new DeviceInfoEntry("osVersion", Build.VERSION.RELEASE);
                     entries[6] = new DeviceInfoEntry("sdkInt", Build.VERSION.SDK_INT);
                     entries[7] = new DeviceInfoEntry("isPhysical", !MainActivity.isEmulator());
                     String screen = displayMetrics.widthPixels + "x" + displayMetrics.heightPixels + "@"
                           + displayMetrics.density;
                     entries[8] = new DeviceInfoEntry("screen", screen);
                     entries[9] = new DeviceInfoEntry("abis", ByteArrayFormatter.asList(Build.SUPPORTED_ABIS));
                     entries[10] = new DeviceInfoEntry("hardware", Build.HARDWARE);
                     entries[11] = new DeviceInfoEntry("device", Build.DEVICE);
                     entries[12] = new DeviceInfoEntry("fontScale", activity.getResources().getConfiguration().fontScale);
                     entries[13] = new DeviceInfoEntry("densityDpi", displayMetrics.densityDpi);
                     entries[14] = new DeviceInfoEntry("totalMemoryBytes", memoryInfo.totalMem);
                     entries[15] = new DeviceInfoEntry("availableMemoryBytes", memoryInfo.availMem);
                     entries[16] = new DeviceInfoEntry("lowMemory", memoryInfo.lowMemory);
                     entries[17] = new DeviceInfoEntry("freeStorageBytes", statFs.getAvailableBytes());
                     entries[18] = new DeviceInfoEntry("securityPatch", Build.VERSION.SECURITY_PATCH);
                     entries[19] = new DeviceInfoEntry("ssaid", ssaid);
                     Map map = new LinkedHashMap<>(MapUtils.capacityFor(entries.length));
                     for (int index = 0; index < entries.length; index++) {
                        DeviceInfoEntry entry = entries[index];
                        map.put(entry.key, entry.value);
                     }

                     result.success(map);
                     return;
                  } catch (Exception e) {
                     break readFailed;
                  }
               }
               result.error("DEVICE_INFO_UNAVAILABLE", "\u65e0\u6cd5\u8bfb\u53d6\u8bbe\u5907\u4fe1\u606f", null);
            }
            return;
         }
      }
   }
}
