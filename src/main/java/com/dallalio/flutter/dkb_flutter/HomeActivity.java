/*
 * Connects Flutter's Dart side to the RPVerify real-identity SDK through one method channel, and
 * warns at startup when HMS Core is missing or outdated. configureFlutterEngine must run first,
 * because it registers plugins and creates the channel that every later call uses. A
 * DescribeVerifyToken call from Dart passes its VerifyToken to startVerify, which initializes the
 * SDK and starts the flow. When the SDK finishes, its RPResult becomes a status/message map that
 * is sent back to Dart as DescribeVerifyResult. DescribeWHToken only initializes the SDK. Pause,
 * resume and stop are forwarded to the engine's lifecycle channel.
 */
package com.dallalio.flutter.dkb_flutter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.security.realidentity.ErrorCode;
import com.alibaba.security.realidentity.RPEventListener;
import com.alibaba.security.realidentity.RPResult;
import com.alibaba.security.realidentity.RPVerify;

import hms.HmsCoreChecker;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.HashMap;
import java.util.Map;

import plugin.ActivityPlugin;

public class HomeActivity extends FlutterActivity {
    public FlutterEngine flutterEngine;
    /**
     * Created in configureFlutterEngine. registerMethodHandler and sendVerifyResultToChannel use
     * it without a null check, so they need that call to have happened first.
     */
    public MethodChannel channel;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // Kept for the lifecycle callbacks below; stays null until configureFlutterEngine runs,
        // hence their null checks.
        this.flutterEngine = flutterEngine;

        GeneratedPluginRegistrant.registerWith(flutterEngine);
        // ActivityPlugin is constructed with this activity and added after the generated plugins
        // are registered.
        flutterEngine.getPlugins().add(new ActivityPlugin(this));

        // The channel name must match the Dart side exactly, because incoming calls and the
        // outgoing DescribeVerifyResult both travel over it.
        channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.Talrovan.DKB/DescribeVerify");
        channel.setMethodCallHandler((call, result) -> {
            handleMethodCall(call, result);
        });

        // Replaces the handler set above with an equivalent one.
        registerMethodHandler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 检查HMS Core版本，并引导用户下载最新版本HMS Core。

        checkHmsCore();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // onPause reports inactive rather than paused; paused is reported later, from onStop.
        if (flutterEngine != null) {
            flutterEngine.getLifecycleChannel().appIsInactive();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (flutterEngine != null) {
            flutterEngine.getLifecycleChannel().appIsResumed();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (flutterEngine != null) {
            flutterEngine.getLifecycleChannel().appIsPaused();
        }
    }

    public final void registerMethodHandler() {
        channel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                // Each call gets exactly one reply: an error for a missing VerifyToken,
                // notImplemented for an unknown method (both return early), or success otherwise.
                if ("DescribeVerifyToken".equals(call.method)) {
                    if (!call.hasArgument("VerifyToken")) {
                        result.error("-1", "toast fail", "content is null");
                        return;
                    }
                    // The success reply below goes out as soon as the flow is started, not when it
                    // ends; the outcome reaches Dart separately as DescribeVerifyResult.
                    startVerify((String) call.argument("VerifyToken"));
                } else if ("DescribeWHToken".equals(call.method)) {
                    // Replies success even if initialization failed, since initVerify swallows its
                    // exceptions.
                    initVerify();
                } else {
                    result.notImplemented();
                    return;
                }

                result.success("success");
            }
        });
    }

    public final void startVerify(String token) {
        try {
            // Initializes the SDK before every start, whether or not DescribeWHToken already did.
            initVerify();
            RPVerify.start(this, token, new RPEventListener() {
                @Override
                public void onFinish(RPResult auditStatus, ErrorCode error) {
                    super.onFinish(auditStatus, error);
                    Map resultMap = new HashMap();
                    // status is sent as the string "true" or "false", not as a boolean. An
                    // RPResult other than these three leaves the map empty, and the empty map is
                    // still sent.
                    if (auditStatus == RPResult.AUDIT_PASS) {
                        resultMap.put("status", "true");
                        resultMap.put("message", "认证通过");
                    } else if (auditStatus == RPResult.AUDIT_FAIL) {
                        resultMap.put("status", "false");
                        resultMap.put("message", "认证不通过");
                    } else if (auditStatus == RPResult.AUDIT_NOT) {
                        resultMap.put("status", "false");
                        resultMap.put("message", "未完成认证");
                    }
                    sendVerifyResultToChannel(resultMap);
                }
            });
        } catch (Exception e) {
            // Dart waits for DescribeVerifyResult, so a flow that cannot start still sends one.
            Map resultMap = new HashMap();
            resultMap.put("status", "false");
            resultMap.put("message", "未完成认证");
            sendVerifyResultToChannel(resultMap);
        }

    }

    public final void initVerify() {
        try {
            // Any exception is discarded, so callers get no sign of a failed init, and startVerify
            // continues to RPVerify.start.
            RPVerify.init(this);
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * 检测HMS Core版本，如果没有安装或者版本较低引导用户进行下载和升级。
     */
    public final void checkHmsCore() {
        // Shows the dialog only when the check fails; otherwise onCreate continues with nothing
        // shown.
        if (!HmsCoreChecker.isHmsCoreUpToDate(this)) {
            new AlertDialog.Builder(this).setTitle("提示")
                    .setMessage("您的设备未安装最新版本的HMS Core，推送功能无法正常使用，是否去下载？")
                    .setNegativeButton("取消",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setPositiveButton("去下载",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The qualified this is needed because a plain this here would
                                    // be the click listener, not the activity.
                                    HmsCoreChecker.downloadHmsCore(com.dallalio.flutter.dkb_flutter.HomeActivity.this);
                                    dialog.dismiss();
                                }
                            })
                    .create()
                    .show();
        }
    }

    public final void sendVerifyResultToChannel(Map resultMap) {
        // Dart's reply is only logged under the tag MainActivity; an error or notImplemented reply
        // is not retried or reported further.
        channel.invokeMethod("DescribeVerifyResult", resultMap, new MethodChannel.Result() {
            @Override
            public void success(Object o) {
                Log.d("MainActivity", (String) o);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                Log.d("MainActivity", "errorCode:" + errorCode + " errorMsg:" + errorMessage + " errorDetail:" + (String) errorDetails);
            }

            @Override
            public void notImplemented() {
                Log.d("MainActivity", "notImplemented");
            }
        });
    }

    /**
     * Same dispatch as registerMethodHandler, which overwrites this handler during
     * configureFlutterEngine.
     */
    private void handleMethodCall(MethodCall call, MethodChannel.Result result) {
        if ("DescribeVerifyToken".equals(call.method)) {
            if (!call.hasArgument("VerifyToken")) {
                result.error("-1", "toast fail", "content is null");
                return;
            }
            startVerify((String) call.argument("VerifyToken"));
        } else if ("DescribeWHToken".equals(call.method)) {
            initVerify();
        } else {
            result.notImplemented();
            return;
        }

        result.success("success");
    }
}
